/*
 * Carries one service message of a stop, route or line as four strings and parcels them in a fixed
 * order. The Parcel constructor must read type, description, appearance and tag in exactly the
 * sequence writeToParcel writes them.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service message of a stop, route or line.
 */
public class DisruptionV2 implements Parcelable {
    public String type;
    public String description;
    public String appearance;
    public String tag;

    public DisruptionV2() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected DisruptionV2(Parcel in) {
        type = in.readString();
        description = in.readString();
        appearance = in.readString();
        tag = in.readString();
    }

    public static final Creator<DisruptionV2> CREATOR = new Creator<DisruptionV2>() {
        @Override
        public DisruptionV2 createFromParcel(Parcel in) {
            return new DisruptionV2(in);
        }

        @Override
        public DisruptionV2[] newArray(int size) {
            return new DisruptionV2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means appending it here and at the same place in the Parcel constructor.
        // A mismatch shifts every later string into the wrong field.
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(appearance);
        dest.writeString(tag);
    }
}
