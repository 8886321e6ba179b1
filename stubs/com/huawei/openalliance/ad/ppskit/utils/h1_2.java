// Stand-in for the Huawei PPS kit utility h1_2 (class lookup).
package com.huawei.openalliance.ad.ppskit.utils;

public class h1_2 {
    /** Whether the class named is present. */
    public static boolean p(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
