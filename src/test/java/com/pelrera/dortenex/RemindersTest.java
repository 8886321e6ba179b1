/*
 * Tests of stored bus reminders at one stop, built by BusStopScreenTest from OXFORD_CIRCUS, kept
 * in SchedulerTable and armed through AlarmManager shadows. The busStops rule wraps every test,
 * and setUp builds the stop before each one. saveReminder inserts a ten-minute window for route 25
 * starting a given number of minutes from now. The tests drive the manage screen, the old times
 * view, the boot broadcast and a firing alarm. They then check the table rows, the scheduled
 * alarms, the spoken countdown and its notification.
 */
package com.pelrera.dortenex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.receivers.AlarmReceiver;
import com.pelrera.dortenex.service.VoiceOverService;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import app.db.SchedulerTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders: stored, armed with AlarmManager, re-armed at boot; a firing one starts the spoken countdown. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * The application context; the boot and firing paths arm alarms through it, while the screen
     * tests read the activity's own AlarmManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests rely on rows inserted here appearing in the screens and receiver, and on the
     * deletions those make being visible here.
     */
    private final SchedulerTable table = new SchedulerTable();
    private LocationInfo stop;

    @Rule
    public final ExternalResource busStops = StartSupport.busStopData();

    @Before
    public void setUp() {
        // The stop is rebuilt before each test, because saveReminder and firing read its name and
        // ids.
        stop = BusStopScreenTest.stop(context, BusStopScreenTest.OXFORD_CIRCUS);
    }

    /** The alarms set through the given context's AlarmManager (an activity has its own). */
    private static ShadowAlarmManager alarms(Context where) {
        return shadowOf((AlarmManager) where.getSystemService(Context.ALARM_SERVICE));
    }

    /** The row popup's "Add reminder ▸ Route": one window of the given minutes from now, on every day. */
    private void saveReminder(int fromMinutes, boolean repeat, JSONArray days) {
        // fromMinutes may be negative. For example, 60 gives start = now + 3,600,000 ms and end =
        // start + 600,000 ms, a ten-minute window an hour ahead. A value of -1 gives a window that
        // began a minute ago and still has nine minutes left.
        long start = System.currentTimeMillis() + fromMinutes * 60000L;
        // The row is keyed by the stop's location id and NaPTAN id plus route; getStartTime and
        // hasScheduler look it up with the same three values.
        table.insertScheduler("25", "25", stop.mLocation_name, stop.mLocation_id, stop.mNapTanId, start, start + 600000, repeat, days);
    }

    private static JSONArray everyDay() {
        JSONArray days = new JSONArray();
        // Day numbers 1 to 7 use the same numbering as Calendar.DAY_OF_WEEK, which the last test
        // relies on.
        for (int d = 1; d <= 7; d++) days.put(d);
        return days;
    }

    /** A window longer than half an hour is refused; an edited one is stored and armed; delete removes it. */
    @Test
    public void editingAReminderStoresItsTimesAndArmsTheAlarm() {
        saveReminder(60, true, everyDay());
        ManageSchedulersActivity screen = Robolectric.buildActivity(ManageSchedulersActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvSchedulers);
        // RecyclerView creates no child views until it is laid out, so layout must run before
        // getChildAt returns a row.
        StartSupport.layout(list);
        list.getChildAt(0).findViewById(R.id.imgEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.tpStartTime)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.tpStartTime)).setMinute(0);
        ((TimePicker) dialog.findViewById(R.id.tpEndTime)).setHour(8);
        ((TimePicker) dialog.findViewById(R.id.tpEndTime)).setMinute(31);
        // 8:00 to 8:31 is a 31-minute window, one minute over the limit, so saving is refused with
        // a toast and no alarm is set.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("You can set maximum 30 mins of window between start and end time.", ShadowToast.getTextOfLatestToast());
        assertNull(alarms(screen).getNextScheduledAlarm());

        // The list is laid out again before each use of getChildAt.
        StartSupport.layout(list);
        list.getChildAt(0).findViewById(R.id.imgEdit).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        // Start is two hours ahead at minute 0 and end is twenty minutes later, within the limit.
        // For example, at 14:37 the window becomes 16:00 to 16:20.
        start.add(Calendar.HOUR_OF_DAY, 2);
        ((TimePicker) dialog.findViewById(R.id.tpStartTime)).setHour(start.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.tpStartTime)).setMinute(0);
        ((TimePicker) dialog.findViewById(R.id.tpEndTime)).setHour(start.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.tpEndTime)).setMinute(20);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Only the hour and minute of the stored start are compared, so the check holds on
        // whichever date the screen stores.
        long stored = table.getStartTime(stop.mLocation_id, stop.mNapTanId, "25");
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(stored);
        assertEquals(start.get(Calendar.HOUR_OF_DAY), saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, saved.get(Calendar.MINUTE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(screen).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats daily, matching the repeat flag and all seven days the reminder was
        // saved with.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        StartSupport.layout(list);
        // Delete must remove the row from both the table and the adapter.
        list.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        assertEquals(0, table.getAllSchedulers().size());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The old times view's row menu offers to cancel a route's stored reminder, and cancelling deletes it. */
    @Test
    public void theOldTimesViewOffersToCancelAStoredReminder() throws Exception {
        saveReminder(60, true, everyDay());
        // old_times_view makes BusStopActivity show the old times list, whose adapter is an
        // EventListAdapter.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("old_times_view", true).apply();
        Intent intent = new Intent(context, BusStopActivity.class).putExtra("sel_location_info", stop)
                .putExtra("is_n", true).putExtra("is_f_o_r", false).putExtra("is_fav", false);
        RecyclerView list = Robolectric.buildActivity(BusStopActivity.class, intent).setup().get().findViewById(R.id.elvList);
        // The wait needs both the EventListAdapter type and at least one row before the rows are
        // searched.
        BusStopScreenTest.await(() -> list.getAdapter() instanceof app.ui.EventListAdapter && list.getAdapter().getItemCount() > 0);
        StartSupport.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView route = list.getChildAt(i).findViewById(R.id._location);
            // Every laid-out row whose _location text is 25 is clicked; the popup opened last is
            // then read from the application shadow.
            if (route.getText().toString().equals("25")) route.performClick();
        }
        android.widget.TextView reminder = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.txtAddReminder);
        // A reminder for route 25 already exists, so the popup's reminder item reads as cancel
        // rather than add.
        assertEquals(context.getString(R.string.cancel_reminder), reminder.getText().toString());
        reminder.performClick();
        assertFalse(table.hasScheduler(stop.mLocation_id, stop.mNapTanId, "25"));
    }

    @Test
    public void windowsTouchingAtAnEndAreMarkedAsOverlapping() {
        // Integer division drops the part of the current hour, then one hour is added, giving the
        // next whole hour of epoch time. For example, 10,000,000 ms becomes 2 × 3,600,000 +
        // 3,600,000 = 10,800,000.
        long hour = System.currentTimeMillis() / 3600000 * 3600000 + 3600000, minute = 60000;
        // The windows are 0–10 minutes (route 25), 10–20 minutes (route 73) and 21–30 minutes
        // (route 8) after that hour, all one-off.
        table.insertScheduler("25", "25", stop.mLocation_name, stop.mLocation_id, stop.mNapTanId, hour, hour + 10 * minute, false, new JSONArray());
        table.insertScheduler("73", "73", stop.mLocation_name, stop.mLocation_id, stop.mNapTanId, hour + 10 * minute, hour + 20 * minute, false, new JSONArray());
        table.insertScheduler("8", "8", stop.mLocation_name, stop.mLocation_id, stop.mNapTanId, hour + 21 * minute, hour + 30 * minute, false, new JSONArray());
        ManageSchedulersActivity screen = Robolectric.buildActivity(ManageSchedulersActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvSchedulers);
        StartSupport.layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txtOverlapWarning).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.txtOverlapWarning).getVisibility());
        // Routes 25 and 73 share the instant at ten minutes, so both are marked; route 8 starts a
        // minute after 73 ends and is not.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.txtOverlapWarning).getVisibility());
    }

    @Test
    public void bootArmsTheRemindersAgainAndDropsPastOneOffs() {
        saveReminder(60, false, new JSONArray());
        // The second window ran from an hour ago to fifty minutes ago (3,600,000 to 3,000,000 ms
        // before now), so it is a one-off already past.
        table.insertScheduler("73", "73", stop.mLocation_name, stop.mLocation_id, stop.mNapTanId,
                System.currentTimeMillis() - 3600000, System.currentTimeMillis() - 3000000, false, new JSONArray());
        // The boot broadcast goes straight to onReceive. Afterwards exactly one alarm is armed and
        // one row remains, so the past one-off was deleted, not only left unarmed.
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms(context).getScheduledAlarms().size());
        assertEquals(1, table.getAllSchedulers().size());
    }

    private Intent firing(String routeId) {
        // Builds the receiver intent for this stop and route, with the other arguments fixed as
        // shown.
        return AlarmReceiver.createIntent(context, "", stop, routeId, routeId, true, false, false, false);
    }

    @Test
    public void aFiringReminderSpeaksTheCountdownUntilClosed() throws Exception {
        // The alarm as the boot re-armed it, with the alert choices of the settings.
        app.dortenex.AppSettings.saveFlags(context, false, true, false, false);
        // The window began a minute ago, so the alarm fires while the reminder is still running.
        saveReminder(-1, true, everyDay());
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The next scheduled alarm's PendingIntent is unwrapped to its saved intent and delivered
        // to onReceive, as when the alarm goes off.
        new AlarmReceiver().onReceive(context, shadowOf(alarms(context).getNextScheduledAlarm().operation).getSavedIntent());
        // Firing must start VoiceOverService, and that started intent is reused to build the
        // service below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VoiceOverService.class.getName(), started.getComponent().getClassName());

        ServiceController<VoiceOverService> controller = Robolectric.buildService(VoiceOverService.class, started).create();
        VoiceOverService service = controller.get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Locale.US is made available and onInit is called with SUCCESS by hand, before
        // startCommand, so the service finds the speech engine ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        controller.startCommand(0, 1);
        StartSupport.waitUntil("the spoken countdown", () -> tts.getLastSpokenText() != null);
        // A bus that is due at that moment is announced as arriving instead of by its times.
        assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().contains("25")
                || tts.getLastSpokenText().equals("Your vehicle is arriving."));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is looked up by id 274, and its text must mention minutes.
        StartSupport.waitUntil("the status notification", () -> shadowOf(notifications).getNotification(274) != null);
        Notification status = shadowOf(notifications).getNotification(274);
        assertTrue(shadowOf(status).getContentText().toString(), shadowOf(status).getContentText().toString().contains("min"));
        // Sending the deleteIntent acts like the user dismissing the notification; the service
        // must then stop itself and shut the speech engine down.
        status.deleteIntent.send();
        StartSupport.waitUntil("tracking to stop", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(tts.isShutdown());
    }

    /** A deleted reminder, or a repeating one on another day, does not fire. */
    @Test
    public void aDeletedReminderOrOneOfAnotherDayDoesNotFire() {
        // No reminder is stored yet, so a firing intent for route 25 starts no service and posts
        // no notification.
        new AlarmReceiver().onReceive(context, firing("25"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() > 0);

        // DAY_OF_WEEK % 7 + 1 is tomorrow's number: Saturday 7 gives 1 (Sunday) and Tuesday 3
        // gives 4. A reminder running now but set only for tomorrow must not fire.
        saveReminder(-1, true, new JSONArray().put(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1));
        new AlarmReceiver().onReceive(context, firing("25"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
