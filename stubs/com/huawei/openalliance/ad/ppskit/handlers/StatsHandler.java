// Stand-in for the Huawei PPS kit's statistics handler (handlers.StatsHandler): writes each record to the log.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;
import android.util.Log;

import app.ads.core.StatsRecorder;

public class StatsHandler implements StatsRecorder {
    private static final StatsHandler INSTANCE = new StatsHandler();

    public static StatsRecorder getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public void record(long duration, int eventType) {
        Log.i("StatsHandler", "event " + eventType + " took " + duration + " ms");
    }
}
