package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * One journey of an "rb" feed: its visits in order.
 */
public class RBJourneyData {
    public ArrayList<BusStop> mBusStops = new ArrayList<>();

    public RBJourneyData() {
    }

    /**
     * The section title shown above the journey's first stop: its first and last stop names, or
     * one name when they match; "" for a journey without stops.
     */
    public String getTitle() {
        if (mBusStops.isEmpty()) {
            return "";
        }
        String first = mBusStops.get(0).StopPointName;
        String last = mBusStops.get(mBusStops.size() - 1).StopPointName;
        if (first == null || first.equals(last)) {
            return last == null ? "" : last;
        }
        return first + " - " + last;
    }
}
