/*
 * Groups one category's disruptions and lets the group, with its expanded flag, travel in a
 * Parcel. writeToParcel writes the category, the disruption list and the flag in that order. The
 * parcel constructor reads them back in the same order, so both must change together.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The disruptions of one category on a journey leg; isDisruptionOpen is the row's expanded state.
 */
public class CombinedDisruptions implements Parcelable {
    public String category;
    public ArrayList<Disruption> arrDisruptions = new ArrayList<>();
    public boolean isDisruptionOpen;

    public CombinedDisruptions() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CombinedDisruptions(Parcel in) {
        category = in.readString();
        arrDisruptions = in.createTypedArrayList(Disruption.CREATOR);
        // The expanded state travels too, so a copy made from the parcel keeps the row open or
        // closed as it was.
        isDisruptionOpen = in.readByte() != 0;
    }

    public static final Creator<CombinedDisruptions> CREATOR = new Creator<CombinedDisruptions>() {
        @Override
        public CombinedDisruptions createFromParcel(Parcel in) {
            return new CombinedDisruptions(in);
        }

        @Override
        public CombinedDisruptions[] newArray(int size) {
            return new CombinedDisruptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeTypedList(arrDisruptions);
        dest.writeByte((byte) (isDisruptionOpen ? 1 : 0));
    }
}
