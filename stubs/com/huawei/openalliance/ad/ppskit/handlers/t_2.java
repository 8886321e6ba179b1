// Stand-in for the Huawei PPS kit's per-caller settings handler (handlers.t_2), kept in SharedPreferences.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.core.FrequencyStore;

public class t_2 implements FrequencyStore {
    private static t_2 instance;
    protected final SharedPreferences prefs;

    protected t_2(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pps_caller_settings", Context.MODE_PRIVATE);
    }

    public static synchronized t_2 v1(Context context) {
        if (instance == null) {
            instance = new t_2(context);
        }
        return instance;
    }

    /** A stored number for the key. */
    public long h1(String key) {
        return prefs.getLong("count_" + key, 0L);
    }

    public void setLastRequestTime(String pkg, long time) {
        prefs.edit().putLong("last_request_" + pkg, time).apply();
    }

    /** Whether the caller allows caching resources on a non-Wi-Fi network. */
    public boolean N0(String pkg) {
        return prefs.getBoolean("cache_non_wifi_" + pkg, false);
    }

    @Override
    public long getLastDisturbTime(String pkg) {
        return prefs.getLong("disturb_" + pkg, 0L);
    }

    @Override
    public Long getLastRequestTime(String pkg) {
        return prefs.contains("last_request_" + pkg) ? prefs.getLong("last_request_" + pkg, 0L) : null;
    }

    @Override
    public int getRequestIntervalMinutes(String pkg) {
        return prefs.getInt("request_interval_" + pkg, 0);
    }

    @Override
    public int getRecentDays(String slotId) {
        return prefs.getInt("recent_days_" + slotId, 7);
    }

    @Override
    public String getReduceDisturbRule(String slotId) {
        return prefs.getString("reduce_disturb_rule_" + slotId, "");
    }

    @Override
    public void setDisturbTime(String key, long time) {
        prefs.edit().putLong("disturb_" + key, time).apply();
    }

    @Override
    public String getShowDate(String slotId) {
        return prefs.getString("show_date_" + slotId, "");
    }

    @Override
    public void setShowDate(String slotId, String date) {
        prefs.edit().putString("show_date_" + slotId, date).apply();
    }

    @Override
    public void setDailyShowTimes(String slotId, int times) {
        prefs.edit().putInt("daily_show_times_" + slotId, times).apply();
    }

    @Override
    public int getDailyShowTimes(String slotId) {
        return prefs.getInt("daily_show_times_" + slotId, 0);
    }
}
