package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * The stops of one vehicle journey, with the url it was loaded from.
 */
public class BusJourneyData {
    public AllRoutes allRoutes;
    public ArrayList<RBJourneyData> arRBJourneyData = new ArrayList<>();
    public String fullJourney;
    public boolean isMatchFound;
    public ArrayList<BusStop> mBusStops = new ArrayList<>();
    public String url;

    public BusJourneyData() {
    }
}
