// Stand-in for the Google Maps SDK's StreetViewPanorama: keeps the position it is asked to show; no imagery.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private LatLng position;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
