package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A station with live times (tube, rail, DLR, tram...). modes is a comma-separated mode list;
 * tid is the station's tracker code, which toRailStop passes on as the rail code. arrTimes and
 * isAPICalled are the map info window's times and are not parcelled.
 */
public class TubeLine implements Parcelable {
    public String id;
    public String name;
    public String modes;
    public double lat;
    public double lng;
    public ArrayList<Route> routes = new ArrayList<>();
    public String tid;
    public String src;
    public String a;
    public long lastAccessedAt;
    public ArrayList<CombinedEventInfo> arrTimes = new ArrayList<>();
    public boolean isAPICalled;

    public TubeLine() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TubeLine(Parcel in) {
        id = in.readString();
        name = in.readString();
        modes = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        routes = in.createTypedArrayList(Route.CREATOR);
        tid = in.readString();
        src = in.readString();
        a = in.readString();
        lastAccessedAt = in.readLong();
    }

    public static final Creator<TubeLine> CREATOR = new Creator<TubeLine>() {
        @Override
        public TubeLine createFromParcel(Parcel in) {
            return new TubeLine(in);
        }

        @Override
        public TubeLine[] newArray(int size) {
            return new TubeLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(modes);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeTypedList(routes);
        dest.writeString(tid);
        dest.writeString(src);
        dest.writeString(a);
        dest.writeLong(lastAccessedAt);
    }

    /**
     * The routes come as the string form that LocationInfo.mTextToString writes (or line ids).
     */
    public TubeLine(String id, String name, String modes, double lat, double lng, String routes, String tid, long timestamp) {
        this.id = id;
        this.name = name;
        this.modes = modes;
        this.lat = lat;
        this.lng = lng;
        this.routes = LocationInfo.valueOfmText(routes);
        this.tid = tid;
        this.lastAccessedAt = timestamp;
    }

    /**
     * Route names joined by ", " for reading out.
     */
    public String getAvailableRoutes() {
        StringBuilder builder = new StringBuilder();
        if (routes != null) {
            for (Route route : routes) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(route.name);
            }
        }
        return builder.toString();
    }

    /**
     * A national-rail-only station.
     */
    public boolean isRailStop() {
        return !TextUtils.isEmpty(modes) && modes.equalsIgnoreCase("national-rail");
    }

    /**
     * A station served by national rail among other modes.
     */
    public boolean isRailStopForMultiMode() {
        return !TextUtils.isEmpty(modes) && !isRailStop() && modes.toLowerCase().contains("national-rail");
    }

    public CombinedStops toCombinedStops() {
        CombinedStops stops = new CombinedStops();
        stops.tubeLine = this;
        stops.id = id;
        stops.name = name;
        stops.lat = lat;
        stops.lng = lng;
        stops.mLocation_id = id;
        stops.src = src;
        stops.lastAccessedAt = lastAccessedAt;
        stops.stopType = CombinedStops.CombineStopType.LIVE_TIMES_STOP;
        return stops;
    }

    public RailStop toRailStop() {
        RailStop stop = new RailStop();
        stop.id = id;
        stop.crs = tid;
        stop.locationName = name;
        stop.lat = lat;
        stop.lng = lng;
        return stop;
    }
}
