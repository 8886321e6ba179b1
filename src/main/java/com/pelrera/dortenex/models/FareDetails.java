/*
 * Groups a journey's total fare with its per-leg Fare list and its caveats, and parcels them so a
 * Journey can carry them. The lists are written as typed lists and rebuilt with each element
 * type's CREATOR.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The total fare of a journey with its per-leg fares and caveats.
 */
public class FareDetails implements Parcelable {
    public int totalCost;
    public ArrayList<Fare> arFares = new ArrayList<>();
    public ArrayList<Caveats> arCaveats = new ArrayList<>();

    public FareDetails() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected FareDetails(Parcel in) {
        totalCost = in.readInt();
        arFares = in.createTypedArrayList(Fare.CREATOR);
        arCaveats = in.createTypedArrayList(Caveats.CREATOR);
    }

    public static final Creator<FareDetails> CREATOR = new Creator<FareDetails>() {
        @Override
        public FareDetails createFromParcel(Parcel in) {
            return new FareDetails(in);
        }

        @Override
        public FareDetails[] newArray(int size) {
            return new FareDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a -1 count and comes back as null rather than as an empty
        // list. After a round trip, readers cannot rely on the default empty lists.
        dest.writeInt(totalCost);
        dest.writeTypedList(arFares);
        dest.writeTypedList(arCaveats);
    }
}
