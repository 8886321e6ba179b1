/*
 * Holds one saved stop, either a bus stop or a live-times stop, as public fields, and moves it
 * between forms: an Android Parcel, a JSON string, and the LocationInfo or TubeLine models. The
 * Parcel constructor and writeToParcel must keep the same field order. The String constructor
 * reads back what toString writes. stopType drives isMyBus and isTubeLine, while src drives the
 * provider checks that turn off manual refresh.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyBuses implements Parcelable {
    public String mLatitude;
    public String mLongitude;
    public String mLocation_name;
    public String mLocation_id;
    public String mNapTanId;
    public String mSubtitle;
    public String mText;
    public String mSPI;
    public String mHeading;
    public String mEventName;
    public String mEventPlace;
    /**
     * Disruption messages are carried in the parcel but not in the JSON form, so an object built
     * from JSON keeps this empty list.
     */
    public ArrayList<DisruptionV2> arrDisMsgs = new ArrayList<>();
    public String mInfoMessages;
    public String destinationName;
    public boolean isMyBusesLoaded = false;
    public boolean isMessageExpanded = false;
    /**
     * Defaults to BUS_STOP; both readers turn any stored type code other than BUS_STOP's into
     * LIVE_TIMES_STOP.
     */
    public CombinedStops.CombineStopType stopType =  CombinedStops.CombineStopType.BUS_STOP;
    /**
     * routes and modes are set only directly: neither the parcel nor the JSON form carries them,
     * and only toTubeLine reads them.
     */
    public String routes;
    public String tid;
    public String src;
    public String modes;

    public MyBuses() {

    }
    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or moving a field in one
     * method without the other shifts every later read.
     */
    protected MyBuses(Parcel in) {
        mLatitude = in.readString();
        mLongitude = in.readString();
        mLocation_name = in.readString();
        mLocation_id = in.readString();
        mNapTanId = in.readString();
        mSubtitle = in.readString();
        mText = in.readString();
        mSPI = in.readString();
        mHeading = in.readString();
        mEventName = in.readString();
        mEventPlace = in.readString();
        arrDisMsgs = in.createTypedArrayList(DisruptionV2.CREATOR);
        // Each boolean travels as one byte, and any non-zero byte reads as true.
        isMyBusesLoaded = in.readByte() != 0;
        isMessageExpanded = in.readByte() != 0;
        mInfoMessages = in.readString();
        destinationName = in.readString();
        stopType = in.readInt() == CombinedStops.CombineStopType.BUS_STOP.getType()?CombinedStops.CombineStopType.BUS_STOP:CombinedStops.CombineStopType.LIVE_TIMES_STOP;
        tid = in.readString();
        src = in.readString();

    }

    public static final Creator<MyBuses> CREATOR = new Creator<MyBuses>() {
        @Override
        public MyBuses createFromParcel(Parcel in) {
            return new MyBuses(in);
        }

        @Override
        public MyBuses[] newArray(int size) {
            return new MyBuses[size];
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
        dest.writeString(mText);
        dest.writeString(mSPI);
        dest.writeString(mHeading);
        dest.writeString(mEventName);
        dest.writeString(mEventPlace);
        dest.writeTypedList(arrDisMsgs);
        dest.writeByte((byte) (isMyBusesLoaded ? 1 : 0));
        dest.writeByte((byte) (isMessageExpanded ? 1 : 0));
        dest.writeString(mInfoMessages);
        dest.writeString(destinationName);
        dest.writeInt(stopType.getType());
        dest.writeString(tid);
        dest.writeString(src);
    }

    /**
     * Rebuilds a stop from the text toString produces, turning a key that is absent or JSON null
     * into an empty string rather than null. If the text cannot be parsed the exception is only
     * printed, leaving null strings and the default BUS_STOP type; a failure part-way keeps the
     * fields read before it.
     */
    public MyBuses(String jsonMyBuses) {
        try {
            JSONObject jobjAtom = new JSONObject(jsonMyBuses);
            mLatitude = jobjAtom.isNull("mLatitude") ? "" : jobjAtom.getString("mLatitude");
            mLongitude = jobjAtom.isNull("mLongitude") ? "" : jobjAtom.getString("mLongitude");
            mLocation_name = jobjAtom.isNull("mLocation_name") ? "" : jobjAtom.getString("mLocation_name");
            mLocation_id = jobjAtom.isNull("mLocation_id") ? "" : jobjAtom.getString("mLocation_id");
            mNapTanId = jobjAtom.isNull("mNapTanId") ? "" : jobjAtom.getString("mNapTanId");
            mSubtitle = jobjAtom.isNull("mSubtitle") ? "" : jobjAtom.getString("mSubtitle");
            mText = jobjAtom.isNull("mText") ? "" : jobjAtom.getString("mText");
            mSPI = jobjAtom.isNull("mSPI") ? "" : jobjAtom.getString("mSPI");
            mHeading = jobjAtom.isNull("mHeading") ? "" : jobjAtom.getString("mHeading");
            mEventName = jobjAtom.isNull("mEventName") ? "" : jobjAtom.getString("mEventName");
            mEventPlace = jobjAtom.isNull("mEventPlace") ? "" : jobjAtom.getString("mEventPlace");
            mInfoMessages = jobjAtom.isNull("mInfoMessages") ? "" : jobjAtom.getString("mInfoMessages");
            destinationName = jobjAtom.isNull("destinationName") ? "" : jobjAtom.getString("destinationName");
            // A missing stopType is read as 0 and then compared against BUS_STOP's code like any
            // stored value.
            stopType = (jobjAtom.isNull("stopType") ? 0 : jobjAtom.getInt("stopType")) == CombinedStops.CombineStopType.BUS_STOP.getType()?CombinedStops.CombineStopType.BUS_STOP:CombinedStops.CombineStopType.LIVE_TIMES_STOP;
            tid = jobjAtom.isNull("tid") ? "" : jobjAtom.getString("tid");
            src = jobjAtom.isNull("src") ? "" : jobjAtom.getString("src");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises the same keys the String constructor reads, with stopType as its int code.
     * JSONObject.put with a null value drops the key, so a null field comes back as an empty
     * string after a round trip. Returns null if building the JSON fails.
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
            jsonCreator.put("mText", mText);
            jsonCreator.put("mSPI", mSPI);
            jsonCreator.put("mHeading", mHeading);
            jsonCreator.put("mEventName", mEventName);
            jsonCreator.put("mEventPlace", mEventPlace);
            jsonCreator.put("mInfoMessages", mInfoMessages);
            jsonCreator.put("destinationName", destinationName);
            jsonCreator.put("stopType", stopType.getType());
            jsonCreator.put("tid", tid);
            jsonCreator.put("src", src);


            return jsonCreator.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    public  LocationInfo toLocationInfo(){
        // Coordinates stay strings here, unlike toTubeLine, so empty or null coordinates pass
        // through without parsing.
        return new LocationInfo(mLatitude,mLongitude,mLocation_name,mLocation_id,mSubtitle,mText,mSPI,mHeading,mNapTanId,"","",this.src,System.currentTimeMillis());
    }

    public TubeLine toTubeLine(){
        // Parses the coordinates as doubles, so an empty latitude or longitude, as the JSON
        // constructor leaves for a missing key, throws NumberFormatException, and a null one
        // throws NullPointerException.
        return new TubeLine(mNapTanId,mLocation_name,this.modes,Double.parseDouble(mLatitude),Double.parseDouble(mLongitude),routes,tid,System.currentTimeMillis());
    }


    public boolean isMyBus() {
        return stopType.getType() == CombinedStops.CombineStopType.BUS_STOP.getType();
    }

    public boolean isTubeLine() {
        return stopType.getType() == CombinedStops.CombineStopType.LIVE_TIMES_STOP.getType();
    }
    public  boolean isTAPI(){
        // Case-insensitive match on src that is false when src is null or empty.
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("tapi");
    }
    public  boolean isSPNY(){
        return !TextUtils.isEmpty(this.src) && this.src.equalsIgnoreCase("spny");
    }

    /**
     * True for either provider source in any case; for example, src "TAPI" gives true, while a
     * null or empty src gives false.
     */
    public boolean isManualRefreshDisabled(){
        return isTAPI() || isSPNY();
    }
}
