/*
 * Holds one planned journey: start and arrival times as text, a duration in minutes, its legs as
 * JourneyRoute objects and a FareDetails. Parcelling nests. The legs go as a typed list rebuilt
 * through JourneyRoute.CREATOR, and the fares go as one Parcelable object, so each leg's own
 * writeToParcel runs inside this one.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One planned journey: its legs, times, duration in minutes and fares.
 */
public class Journey implements Parcelable {
    public String startDateTime;
    public String arrivalDateTime;
    public int duration;
    public ArrayList<JourneyRoute> arrJourneyRoutes = new ArrayList<>();
    public FareDetails fareDetails = new FareDetails();

    public Journey() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Journey(Parcel in) {
        startDateTime = in.readString();
        arrivalDateTime = in.readString();
        duration = in.readInt();
        arrJourneyRoutes = in.createTypedArrayList(JourneyRoute.CREATOR);
        fareDetails = in.readParcelable(FareDetails.class.getClassLoader());
    }

    public static final Creator<Journey> CREATOR = new Creator<Journey>() {
        @Override
        public Journey createFromParcel(Parcel in) {
            return new Journey(in);
        }

        @Override
        public Journey[] newArray(int size) {
            return new Journey[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDateTime);
        dest.writeString(arrivalDateTime);
        dest.writeInt(duration);
        dest.writeTypedList(arrJourneyRoutes);
        // writeParcelable also records the class name, which readParcelable resolves with the
        // FareDetails class loader. A null fareDetails is written as null and read back as null.
        dest.writeParcelable(fareDetails, flags);
    }
}
