package app.buslocation.map;

import com.google.android.gms.maps.GoogleMap;

/**
 * The last step: recentres with the same bearing once the tilt animation finishes. Cancellation
 * ends the chain.
 */
class CameraFinishCallback implements GoogleMap.CancelableCallback {

    final CameraMoveCallback owner;

    @Override
    public void onCancel() {

    }

    CameraFinishCallback(CameraMoveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onFinish() {
        owner.fragment.moveCameraToBounds(owner.bounds, owner.bearing);
    }
}
