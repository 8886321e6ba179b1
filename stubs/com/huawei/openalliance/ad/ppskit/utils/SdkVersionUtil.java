// Stand-in for the Huawei PPS kit utility SdkVersionUtil (SDK version parsing).
package com.huawei.openalliance.ad.ppskit.utils;

public class SdkVersionUtil {
    /** The third part of a dotted version ("3.4.33.300" gives 33), or the whole number; 0 when unusable. */
    public static int parseVersionCode(String version) {
        if (version == null) {
            return 0;
        }
        String[] parts = version.split("\\.");
        try {
            return Integer.parseInt(parts.length >= 3 ? parts[2] : parts[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
