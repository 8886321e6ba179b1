// Stand-in for the Huawei PPS kit's preferences handler (handlers.PreferenceHandler), kept in SharedPreferences.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHandler {
    private final SharedPreferences prefs;

    private PreferenceHandler(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pps_preferences", Context.MODE_PRIVATE);
    }

    public static PreferenceHandler getInstance(Context context) {
        return new PreferenceHandler(context);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }
}
