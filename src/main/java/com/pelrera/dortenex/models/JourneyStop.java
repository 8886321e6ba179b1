/*
 * Names a stop passed on a journey leg by id and name, and parcels both strings, id first, so
 * JourneyRoute can rebuild its stop list with createTypedArrayList.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop passed on a journey leg.
 */
public class JourneyStop implements Parcelable {
    public String id;
    public String name;

    public JourneyStop() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected JourneyStop(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<JourneyStop> CREATOR = new Creator<JourneyStop>() {
        @Override
        public JourneyStop createFromParcel(Parcel in) {
            return new JourneyStop(in);
        }

        @Override
        public JourneyStop[] newArray(int size) {
            return new JourneyStop[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads id and then name.
        dest.writeString(id);
        dest.writeString(name);
    }
}
