// Stand-in for the Huawei PPS kit utility n_2 (service availability).
package com.huawei.openalliance.ad.ppskit.utils;

public class n_2 {
    public static boolean c() {
        return false;
    }

    public static boolean a() {
        return false;
    }
}
