// Stand-in for the Huawei PPS kit utility MaskUtils (log masking).
package com.huawei.openalliance.ad.ppskit.utils;

public class MaskUtils {
    /** Keeps the first and last two characters. */
    public static String mask(String text) {
        if (text == null || text.length() <= 4) {
            return "****";
        }
        return text.substring(0, 2) + "****" + text.substring(text.length() - 2);
    }
}
