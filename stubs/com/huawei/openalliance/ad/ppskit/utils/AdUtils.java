// Stand-in for the Huawei PPS kit utility AdUtils (ad helpers).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;

public class AdUtils {
    public static boolean isReportBlocked(Context context) {
        return false;
    }

    /** Click coordinates for the ad content: none are known here. */
    public static int[] getClickExtra(Object adContent) {
        return null;
    }
}
