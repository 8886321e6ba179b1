// Stand-in for the Google Maps SDK's ButtCap: a polyline end squared off at its last point (the default).
package com.google.android.gms.maps.model;

public final class ButtCap extends Cap {
}
