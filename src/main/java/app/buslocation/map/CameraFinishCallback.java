package app.buslocation.map;

import com.google.android.gms.maps.GoogleMap;

/**
 * Last camera step: re-centres on the bounds with the stored bearing. A cancelled animation ends
 * the chain.
 */
class CameraFinishCallback implements GoogleMap.CancelableCallback {
    private final BoundsCameraCallback boundsCameraCallback;

    CameraFinishCallback(BoundsCameraCallback boundsCameraCallback) {
        this.boundsCameraCallback = boundsCameraCallback;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFinish() {
        boundsCameraCallback.fragment.animateCameraBearing(boundsCameraCallback.bounds, boundsCameraCallback.bearing);
    }
}
