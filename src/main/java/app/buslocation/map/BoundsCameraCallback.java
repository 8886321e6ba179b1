/*
 * Re-centres the map once a bounds animation has finished. Its onFinish keeps the current zoom and
 * moves the target to the centre of the bounds. It applies the stored bearing and tilts to 45 in
 * 3D mode or to 0 otherwise. It then chains a CameraFinishCallback, which calls the fragment's
 * animateCameraBearing. A cancelled animation does nothing.
 */
package app.buslocation.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

class BoundsCameraCallback implements GoogleMap.CancelableCallback {
    final LatLngBounds bounds;
    final float bearing;
    final BusStopFragment fragment;
    final boolean is3d;

    BoundsCameraCallback(final BusStopFragment fragment, LatLngBounds bounds, float bearing, boolean is3D) {
        this.fragment = fragment;
        this.bounds = bounds;
        this.bearing = bearing;
        this.is3d = is3D;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFinish() {

        // Building from the current camera position keeps the zoom that the bounds fit produced.
        // Only the target, the bearing and the tilt are changed here.
        CameraPosition cameraPosition =
                    new CameraPosition.Builder(fragment.googleMap.getCameraPosition()).target(bounds.getCenter())
                            .bearing(bearing)
                            .tilt(is3d ? 45 : 0)
                            .build();
            fragment.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                    new CameraFinishCallback(this));

    }
}
