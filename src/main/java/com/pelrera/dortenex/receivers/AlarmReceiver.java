/*
 * Reschedules stored alarms after the device boots or the app package is replaced, and handles
 * each alarm when it fires. On a boot or update action, every row from SchedulerTable gets an
 * AlarmManager alarm for its next start time: repeating rows run daily, and past one-shot rows are
 * deleted instead. Each alarm is a broadcast built by createIntent that comes back to this same
 * receiver. On any other action, restoreFromIntent unpacks the extras, the matching row is looked
 * up again, and VoiceOverService is started. Repeating rows start it only on selected weekdays.
 */
package com.pelrera.dortenex.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.SchedulerData;
import com.pelrera.dortenex.service.VoiceOverService;

import app.ui.WeekDayAdapter;

import app.db.SchedulerTable;

import java.util.ArrayList;
import java.util.Calendar;

import app.dortenex.AppSettings;
import app.dortenex.Logger;
import app.dortenex.ParcelUtils;

/**
 * Reschedules the saved alarms after a boot or an app update, and starts the voice-over
 * service when a scheduled alarm fires.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Values for one alarm, filled either by restoreFromIntent or by the boot loop before they are
     * used, then handed on to createIntent or VoiceOverService.start.
     */
    private LocationInfo locationInfo;
    private String voiceDirection;
    private String routeId;
    private String routeName;
    private boolean voiceEnabled;
    private boolean alarmSound;
    private boolean includeVoice;

    private boolean testVoice;

    /**
     * Builds the explicit broadcast that AlarmManager later delivers back to this receiver. The
     * extra keys must stay in step with restoreFromIntent, and LocationInfo travels as a byte
     * array produced by ParcelUtils.
     */
    public static Intent createIntent(Context context, String direction, LocationInfo locationInfo, String routeId,
                                      String routeName, boolean voiceEnabled, boolean alarmSound, boolean includeVoice, boolean testVoice) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("v_d", direction);
        intent.putExtra("l_i", ParcelUtils.toBytes(locationInfo));
        intent.putExtra("r_i", routeId);
        intent.putExtra("r_n", routeName);
        intent.putExtra("v_e", voiceEnabled);
        intent.putExtra("a_s", alarmSound);
        intent.putExtra("i_v", includeVoice);
        intent.putExtra("t_v", testVoice);
        return intent;
    }

    /**
     * Reverses createIntent. Boolean extras that are absent read as false.
     */
    private void restoreFromIntent(Intent intent) {
        this.voiceDirection = intent.getStringExtra("v_d");
        this.routeId = intent.getStringExtra("r_i");
        this.routeName = intent.getStringExtra("r_n");
        this.voiceEnabled = intent.getBooleanExtra("v_e", false);
        this.alarmSound = intent.getBooleanExtra("a_s", false);
        this.includeVoice = intent.getBooleanExtra("i_v", false);
        this.testVoice = intent.getBooleanExtra("t_v", false);
        this.locationInfo = ParcelUtils.fromBytes(intent.getByteArrayExtra("l_i"), LocationInfo.CREATOR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Alarm", "Alarm : OnReceive");
        String action = intent.getAction();
        SchedulerTable table = new SchedulerTable();
        // Any of these four actions means rebuilding alarms from the table. Any other action,
        // including a null one, falls to the fired-alarm branch below.
        if (action != null && (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || action.equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED") || action.equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON") ||
                action.equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON"))) {
            Logger.debug("Alarm", "Alarm : " + action);
            ArrayList<SchedulerData> schedulers = table.getAllSchedulers();
            for (int i = 0; i < schedulers.size(); i++) {

                SchedulerData data = schedulers.get(i);
                // Rebuilt alarms carry an empty direction and a placeholder LocationInfo in which
                // only the NaPTAN id and location id come from the row. Together with the route
                // id, these are the keys the fired-alarm branch uses to find the row again. The
                // voice and sound flags are read from the current AppSettings.
                this.voiceDirection = "";
                this.routeId = data.routeID;
                this.routeName = data.routeName;
                this.voiceEnabled = AppSettings.isVcsEnabled(context);
                this.alarmSound = AppSettings.isVehicleAlertShown(context);
                this.includeVoice = AppSettings.isVvsEnabled(context);
                this.testVoice = AppSettings.isVtuvEnabled(context);
                this.locationInfo = new LocationInfo();
                this.locationInfo.mLatitude = "";
                this.locationInfo.mLongitude = "";
                this.locationInfo.mLocation_name = "";
                this.locationInfo.mSubtitle = "";
                this.locationInfo.mSPI = "";
                this.locationInfo.mHeading = "";
                this.locationInfo.src = "";
                this.locationInfo.mCode = "";
                this.locationInfo.mTitle = "";
                this.locationInfo.mLastAccessedAt = 0;
                this.locationInfo.mText = new ArrayList<>();
                this.locationInfo.mNapTanId = data.napTanID;
                this.locationInfo.mLocation_id = data.locationID;

                boolean isRepeat = data.isRepeatAlarm;
                // Only the time of day from startTime is kept, moved onto today's date. Example:
                // stored 07:30, now 09:00 today, so 07:30 today is not after now. A repeating row
                // moves to 07:30 tomorrow, while a one-shot row is deleted and triggerAt stays 0.
                Calendar currentTime = Calendar.getInstance();
                Calendar alarm = Calendar.getInstance();
                alarm.setTimeInMillis(data.startTime);
                alarm.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                alarm.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                alarm.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH));

                long triggerAt = 0;
                if (alarm.after(currentTime)) {
                    triggerAt = alarm.getTimeInMillis();
                } else {
                    if (data.isRepeatAlarm) {
                        alarm.add(Calendar.DAY_OF_MONTH, 1);
                        triggerAt = alarm.getTimeInMillis();
                    } else {
                        //deleting it because its time has already passed today and it doesn't repeat
                        table.deleteScheduler(this.locationInfo.mLocation_id, this.locationInfo.mNapTanId, this.routeId);
                    }
                }
                // The scheduler id is the request code, so each row gets its own PendingIntent,
                // and rescheduling the same row replaces its earlier one through
                // FLAG_UPDATE_CURRENT.
                int request_id = data.schedulerID;
                // A triggerAt of 0 marks a deleted one-shot row, for which no alarm is set.
                if (triggerAt > 0) {
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, request_id, createIntent(context, voiceDirection, locationInfo, routeId,
                            routeName, voiceEnabled, alarmSound, includeVoice, testVoice), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Repeating rows fire once a day. The weekday filter is applied when the alarm
                    // fires, not here.
                    if (isRepeat) {
                        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, AlarmManager.INTERVAL_DAY, alarmIntent);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
                    }
                }
            }
        } else {
            Logger.debug("Alarm", "Alarm received!");
            restoreFromIntent(intent);
            // The row is fetched again so that an alarm whose row has since been deleted does
            // nothing.
            SchedulerData data = table.getScheduler(locationInfo.mLocation_id, locationInfo.mNapTanId, routeId);
            if (data == null) {
                return;
            }

            // A daily repeating alarm starts the service only when today is among the row's
            // selected weekdays. One-shot alarms always start it.
            if (data.isRepeatAlarm) {
                if (WeekDayAdapter.isTodaySelected(data)) {
                    VoiceOverService.start(context, voiceDirection, locationInfo, routeId, routeName, voiceEnabled, alarmSound, includeVoice, testVoice, true, 0);
                }
            } else {
                VoiceOverService.start(context, voiceDirection, locationInfo, routeId, routeName, voiceEnabled, alarmSound, includeVoice, testVoice, true, 0);
            }
        }
    }
}
