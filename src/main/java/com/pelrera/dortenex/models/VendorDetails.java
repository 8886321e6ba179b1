/*
 * Carries the chosen consent purpose strings and makes them Parcelable as a single string list.
 * The list is written with writeStringList and rebuilt with createStringArrayList through CREATOR.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The consent purposes chosen for ad vendors.
 */
public class VendorDetails implements Parcelable {
    public ArrayList<String> purposes = new ArrayList<>();

    public VendorDetails() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected VendorDetails(Parcel in) {
        // This replaces the empty list from the field initializer with the list read from the
        // parcel, so purposes holds what was written, in the same order.
        purposes = in.createStringArrayList();
    }

    public static final Creator<VendorDetails> CREATOR = new Creator<VendorDetails>() {
        @Override
        public VendorDetails createFromParcel(Parcel in) {
            return new VendorDetails(in);
        }

        @Override
        public VendorDetails[] newArray(int size) {
            return new VendorDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(purposes);
    }
}
