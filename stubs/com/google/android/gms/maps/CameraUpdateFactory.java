// Stand-in for the Google Maps SDK's CameraUpdateFactory: camera moves, bounds fitted with Web Mercator arithmetic.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Width in dp of the whole world at zoom 0. */
    private static final double WORLD_DP = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        // The zoom is taken as given, with no clamp to MIN_ZOOM and MAX_ZOOM as the real map
        // applies.
        return new CameraUpdate((current, w, h, d) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, w, h, d) ->
                new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, w, h, d) ->
                new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing));
    }

    /** Fits the bounds into the map's view less {@code padding} pixels on each side; north up, no tilt. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h, d) -> fit(bounds, w - 2 * padding / d, h - 2 * padding / d));
    }

    private static CameraPosition fit(LatLngBounds bounds, float widthDp, float heightDp) {
        if (widthDp <= 0 || heightDp <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
        }
        double lngSpan = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360.0 + 360.0) % 360.0;
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = lngSpan == 0 ? MAX_ZOOM : log2(widthDp / WORLD_DP / (lngSpan / 360.0));
        double zoomY = latSpan == 0 ? MAX_ZOOM : log2(heightDp / WORLD_DP / (latSpan / (2 * Math.PI)));
        // the centre is taken in projected space, as the map draws it
        double centerLat = Math.toDegrees(Math.atan(Math.sinh(
                (mercatorY(bounds.northeast.latitude) + mercatorY(bounds.southwest.latitude)) / 2)));
        LatLng center = new LatLng(centerLat, bounds.getCenter().longitude);
        return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)), 0f, 0f);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
