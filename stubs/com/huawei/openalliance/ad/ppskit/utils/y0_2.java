// Stand-in for the Huawei PPS kit utility y0_2 (reporting switches).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;

public class y0_2 {
    public static boolean h(Context context) {
        return false;
    }

    public static boolean f(Context context) {
        return false;
    }
}
