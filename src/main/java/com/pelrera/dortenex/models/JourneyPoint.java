/*
 * Describes where a journey leg starts or ends: stop id, name, platform, stop letter, a code and
 * coordinates. It parcels the five strings and then the two doubles in a fixed order that the
 * Parcel constructor mirrors. toJourneyStop turns it into the smaller stop type held in a leg's
 * stop list.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The departure or arrival point of a journey leg.
 */
public class JourneyPoint implements Parcelable {
    public String naptanId;
    public String commonName;
    public String platformName;
    public String stopLetter;
    public String icsCode;
    public double lat;
    public double lon;

    public JourneyPoint() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected JourneyPoint(Parcel in) {
        naptanId = in.readString();
        commonName = in.readString();
        platformName = in.readString();
        stopLetter = in.readString();
        icsCode = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
    }

    public static final Creator<JourneyPoint> CREATOR = new Creator<JourneyPoint>() {
        @Override
        public JourneyPoint createFromParcel(Parcel in) {
            return new JourneyPoint(in);
        }

        @Override
        public JourneyPoint[] newArray(int size) {
            return new JourneyPoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings go first, then lat and lon. The constructor reads lat before lon, so
        // swapping them here would transpose the coordinates.
        dest.writeString(naptanId);
        dest.writeString(commonName);
        dest.writeString(platformName);
        dest.writeString(stopLetter);
        dest.writeString(icsCode);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }

    public JourneyStop toJourneyStop() {
        // Keeps only naptanId as the id and commonName as the name. The platform, stop letter,
        // code and coordinates are dropped.
        JourneyStop stop = new JourneyStop();
        stop.id = naptanId;
        stop.name = commonName;
        return stop;
    }
}
