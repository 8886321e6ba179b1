// Stand-in for the Huawei PPS kit utility d2_2 (log masking).
package com.huawei.openalliance.ad.ppskit.utils;

public class d2_2 {
    public static String a(String text) {
        return MaskUtils.mask(text);
    }
}
