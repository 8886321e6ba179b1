/*
 * Keeps one lazily built adapter per process. The first Context passed creates it, and later calls
 * ignore their Context and return that same instance.
 */
package app.ads.core;

import android.content.Context;

public class DroiDeviceAdapter extends DefaultDeviceAdapter {
    private static DroiDeviceAdapter instance;

    private DroiDeviceAdapter(Context context) {
        super(context);
    }

    public static synchronized DeviceAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DroiDeviceAdapter(context);
        }
        return instance;
    }
}
