package com.pelrera.dortenex.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One drawn piece of a line's path.
 */
public class RoutePoly {
    public ArrayList<LatLng> arLines = new ArrayList<>();

    public RoutePoly() {
    }
}
