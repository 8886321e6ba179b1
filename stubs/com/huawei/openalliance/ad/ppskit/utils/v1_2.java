// Stand-in for the Huawei PPS kit utility v1_2 (device information).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;

public class v1_2 {
    /** Screen density of the device. */
    public static String d(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    /** Phone number of SIM slot {@code slot}: none here. */
    public static String q(int slot) {
        return null;
    }

    public static String M(Context context, int slot) {
        return null;
    }
}
