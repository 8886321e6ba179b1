// Stand-in for the Google Maps SDK's Circle: a circle kept by its GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private final String id;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private float strokeWidth;
    private boolean visible = true;

    /** Made by the GoogleMap stand-in, which keeps the circle in {@code owner}. */
    public Circle(List<Circle> owner, String id, CircleOptions options) {
        this.owner = owner;
        this.id = id;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        owner.remove(this);
    }
}
