package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One route of a stop in the add-to-my-buses list, with whether it is already saved.
 */
public class SingleMyBus implements Parcelable {
    public String event_name;
    public boolean isAddedToMyBuses;

    public SingleMyBus() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected SingleMyBus(Parcel in) {
        event_name = in.readString();
        isAddedToMyBuses = in.readByte() != 0;
    }

    public static final Creator<SingleMyBus> CREATOR = new Creator<SingleMyBus>() {
        @Override
        public SingleMyBus createFromParcel(Parcel in) {
            return new SingleMyBus(in);
        }

        @Override
        public SingleMyBus[] newArray(int size) {
            return new SingleMyBus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event_name);
        dest.writeByte((byte) (isAddedToMyBuses ? 1 : 0));
    }
}
