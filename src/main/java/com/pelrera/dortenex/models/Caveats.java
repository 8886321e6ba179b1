package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fare caveat of a journey (HTML text).
 */
public class Caveats implements Parcelable {
    public String text;

    public Caveats() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Caveats(Parcel in) {
        text = in.readString();
    }

    public static final Creator<Caveats> CREATOR = new Creator<Caveats>() {
        @Override
        public Caveats createFromParcel(Parcel in) {
            return new Caveats(in);
        }

        @Override
        public Caveats[] newArray(int size) {
            return new Caveats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
