package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.dortenex.TransitUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop or place: the central stop model. mText holds the routes serving the stop; src names
 * the feed its times come from (see the is...() tests). arrTimes and isAPICalled are the map info
 * window's times and are not parcelled.
 */
public class LocationInfo implements Parcelable {
    public String mLatitude;
    public String mLongitude;
    public String mLocation_name;
    public String mLocation_id;
    public String mSubtitle;
    public List<Route> mText = new ArrayList<>();
    public String mSPI;
    public String mHeading;
    public String mNapTanId;
    public String a;
    public String m;
    public String src;
    public long mLastAccessedAt;
    public String mTitle;
    public String mCode;
    public String run;
    public boolean isSelected;
    public ArrayList<CombinedEventInfo> arrTimes = new ArrayList<>();
    public boolean isAPICalled;

    public LocationInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected LocationInfo(Parcel in) {
        mLatitude = in.readString();
        mLongitude = in.readString();
        mLocation_name = in.readString();
        mLocation_id = in.readString();
        mSubtitle = in.readString();
        mText = in.createTypedArrayList(Route.CREATOR);
        mSPI = in.readString();
        mHeading = in.readString();
        mNapTanId = in.readString();
        a = in.readString();
        m = in.readString();
        src = in.readString();
        mLastAccessedAt = in.readLong();
        mTitle = in.readString();
        mCode = in.readString();
        run = in.readString();
        isSelected = in.readByte() != 0;
    }

    public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel in) {
            return new LocationInfo(in);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLatitude);
        dest.writeString(mLongitude);
        dest.writeString(mLocation_name);
        dest.writeString(mLocation_id);
        dest.writeString(mSubtitle);
        dest.writeTypedList(mText);
        dest.writeString(mSPI);
        dest.writeString(mHeading);
        dest.writeString(mNapTanId);
        dest.writeString(a);
        dest.writeString(m);
        dest.writeString(src);
        dest.writeLong(mLastAccessedAt);
        dest.writeString(mTitle);
        dest.writeString(mCode);
        dest.writeString(run);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    /**
     * The routes come as the string form that mTextToString writes (or a comma-separated id list).
     */
    public LocationInfo(String mLatitude, String mLongitude, String mLocation_name, String mLocation_id, String mSubtitle,
                        String mText, String mSPI, String mHeading, String mNapTanId, String a, String m, String src,
                        long timestamp) {
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.mLocation_name = mLocation_name;
        this.mLocation_id = mLocation_id;
        this.mSubtitle = mSubtitle;
        this.mText = valueOfmText(mText);
        this.mSPI = mSPI;
        this.mHeading = mHeading;
        this.mNapTanId = mNapTanId;
        this.a = a;
        this.m = m;
        this.src = src;
        this.mLastAccessedAt = timestamp;
    }

    /**
     * The stored form of a route list: a JSON array of {id, n, c0, c1}, the shape
     * TransitUtils.parseRoutes reads. A null list gives "".
     */
    public static String mTextToString(List<Route> routes) {
        if (routes == null) {
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            for (Route route : routes) {
                JSONObject json = new JSONObject();
                json.put("id", route.id);
                json.put("n", route.name);
                json.put("c0", route.bc_c0);
                json.put("c1", route.tc_c1);
                array.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Reads back what mTextToString wrote; "" or null gives an empty list.
     */
    public static ArrayList valueOfmText(String mText) {
        return TransitUtils.parseRoutes(mText);
    }

    /**
     * Route ids joined by commas, e.g. "25,N25".
     */
    public String getMTextStr() {
        StringBuilder builder = new StringBuilder();
        if (mText != null) {
            for (Route route : mText) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(route.id);
            }
        }
        return builder.toString();
    }

    /**
     * Route names joined by ", " for reading out, e.g. "25, N25".
     */
    public String getAvailableRoutes() {
        StringBuilder builder = new StringBuilder();
        if (mText != null) {
            for (Route route : mText) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(route.name);
            }
        }
        return builder.toString();
    }

    public boolean isTfL() {
        return TextUtils.isEmpty(src) || src.equalsIgnoreCase("tfl");
    }

    public boolean isNbAPI() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("nb");
    }

    public boolean isRB() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("rb");
    }

    public boolean isMbt() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("mbt");
    }

    public boolean isSDub() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("sdub");
    }

    public boolean isTfwm() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("tfwm");
    }

    public boolean isTAPI() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("tapi");
    }

    public boolean isSPNY() {
        return !TextUtils.isEmpty(src) && src.equalsIgnoreCase("spny");
    }

    /**
     * Stops whose times come from a priced API (tapi, spny): they are not pulled to refresh.
     */
    public boolean isPricingAPI() {
        return isTAPI() || isSPNY();
    }

    /**
     * No priced API is switched off, so no stop is dropped from the nearest lists.
     */
    public boolean isPricingAPIDisabled() {
        return false;
    }

    public CombinedStops toCombinedStops() {
        CombinedStops stops = new CombinedStops();
        stops.locationInfo = this;
        stops.id = mNapTanId;
        stops.name = mLocation_name;
        stops.lat = TextUtils.isEmpty(mLatitude) ? 0 : Double.parseDouble(mLatitude);
        stops.lng = TextUtils.isEmpty(mLongitude) ? 0 : Double.parseDouble(mLongitude);
        stops.mLocation_id = mLocation_id;
        stops.mSubtitle = mSubtitle;
        stops.mSPI = mSPI;
        stops.mHeading = mHeading;
        stops.src = src;
        stops.lastAccessedAt = mLastAccessedAt;
        stops.isSelected = isSelected;
        stops.stopType = CombinedStops.CombineStopType.BUS_STOP;
        return stops;
    }
}
