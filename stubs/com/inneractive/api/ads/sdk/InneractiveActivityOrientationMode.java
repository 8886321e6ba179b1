// Stand-in for the Inneractive ad SDK's activity orientation modes.
package com.inneractive.api.ads.sdk;

public enum InneractiveActivityOrientationMode {
    FULL_USER
}
