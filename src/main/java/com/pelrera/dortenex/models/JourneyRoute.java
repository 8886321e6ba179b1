/*
 * Holds one leg of a planned journey and parcels it field by field. Nested types go through
 * writeParcelable or typed lists, the path goes as raw coordinates, and the flags go as bytes. The
 * Parcel constructor reads everything back in the same order, and createACopyOfThis reuses that
 * pair to clone a leg.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One leg of a planned journey: mode, line, end points, path, stops passed, obstacles,
 * disruptions and fare.
 */
public class JourneyRoute implements Parcelable {
    public String summary;
    public String detailed;
    public String departureTime;
    public String arrivalTime;
    public int duration;
    public int distance;
    public JourneyMode journeyMode;
    /**
     * journeyLineIdentifier and fare start non-null, while journeyMode, both points and caveats
     * start null. writeParcelable and readParcelable carry a null through as null.
     */
    public JourneyLineIdentifier journeyLineIdentifier = new JourneyLineIdentifier();
    public JourneyPoint departurePoint;
    public JourneyPoint arrivalPoint;
    public ArrayList<LatLng> arrPath = new ArrayList<>();
    public ArrayList<JourneyStop> arrStopList = new ArrayList<>();
    public ArrayList<String> arrDirections = new ArrayList<>();
    public ArrayList<Obstacles> arrObstacles = new ArrayList<>();
    public ArrayList<CombinedDisruptions> arrComninedDisruptions = new ArrayList<>();
    public Fare fare = new Fare();
    public Caveats caveats;
    public boolean isStopListOpen;
    public boolean isWaitFor;

    public JourneyRoute() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected JourneyRoute(Parcel in) {
        summary = in.readString();
        detailed = in.readString();
        departureTime = in.readString();
        arrivalTime = in.readString();
        duration = in.readInt();
        distance = in.readInt();
        journeyMode = in.readParcelable(JourneyMode.class.getClassLoader());
        journeyLineIdentifier = in.readParcelable(JourneyLineIdentifier.class.getClassLoader());
        departurePoint = in.readParcelable(JourneyPoint.class.getClassLoader());
        arrivalPoint = in.readParcelable(JourneyPoint.class.getClassLoader());
        // The path is a count followed by that many latitude/longitude pairs, so two points read
        // as the int 2 and then four doubles. Java evaluates the two readDouble calls left to
        // right, so the first becomes the latitude, matching the write order.
        arrPath = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            arrPath.add(new LatLng(in.readDouble(), in.readDouble()));
        }
        arrStopList = in.createTypedArrayList(JourneyStop.CREATOR);
        arrDirections = in.createStringArrayList();
        arrObstacles = in.createTypedArrayList(Obstacles.CREATOR);
        arrComninedDisruptions = in.createTypedArrayList(CombinedDisruptions.CREATOR);
        fare = in.readParcelable(Fare.class.getClassLoader());
        caveats = in.readParcelable(Caveats.class.getClassLoader());
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        isStopListOpen = in.readByte() != 0;
        isWaitFor = in.readByte() != 0;
    }

    public static final Creator<JourneyRoute> CREATOR = new Creator<JourneyRoute>() {
        @Override
        public JourneyRoute createFromParcel(Parcel in) {
            return new JourneyRoute(in);
        }

        @Override
        public JourneyRoute[] newArray(int size) {
            return new JourneyRoute[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(summary);
        dest.writeString(detailed);
        dest.writeString(departureTime);
        dest.writeString(arrivalTime);
        dest.writeInt(duration);
        dest.writeInt(distance);
        dest.writeParcelable(journeyMode, flags);
        dest.writeParcelable(journeyLineIdentifier, flags);
        dest.writeParcelable(departurePoint, flags);
        dest.writeParcelable(arrivalPoint, flags);
        // LatLng is not parcelled as an object here. Its two doubles are written directly, so
        // reading must use the counted loop in the constructor.
        dest.writeInt(arrPath.size());
        for (LatLng point : arrPath) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
        dest.writeTypedList(arrStopList);
        dest.writeStringList(arrDirections);
        dest.writeTypedList(arrObstacles);
        dest.writeTypedList(arrComninedDisruptions);
        dest.writeParcelable(fare, flags);
        dest.writeParcelable(caveats, flags);
        dest.writeByte((byte) (isStopListOpen ? 1 : 0));
        dest.writeByte((byte) (isWaitFor ? 1 : 0));
    }

    /**
     * A deep copy, made by a round trip through a Parcel.
     */
    public JourneyRoute createACopyOfThis() {
        // Parcel.obtain takes a pooled parcel, which must be handed back with recycle.
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data. Rewinding to 0 lets the
            // constructor read from the first field.
            parcel.setDataPosition(0);
            return new JourneyRoute(parcel);
        } finally {
            // Runs after the constructor has copied every value out, and also when it throws, so
            // the parcel always goes back to the pool.
            parcel.recycle();
        }
    }
}
