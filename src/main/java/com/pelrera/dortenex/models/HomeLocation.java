/*
 * Holds one saved home or work place of the journey planner, with its id, address text,
 * coordinates, type code and timestamp. It parcels them in a fixed order that the Parcel
 * constructor mirrors.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved home or work place of the journey planner.
 */
public class HomeLocation implements Parcelable {
    public int id;
    public String addressLine;
    public double latitude;
    public double longitude;
    public int location_type;
    public String timestamp;

    public HomeLocation() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected HomeLocation(Parcel in) {
        id = in.readInt();
        addressLine = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        location_type = in.readInt();
        timestamp = in.readString();
    }

    public static final Creator<HomeLocation> CREATOR = new Creator<HomeLocation>() {
        @Override
        public HomeLocation createFromParcel(Parcel in) {
            return new HomeLocation(in);
        }

        @Override
        public HomeLocation[] newArray(int size) {
            return new HomeLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The coordinates go as doubles, so they come back bit for bit. The timestamp travels as
        // the same text, with no parsing, and location_type as a raw int.
        dest.writeInt(id);
        dest.writeString(addressLine);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(location_type);
        dest.writeString(timestamp);
    }
}
