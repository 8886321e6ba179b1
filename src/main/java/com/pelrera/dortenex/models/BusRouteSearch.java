/*
 * Lets a route search entry travel in a Parcel. writeToParcel writes the id as a long and then six
 * strings, and the parcel constructor reads them back in the same order. A field added to one side
 * must be added at the same position on the other, or every later field reads the wrong value.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A bus route search result or recent search: route, destination and run of one agency.
 */
public class BusRouteSearch implements Parcelable {
    /**
     * Written with writeLong and read with readLong, so it keeps its full 64-bit range.
     */
    public long _id;
    public String sRoute;
    public String sDestination;
    public String sRun;
    public String aid;
    public String a;
    public String src;

    public BusRouteSearch() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BusRouteSearch(Parcel in) {
        _id = in.readLong();
        sRoute = in.readString();
        sDestination = in.readString();
        sRun = in.readString();
        aid = in.readString();
        a = in.readString();
        src = in.readString();
    }

    public static final Creator<BusRouteSearch> CREATOR = new Creator<BusRouteSearch>() {
        @Override
        public BusRouteSearch createFromParcel(Parcel in) {
            return new BusRouteSearch(in);
        }

        @Override
        public BusRouteSearch[] newArray(int size) {
            return new BusRouteSearch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(sRoute);
        dest.writeString(sDestination);
        dest.writeString(sRun);
        dest.writeString(aid);
        dest.writeString(a);
        dest.writeString(src);
    }
}
