// Stand-in for the Huawei PPS kit utility TimeUtil (clock).
package com.huawei.openalliance.ad.ppskit.utils;

public class TimeUtil {
    public static long now() {
        return System.currentTimeMillis();
    }
}
