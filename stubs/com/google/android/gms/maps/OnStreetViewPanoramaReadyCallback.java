// Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback: receives the panorama from its fragment.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
