// Stand-in for the Google Maps SDK's Marker: a marker kept by its GoogleMap stand-in until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible;
    private boolean infoWindowShown;

    /** Made by the GoogleMap stand-in, which keeps the marker in {@code owner}. */
    public Marker(List<Marker> owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        if (visible && owner.contains(this)) {
            for (Marker other : owner) {
                other.infoWindowShown = false;
            }
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + title + ", " + position + "}";
    }
}
