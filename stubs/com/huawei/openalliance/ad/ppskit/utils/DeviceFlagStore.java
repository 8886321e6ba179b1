// Stand-in for the Huawei PPS kit utility DeviceFlagStore (device flag preferences).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceFlagStore {
    private static DeviceFlagStore instance;
    private final SharedPreferences prefs;

    private DeviceFlagStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pps_device_flags", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceFlagStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceFlagStore(context);
        }
        return instance;
    }

    public String getHuaweiPhoneFlag() {
        return prefs.getString("huawei_phone", "");
    }

    public void setHuaweiPhoneFlag(boolean value) {
        prefs.edit().putString("huawei_phone", String.valueOf(value)).apply();
    }

    public String getHuaweiDeviceFlag() {
        return prefs.getString("huawei_device", "");
    }

    public void setHuaweiDeviceFlag(boolean value) {
        prefs.edit().putString("huawei_device", String.valueOf(value)).apply();
    }

    public String getHonor6UpPhoneFlag() {
        return prefs.getString("honor6_up_phone", "");
    }

    public void setHonor6UpPhoneFlag(boolean value) {
        prefs.edit().putString("honor6_up_phone", String.valueOf(value)).apply();
    }
}
