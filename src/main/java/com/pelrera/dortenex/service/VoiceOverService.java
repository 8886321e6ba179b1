/*
 * Runs a foreground service that keeps polling arrival times for one stop and tracks either one
 * chosen vehicle or, in route tracking mode, one route, speaking and notifying each estimate until
 * the alert threshold or the schedule end is reached. start packs the settings into intent extras,
 * and onStartCommand reads them into fields and posts the first poll on a main-looper handler.
 * That handler hands each fetch to a new thread, whose result reaches handleDorteNex.
 * handleDorteNex speaks the estimate and updates status notification 274, then reposts the poll
 * after 21 seconds, falls back to a per-journey lookup in handleJourneyData, or ends tracking. The
 * fields hold the tracking settings and the retry counters shared across polls, and the exit
 * broadcast is handled by CancelReceiver.
 */
package com.pelrera.dortenex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.pelrera.dortenex.BusStopActivity;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusJourneyData;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.receivers.NotificationActionsReceiver;

import app.db.SchedulerTable;

import java.util.Calendar;
import java.util.Locale;

import app.dortenex.AppSettings;
import app.dortenex.DorteNexFetcher;
import app.dortenex.DorteNexLoader;
import app.dortenex.AnalyticsTracker;
import app.dortenex.Logger;
import app.dortenex.TransitUtils;

/**
 * Implements OnInitListener so the TextToSpeech created in onCreate reports its readiness to
 * onInit; nothing is spoken until that sets ttsReady.
 */
public class VoiceOverService extends Service implements TextToSpeech.OnInitListener {

    private static final String TAG = VoiceOverService.class.getSimpleName();
    /**
     * Handles the exit broadcast, which comes from the delete intent of status notifications when
     * one is swiped away and from the give-up paths that call sendBroadcast. It tears down in a
     * fixed order: pending polls are removed first so no new fetch starts, then saved info is
     * cleared, speech is shut down (which also drops a one-off schedule), the status notification
     * is cancelled and the service stops.
     */
    class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equalsIgnoreCase(getString(R.string.nt_brcst_exit))) {
                    Toast.makeText(context, getString(R.string.cancel_rem_tst, vehicleRegNumber, routeId), Toast.LENGTH_SHORT).show();
                    // A null token removes every posted callback, including a poll already queued
                    // for the next 21 second tick.
                    handler.removeCallbacksAndMessages(null);
                    AppSettings.clearTrackingInfo(context);
                    shutdownTts();
                    cancelNotification();
                    // Reads locationInfo without a null check, so this relies on the extras having
                    // been read before the broadcast arrives.
                    AnalyticsTracker.create(context).logCancelTracking(vehicleRegNumber, locationInfo.mNapTanId, playAlarm, voiceOverEnabled, adjustVolume, vibrateEnabled);
                    stopSelf();
                }
            }
        }
    }

    private CancelReceiver cancelReceiver;
    /**
     * In route tracking mode handleDorteNex overwrites this with the first registration of the
     * matched route, so titles and messages name whichever vehicle is currently first.
     */
    private String vehicleRegNumber;
    private LocationInfo locationInfo;
    private String routeId;
    private String routeName;

    private TextToSpeech tts;
    /**
     * Stays false until onInit confirms the US English voice is usable; every speak call is
     * guarded by it, so speech is skipped when the engine fails or lacks the language.
     */
    private boolean ttsReady = false;

    /**
     * Created once in schedulePoll and reused for both the immediate post and every postDelayed
     * repost.
     */
    private Runnable pollRunnable;

    private boolean voiceOverEnabled = true;
    /**
     * Set by updateNotification; true means the vehicle is within the alert threshold, or in route
     * tracking mode that the schedule has ended, and it makes handleDorteNex and handleJourneyData
     * finish tracking.
     */
    private boolean alertShown = false;
    private boolean playAlarm = true;
    private boolean vibrateEnabled = true;
    private boolean adjustVolume = false;
    private boolean routeTrackingMode = false;
    /**
     * retryCount counts misses while the network is up and errorCount counts misses while it is
     * down; both reset to zero whenever handleDorteNex gets an estimate, and handleJourneyData
     * also adds to retryCount.
     */
    private int retryCount = 0;
    private int errorCount = 0;
    /**
     * Music stream volume saved by maximizeVolume and put back by restoreVolume; it is only used
     * when adjustVolume is on.
     */
    private int previousVolume;

    /**
     * -1 means no estimate has been recorded yet; handleJourneyData also writes it and uses it to
     * scale how many misses it tolerates.
     */
    private int lastEstimatedMinutes = -1;
    /**
     * An estimate at or below this many minutes, or a due text, triggers the arrival alert; the
     * value also picks the wording of that alert.
     */
    private int alertMinutes = 0;
    /**
     * Counts consecutive polls whose unchanged estimate was not spoken; it is reset to 0 after
     * each announcement.
     */
    private int repeatCount = 0;

    /**
     * Bound to the main looper, so polls are posted and run on the main thread; pollOrStop moves
     * the network fetch onto its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scheduler storage that supplies the start and end times for route tracking and whose one-off
     * entries are deleted on shutdown.
     */
    private final SchedulerTable reminderStore = new SchedulerTable();
    /**
     * True until the first result reaches handleDorteNex, so that first result gets through before
     * the foreground notification check applies.
     */
    private boolean firstPoll = true;

    /**
     * Puts every setting into extras under short keys that readIntentExtras reads back, so a key
     * changed here must also change there. On Android O and later the service must be started with
     * startForegroundService, which obliges onCreate to call startForeground, as it does. Any
     * exception is printed and swallowed, so the caller gets no failure signal; one thrown after
     * the service start, such as at the analytics call, leaves the service running.
     */
    public static void start(Context context, String vehicleNumber, LocationInfo locationInfo, String routeId, String routeName, boolean voiceOver, boolean alarm, boolean vibrate, boolean adjustVolume, boolean isSchedule, int eta) {
        try {
            Intent intent = new Intent(context, VoiceOverService.class);
            intent.putExtra("v_i", vehicleNumber);
            intent.putExtra("l_i", locationInfo);
            intent.putExtra("r_i", routeId);
            intent.putExtra("r_n", routeName);
            intent.putExtra("i_v_o_e", voiceOver);
            intent.putExtra("a_eta", eta);
            intent.putExtra("a_s", alarm);
            intent.putExtra("i_v", vibrate);
            intent.putExtra("t_v", adjustVolume);
            intent.putExtra("i_s_a", isSchedule);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            AnalyticsTracker tracker = AnalyticsTracker.create(context);
            tracker.logStartTracking(vehicleNumber, locationInfo.mNapTanId,alarm,voiceOver,adjustVolume,vibrate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the speech engine, whose readiness arrives later through onInit, then promotes the
     * service to the foreground with notification 272, whose presence later polls check. It then
     * registers CancelReceiver for the exit action.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        cancelReceiver = new CancelReceiver();
        initTts();
        NotificationActionsReceiver.createNotificationChannel(this, true);
        startForeground(272, buildForegroundNotification().build());

        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.nt_brcst_exit));
        registerReceiver(cancelReceiver, filter);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start, including a redelivered one, re-reads the extras and restarts polling;
        // schedulePoll clears any queued poll first. START_REDELIVER_INTENT makes the system hand
        // back the last intent if the process is killed, so tracking resumes with the same
        // settings.
        readIntentExtras(intent);
        schedulePoll();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Clears saved tracking info and releases speech on every destroy, even when the cancel or
        // arrival path has already done so; the receiver registered in onCreate is unregistered
        // here.
        AppSettings.clearTrackingInfo(this);
        shutdownTts();
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    // region TTS

    @Override
    public void onInit(int status) {
        // Runs once the engine has finished initialising and is the only place ttsReady can become
        // true; it selects US English, so a missing or unsupported voice leaves speech off for the
        // rest of the service.
        Logger.warning(TAG,  "onInit");
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Logger.warning(TAG, "Language is not available.");
                ttsReady = false;
            } else {
                ttsReady = true;
            }
        } else {
            Logger.warning(TAG, "Could not initialize TextToSpeech.");
            ttsReady = false;
        }
    }

    private void initTts() {
        // Passing this as the listener routes the init result to onInit.
        tts = new TextToSpeech(this, this);
        tts.setLanguage(Locale.UK);
    }

    /**
     * Also serves as the shared teardown hook for the scheduler entry: updateReminder runs first
     * and does not depend on tts being set.
     */
    private void shutdownTts() {
        updateReminder();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            Logger.verbose(TAG, "TTS Destroyed");
        }
    }

    // endregion

    // region Poll

    private void schedulePoll() {
        if (pollRunnable == null) {
            pollRunnable = this::pollOrStop;
        }
        // Clearing first keeps a second start from leaving two poll chains running at once; the
        // post runs the first poll without delay.
        handler.removeCallbacksAndMessages(null);
        handler.post(pollRunnable);
    }

    /**
     * Runs on the main thread from the handler; without a stop location there is nothing to poll,
     * so the service stops.
     */
    private void pollOrStop() {
        if (locationInfo != null) {
            // Each poll starts a fresh thread for the network load, so the main thread does not
            // block on it.
            new Thread(this::fetchDorteNex).start();
        } else {
            stopSelf();
        }
    }

    private void fetchDorteNex() {
        // The loader reports progress to onStatusUpdate and hands the parsed arrivals to
        // handleDorteNex.
        new DorteNexLoader(this, locationInfo, status -> {
            onStatusUpdate(status);
        }, this::handleDorteNex).loadTimes();
    }

    /**
     * Progress messages from both loaders land here and are dropped.
     */
    private void onStatusUpdate(String status) {
    }

    // endregion

    // region Success Handling

    private void handleDorteNex(DorteNexData data) {
        // Below Android M the notification check is skipped. Otherwise hasActiveNotification lets
        // the first result through, and later ones only while foreground notification 272 is still
        // shown. When the check fails the method returns without posting another poll.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasActiveNotification()) {
            firstPoll = false;
            String tta = null;
            // eta stays -1 when no matching vehicle or route is found, which the eta > 0 test
            // below treats as a miss; a due arrival is encoded as 1 minute.
            int eta = -1;
            boolean isDue = false;
            CombinedEventInfo foundEvent = null;

            for (int i = 0; i < data.arrCombinedEventInfos.size(); i++) {
                CombinedEventInfo eventInfo = data.arrCombinedEventInfos.get(i);
                // Single-vehicle mode looks for the chosen registration in each event's list, and
                // the arrival text at the same index gives the time.
                if (!routeTrackingMode) {
                    for (int j = 0; j < eventInfo.mRegNumber.size(); j++) {
                        String reg = eventInfo.mRegNumber.get(j);
                        if (reg.trim().equalsIgnoreCase(vehicleRegNumber.trim())) {
                            // A due entry keeps its text as tta, while a numeric one only sets eta
                            // and leaves tta null, so tta is composed later from eta. Text other
                            // than the due string or a number with the min string makes parseInt
                            // throw out of this method.
                            if (eventInfo.mArrDetailText.get(j).equalsIgnoreCase(getString(R.string.due))) {
                                tta = eventInfo.mArrDetailText.get(j);
                                eta = 1;
                                foundEvent = eventInfo;
                                isDue = true;
                                break;
                            } else {
                                int min = Integer.parseInt(eventInfo.mArrDetailText.get(j).replace(getString(R.string.min), "").trim());
                                eta = min;
                                foundEvent = eventInfo;
                                break;
                            }
                        }
                    }
                } else {
                    // In route tracking mode the first event whose id matches the route wins; its
                    // first entry gives the vehicle and the time, while tta lists all its times
                    // for speaking.
                    if (routeId.equalsIgnoreCase(eventInfo.mEventid)) {
                        vehicleRegNumber = eventInfo.mRegNumber.get(0);
                        if (eventInfo.mArrDetailText.get(0).equalsIgnoreCase(getString(R.string.due))) {
                            eta = 1;
                            isDue = true;
                            tta = eventInfo.getAllTimesTTA(this, routeName, getString(R.string.min));
                        } else {
                            tta = eventInfo.getAllTimesTTA(this, routeName, getString(R.string.min));
                            int min = Integer.parseInt(eventInfo.mArrDetailText.get(0).replace(getString(R.string.min), "").trim());
                            eta = min;
                        }
                        // Appends the unit unless the spoken text is exactly the due string.
                        if (!tta.equalsIgnoreCase(getString(R.string.due))) {
                            tta += " minutes";
                        }
                        foundEvent = eventInfo;
                    }
                }
                // Scanning stops at the first match in either mode.
                if (foundEvent != null) {
                    break;
                }
            }

            // Any estimate resets both failure counters, so the retry limits below count
            // consecutive misses only.
            if (eta > 0) {
                retryCount = 0;
                errorCount = 0;
                if (TextUtils.isEmpty(tta)) {
                    // For example, eta 5 gives "5 minutes" and eta 1 gives "1 minute".
                    tta = eta > 1 ? eta + " minutes" : eta + " minute";
                }
                if (ttsReady) {
                    // With lastEstimatedMinutes at 5 and three more polls at 5, the first two only
                    // raise repeatCount to 1 and then 2 and stay silent; the third is announced
                    // and resets it. A due or changed estimate is always announced. All of this
                    // runs only when ttsReady, so without speech no estimate is recorded.
                    boolean shouldAnnounce = true;
                    // Skip repeating an unchanged estimate up to twice in a row
                    if (!isDue && lastEstimatedMinutes != -1 && lastEstimatedMinutes == eta && repeatCount < 2) {
                        repeatCount++;
                        shouldAnnounce = false;
                    }
                    if (shouldAnnounce) {
                        if (voiceOverEnabled) {
                            // Fires for a due text or for any estimate at or below alertMinutes.
                            // The wording follows alertMinutes while the number is eta, for
                            // example alertMinutes 3 with eta 2 gives "Your vehicle is arriving in
                            // 2 minutes."
                            if ((tta != null && tta.equalsIgnoreCase(getString(R.string.due))) || eta <= alertMinutes) {
                                String alert;
                                if (alertMinutes == 0) {
                                    alert = "Your vehicle is arriving.";
                                } else if (alertMinutes == 1) {
                                    alert = "Your vehicle is arriving in " + eta + " minute.";
                                } else {
                                    alert = "Your vehicle is arriving in " + eta + " minutes.";
                                }
                                // Volume goes to maximum before speaking. With the alarm on it is
                                // restored only when the alarm sound completes; otherwise it is
                                // restored right after the pause.
                                maximizeVolume();
                                tts.speak(alert, TextToSpeech.QUEUE_FLUSH, null);
                                try {
                                    // speak returns at once, so the three second pause lets the
                                    // alert play before the alarm starts or the volume drops.
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (playAlarm) {
                                    playAlarmSound();
                                    vibrate(2000);
                                } else {
                                    restoreVolume();
                                }
                            } else {
                                maximizeVolume();
                                tts.speak(tta, TextToSpeech.QUEUE_FLUSH, null);
                                vibrate(500);
                                // Route mode speaks the longer list of all times, so it waits 4
                                // seconds instead of 1.5 before restoring the volume.
                                int speechDuration = routeTrackingMode ? 4000 : 1500;
                                try {
                                    Thread.sleep(speechDuration);
                                } catch (Exception ignored) {
                                }
                                restoreVolume();
                            }
                        }
                        lastEstimatedMinutes = eta;
                        repeatCount = 0;
                    }
                }
                Logger.debug(TAG, "tta : " + tta);
                // updateNotification both posts status notification 274 and decides whether
                // tracking is finished.
                alertShown = updateNotification(tta, foundEvent, eta);
            } else {
                // A miss counts as a network error when offline and as a retry otherwise.
                if (!TransitUtils.isNetworkAvailable(VoiceOverService.this)) {
                    errorCount++;
                } else {
                    retryCount++;
                }
            }

            // Clears any poll still queued before choosing the next step, so at most one follow-up
            // is pending.
            handler.removeCallbacksAndMessages(null);

            if (!alertShown) {
                // TfL stops allow 3 online misses and NbAPI stops 6, and both stop after 3 offline
                // misses. For example, a TfL stop online with retryCount 2 reposts in 21 seconds,
                // while at 3 it falls through. A stop that is neither goes straight to the checks
                // below.
                if ((retryCount < 3 && errorCount < 3 && locationInfo.isTfL())
                        || (retryCount < 6 && errorCount < 3 && locationInfo.isNbAPI())) {
                    handler.postDelayed(pollRunnable, 21 * 1000);
                    return;
                }

                // Past the limits while offline, a connection error is shown and polling keeps
                // going at the same interval as long as the network is down.
                if (!TransitUtils.isNetworkAvailable(VoiceOverService.this)) {
                    NotificationCompat.Builder builder = buildNotification("Connection Error", getString(R.string.connection_error_network));
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.connection_error_network)));
                    final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                    mNotificationManager.notify(274, builder.build());
                    handler.postDelayed(pollRunnable, 21 * 1000);
                    return;
                }

                NotificationCompat.Builder builder = null;
                boolean serviceUnavailable = false;

                // For TfL stops the fallback looks the vehicle up by its journey; the result goes
                // to handleJourneyData, which decides the next poll, so nothing is posted here.
                if (locationInfo.isTfL()) {
                    EventInfo eventData = new EventInfo();
                    eventData.mEventname = routeId;
                    eventData.mEventid = routeId;
                    eventData.mRegNumber = vehicleRegNumber;

                    DorteNexFetcher dorteNexFetcher = new DorteNexFetcher(this, eventData, "",
                            this::onStatusUpdate,
                            this::handleJourneyData);
                    dorteNexFetcher.loadArrivals(locationInfo, eventData.mRegNumber, eventData.mEventid);

                } else {
                    // Other sources have no fallback: the user is told the service is gone, and
                    // the exit broadcast sends CancelReceiver through the cancel path.
                    builder = buildNotification(routeId.concat(" - ").concat(vehicleRegNumber), "Your chosen service doesn't seem to be available anymore. Choose another.");
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Your chosen service doesn't seem to be available anymore. Choose another."));
                    serviceUnavailable = true;
                }

                if (builder != null) {
                    final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                    mNotificationManager.notify(274, builder.build());
                }

                if (serviceUnavailable) {
                    announceUnavailable();
                    sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                }
            } else {
                try {
                    // shutdownTts calls tts.stop, so this wait keeps the final announcement and
                    // alarm from being cut off by the teardown that follows.
                    Thread.sleep(8000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppSettings.clearTrackingInfo(this);
                shutdownTts();
                cancelNotification();
                handler.removeCallbacksAndMessages(null);
                // Replaces status notification 274 with the separate arrival notification 17
                // before stopping.
                showArrivalNotification(routeId.concat(" - ").concat(vehicleRegNumber));
                stopSelf();
            }
        }
    }

    /**
     * Fallback for TfL stops once the arrivals list no longer shows the vehicle. It finds the
     * user's stop in the vehicle's journey by matching StopCode1 to mLocation_id or naptanId to
     * mNapTanId, then speaks and shows what it finds. It shares retryCount and
     * lastEstimatedMinutes with handleDorteNex and posts its own next poll.
     */
    private void handleJourneyData(BusJourneyData data) {
        BusStop tmpBusStop = null;
        boolean found = false;

        for (int i = 0; i < data.mBusStops.size(); i++) {
            BusStop busStop = data.mBusStops.get(i);
            if ((!TextUtils.isEmpty(busStop.StopCode1)
                    && busStop.StopCode1.equalsIgnoreCase(locationInfo.mLocation_id))
                    || (!TextUtils.isEmpty(busStop.naptanId)
                    && busStop.naptanId.equalsIgnoreCase(locationInfo.mNapTanId))) {
                tmpBusStop = busStop;
                found = true;
                break;
            }
        }

        String ttsMessage;
        boolean isDue = false;

        if (found) {
            String eta = tmpBusStop.EstimatedTime;
            // A due stop records 1 minute, as handleDorteNex does. Any other estimate has the min
            // string removed and is parsed, and the spoken message keeps the original text.
            if (eta.equalsIgnoreCase(getString(R.string.due))) {
                isDue = true;
                ttsMessage = "Your vehicle is arriving now.";
                lastEstimatedMinutes = 1;
            } else {
                ttsMessage = "Your vehicle is arriving in : " + eta;
                eta = eta.replace(getString(R.string.min), "").trim();
                lastEstimatedMinutes = Integer.parseInt(eta);
            }
            // A not-yet-due estimate schedules another poll here; a due one does so below if
            // tracking goes on.
            if (!isDue) {
                handler.postDelayed(pollRunnable, 21 * 1000);
            }
        } else {
            // When the stop is not in the journey, the vehicle is reported as possibly past the
            // stop, with mSPI in brackets when it is set.
            NotificationCompat.Builder builder;
            if (!TextUtils.isEmpty(locationInfo.mSPI)) {
                ttsMessage = routeId + " " + vehicleRegNumber + " may have passed your stop, the next stop is (" + locationInfo.mSPI + ") " + locationInfo.mLocation_name;
                builder = buildNotification(routeId.concat(" - ").concat(vehicleRegNumber), ttsMessage);
            } else {
                ttsMessage = routeId + " " + vehicleRegNumber + " may have passed your stop, the next stop is " + locationInfo.mLocation_name;
                builder = buildNotification(routeId.concat(" - ").concat(vehicleRegNumber), ttsMessage);
            }
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ttsMessage));
            final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
            mNotificationManager.notify(274, builder.build());
        }

        if (ttsReady && voiceOverEnabled) {
            maximizeVolume();
            tts.speak(ttsMessage, TextToSpeech.QUEUE_FLUSH, null);
            try {
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
            restoreVolume();
        }

        // Gives up once misses exceed three times the last estimate plus five. For example,
        // lastEstimatedMinutes 4 allows 17, while the initial -1 allows only 2. retryCount may
        // already be 3 or more on arrival from handleDorteNex, so the first miss can end tracking
        // at once.
        if (!found) {
            retryCount++;
            if (retryCount > ((lastEstimatedMinutes * 3) + 5)) {
                announceUnavailable();
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
            } else {
                handler.postDelayed(pollRunnable, 21 * 1000);
            }
        } else {
            // The stop's raw text is passed as the spoken text so that a due value triggers the
            // alert; with no event given, the title has no place after the separator.
            alertShown = updateNotification(tmpBusStop.EstimatedTime, null, lastEstimatedMinutes);
            if (alertShown) {
                AppSettings.clearTrackingInfo(this);
                shutdownTts();
                cancelNotification();
                // This also cancels the 21 second poll already posted above for a non-due
                // estimate.
                handler.removeCallbacksAndMessages(null);
                showArrivalNotification(routeId.concat(" - ").concat(vehicleRegNumber));
                stopSelf();
            } else if (isDue) {
                handler.postDelayed(pollRunnable, 21 * 1000);
            }
        }
    }

    // endregion

    // region Notifications

    private void showArrivalNotification(String routeName) {
        // The parameter shadows the routeName field and becomes the title. Outside route mode the
        // text names alertMinutes, the threshold, not the last estimate; for example, alertMinutes
        // 2 gives "Your vehicle is arriving in 2 minutes".
        String notificationContent;
        if (routeTrackingMode) {
            notificationContent = "Route Tracking Scheduler has stopped now.";
        } else {
            if (alertMinutes == 0) {
                notificationContent = "Your vehicle is arriving.";
            } else if (alertMinutes == 1) {
                notificationContent = String.format(Locale.UK, "Your vehicle is arriving in %d minute", alertMinutes);
            } else {
                notificationContent = String.format(Locale.UK, "Your vehicle is arriving in %d minutes", alertMinutes);
            }
        }

        // Uses the channel with id "274" but is posted as notification 17, so cancelNotification
        // leaves it shown; auto-cancel removes it once tapped.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, String.valueOf(274))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(routeName)
                .setContentText(notificationContent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryRed))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Without a stop there is no screen to open, and the arrival notification is not posted at
        // all.
        if (locationInfo != null) {
            Intent intent;
            // Dual-pane layouts open a main activity chosen by the layout setting, and other
            // layouts open the stop screen.
            if (this.getResources().getBoolean(R.bool.isDualPane)) {
                if (AppSettings.isNewAppLayout(this)) {
                    intent = new Intent(this, MainActivityVersion4.class);
                } else {
                    intent = new Intent(this, MainActivityVersion3.class);
                }
            } else {
                intent = new Intent(this, BusStopActivity.class);
            }
            intent.putExtra("sel_location_info", locationInfo);
            intent.putExtra("is_n", false);
            intent.putExtra("is_f_o_r", false);
            intent.putExtra("is_fav", false);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);
            // FLAG_IMMUTABLE is used from Android M on, and FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing PendingIntent with the same request code.
            PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(274, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(notifyPendingIntent);

            final NotificationManagerCompat mNotificationManager = NotificationManagerCompat
                    .from(this);
            mNotificationManager.notify(17, mBuilder.build());
        }
    }

    /**
     * Posts status notification 274 for one estimate and returns whether tracking should end, also
     * storing that value in alertShown. The alert test matches the spoken one in handleDorteNex:
     * the text equals the due string or eta is at or below alertMinutes. In route tracking mode
     * that result is then replaced by the schedule end check, so only the end time stops a route.
     */
    private boolean updateNotification(String tts, @Nullable CombinedEventInfo eventInfo, int eta) {
        String title;
        // With a stop set, the title is routeId - registration - followed by the event place when
        // an event is given.
        if (locationInfo != null) {
            title = routeId.concat(" - ").concat(vehicleRegNumber).concat(" - ");
            if (eventInfo != null) {
                title = title.concat(eventInfo.mEventplace);
            }
        } else {
            title = routeId.concat(" - ").concat(vehicleRegNumber);
        }

        String notificationText;
        // For example, with alertMinutes 2, eta 3 is not an alert and reads "arriving in 3
        // minutes.", while eta 2 is an alert reading "arriving in 2 minutes."; the bracket lists
        // all the event's times when an event is given.
        if (tts != null && (tts.equalsIgnoreCase(getString(R.string.due)) || eta <= alertMinutes)) {
            alertShown = true;
            if (alertMinutes == 0) {
                if (eventInfo != null) {
                    notificationText = "Your vehicle is arriving. [" + eventInfo.getAllTimes(getString(R.string.min)) + " min]";
                } else {
                    notificationText = "Your vehicle is arriving.";
                }
            } else if (alertMinutes == 1) {
                if (eventInfo != null) {
                    notificationText = "Your vehicle is arriving in " + eta + " minute. [" + eventInfo.getAllTimes(getString(R.string.min)) + " min]";
                } else {
                    notificationText = "Your vehicle is arriving in " + eta + " minute.";
                }
            } else {
                if (eventInfo != null) {
                    notificationText = "Your vehicle is arriving in " + eta + " minutes. [" + eventInfo.getAllTimes(getString(R.string.min)) + " min]";
                } else {
                    notificationText = "Your vehicle is arriving in " + eta + " minutes.";
                }
            }
        } else {
            alertShown = false;
            // Outside the alert the plural follows eta, so 1, which includes a due estimate, reads
            // "minute".
            if (eta > 1) {
                if (eventInfo != null) {
                    notificationText = "Your vehicle is arriving in " + eta + " minutes. [" + eventInfo.getAllTimes(getString(R.string.min)) + " min]";
                } else {
                    notificationText = "Your vehicle is arriving in " + eta + " minutes.";
                }
            } else {
                if (eventInfo != null) {
                    notificationText = "Your vehicle is arriving in " + eta + " minute. [" + eventInfo.getAllTimes(getString(R.string.min)) + " min]";
                } else {
                    notificationText = "Your vehicle is arriving in " + eta + " minute.";
                }
            }
        }

        NotificationCompat.Builder mBuilder = buildNotification(title, notificationText);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
        // Swiping this notification away fires the exit broadcast, which ends tracking through
        // CancelReceiver.
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(this, 274, new Intent(getString(R.string.nt_brcst_exit)), android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        final NotificationManagerCompat mNotificationManager = NotificationManagerCompat
                .from(this);
        mNotificationManager.notify(274, mBuilder.build());

        if (routeTrackingMode) {
            // Scheduled tracking ends once today's scheduled end time has been reached
            Calendar currentTime = Calendar.getInstance();
            Calendar startTime = Calendar.getInstance();
            // Only the time of day of each stored time is used, because both are moved onto
            // today's date.
            startTime.setTimeInMillis(reminderStore.getStartTime(locationInfo.mLocation_id,
                    locationInfo.mNapTanId, routeId));
            startTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            startTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            startTime.set(Calendar.DATE, currentTime.get(Calendar.DATE));

            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(reminderStore.getEndTime(locationInfo.mLocation_id,
                    locationInfo.mNapTanId, routeId));
            endTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            endTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            endTime.set(Calendar.DATE, currentTime.get(Calendar.DATE));

            // Comparing elapsed time since the start with the window length reduces to now >= end.
            // For example, start 07:00, end 09:00 and now 09:05 give 2h05 against 2h, so tracking
            // ends.
            long millis1 = currentTime.getTimeInMillis() - startTime.getTimeInMillis();
            long millis2 = endTime.getTimeInMillis() - startTime.getTimeInMillis();

            alertShown = millis1 >= millis2;
        }

        return alertShown;
    }

    /**
     * Cancels only the status notification 274; the foreground notification 272 and arrival
     * notification 17 are not touched here.
     */
    private void cancelNotification() {
        final NotificationManagerCompat mNotificationManager = NotificationManagerCompat
                .from(this);
        mNotificationManager.cancel(274);
    }

    /**
     * Builds foreground notification 272 on its own channel with sound and vibration off; it is
     * not auto-cancelled, and hasActiveNotification watches for it. Creating a channel whose id
     * already exists updates it rather than adding another.
     */
    private NotificationCompat.Builder buildForegroundNotification() {
        String title = "Vehicle Tracker Active";
        String text = "To cancel the tracking, simply swipe to dismiss the notification on your notification shade.";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Bus Times" + " App notifications";
            NotificationChannel mChannel = new NotificationChannel(String.valueOf(272), "Bus Times", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            mChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, String.valueOf(272))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryRed))
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return mBuilder;
    }

    /**
     * Shared builder for status messages on channel "274". Tapping opens the stop screen when a
     * stop is set, and swiping fires the exit broadcast, so dismissing the notification cancels
     * tracking.
     */
    private NotificationCompat.Builder buildNotification(String title, String contentText) {
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, String.valueOf(274))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryRed))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (locationInfo != null) {
            Intent intent;
            if (this.getResources().getBoolean(R.bool.isDualPane)) {
                if (AppSettings.isNewAppLayout(this)) {
                    intent = new Intent(this, MainActivityVersion4.class);
                } else {
                    intent = new Intent(this, MainActivityVersion3.class);
                }
            } else {
                intent = new Intent(this, BusStopActivity.class);
            }
            intent.putExtra("sel_location_info", locationInfo);
            intent.putExtra("is_n", false);
            intent.putExtra("is_f_o_r", false);
            intent.putExtra("is_fav", false);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);
            PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(274, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(notifyPendingIntent);
        }

        // The flag choice is the same as in updateNotification, written with the condition
        // inverted.
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(this, 274, new Intent(getString(R.string.nt_brcst_exit)), android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE));
        return mBuilder;
    }

    // endregion

    // region Utilities

    private boolean hasActiveNotification() {
        // Below Android M the scan is skipped and the result is just firstPoll; in every case the
        // return equals firstPoll || isNotificationExist.
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isNotificationExist = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mNM != null) {
            StatusBarNotification[] notifs = mNM.getActiveNotifications();
            for (StatusBarNotification sbn : notifs) {
                if (sbn.getId() == 272) {
                    isNotificationExist = true;
                    break;
                }
            }
        }

        // The first poll always proceeds; later polls need the foreground notification to still be shown
        return !(!firstPoll && !isNotificationExist);
    }

    /**
     * Saves the current music volume, then sets the maximum with flags 0, so no volume UI is
     * shown. Each call must be followed by restoreVolume before the next one, since a second call
     * would save the already raised level.
     */
    private void maximizeVolume() {
        if (adjustVolume) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        }
    }

    private void restoreVolume() {
        if (adjustVolume) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
            }
        }
    }

    /**
     * Vibrates only when enabled; Android O and later take a VibrationEffect, while older versions
     * take the duration in milliseconds directly.
     */
    private void vibrate(int time) {
        if (vibrateEnabled) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(time);
                }
            }
        }
    }

    /**
     * The completion listener restores the volume raised for the alert and releases the player,
     * which is not kept in a field.
     */
    private void playAlarmSound() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.alarm);
        mp.setOnCompletionListener(this::onAlarmComplete);
        mp.start();
    }

    private void onAlarmComplete(MediaPlayer mp) {
        restoreVolume();
        mp.release();
    }

    /**
     * Only extras present in the intent overwrite the fields, so a start without some key keeps
     * the earlier value or the default. Tracking info is saved only for a single chosen vehicle
     * with stop, vehicle and route all known; route tracking is never saved.
     */
    private void readIntentExtras(Intent intent) {
        if (intent.hasExtra("v_i")) {
            vehicleRegNumber = intent.getStringExtra("v_i");
        }
        if (intent.hasExtra("l_i")) {
            locationInfo = intent.getParcelableExtra("l_i");
        }
        if (intent.hasExtra("r_i")) {
            routeId = intent.getStringExtra("r_i");
        }
        if (intent.hasExtra("r_n")) {
            routeName = intent.getStringExtra("r_n");
        }
        if (intent.hasExtra("i_v_o_e")) {
            voiceOverEnabled = intent.getBooleanExtra("i_v_o_e", true);
        }
        if (intent.hasExtra("a_eta")) {
            alertMinutes = intent.getIntExtra("a_eta", 0);
        }
        if (intent.hasExtra("a_s")) {
            playAlarm = intent.getBooleanExtra("a_s", true);
        }
        if (intent.hasExtra("i_v")) {
            vibrateEnabled = intent.getBooleanExtra("i_v", true);
        }
        if (intent.hasExtra("t_v")) {
            adjustVolume = intent.getBooleanExtra("t_v", false);
        }
        if (intent.hasExtra("i_s_a")) {
            routeTrackingMode = intent.getBooleanExtra("i_s_a", false);
        }
        if (locationInfo != null && vehicleRegNumber != null && routeId != null && !routeTrackingMode) {
            AppSettings.saveTrackingInfo(this, locationInfo, vehicleRegNumber, routeId);
        }
    }

    /**
     * Speaks the unavailable notice when speech is on and waits three seconds so the volume is not
     * restored mid-sentence; both callers then send the exit broadcast.
     */
    private void announceUnavailable() {
        if (ttsReady && voiceOverEnabled) {
            String alert = "Your chosen service doesn't seem to be available anymore. Choose another.";
            maximizeVolume();
            tts.speak(alert, TextToSpeech.QUEUE_FLUSH, null);
            try {
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
            restoreVolume();
        }
    }

    /**
     * Does nothing when locationInfo is not set. Deletes the scheduler entry for this stop and
     * route unless it repeats.
     */
    private void updateReminder() {
        // Reached from shutdownTts on the cancel, arrival and destroy paths.
        if (locationInfo != null && !reminderStore.isRepeatAlarm(locationInfo.mLocation_id, locationInfo.mNapTanId, routeId)) {
            reminderStore.deleteScheduler(locationInfo.mLocation_id, locationInfo.mNapTanId, routeId);
        }
    }

    // endregion
}
