// Stand-in for the Huawei PPS kit utility t_2 (time and process helpers).
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class t_2 {
    /** Current time in milliseconds. */
    public static long r() {
        return System.currentTimeMillis();
    }

    /** Whether the landing page must be used: no, there is no web landing service here. */
    public static boolean D(Context context) {
        return false;
    }

    /** The start of the day {@code days} days before {@code date}. */
    public static Date g(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The current time formatted with {@code pattern}. */
    public static String l(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /** Whether the caller may broadcast itself (the kit's own process): no. */
    public static boolean o(Context context) {
        return false;
    }
}
