/*
 * Names the line a journey leg rides by an id and a name, and parcels both strings, id first, so
 * JourneyRoute can nest it with writeParcelable.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The line a journey leg rides.
 */
public class JourneyLineIdentifier implements Parcelable {
    public String id;
    public String name;

    public JourneyLineIdentifier() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected JourneyLineIdentifier(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<JourneyLineIdentifier> CREATOR = new Creator<JourneyLineIdentifier>() {
        @Override
        public JourneyLineIdentifier createFromParcel(Parcel in) {
            return new JourneyLineIdentifier(in);
        }

        @Override
        public JourneyLineIdentifier[] newArray(int size) {
            return new JourneyLineIdentifier[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads id, then name. Swapping the order on only one side would
        // swap the two values.
        dest.writeString(id);
        dest.writeString(name);
    }
}
