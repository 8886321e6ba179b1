// Stand-in for the Huawei PPS kit utility DeviceUtil (screen state).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;
import android.os.PowerManager;

public class DeviceUtil {
    /** 1 when the screen is on, else 0. */
    public static int readScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive() ? 1 : 0;
    }
}
