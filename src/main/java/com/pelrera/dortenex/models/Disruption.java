/*
 * Holds the text of one disruption reported on a journey leg as seven plain strings, and moves it
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor pair up
 * through CREATOR, so both must list the fields in the same order.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One disruption reported on a journey leg.
 */
public class Disruption implements Parcelable {
    public String category;
    public String type;
    public String categoryDescription;
    public String description;
    public String additionalInfo;
    public String created;
    public String lastUpdate;

    public Disruption() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Disruption(Parcel in) {
        category = in.readString();
        type = in.readString();
        categoryDescription = in.readString();
        description = in.readString();
        additionalInfo = in.readString();
        created = in.readString();
        lastUpdate = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild Disruption objects and arrays from a
     * Parcel.
     */
    public static final Creator<Disruption> CREATOR = new Creator<Disruption>() {
        @Override
        public Disruption createFromParcel(Parcel in) {
            return new Disruption(in);
        }

        @Override
        public Disruption[] newArray(int size) {
            return new Disruption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written as a null string and read back as null, so unset fields survive
        // the round trip unchanged.
        dest.writeString(category);
        dest.writeString(type);
        dest.writeString(categoryDescription);
        dest.writeString(description);
        dest.writeString(additionalInfo);
        dest.writeString(created);
        dest.writeString(lastUpdate);
    }
}
