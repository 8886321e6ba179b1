// Stand-in for the Huawei PPS kit utility r_2 (app checks).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.openalliance.ad.ppskit.inter.data.AppInfo;

public class r_2 {
    public static boolean c(Context context, AppInfo appInfo, String packageName) {
        return appInfo != null && h(context, appInfo.getPackageName());
    }

    /** Whether the package is installed. */
    public static boolean h(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
