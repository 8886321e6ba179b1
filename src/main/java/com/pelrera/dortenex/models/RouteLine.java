/*
 * Holds one direction of a route and makes it Parcelable. The path goes into the parcel as a point
 * count followed by latitude and longitude doubles. The stops go as a typed list that is read back
 * through BusStop.CREATOR. The constructor and writeToParcel must keep the same field order, or
 * every later read picks up the wrong bytes.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One direction of a route: its path, its stops and whether it is drawn on the map.
 */
public class RouteLine implements Parcelable {
    public String lineId;
    public String tag;
    public boolean isSelected;
    public ArrayList<LatLng> arRouteLine = new ArrayList<>();
    public ArrayList<BusStop> arStops = new ArrayList<>();

    public RouteLine() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected RouteLine(Parcel in) {
        lineId = in.readString();
        tag = in.readString();
        isSelected = in.readByte() != 0;
        arRouteLine = new ArrayList<>();
        // The count comes first so the loop knows how many pairs follow, and a path with no points
        // reads back as an empty list. Each LatLng takes two readDouble calls, latitude first,
        // because Java evaluates arguments left to right.
        for (int i = in.readInt(); i > 0; i--) {
            arRouteLine.add(new LatLng(in.readDouble(), in.readDouble()));
        }
        arStops = in.createTypedArrayList(BusStop.CREATOR);
    }

    public static final Creator<RouteLine> CREATOR = new Creator<RouteLine>() {
        @Override
        public RouteLine createFromParcel(Parcel in) {
            return new RouteLine(in);
        }

        @Override
        public RouteLine[] newArray(int size) {
            return new RouteLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lineId);
        dest.writeString(tag);
        // The flag takes one byte, 1 for true and 0 for false, and the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeInt(arRouteLine.size());
        for (LatLng point : arRouteLine) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
        dest.writeTypedList(arStops);
    }

    public ArrayList<LatLng> getRouteLine() {
        return arRouteLine;
    }

    public String getTag() {
        return tag;
    }
}
