/*
 * Holds one address record with an id, three text fields and three doubles, and lets Android pass
 * it between components as a Parcelable. writeToParcel flattens all seven fields in a fixed order,
 * and CREATOR rebuilds an object through the Parcel constructor, which reads them back in that
 * same order.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A searched or recent address or place.
 */
public class MyAddress implements Parcelable {
    public long id;
    public String addressLine;
    public String category;
    public String vicinity;
    public double distance;
    public double latitude;
    public double longitude;

    public MyAddress() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected MyAddress(Parcel in) {
        id = in.readLong();
        addressLine = in.readString();
        category = in.readString();
        vicinity = in.readString();
        distance = in.readDouble();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<MyAddress> CREATOR = new Creator<MyAddress>() {
        @Override
        public MyAddress createFromParcel(Parcel in) {
            return new MyAddress(in);
        }

        @Override
        public MyAddress[] newArray(int size) {
            return new MyAddress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding or reordering a write here must be matched in the Parcel constructor, or every
        // later value is read from the wrong slot.
        dest.writeLong(id);
        dest.writeString(addressLine);
        dest.writeString(category);
        dest.writeString(vicinity);
        dest.writeDouble(distance);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
