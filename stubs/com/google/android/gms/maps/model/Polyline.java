// Stand-in for the Google Maps SDK's Polyline: a line kept by its GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final String id;
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean geodesic;
    private boolean visible;
    private Cap startCap = new ButtCap();
    private Cap endCap = new ButtCap();
    private int jointType = JointType.DEFAULT;

    /** Made by the GoogleMap stand-in, which keeps the line in {@code owner}. */
    public Polyline(List<Polyline> owner, String id, PolylineOptions options) {
        this.owner = owner;
        this.id = id;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        geodesic = options.geodesic;
        visible = options.visible;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setStartCap(Cap startCap) {
        this.startCap = startCap;
    }

    public void setEndCap(Cap endCap) {
        this.endCap = endCap;
    }

    public void setJointType(int jointType) {
        this.jointType = jointType;
    }

    public void remove() {
        owner.remove(this);
    }
}
