/*
 * Runs the second stage of a two-step camera move. When the fragment's fit-to-bounds animation
 * finishes, it starts another animation that keeps the zoom reached, recentres on the bounds'
 * centre, turns to the given bearing and tilts to 45 degrees when threeD is set, else 0.
 */
package app.buslocation.map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

class CameraMoveCallback implements GoogleMap.CancelableCallback {

    final TubeTimesFragment2 fragment;
    final LatLngBounds bounds;
    final float bearing;
    final boolean threeD;

    @Override
    public void onFinish() {
        // Seeding the builder with the current position keeps the zoom chosen by the bounds fit.
        CameraPosition newCamPos = new CameraPosition.Builder(fragment.map.getCameraPosition())
                .target(bounds.getCenter())
                .bearing(bearing)
                .tilt(threeD ? 45 : 0)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(newCamPos);
        fragment.map.animateCamera(cameraUpdate, new CameraFinishCallback(this));
    }

    /**
     * A cancelled first move starts no second animation.
     */
    @Override
    public void onCancel() {

    }

    CameraMoveCallback(TubeTimesFragment2 fragment, LatLngBounds bounds, float bearing, boolean threeD) {
        this.fragment = fragment;
        this.bounds = bounds;
        this.bearing = bearing;
        this.threeD = threeD;
    }

}
