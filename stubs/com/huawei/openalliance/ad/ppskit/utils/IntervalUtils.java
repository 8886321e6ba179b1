// Stand-in for the Huawei PPS kit utility IntervalUtils (interval gate).
package com.huawei.openalliance.ad.ppskit.utils;

import java.util.HashMap;
import java.util.Map;

public class IntervalUtils {
    private static final Map<String, Long> LAST = new HashMap<>();

    /** True when {@code interval} ms have passed since the last true answer for {@code key}. */
    public static synchronized boolean isIntervalElapsed(String key, long interval) {
        long now = System.currentTimeMillis();
        Long last = LAST.get(key);
        if (last != null && now - last < interval) {
            return false;
        }
        LAST.put(key, now);
        return true;
    }
}
