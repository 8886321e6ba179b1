// Stand-in for the Huawei PPS kit utility PackageUtils (service app id).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;

public class PackageUtils {
    public static String getServiceAppId(Context context) {
        return context.getPackageName();
    }
}
