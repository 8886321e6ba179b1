// Stand-in for the Huawei PPS kit's app configuration handler (handlers.AppConfigHandler), kept in SharedPreferences.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

public class AppConfigHandler extends t_2 {
    private static AppConfigHandler instance;

    private AppConfigHandler(Context context) {
        super(context);
    }

    public static synchronized AppConfigHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigHandler(context);
        }
        return instance;
    }

    /** The frequency-control key of the caller. */
    public String getFrequencyKey(String pkg) {
        return prefs.getString("frequency_key_" + pkg, "");
    }
}
