/*
 * Application object that starts shared services and keeps process-wide state: preferences, the
 * last location and its postcode, foreground timing, location-log scheduling and the current
 * activity. At start it deletes a stale file once and sets up ads only for users without premium.
 * It then initializes Firebase and the database, registers a process lifecycle observer and starts
 * a background cache refresh. Nested background tasks hold the context through weak references and
 * write their results back into this object's fields, such as the postcode, the startup flag and
 * the offers flag. Callers reach the instance through getInstance.
 */
package com.pelrera.dortenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.OffersSection;
import com.pelrera.dortenex.models.PostCode;
import com.pelrera.dortenex.models.TubeLine;

import app.db.DatabaseManager;
import app.db.LocationDbHelper;
import app.db.StopHistoryStore;

import app.dortenex.AdsHelper;
import app.dortenex.AnalyticsTracker;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Logger;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DorteNex extends androidx.multidex.MultiDexApplication {
    private SharedPreferences prefs;
    private boolean locLogEnabled = false;
    /**
     * Stays true after the first scheduling, so only that first run waits 5 s and every later one
     * waits 25 s, even after stopLocLog.
     */
    private boolean locLogStarted = false;
    /**
     * Stops scheduleLocLog from queuing a second chain; only stopLocLog clears it.
     */
    private boolean locLogScheduled = false;
    /**
     * Bound to the main looper, so the logging runnable and its reposts run on the main thread.
     */
    private final Handler locLogHandler = new Handler(Looper.getMainLooper());
    /**
     * Logs once, then reposts itself every 25 s while location services are on. When they are off
     * the chain ends, but locLogScheduled stays true, so scheduleLocLog will not restart it until
     * stopLocLog has run.
     */
    private final Runnable locLogRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Logger.debug("loclog", "logging loc log data");
                AnalyticsTracker.create(getApplicationContext()).updateLocation(true, lastLocation);

                if (TransitUtils.isLocationEnabled(getApplicationContext())) {
                    locLogHandler.postDelayed(locLogRunnable, 25000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AppCompatActivity currentActivity;
    private Location lastLocation;
    /**
     * Set at each process ON_START; secondsInForeground measures from this value.
     */
    private long foregroundStartTime;
    /**
     * Reset to 1 on every ON_START and raised by incrementForegroundCount.
     */
    private int foregroundCount;

    /**
     * Makes sendDeviceType report at most once per process.
     */
    private boolean deviceTypeSent = false;

    /**
     * Set by DataSyncTask once the remote data is cached, so later syncs skip the download.
     */
    private boolean startupDone = false;

    private AdsHelper dataManager;

    /**
     * Starts empty, so the first fetchPostCode call looks one up; PostCodeLookupTask replaces it.
     */
    private PostCode postCode = new PostCode();
    /**
     * True while a lookup runs, so fetchPostCode starts no second one; PostCodeLookupTask clears
     * it in onPostExecute.
     */
    public boolean postCodeLookupInProgress = false;

    /**
     * Whether the advertising id belongs to one of the known test devices.
     */
    private boolean isTestDevice(String adId) {
        // Case-insensitive match against a fixed list of ids. OffersSyncTask contacts the offers
        // endpoint only when this is true.
        return adId.equalsIgnoreCase("fea1667a-0257-4905-a748-11966e3d1a5c") ||
                adId.equalsIgnoreCase("570f1275-496b-471e-84a8-7302dc9f1271") ||
                adId.equalsIgnoreCase("449894c7-45af-4549-b3a4-71efc5ddc4ad");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first in startup, ahead of ads, Firebase and database setup.
        deleteStaleZoomTables();

        // Must be assigned before loadLocLogSetting, which reads it.
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        if (!AppSettings.hasPremium(this)) {
            // From Android P, WebView needs its own data directory in each process. So only the
            // main process initializes ads, and every other process gets a suffix named after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = TransitUtils.getCurrentProcessName(DorteNex.this);
                if (processName.equals(getPackageName())) {
                    MobileAds.initialize(DorteNex.this, null);
                } else {
                    WebView.setDataDirectorySuffix(processName);
                }
            } else {
                MobileAds.initialize(DorteNex.this, null);
            }
            // Premium users skip this step; getDataManager creates the helper on first use if it
            // is asked for later.
            initDataManager();
        }
        loadLocLogSetting();
        com.google.firebase.FirebaseApp.initializeApp(this);
        DatabaseManager.initializeInstance(new LocationDbHelper(this));
        // The observer drives the foreground counters and pauses the ad helper when the app goes
        // to the background.
        observeLifecycle();
        // Refreshes the TflApi cache in the background through ContextFlagTask.
        new ContextFlagTask<>(new WeakReference<>(DorteNex.this)).executeInParallel();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DatabaseManager.getInstance().close();
    }

    /**
     * Returns the data manager, creating it if needed
     *
     * @return AdsHelper
     */
    public AdsHelper getDataManager() {
        if (dataManager == null) {
            initDataManager();
        }
        return dataManager;
    }

    /**
     * Responsible for giving amount of seconds the user spent
     * in current foreground
     *
     * @return seconds
     */
    public int secondsInForeground() {
        // Counts from the last ON_START. TimeUnit truncates, so 63,500 ms gives 63.
        long diff = (System.currentTimeMillis() - foregroundStartTime);
        return (int) TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    /**
     * Can return the initial empty PostCode if no lookup has finished yet.
     */
    public PostCode getPostCode() {
        Logger.debug("postcode", "postCodeData : " + postCode.postcode);

        return postCode;
    }

    /**
     * The cast requires the application context to be a DorteNex; every context gives the same
     * instance.
     */
    public static DorteNex getInstance(Context context) {
        return (DorteNex) context.getApplicationContext();
    }

    public void fetchPostCode(Context context, double curLat, double curLon) {
        // Looks up only when no usable postcode is held (empty and N/A both count as missing) and
        // no lookup is running. With N/A stored and nothing running, the flag is set and a task
        // starts; a second call before it ends does nothing. The context is held weakly so a
        // closing activity is not kept alive.
        if ((TextUtils.isEmpty(postCode.postcode) || postCode.postcode.equals("N/A")) && !postCodeLookupInProgress) {
            postCodeLookupInProgress = true;
            WeakReference<Context> contextRef = new WeakReference<>(context);
            PostCodeLookupTask<Context> task = new PostCodeLookupTask<>(contextRef, curLat, curLon);
            task.executeInParallel();
        }
    }

    public void scheduleLocLog() {
        // The first schedule waits 5 s and later ones 25 s. removeCallbacks drops any stray post
        // so only one chain runs.
        if (isLocLogEnabled() && !locLogScheduled) {
            locLogScheduled = true;
            locLogHandler.removeCallbacks(locLogRunnable);
            locLogHandler.postDelayed(locLogRunnable, !locLogStarted ? 5000 : 25000);
            locLogStarted = true;
        }
    }

    public void logWithoutLocation() {
        if(isLocLogEnabled()){
            Logger.debug("loclog", "logging without location data");
            // Same tracker call as the runnable but with false; the last location is still passed.
            AnalyticsTracker.create(getApplicationContext()).updateLocation(false, lastLocation);
        }
    }

    /**
     * Stores the latest location and looks up its postcode
     * @param location
     */

    public void updateLocation(Location location){
        // A null location is ignored, so the previous one is kept and no postcode lookup starts.
        if(location!=null){
            lastLocation = location;
            fetchPostCode(DorteNex.this, location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Reads the loc log setting from preferences
     */
    public void loadLocLogSetting() {
        String doLocLog = prefs.getString("do_loc_log", "0");
        // Defaults to 0, so logging stays off until the preference holds 1, compared
        // case-insensitively.
        locLogEnabled = doLocLog != null && doLocLog.equalsIgnoreCase("1");
    }

    /**
     * This method is called to stop location Logging
     */
    public void stopLocLog() {
        Logger.debug("loclog", "stopping loc log data");
        // Clearing the flag lets a later scheduleLocLog or resumeLocLog start a new chain. That
        // chain waits 25 s, because locLogStarted stays set.
        locLogScheduled = false;
        locLogHandler.removeCallbacks(locLogRunnable);
    }

    /**
     * Sends the device type (tablet or phone) once
     */
    public void sendDeviceType() {
        if (!deviceTypeSent) {
            deviceTypeSent = true;
            // The isDualPane boolean resource decides tablet versus phone, so resource qualifiers
            // choose the label.
            AnalyticsTracker.create(getApplicationContext()).trackDevice(getResources().getBoolean(R.bool.isDualPane) ? "Tablet" : "Phone");
        }
    }

    private boolean offersLoaded = false;

    /**
     * This method is invoked whenever the offers needs to be checked
     */
    public void checkOffers() {
        // offersLoaded is set only after a test device's sync. On every other device, each call
        // starts a new OffersSyncTask.
        if (!offersLoaded) {
            new OffersSyncTask(new WeakReference<>(this)).executeInParallel();
        }
    }

    /**
     * inits the data manager
     */
    private void initDataManager() {
        dataManager = AdsHelper.getInstance(DorteNex.this);
    }

    /**
     * Setup an observer for the lifecycle of the
     * application.
     */
    private void observeLifecycle() {
        // Events are for the whole process, not per activity. ON_STOP pauses the ad helper if it
        // exists and cancels its refresh and loading. ON_START resets the foreground count and
        // start time.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            private void onMoveToBackground() {
                Logger.debug("DorteNex", "Moving to background");
                if (dataManager != null) {
                    dataManager.pause();
                    dataManager.cancelRefresh();
                    dataManager.clearLoading();
                }
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            private void onMoveToForeground() {
                Logger.debug("DorteNex", "Returning to foreground");
                foregroundCount = 1;
                foregroundStartTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Logs a privacy policy click event
     */
    public void logPrivacyPolicyClick() {
        AnalyticsTracker.create(getApplicationContext()).trackAdvertisingEvent("privacy_policy_click");
    }

    /**
     * Refreshes the cache in the background if the context still exists, and returns false
     * otherwise.
     */
    private static class ContextFlagTask<T extends Context> extends AsyncTaskRunner<Boolean> {
        private WeakReference<T> contextRef;

        ContextFlagTask(WeakReference<T> contextRef) {
            this.contextRef = contextRef;
        }

        @Override
        protected Boolean doInBackground() {
            if (contextRef.get() != null) {
                return TflApi.refreshCache(contextRef.get());
            }
            return false;
        }
    }

    /**
     * Builds recent and favourite strings from stored bus stops and tube lines and asks the offers
     * endpoint whether to show the offers menu. It stores the answer in preferences, then
     * refreshes the drawer menu. Only test devices send the request.
     */
    static class OffersSyncTask extends AsyncTaskRunner<Void> {
        private WeakReference<DorteNex> contextRef;
        private StopHistoryStore offersApi;
        private boolean isTestUser;

        OffersSyncTask(WeakReference<DorteNex> contextRef) {
            this.contextRef = contextRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (contextRef.get() != null) {
                // Created here, before doInBackground, which uses it only while the context is
                // still alive.
                offersApi = new StopHistoryStore();
            }
        }

        @Override
        protected Void doInBackground() {
            try {
                if (contextRef.get() != null) {
                    final String advertId = TransitUtils.getAdvertisingId(contextRef.get());
                    // Non-test devices take the else branch below, which hides the menu and badge
                    // without any request.
                    isTestUser = contextRef.get().isTestDevice(advertId);
                    if (isTestUser) {
                        StringBuilder bFavBuilder = new StringBuilder();
                        ArrayList<LocationInfo> bFav = offersApi.getLocations(StopType.BUS_STOP_FAV);
                        // Each entry becomes id.seconds, with a comma after every entry but the
                        // last. A stop A accessed at 5,000 ms and a stop B at 7,000 ms give
                        // A.5,B.7.
                        for (int i = 0; i < bFav.size(); i++) {
                            long accessedAt = bFav.get(i).mLastAccessedAt / 1000;
                            if (i < bFav.size() - 1) {
                                bFavBuilder.append(bFav.get(i).mNapTanId);
                                bFavBuilder.append(".");
                                bFavBuilder.append(accessedAt);
                                bFavBuilder.append(",");
                            } else {
                                bFavBuilder.append(bFav.get(i).mNapTanId);
                                bFavBuilder.append(".");
                                bFavBuilder.append(accessedAt);
                            }
                        }

                        ArrayList<TubeLine> tFav = offersApi.getTubeLines(StopType.TUBE_STOP_FAV);
                        // A comma joins the bus part and the tube part only when both are
                        // non-empty. One stop A.5 and one line C.9 give A.5,C.9; with no stops the
                        // result is just C.9.
                        if (!TextUtils.isEmpty(bFavBuilder.toString()) && tFav.size() > 0) {
                            bFavBuilder.append(",");
                        }
                        for (int i = 0; i < tFav.size(); i++) {
                            long accessedAt = tFav.get(i).lastAccessedAt / 1000;
                            if (i < tFav.size() - 1) {
                                bFavBuilder.append(tFav.get(i).id);
                                bFavBuilder.append(".");
                                bFavBuilder.append(accessedAt);
                                bFavBuilder.append(",");
                            } else {
                                bFavBuilder.append(tFav.get(i).id);
                                bFavBuilder.append(".");
                                bFavBuilder.append(accessedAt);
                            }
                        }

                        // Recents use the same id.seconds format as favourites.
                        StringBuilder bRecentBuilder = new StringBuilder();
                        ArrayList<LocationInfo> bRecent = offersApi.getLocations(StopType.BUS_STOP_RECENT);
                        for (int i = 0; i < bRecent.size(); i++) {
                            long accessedAt = bRecent.get(i).mLastAccessedAt / 1000;
                            if (i < bRecent.size() - 1) {
                                bRecentBuilder.append(bRecent.get(i).mNapTanId);
                                bRecentBuilder.append(".");
                                bRecentBuilder.append(accessedAt);
                                bRecentBuilder.append(",");
                            } else {
                                bRecentBuilder.append(bRecent.get(i).mNapTanId);
                                bRecentBuilder.append(".");
                                bRecentBuilder.append(accessedAt);
                            }
                        }
                        ArrayList<TubeLine> tRecent = offersApi.getTubeLines(StopType.TUBE_STOP_RECENT);
                        if (!TextUtils.isEmpty(bRecentBuilder.toString()) && tRecent.size() > 0) {
                            bRecentBuilder.append(",");
                        }
                        for (int i = 0; i < tRecent.size(); i++) {
                            long accessedAt = tRecent.get(i).lastAccessedAt / 1000;
                            if (i < tRecent.size() - 1) {
                                bRecentBuilder.append(tRecent.get(i).id);
                                bRecentBuilder.append(".");
                                bRecentBuilder.append(accessedAt);
                                bRecentBuilder.append(",");
                            } else {
                                bRecentBuilder.append(tRecent.get(i).id);
                                bRecentBuilder.append(".");
                                bRecentBuilder.append(accessedAt);
                            }
                        }
                        // The recent string goes first, then the favourites, then the advertising
                        // id.
                        String url = BusApiUrls.offerCheck(bRecentBuilder.toString(), bFavBuilder.toString(), advertId);
                        OffersSection offersSection = TflApi.getOffersSection(contextRef.get(), url, isTestUser);
                        if (offersSection != null) {
                            // unix_time holds the offer time already announced, or 0 if none was
                            // stored.
                            long storedTime = contextRef.get().prefs.getLong("unix_time", 0L);
                            SharedPreferences.Editor editor = contextRef.get().prefs.edit();
                            editor.putString("show_offers_menu", String.valueOf(offersSection.show_offers_section));
                            // The badge turns on only when the section is shown and the offer time
                            // is new. With 0 stored and last_offer 100, the badge is set and 100
                            // is stored; a later run that returns 100 again clears it.
                            if (offersSection.show_offers_section == 1 && storedTime != offersSection.last_offer) {
                                editor.putBoolean("nt_badge", true);
                                editor.putLong("unix_time", offersSection.last_offer);
                            } else {
                                editor.putBoolean("nt_badge", false);
                            }
                            editor.apply();
                        }
                    } else {
                        SharedPreferences.Editor editor = contextRef.get().prefs.edit();
                        editor.putString("show_offers_menu", "0");
                        editor.putBoolean("nt_badge", false);
                        editor.apply();
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed request, is printed and leaves the preferences
                // as they were.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Only test devices refresh the drawer and mark offers as loaded. A missing
                // current activity throws before offersLoaded is set; the exception is caught, so
                // the next checkOffers runs again.
                if (contextRef.get() != null && isTestUser) {
                    Fragment fragment = contextRef.get().getCurrentActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
                    if (fragment instanceof FragmentDrawer) {
                        ((FragmentDrawer) fragment).updateOffersMenu();
                    }
                    contextRef.get().offersLoaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads remote data once per process. startupDone on the application gates the download,
     * while the callback runs whenever the context is still alive, even when the download was
     * skipped.
     */
    public static class DataSyncTask<T extends Context> extends AsyncTaskRunner<Void> {
        private WeakReference<T> contextRef;
        private DoneCallback callback;

        public DataSyncTask(WeakReference<T> contextRef, DoneCallback callback) {
            this.contextRef = contextRef;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground() {
            if (contextRef.get() != null && !getInstance(contextRef.get()).startupDone) {
                String url = BusApiUrls.messageBaseUrl();
                TflApi.cacheRemoteData(contextRef.get(), url);
                getInstance(contextRef.get()).startupDone = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (contextRef.get() != null) {
                callback.onDone();
            }
        }

        public interface DoneCallback {
            void onDone();
        }
    }

    /**
     * Looks up the postcode for one coordinate pair in the background and stores it on the
     * application, which also reopens fetchPostCode for later calls.
     */
    public static class PostCodeLookupTask<T extends Context> extends AsyncTaskRunner<PostCode> {
        private WeakReference<T> contextRef;
        private double curLat, curLon;

        PostCodeLookupTask(WeakReference<T> ref, double curLat, double curLon) {
            contextRef = ref;
            this.curLat = curLat;
            this.curLon = curLon;
        }

        @Override
        protected void onPostExecute(PostCode postCode) {
            super.onPostExecute(postCode);
            // Stores the result as returned and clears the in-progress flag. If the stored
            // postcode is still empty or N/A, the next fetchPostCode call tries again.
            DorteNex.getInstance(contextRef.get()).postCode = postCode;
            DorteNex.getInstance(contextRef.get()).postCodeLookupInProgress = false;
        }

        @Override
        protected PostCode doInBackground() {
            return TflApi.getPostCode(contextRef.get(), curLat, curLon);
        }
    }

    /**
     * Getter for the current activity
     *
     * @return the current activity
     */
    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Invoked whenever a new activity is launched
     * and needs to be bound to application
     *
     * @param activity the activity to be set
     */
    public void setCurrentActivity(AppCompatActivity activity) {
        this.currentActivity = activity;
    }

    /**
     * Get the last location provided
     *
     * @return Location, the last provided location
     * null if none was provided
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    private boolean extraFlag = false;

    public boolean isExtraFlag() {
        return extraFlag;
    }

    /**
     * Returns the total foreground starts
     *
     * @return foreground start count
     */
    public int getForegroundCount() {
        return foregroundCount;
    }

    /**
     * Adds one to the total foreground counts
     */
    public void incrementForegroundCount() {
        // Counts upward from the 1 set at each ON_START.
        foregroundCount++;
    }

    /**
     * Checks whether location logging is enabled or not?
     *
     * @return true(enabled) or false(disabled)
     */
    public boolean isLocLogEnabled() {
        return locLogEnabled;
    }

    /**
     * Deletes the ZoomTables.data file once, as a workaround for
     * Google bug 154855417.
     */
    private void deleteStaleZoomTables() {
        try {
            // A separate preferences file holds only the marker key, so the delete runs once per
            // install. The marker is written whether or not the file existed. An exception leaves
            // the marker unset, so the next launch tries again.
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!prefs.contains("fixed")) {
                File f = new File(getFilesDir(), "ZoomTables.data");
                f.delete();
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Method restarts the location log
     */
    public void resumeLocLog() {
        // Because of the locLogScheduled guard, this does nothing while a chain is scheduled;
        // after stopLocLog it starts a new chain with the 25 s delay.
        scheduleLocLog();
    }

    /** The consent string the user saved last. */
    private String consentString;

    public void updateConsentString(String consentString) {
        this.consentString = consentString;
    }

    /**
     * Callbacks receive the weak reference rather than the context, so they can check whether the
     * context is still alive.
     */
    public interface TaskCallback<T, R> {
        void onDone(WeakReference<T> contextRef, R result);
    }

    /** Reads the saved ad vendors and purposes off the main thread. */
    public static class VendorDetailsTask<T extends Context, R> extends android.os.AsyncTask<Void, Void, R> {
        private final WeakReference<T> contextRef;
        private final TaskCallback<T, R> callback;

        public VendorDetailsTask(T context, TaskCallback<T, R> callback) {
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected R doInBackground(Void... voids) {
            // While the context is alive, the result is never null: a missing record becomes an
            // empty VendorDetails. Because of the unchecked cast, R must be VendorDetails or a
            // supertype, or the callback side fails with a ClassCastException.
            if (contextRef.get() == null) {
                return null;
            }
            com.pelrera.dortenex.models.VendorDetails details =
                    com.pelrera.dortenex.utils.VendorPreferences.getVendorDetails(contextRef.get());
            return (R) (details != null ? details : new com.pelrera.dortenex.models.VendorDetails());
        }

        @Override
        protected void onPostExecute(R result) {
            // Runs on the main thread and calls back even when the context was gone and the result
            // is null.
            callback.onDone(contextRef, result);
        }
    }

    /** Hands the consent string built on the screen back once the saved choices are written. */
    public static class ConsentStringTask<T extends Context, R> extends android.os.AsyncTask<Void, Void, R> {
        private final WeakReference<T> contextRef;
        private final R consentString;
        private final TaskCallback<T, R> callback;

        public ConsentStringTask(T context, R consentString, TaskCallback<T, R> callback) {
            this.contextRef = new WeakReference<>(context);
            this.consentString = consentString;
            this.callback = callback;
        }

        @Override
        protected R doInBackground(Void... voids) {
            // Does no background work: the given value passes straight through, so the only effect
            // is that the callback runs later, from onPostExecute on the main thread.
            return consentString;
        }

        @Override
        protected void onPostExecute(R result) {
            callback.onDone(contextRef, result);
        }
    }
}
