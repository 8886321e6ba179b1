// Stand-in for the Huawei PPS kit's configuration preferences handler (handlers.ConfigSpHandler).
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

import app.ads.core.AppConfig;

public class ConfigSpHandler {
    public static AppConfig i(Context context) {
        return new AppConfig();
    }
}
