/*
 * Carries a stop and the routes that can be saved for it between components through a Parcel. The
 * parcel constructor and writeToParcel must read and write the same fields in the same order,
 * because a Parcel holds values by position only. A new field must be added at the same place in
 * both.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop offered on the add-to-my-buses screen with the routes that can be saved for it.
 */
public class AddMyBuses implements Parcelable {
    /**
     * Coordinates are kept as strings, not numbers.
     */
    public String mLatitude;
    public String mLongitude;
    public String mLocation_name;
    public String mLocation_id;
    public String mNapTanId;
    public String mSubtitle;
    public List<Route> mText = new ArrayList<>();
    public String mSPI;
    public String mHeading;
    public String src;
    public String a;
    /**
     * Defaults to a bus stop until the parcel constructor or a caller sets it.
     */
    public CombinedStops.CombineStopType stopType = CombinedStops.CombineStopType.BUS_STOP;
    public ArrayList<SingleMyBus> arrMyBuses = new ArrayList<>();

    public AddMyBuses() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AddMyBuses(Parcel in) {
        mLatitude = in.readString();
        mLongitude = in.readString();
        mLocation_name = in.readString();
        mLocation_id = in.readString();
        mNapTanId = in.readString();
        mSubtitle = in.readString();
        // A null list written with writeTypedList comes back here as null, not as an empty list.
        mText = in.createTypedArrayList(Route.CREATOR);
        mSPI = in.readString();
        mHeading = in.readString();
        src = in.readString();
        a = in.readString();
        // Only the stop type's int code is stored. BUS_STOP's code gives BUS_STOP, and any other
        // code gives LIVE_TIMES_STOP.
        stopType = in.readInt() == CombinedStops.CombineStopType.BUS_STOP.getType() ? CombinedStops.CombineStopType.BUS_STOP : CombinedStops.CombineStopType.LIVE_TIMES_STOP;
        arrMyBuses = in.createTypedArrayList(SingleMyBus.CREATOR);
    }

    public static final Creator<AddMyBuses> CREATOR = new Creator<AddMyBuses>() {
        @Override
        public AddMyBuses createFromParcel(Parcel in) {
            return new AddMyBuses(in);
        }

        @Override
        public AddMyBuses[] newArray(int size) {
            return new AddMyBuses[size];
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
        dest.writeString(src);
        dest.writeString(a);
        // Writes the code from getType, which the parcel constructor maps back to the enum.
        dest.writeInt(stopType.getType());
        dest.writeTypedList(arrMyBuses);
    }
}
