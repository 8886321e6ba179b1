package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * One run (direction) of a bus route and the stops it calls at, in order.
 */
public class BusRoutes {
    public Run run;
    public ArrayList<LocationInfo> arRoute = new ArrayList<>();

    public BusRoutes() {
    }
}
