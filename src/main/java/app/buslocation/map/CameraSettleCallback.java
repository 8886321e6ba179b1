package app.buslocation.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Second step of a bounds fit. It re-centres on the bounds with the given bearing, using tilt 45
 * for 3D and 0 otherwise, then hands off to a final step.
 */
class CameraSettleCallback implements GoogleMap.CancelableCallback {
    final float bearing;
    final boolean threeD;
    final LatLngBounds bounds;
    final BusMapFragment fragment;

    CameraSettleCallback(BusMapFragment fragment, LatLngBounds bounds, float bearing, boolean threeD) {
        this.fragment = fragment;
        this.bounds = bounds;
        this.bearing = bearing;
        this.threeD = threeD;
    }

    @Override
    public void onFinish() {
        CameraPosition cameraPosition = new CameraPosition.Builder(fragment.map.getCameraPosition())
                .target(bounds.getCenter())
                .bearing(bearing)
                .tilt(threeD ? 45 : 0)
                .build();
        fragment.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                new CameraResetCallback(this));
    }

    @Override
    public void onCancel() {

    }
}
