/*
 * Keeps one lazily built adapter per process. The first Context passed creates it, and later calls
 * ignore their Context and return the same instance.
 */
package app.ads.core;

import android.content.Context;

public class HonorDeviceAdapter extends DefaultDeviceAdapter {
    private static HonorDeviceAdapter instance;

    private HonorDeviceAdapter(Context context) {
        super(context);
    }

    public static synchronized DeviceAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new HonorDeviceAdapter(context);
        }
        return instance;
    }
}
