/*
 * Holds one arrival prediction as public mutable fields and lets Android pass it between
 * components as a Parcel. writeToParcel and the Parcel constructor form a pair that must handle
 * the fields in the same order, because a Parcel stores values by position, not by name. CREATOR
 * is the entry point Android uses to rebuild instances from a Parcel.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteTimes implements Parcelable {

    public String id;
    public String operationType;
    public String vehicleId;
    public String naptanId;
    public String stationName;
    public String lineId;
    public String lineName;
    public String platformName;
    public String direction;
    public String bearing;
    public String destinationNaptanId;
    public String destinationName;
    public String timestamp;
    /**
     * The only non-String field, so it is written with writeLong and read with readLong at the
     * same position in the sequence.
     */
    public long timeToStation;
    public String currentLocation;
    public String towards;
    public String expectedArrival;
    public String timeToLive;
    public String modeName;

    /**
     * Leaves every String null and timeToStation 0; callers fill the fields by direct assignment.
     */
    public RouteTimes() {
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them; adding or reordering a
     * field on only one side shifts every later value into the wrong field.
     */
    protected RouteTimes(Parcel in) {
        id = in.readString();
        operationType = in.readString();
        vehicleId = in.readString();
        naptanId = in.readString();
        stationName = in.readString();
        lineId = in.readString();
        lineName = in.readString();
        platformName = in.readString();
        direction = in.readString();
        bearing = in.readString();
        destinationNaptanId = in.readString();
        destinationName = in.readString();
        timestamp = in.readString();
        timeToStation = in.readLong();
        currentLocation = in.readString();
        towards = in.readString();
        expectedArrival = in.readString();
        timeToLive = in.readString();
        modeName = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when unparcelling; newArray
     * returns an array of nulls.
     */
    public static final Creator<RouteTimes> CREATOR = new Creator<RouteTimes>() {
        @Override
        public RouteTimes createFromParcel(Parcel in) {
            return new RouteTimes(in);
        }

        @Override
        public RouteTimes[] newArray(int size) {
            return new RouteTimes[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(operationType);
        dest.writeString(vehicleId);
        dest.writeString(naptanId);
        dest.writeString(stationName);
        dest.writeString(lineId);
        dest.writeString(lineName);
        dest.writeString(platformName);
        dest.writeString(direction);
        dest.writeString(bearing);
        dest.writeString(destinationNaptanId);
        dest.writeString(destinationName);
        dest.writeString(timestamp);
        dest.writeLong(timeToStation);
        dest.writeString(currentLocation);
        dest.writeString(towards);
        dest.writeString(expectedArrival);
        dest.writeString(timeToLive);
        dest.writeString(modeName);
    }
}
