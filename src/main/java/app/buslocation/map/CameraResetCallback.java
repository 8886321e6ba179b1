/*
 * Final step of the camera fit chain: once the tilt step finishes, it re-centres on the stored
 * bounds with the stored bearing; a cancelled animation ends the chain.
 */
package app.buslocation.map;

import com.google.android.gms.maps.GoogleMap;

class CameraResetCallback implements GoogleMap.CancelableCallback {
    final CameraSettleCallback settleCallback;

    CameraResetCallback(CameraSettleCallback settleCallback) {
        this.settleCallback = settleCallback;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFinish() {
        settleCallback.fragment.animateCameraToBounds(settleCallback.bounds, settleCallback.bearing);
    }
}
