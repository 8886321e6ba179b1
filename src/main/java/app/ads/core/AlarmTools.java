/*
 * Schedules and cancels broadcast alarms through the system AlarmManager. setWindowAlarm fires the
 * caller's intent some time after a delay, and cancelAlarm removes a pending broadcast for an
 * action in this app's package.
 */
package app.ads.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmTools {
    private static String TAG = "AlarmTools";

    public static void setWindowAlarm(Context arg, Intent it, long delayMills, long windowMills) {
        String str = TAG;
        AppLog.info(str, "set window alarm interval:" + delayMills + "ms,window:" + windowMills);
        // If no alarm service is returned, the method logs and returns, so no alarm is scheduled.
        AlarmManager alarmManager = (AlarmManager) arg.getSystemService("alarm");
        if (alarmManager == null) {
            AppLog.warn(str, "fail to get alarm manager");
            return;
        }
        PendingIntent operation = PendingIntent.getBroadcast(arg, 0, it, 201326592);
        // The time is wall-clock based, so a delay of 60000 with a window of 5000 allows delivery
        // between one and about 1.08 minutes from now.
        long nextAlarmTime = System.currentTimeMillis() + delayMills;
        AppLog.debug(str, "next alarm time is %s", nextAlarmTime);
        alarmManager.setWindow(0, nextAlarmTime, windowMills, operation);
    }

    public static void cancelAlarm(Context arg, String action) {
        AppLog.info(TAG, "enter cancelAlarm(Action=" + action);
        AlarmManager alarmManager = (AlarmManager) arg.getSystemService("alarm");
        // Cancelling matches by intent equality and request code 0, so it only hits an alarm whose
        // intent has this same action and package and no other distinguishing data.
        Intent intent = new Intent(action);
        intent.setPackage(arg.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(arg, 0, intent, 67108864);
        alarmManager.cancel(pi);
    }
}
