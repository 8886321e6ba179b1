/*
 * Runs the last step of a chained camera animation. Each constructor fills one source and leaves
 * the other null. onFinish uses the owner when it is set and otherwise calls animateCameraBearing
 * with the bounds and bearing of the BoundsCameraCallback. A cancelled animation does nothing.
 */
package app.buslocation.map;

import com.google.android.gms.maps.GoogleMap;

class CameraFinishCallback implements GoogleMap.CancelableCallback {

    final CameraMoveCallback owner;
    private final BoundsCameraCallback boundsCameraCallback;

    @Override
    public void onCancel() {

    }

    CameraFinishCallback(CameraMoveCallback owner) {
        this.owner = owner;
        this.boundsCameraCallback = null;
    }

    CameraFinishCallback(BoundsCameraCallback boundsCameraCallback) {
        this.owner = null;
        this.boundsCameraCallback = boundsCameraCallback;
    }

    @Override
    public void onFinish() {
        if (owner != null) {
            owner.fragment.moveCameraToBounds(owner.bounds, owner.bearing);
        } else {
            boundsCameraCallback.fragment.animateCameraBearing(boundsCameraCallback.bounds, boundsCameraCallback.bearing);
        }
    }
}
