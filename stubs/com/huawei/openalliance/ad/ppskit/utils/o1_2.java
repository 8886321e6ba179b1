// Stand-in for the Huawei PPS kit utility o1_2 (text helpers).
package com.huawei.openalliance.ad.ppskit.utils;

public class o1_2 {
    public static String b(String text) {
        return text;
    }
}
