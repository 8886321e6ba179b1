// Stand-in for Google Play services' LocationSettingsResponse: the answer that the location settings are satisfied.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
