/*
 * Plain holder for a cycle-hire dock: its identity, name, lat/lon position, a distance string, its
 * property entries, and favourite and ad flags.
 */
package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * A cycle-hire dock with its properties (bikes, empty docks).
 */
public class SantanderCycle {
    public String id;
    public String url;
    public String commonName;
    public String placeType;
    public String distance;
    public double lat;
    public double lon;
    public ArrayList<SantanderProperties> arrSantanderPropertis = new ArrayList<>();
    public boolean isFav;
    public boolean isAd;

    public SantanderCycle() {
    }
}
