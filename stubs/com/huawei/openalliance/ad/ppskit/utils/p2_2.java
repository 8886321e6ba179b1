// Stand-in for the Huawei PPS kit utility p2_2 (app launcher).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;
import android.content.Intent;

public class p2_2 {
    /** Opens the installed app {@code packageName}; false when it is not installed. */
    public static boolean p(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
