/*
 * Holds the fare of one journey leg as five ints and a stop id, and parcels them in a fixed order
 * that the Parcel constructor mirrors.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fare of one journey leg, in pence.
 */
public class Fare implements Parcelable {
    /**
     * Starts at -1, unlike the other ints, which start at 0; the parcel carries the -1 through
     * unchanged.
     */
    public int cost = -1;
    public int peak;
    public int offPeak;
    public int lowZone;
    public int highZone;
    public String napTanId;

    public Fare() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Fare(Parcel in) {
        cost = in.readInt();
        peak = in.readInt();
        offPeak = in.readInt();
        lowZone = in.readInt();
        highZone = in.readInt();
        napTanId = in.readString();
    }

    public static final Creator<Fare> CREATOR = new Creator<Fare>() {
        @Override
        public Fare createFromParcel(Parcel in) {
            return new Fare(in);
        }

        @Override
        public Fare[] newArray(int size) {
            return new Fare[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ints go first, then the string. Reordering here without changing the constructor
        // would mix up the cost, peak and zone values.
        dest.writeInt(cost);
        dest.writeInt(peak);
        dest.writeInt(offPeak);
        dest.writeInt(lowZone);
        dest.writeInt(highZone);
        dest.writeString(napTanId);
    }
}
