/*
 * Holds a saved stop with the routes chosen for it, in two forms that carry different amounts. The
 * Parcel form, written by writeToParcel and read by the Parcel constructor in the same field
 * order, moves every field between screens, including the disruption messages and the list flags.
 * The JSON string form, written by toString and read by the String constructor, keeps only the
 * stop's data, so those extras come back at their defaults. stopType picks which conversion fits:
 * toLocationInfo for a bus stop, toTubeLine for a live-times stop. The is...() tests read src to
 * tell which feed the stop's times come from.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A saved stop with its chosen routes (mText), flagged as a bus stop or a live-times stop by
 * stopType; Parcelable and JSON-string form as MyBuses. a is the stop's agency, isExpanded the
 * group's open state in the list.
 */
public class MyRoutes implements Parcelable {
    public String mLatitude;
    public String mLongitude;
    public String mLocation_name;
    public String mLocation_id;
    public String mNapTanId;
    public String mSubtitle;
    public List<Route> mText = new ArrayList<>();
    public String mSPI;
    public String mHeading;
    public String mEventName;
    public String mEventPlace;
    /**
     * Parcelled but never written to JSON, so a stop read back from its string form starts with
     * this empty list from the initializer.
     */
    public ArrayList<DisruptionV2> arrDisMsgs = new ArrayList<>();
    public String mInfoMessages;
    public String destinationName;
    /**
     * This flag and the next one travel only in the parcel; the string form resets both to false.
     */
    public boolean isMyBusesLoaded = false;
    public boolean isMessageExpanded = false;
    /**
     * Both readers map any type number other than BUS_STOP's to LIVE_TIMES_STOP, so only these two
     * kinds can come back from a parcel or from JSON.
     */
    public CombinedStops.CombineStopType stopType =  CombinedStops.CombineStopType.BUS_STOP;
    public String tid;
    public String src;
    public String modes;
    public String a;
    public boolean isExpanded = false;

    public MyRoutes() {

    }
    /**
     * Each read must match the write at the same position in writeToParcel, so a new field has to
     * be added at the same spot in both methods, or every later field is read wrongly.
     */
    protected MyRoutes(Parcel in) {
        mLatitude = in.readString();
        mLongitude = in.readString();
        mLocation_name = in.readString();
        mLocation_id = in.readString();
        mNapTanId = in.readString();
        mSubtitle = in.readString();
        mText = in.createTypedArrayList(Route.CREATOR);
        mSPI = in.readString();
        mHeading = in.readString();
        mEventName = in.readString();
        mEventPlace = in.readString();
        arrDisMsgs = in.createTypedArrayList(DisruptionV2.CREATOR);
        isMyBusesLoaded = in.readByte() != 0;
        isMessageExpanded = in.readByte() != 0;
        mInfoMessages = in.readString();
        destinationName = in.readString();
        // For example, any number written that is not BUS_STOP's type, such as one from a third
        // kind of stop, is read back as LIVE_TIMES_STOP.
        stopType = in.readInt() == CombinedStops.CombineStopType.BUS_STOP.getType()?CombinedStops.CombineStopType.BUS_STOP:CombinedStops.CombineStopType.LIVE_TIMES_STOP;
        tid = in.readString();
        src = in.readString();
        modes = in.readString();
        a = in.readString();
        isExpanded = in.readByte() != 0;
    }

    public static final Creator<MyRoutes> CREATOR = new Creator<MyRoutes>() {
        @Override
        public MyRoutes createFromParcel(Parcel in) {
            return new MyRoutes(in);
        }

        @Override
        public MyRoutes[] newArray(int size) {
            return new MyRoutes[size];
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
        dest.writeString(mNapTanId);
        dest.writeString(mSubtitle);
        dest.writeTypedList(mText);
        dest.writeString(mSPI);
        dest.writeString(mHeading);
        dest.writeString(mEventName);
        dest.writeString(mEventPlace);
        dest.writeTypedList(arrDisMsgs);
        dest.writeByte((byte) (isMyBusesLoaded ? 1 : 0));
        dest.writeByte((byte) (isMessageExpanded ? 1 : 0));
        dest.writeString(mInfoMessages);
        dest.writeString(destinationName);
        // The enum is written as its int, and the Parcel constructor turns it back by comparing
        // with BUS_STOP's type.
        dest.writeInt(stopType.getType());
        dest.writeString(tid);
        dest.writeString(src);
        dest.writeString(modes);
        dest.writeString(a);
        dest.writeByte((byte) (isExpanded ? 1 : 0));
    }

    /**
     * Missing or null text keys become "". If parsing stops with an error, the error is only
     * printed: fields already read keep their values, and the rest keep their defaults (null
     * strings, empty lists, BUS_STOP).
     */
    public MyRoutes(String jsonMyRoutes) {
        try {
            JSONObject jobjAtom = new JSONObject(jsonMyRoutes);
            mLatitude = jobjAtom.isNull("mLatitude") ? "" : jobjAtom.getString("mLatitude");
            mLongitude = jobjAtom.isNull("mLongitude") ? "" : jobjAtom.getString("mLongitude");
            mLocation_name = jobjAtom.isNull("mLocation_name") ? "" : jobjAtom.getString("mLocation_name");
            mLocation_id = jobjAtom.isNull("mLocation_id") ? "" : jobjAtom.getString("mLocation_id");
            mNapTanId = jobjAtom.isNull("mNapTanId") ? "" : jobjAtom.getString("mNapTanId");
            mSubtitle = jobjAtom.isNull("mSubtitle") ? "" : jobjAtom.getString("mSubtitle");
            // The routes are stored as one string holding a JSON array, not as a nested array, so
            // they are read with getString and then parsed; a missing key gives "" and so an empty
            // list.
            mText = LocationInfo.valueOfmText(jobjAtom.isNull("mText") ? "" : jobjAtom.getString("mText"));
            mSPI = jobjAtom.isNull("mSPI") ? "" : jobjAtom.getString("mSPI");
            mHeading = jobjAtom.isNull("mHeading") ? "" : jobjAtom.getString("mHeading");
            mEventName = jobjAtom.isNull("mEventName") ? "" : jobjAtom.getString("mEventName");
            mEventPlace = jobjAtom.isNull("mEventPlace") ? "" : jobjAtom.getString("mEventPlace");
            mInfoMessages = jobjAtom.isNull("mInfoMessages") ? "" : jobjAtom.getString("mInfoMessages");
            destinationName = jobjAtom.isNull("destinationName") ? "" : jobjAtom.getString("destinationName");
            // A missing stopType counts as 0, which becomes BUS_STOP only if 0 is BUS_STOP's type
            // number; any other number becomes LIVE_TIMES_STOP.
            stopType = (jobjAtom.isNull("stopType") ? 0 : jobjAtom.getInt("stopType")) == CombinedStops.CombineStopType.BUS_STOP.getType()?CombinedStops.CombineStopType.BUS_STOP:CombinedStops.CombineStopType.LIVE_TIMES_STOP;
            tid = jobjAtom.isNull("tid") ? "" : jobjAtom.getString("tid");
            src = jobjAtom.isNull("src") ? "" : jobjAtom.getString("src");
            modes = jobjAtom.isNull("modes") ? "" : jobjAtom.getString("modes");
            a = jobjAtom.isNull("a") ? "" : jobjAtom.getString("a");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same keys the JSON constructor reads, so the two round-trip; the routes go as
     * LocationInfo.mTextToString writes them. Disruptions and the three flags are not included.
     * Returns null if building the JSON fails.
     */
    public String toString() {
        try {
            JSONObject jsonCreator = new JSONObject();
            jsonCreator.put("mLatitude", mLatitude);
            jsonCreator.put("mLongitude", mLongitude);
            jsonCreator.put("mLocation_name", mLocation_name);
            jsonCreator.put("mLocation_id", mLocation_id);
            jsonCreator.put("mNapTanId", mNapTanId);
            jsonCreator.put("mSubtitle", mSubtitle);
            // Put as a string to match the getString read in the JSON constructor.
            jsonCreator.put("mText", LocationInfo.mTextToString(mText));
            jsonCreator.put("mSPI", mSPI);
            jsonCreator.put("mHeading", mHeading);
            jsonCreator.put("mEventName", mEventName);
            jsonCreator.put("mEventPlace", mEventPlace);
            jsonCreator.put("mInfoMessages", mInfoMessages);
            jsonCreator.put("destinationName", destinationName);
            jsonCreator.put("stopType", stopType.getType());
            jsonCreator.put("tid", tid);
            jsonCreator.put("src", src);
            jsonCreator.put("modes", modes);
            jsonCreator.put("a", a);


            return jsonCreator.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    public  LocationInfo toLocationInfo(){
        // Passes m as "" and the current time as the access time. The routes go through their
        // string form and are parsed again, so the LocationInfo gets a new list built from that
        // text.
        return new LocationInfo(mLatitude,mLongitude,mLocation_name,mLocation_id,mSubtitle,LocationInfo.mTextToString(mText),mSPI,mHeading,mNapTanId,this.a,"",this.src,System.currentTimeMillis());
    }

    public TubeLine toTubeLine(){
        // Double.parseDouble throws on a null or non-numeric coordinate, so this needs a stop with
        // both coordinates set; LocationInfo.toCombinedStops turns empty coordinates into 0
        // instead.
        return new TubeLine(mNapTanId,mLocation_name,this.modes,Double.parseDouble(mLatitude),Double.parseDouble(mLongitude),LocationInfo.mTextToString(mText),tid,System.currentTimeMillis());
    }


    /**
     * Compares the type numbers, so a stop read from a parcel or JSON counts as a bus stop only
     * when its number matched BUS_STOP's.
     */
    public boolean isMyBus() {
        return stopType.getType() == CombinedStops.CombineStopType.BUS_STOP.getType();
    }

    public boolean isTubeLine() {
        return stopType.getType() == CombinedStops.CombineStopType.LIVE_TIMES_STOP.getType();
    }
    public  boolean isTAPI(){
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("tapi");
    }
    public  boolean isSPNY(){
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("spny");
    }

    /**
     * Manual refresh is off for the same two priced feeds that LocationInfo.isPricingAPI names,
     * tapi and spny.
     */
    public boolean isManualRefreshDisabled(){
        return isTAPI() || isSPNY();
    }

    /**
     * Unlike LocationInfo.isTfL, an empty or null src is not counted as TfL here, so a stop read
     * from JSON without a src fails this test.
     */
    public boolean isTfL() {
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("tfl");
    }

    public boolean isNbAPI() {
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("nb");
    }

    public boolean isRB() {
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("rb");
    }

    public boolean isMbt() {
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("mbt");
    }

    public boolean isSDub() {
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("sdub");
    }

    public boolean isTfwm() {
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("tfwm");
    }

    /**
     * Route ids joined by commas, as LocationInfo.getMTextStr gives them.
     */
    public String getMTextStr() {
        // Uses LocationInfo's join through a temporary instance that points at this object's route
        // list rather than a copy of it.
        LocationInfo info = new LocationInfo();
        info.mText = mText;
        return info.getMTextStr();
    }
}
