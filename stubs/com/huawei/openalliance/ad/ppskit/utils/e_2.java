// Stand-in for the Huawei PPS kit utility e_2 (system checks).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;

public class e_2 {
    public static boolean K0(Context context) {
        return false;
    }
}
