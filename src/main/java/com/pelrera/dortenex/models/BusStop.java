/*
 * Describes one stop. It can travel in a Parcel, pick its text colour for the day or night theme,
 * and convert to a LocationInfo for code that works with locations. Identity is the naptanId
 * alone: equals and hashCode both use only it, so two stops with different times, names or
 * selection still match in a set or a list lookup.
 */
package com.pelrera.dortenex.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.dortenex.AppSettings;
import com.pelrera.dortenex.R;

import java.util.Objects;

/**
 * One stop on a route or a vehicle journey. Two stops with the same naptanId are equal, so a
 * set merges a stop listed in several sequences.
 */
public class BusStop implements Parcelable {
    public String naptanId;
    public String StopPointName;
    public String StopPointIndicator;
    public String StopCode1;
    public String LineName;
    public double Latitude;
    public double Longitude;
    public int Bearing;
    public long EpochTime;
    public String EstimatedTime;
    public String direction;
    public String reliability;
    public String sectionTitle;
    public String src;
    public String a;
    public String m;
    public boolean isSelected;

    public BusStop() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BusStop(Parcel in) {
        // Reads in the same order as writeToParcel: five strings, two doubles, an int, a long,
        // seven strings, then the selected flag as a byte.
        naptanId = in.readString();
        StopPointName = in.readString();
        StopPointIndicator = in.readString();
        StopCode1 = in.readString();
        LineName = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        Bearing = in.readInt();
        EpochTime = in.readLong();
        EstimatedTime = in.readString();
        direction = in.readString();
        reliability = in.readString();
        sectionTitle = in.readString();
        src = in.readString();
        a = in.readString();
        m = in.readString();
        isSelected = in.readByte() != 0;
    }

    public static final Creator<BusStop> CREATOR = new Creator<BusStop>() {
        @Override
        public BusStop createFromParcel(Parcel in) {
            return new BusStop(in);
        }

        @Override
        public BusStop[] newArray(int size) {
            return new BusStop[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(naptanId);
        dest.writeString(StopPointName);
        dest.writeString(StopPointIndicator);
        dest.writeString(StopCode1);
        dest.writeString(LineName);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeInt(Bearing);
        dest.writeLong(EpochTime);
        dest.writeString(EstimatedTime);
        dest.writeString(direction);
        dest.writeString(reliability);
        dest.writeString(sectionTitle);
        dest.writeString(src);
        dest.writeString(a);
        dest.writeString(m);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    /**
     * Colour resource for the stop's name and time: red (or the night highlight) when selected,
     * otherwise the plain text colour of the day or night theme.
     */
    public int getStopTextColor(Context context) {
        // The result is a colour resource id. The night setting picks between two ids in each
        // case; for example, a selected stop in night mode gives reg_color.
        boolean night = AppSettings.isNmEnabled(context);
        if (isSelected) {
            return night ? R.color.reg_color : R.color.colorPrimaryRed;
        }
        return night ? R.color.white : R.color.black;
    }

    public LocationInfo toLocationInfo() {
        LocationInfo info = new LocationInfo();
        // The naptanId fills both mNapTanId and mLocation_id, because this class has no separate
        // location id.
        info.mNapTanId = naptanId;
        info.mLocation_id = naptanId;
        info.mLocation_name = StopPointName;
        info.mSPI = StopPointIndicator;
        // Numbers become strings: a latitude of 51.5 gives "51.5" and a bearing of 90 gives "90".
        info.mLatitude = String.valueOf(Latitude);
        info.mLongitude = String.valueOf(Longitude);
        info.mHeading = String.valueOf(Bearing);
        info.src = src;
        info.a = a;
        info.m = m;
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BusStop)) return false;
        // All other fields are ignored, and two stops whose naptanId is null compare equal.
        return Objects.equals(naptanId, ((BusStop) o).naptanId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal naptanIds give equal hashes, and a null id hashes to 0.
        return Objects.hashCode(naptanId);
    }
}
