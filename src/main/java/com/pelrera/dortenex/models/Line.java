package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * The drawn path, stops and ordered routes of a line.
 */
public class Line {
    public ArrayList<RoutePoly> arLines = new ArrayList<>();
    public ArrayList<BusStop> arStops = new ArrayList<>();
    public ArrayList<OrderedRoute> arOrderedLine = new ArrayList<>();

    public Line() {
    }
}
