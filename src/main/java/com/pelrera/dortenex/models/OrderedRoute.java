package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * One ordered route of a line ("A towards B") with its stops in order.
 */
public class OrderedRoute {
    public String name;
    public ArrayList<String> arNapTanIds = new ArrayList<>();
    public ArrayList<BusStop> arStops = new ArrayList<>();
    public boolean isSelected;

    public OrderedRoute() {
    }
}
