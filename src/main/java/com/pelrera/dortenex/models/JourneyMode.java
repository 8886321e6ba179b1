/*
 * Names the transport mode of a journey leg by id, name and type, and parcels the three strings in
 * that order so JourneyRoute can nest it with writeParcelable.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The transport mode of a journey leg.
 */
public class JourneyMode implements Parcelable {
    public String id;
    public String name;
    public String type;

    public JourneyMode() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected JourneyMode(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
    }

    public static final Creator<JourneyMode> CREATOR = new Creator<JourneyMode>() {
        @Override
        public JourneyMode createFromParcel(Parcel in) {
            return new JourneyMode(in);
        }

        @Override
        public JourneyMode[] newArray(int size) {
            return new JourneyMode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. All three fields are strings, so a mismatch
        // would not fail; it would only put values in the wrong fields.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
    }
}
