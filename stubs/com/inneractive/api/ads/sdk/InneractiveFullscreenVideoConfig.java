// Stand-in for the Inneractive ad SDK's full-screen video configuration.
package com.inneractive.api.ads.sdk;

public class InneractiveFullscreenVideoConfig {
    private InterstitialVideoSkipMode skipMode;
    private InneractiveActivityOrientationMode orientationMode;

    public void setSkipMode(InterstitialVideoSkipMode skipMode) {
        this.skipMode = skipMode;
    }

    public void setActivityOrientationMode(InneractiveActivityOrientationMode orientationMode) {
        this.orientationMode = orientationMode;
    }
}
