package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A step-free access obstacle (stairs, escalator, lift) on a journey leg.
 */
public class Obstacles implements Parcelable {
    public String type;
    public String stopId;

    public Obstacles() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Obstacles(Parcel in) {
        type = in.readString();
        stopId = in.readString();
    }

    public static final Creator<Obstacles> CREATOR = new Creator<Obstacles>() {
        @Override
        public Obstacles createFromParcel(Parcel in) {
            return new Obstacles(in);
        }

        @Override
        public Obstacles[] newArray(int size) {
            return new Obstacles[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(stopId);
    }
}
