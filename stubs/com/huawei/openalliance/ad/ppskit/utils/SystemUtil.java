// Stand-in for the Huawei PPS kit utility SystemUtil (system properties and build info).
package com.huawei.openalliance.ad.ppskit.utils;

import android.os.Build;

public class SystemUtil {
    public static String getSystemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
