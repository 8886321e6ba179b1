/*
 * Carries a route's id, name and two colour strings and flattens them into an Android Parcel as
 * four strings, so it can pass between components. CREATOR rebuilds it through the protected
 * constructor, which reads the strings in the same sequence; a field added to one side must go in
 * the same position on the other.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A route serving a stop, with its badge background (bc_c0) and text (tc_c1) colours.
 */
public class Route implements Parcelable {
    public String id;
    public String name;
    public String bc_c0;
    public String tc_c1;

    public Route() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Route(Parcel in) {
        id = in.readString();
        name = in.readString();
        bc_c0 = in.readString();
        tc_c1 = in.readString();
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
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
        dest.writeString(bc_c0);
        dest.writeString(tc_c1);
    }

    /**
     * Built from an id alone, the route uses that id as its display name too, and both colour
     * strings stay null.
     */
    public Route(String id) {
        this.id = id;
        this.name = id;
    }

    public String getId() {
        return id;
    }
}
