/*
 * Carries a stop's routes, their route lines and a load-failure flag in a Parcel. Both sides use
 * one fixed order, the two lists first and then the flag, and that order must be kept.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The routes serving a stop and their drawn lines; isError marks a failed load.
 */
public class AllRoutes implements Parcelable {
    public ArrayList<RouteLine> arRouteLine = new ArrayList<>();
    public ArrayList<Route> arRoutes = new ArrayList<>();
    public boolean isError;

    public AllRoutes() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AllRoutes(Parcel in) {
        arRouteLine = in.createTypedArrayList(RouteLine.CREATOR);
        arRoutes = in.createTypedArrayList(Route.CREATOR);
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        isError = in.readByte() != 0;
    }

    public static final Creator<AllRoutes> CREATOR = new Creator<AllRoutes>() {
        @Override
        public AllRoutes createFromParcel(Parcel in) {
            return new AllRoutes(in);
        }

        @Override
        public AllRoutes[] newArray(int size) {
            return new AllRoutes[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(arRouteLine);
        dest.writeTypedList(arRoutes);
        dest.writeByte((byte) (isError ? 1 : 0));
    }
}
