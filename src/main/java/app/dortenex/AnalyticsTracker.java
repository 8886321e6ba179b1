/*
 * Turns device, location, API-call, stop, street-view, ad, report and screen data into Firebase
 * Analytics events, each built as a Bundle of short keys. Methods that need the ad identity start
 * an AdvertisingIdTask. That task looks up the advertising id and Android id, stores them with the
 * limit flag on the tracker, and then passes them to an IdCallback that builds and logs the event.
 * The other public log methods send their bundle straight away. create sets the context and
 * default shared preferences that the event paths rely on.
 */
package app.dortenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrera.dortenex.DorteNex;
import com.pelrera.dortenex.models.DeviceLog;
import com.pelrera.dortenex.models.JourneyLog;
import com.pelrera.dortenex.models.PostCode;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Source of FirebaseAnalytics, system services, the content resolver and preferences for the
     * events; only create sets it.
     */
    private Context context;
    /**
     * Default shared preferences holding the last device_details string, so updateDeviceDetails
     * sends a device event only when that string changes.
     */
    private SharedPreferences prefs;
    /**
     * Cached by AdvertisingIdTask; once non-empty, later tasks skip the lookup and reuse it
     * together with androidId and limitAdTracking.
     */
    private String advertisingId;
    private String androidId;
    /**
     * True when advertisingId holds the Android id fallback rather than an id from
     * AdvertisingIdClient.
     */
    private boolean limitAdTracking;

    private Context getContext() {
        return context;
    }

    /**
     * Null until an AdvertisingIdTask has filled the cache.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    // Resolves the advertising id once (falling back to the Android id) and then hands the ids to the callback
    private static class AdvertisingIdTask extends AsyncTaskRunner<Void> {

        /**
         * Held weakly so a pending task does not keep the tracker alive; if the tracker has been
         * collected, no lookup is done and the callback is not called.
         */
        private final WeakReference<AnalyticsTracker> reference;
        private final IdCallback callback;

        AdvertisingIdTask(WeakReference<AnalyticsTracker> reference, IdCallback callback) {
            this.reference = reference;
            this.callback = callback;
        }

        @SuppressLint("HardwareIds")
        @Override
        protected Void doInBackground() {
            try {
                // The lookup runs only while the cache is empty, so after one successful fill
                // later calls reuse the stored values.
                if (reference.get() != null && TextUtils.isEmpty(reference.get().advertisingId)) {
                    // Blocking Google Play services call; it can throw when the service is
                    // unavailable, which lands in the catch fallback below.
                    reference.get().advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(reference.get().context).getId();
                    // Reset before the empty check so a real advertising id is always reported
                    // with the flag off.
                    reference.get().limitAdTracking = false;
                    reference.get().androidId = Settings.Secure.getString(reference.get().context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // An empty id from the service is treated like no id. Example: getId() returns
                    // null, so advertisingId becomes the Android id and limitAdTracking becomes
                    // true.
                    if (TextUtils.isEmpty(reference.get().advertisingId)) {
                        reference.get().advertisingId = reference.get().androidId;
                        reference.get().limitAdTracking = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsTracker tracker = reference.get();
                // The fallback runs only if the cache is still empty, so a throw that happens
                // after advertisingId was already set keeps that value.
                if (tracker != null && TextUtils.isEmpty(tracker.advertisingId)) {
                    tracker.androidId = Settings.Secure.getString(tracker.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    tracker.advertisingId = tracker.androidId;
                    tracker.limitAdTracking = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The callback gets the cached fields whether or not this task did the lookup itself,
            // and it is skipped if the tracker was collected in the meantime.
            if (reference.get() != null) {
                callback.onResult(reference.get().advertisingId, reference.get().androidId, reference.get().limitAdTracking);
            }
        }
    }

    /**
     * A null location sends nothing at all, not even the unavailable event.
     */
    private void reportLocation(Location location) {
        if (location != null) {
            WeakReference<AnalyticsTracker> reference = new WeakReference<>(this);
            new AdvertisingIdTask(reference, (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logLocation(location, deviceId, androidId, limitAdTracking)).executeInParallel();
        }
    }

    /**
     * Same flow as reportLocation, but it ends in logLocationUnavailable, which reports location
     * services as 0.
     */
    private void reportWithoutLocation() {
        WeakReference<AnalyticsTracker> reference = new WeakReference(this);
        new AdvertisingIdTask(reference, (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logLocationUnavailable(deviceId, androidId, limitAdTracking)).executeInParallel();

    }

    /**
     * Reads the limitAdTracking field, not a parameter, so the id type matches whatever the last
     * task cached. Any exception yields null, which updateDeviceDetails treats as nothing to send.
     */
    private DeviceLog buildDeviceLog(String deviceId, String brand, String model, String deviceType) {
        try {
            DeviceLog deviceLog = new DeviceLog();
            deviceLog.aid = deviceId;
            deviceLog.lim_aid_tracking = limitAdTracking;
            // The type label follows the flag: IDFA when the Android id fallback is in use, AAID
            // otherwise.
            deviceLog.aid_type = limitAdTracking ? "IDFA" : "AAID";
            deviceLog.p = "Android";
            deviceLog.device_brand = brand;
            deviceLog.device_model = model;
            deviceLog.os = Build.VERSION.RELEASE;
            deviceLog.device_language = Locale.getDefault().getDisplayLanguage();
            deviceLog.device_type = deviceType;
            return deviceLog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets context and prefs; a tracker built with the bare constructor leaves both null and fails
     * on its first event.
     */
    public static AnalyticsTracker create(Context context) {
        AnalyticsTracker tracker = new AnalyticsTracker();
        tracker.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        tracker.context = context;
        return tracker;
    }

    /**
     * Wi-Fi counts as connected only when the radio is on and the connection has a network id
     * other than -1, the platform value for no associated network. Callers label every other case
     * Mobile Data, including having no network at all.
     */
    private static boolean isWifiConnected(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager != null && manager.isWifiEnabled() && manager.getConnectionInfo().getNetworkId() != -1;

    }

    /**
     * Deduplicates by string form. The built DeviceLog is compared with the stored device_details
     * preference (empty on first run), and only a differing one is logged and then saved. The same
     * device is therefore reported once, until a value such as the OS release changes.
     */
    private void updateDeviceDetails(String deviceType, String advertisingId, String androidId, boolean limitAdTracking) {
        try {
            DeviceLog log = buildDeviceLog(advertisingId, Build.MANUFACTURER, Build.MODEL, deviceType);
            String lastDevice = prefs.getString("device_details", "");
            if (log != null && !lastDevice.equals(log.toString())) {
                logDevice(log);
                // Saved only after logDevice returns, so a throw inside it leaves the old value in
                // place and the next call tries again.
                prefs.edit().putString("device_details", log.toString()).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * eventName serves both as the Firebase event name and as the event parameter; dt is the local
     * time with a zone offset.
     */
    private void logAdEvent(String eventName, String advertisingId, String androidId, boolean limitAdTracking) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);

            String dateStr = formatter.format(new Date());
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("u_id", androidId);
            bundle.putString("aid", advertisingId);
            bundle.putBoolean("lm_ad_trkng", limitAdTracking);
            bundle.putString("adv_id_typ", limitAdTracking ? "IDFA" : "AAID");
            bundle.putString("p", "Android");
            bundle.putString("dt", dateStr);

            bundle.putString("event", eventName);
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Has no try/catch of its own; failures are caught by updateDeviceDetails. Both u_id and aid
     * carry the device log's aid.
     */
    private void logDevice(DeviceLog log) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("u_id", log.aid);
        bundle.putString("aid", log.aid);
        bundle.putString("aid_type", log.aid_type);
        bundle.putString("avn", "5.7");
        bundle.putInt("avc", DeviceUtils.getVersionCode(context));
        bundle.putBoolean("lim_aid_tracking", log.lim_aid_tracking);
        bundle.putString("p", log.p);
        bundle.putString("os", log.os);
        firebaseAnalytics.logEvent("device", bundle);
    }

    /**
     * Sends the start and destination coordinates and labels from the JourneyLog. Its dt uses the
     * default locale and no zone offset, unlike the loc_log and ad event timestamps.
     */
    private void logJourney(JourneyLog journeyLog, String deviceId, String androidId, boolean limitAdTracking) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("u_id", androidId);
            bundle.putString("aid", deviceId);
            bundle.putDouble("slat", journeyLog.slat);
            bundle.putDouble("slng", journeyLog.slng);
            bundle.putString("sloc", journeyLog.sloc);
            bundle.putDouble("dlat", journeyLog.dlat);
            bundle.putDouble("dlng", journeyLog.dlng);
            bundle.putString("dloc", journeyLog.dloc);
            bundle.putString("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            firebaseAnalytics.logEvent("journey_logs", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the foreground loc_log event from a non-null Location. Both u_id and aid carry the
     * resolved advertising id, or the Android id when that stood in.
     */
    private void logLocation(Location location, String deviceId, String androidId, boolean limitAdTracking) {
        try {
            String os = Build.VERSION.RELEASE;
            String netType = isWifiConnected(getContext()) ? "WiFi" : "Mobile Data";
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
            String dateStr = formatter.format(new Date());
            String location_services = location.getProvider();
            // Falls back to a fixed label when the provider name is empty, so loc_srvs is never
            // blank for a real fix.
            if (TextUtils.isEmpty(location_services)) {
                location_services = "locationservices";
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("u_id", deviceId);
            bundle.putString("aid", deviceId);
            bundle.putBoolean("lm_ad_trkng", limitAdTracking);
            bundle.putString("adv_id_typ", limitAdTracking ? "IDFA" : "AAID");
            bundle.putString("p", "Android");
            bundle.putString("os", os);
            bundle.putString("loc_con", "fg");
            bundle.putString("loc_srvs", location_services);
            bundle.putString("net_t", netType);
            bundle.putString("net_n", DeviceUtils.getNetworkName(getContext()));
            bundle.putDouble("lat", location.getLatitude());
            bundle.putDouble("lng", location.getLongitude());
            bundle.putString("dt", dateStr);
            bundle.putDouble("alt", location.getAltitude());
            bundle.putFloat("s", location.getSpeed());
            bundle.putDouble("b", location.getBearing());
            bundle.putString("loc_con", "fg");
            bundle.putString("avn", "5.7");
            bundle.putInt("avc", DeviceUtils.getVersionCode(context));
            bundle.putFloat("ha", location.getAccuracy());
            bundle.putFloat("va", location.getAccuracy());
            // GDPR consent is attached only when a context is set.
            if (context != null)
                bundle.putString("gdpr", AppPrefs.getGdprConsent(context));


            firebaseAnalytics.logEvent("loc_log", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the loc_log event name with logLocation. A loc_srvs value of 0 and the absence of the
     * coordinate, speed and accuracy keys set these events apart.
     */
    private void logLocationUnavailable(String deviceId, String androidId, boolean limitAdTracking) {
        try {
            String os = Build.VERSION.RELEASE;
            String netType = isWifiConnected(getContext()) ? "WiFi" : "Mobile Data";

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
            String dateStr = formatter.format(new Date());
            String location_services = "0";
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("u_id", deviceId);
            bundle.putString("aid", deviceId);
            bundle.putBoolean("lm_ad_trkng", limitAdTracking);
            bundle.putString("adv_id_typ", limitAdTracking ? "IDFA" : "AAID");
            bundle.putString("p", "Android");
            bundle.putString("os", os);
            bundle.putString("loc_con", "fg");
            bundle.putString("loc_srvs", location_services);
            bundle.putString("avn", "5.7");
            bundle.putInt("avc", DeviceUtils.getVersionCode(context));
            bundle.putString("net_t", netType);
            bundle.putString("net_n", DeviceUtils.getNetworkName(getContext()));
            bundle.putString("dt", dateStr);
            if (context != null)
                bundle.putString("gdpr", AppPrefs.getGdprConsent(context));

            firebaseAnalytics.logEvent("loc_log", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The caller chooses the path: true with a null location sends nothing, while false always
     * sends the unavailable event.
     */
    public void updateLocation(boolean locationAvailable, Location location) {
        if (locationAvailable) {
            reportLocation(location);
        } else {
            reportWithoutLocation();
        }
    }

    /**
     * Resolves the ids first; logAdEvent then sends adEvent as both the event name and a
     * parameter.
     */
    public void trackAdvertisingEvent(String adEvent) {
        WeakReference<AnalyticsTracker> weakReference = new WeakReference<>(this);
        new AdvertisingIdTask(weakReference, (advertisingId, androidId, limitAdTracking) -> AnalyticsTracker.this.logAdEvent(adEvent, advertisingId, androidId, limitAdTracking)).executeInParallel();
    }

    /**
     * Resolves the ids first, then runs logApiCallDetails, where a null or empty url drops the
     * event.
     */
    public void trackApiCall(String apiName, boolean success, float latency, String url, String from) {
        WeakReference<AnalyticsTracker> weakReference = new WeakReference<>(this);
        new AdvertisingIdTask(weakReference, (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logApiCallDetails(url, apiName, success, latency, from, deviceId, androidId, limitAdTracking)).executeInParallel();
    }

    /**
     * Sends nothing for a null or empty url. When location is on, coordinates come from the
     * DorteNex last location, or else from the saved location. When location is off, only the
     * saved location is used. If neither exists, lat and lng stay empty strings.
     */
    private void logApiCallDetails(String url, String apiName, boolean success, float latency, String from, String deviceId, String androidId, boolean limitAdTracking) {
        try {
            if (!TextUtils.isEmpty(url)) {
                String lat = "";
                String lng = "";
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                String locSrvs = "";
                // locSrvs records whether location was enabled at this check: 1 if on, 0 if off.
                if (DeviceUtils.isLocationEnabled(context)) {
                    locSrvs = "1";
                    // Use the last known location if there already is one
                    if (DorteNex.getInstance(context).getLastLocation() != null) {
                        lat = String.valueOf(DorteNex.getInstance(context).getLastLocation().getLatitude());
                        lng = String.valueOf(DorteNex.getInstance(context).getLastLocation().getLongitude());
                    } else if (AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context)) != null) {
                        Location loc = AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context));
                        if (loc != null) {
                            lat = String.valueOf(loc.getLatitude());
                            lng = String.valueOf(loc.getLongitude());
                        }
                    }

                } else {
                    locSrvs = "0";
                    if (AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context)) != null) {
                        Location loc = AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context));
                        if (loc != null) {
                            lat = String.valueOf(loc.getLatitude());
                            lng = String.valueOf(loc.getLongitude());
                        }
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putString("id", deviceId);
                bundle.putString("api_name", apiName);
                bundle.putString("api_call_status", success ? "success" : "fail");
                bundle.putString("latency", String.valueOf(latency));
                // Cuts the url to its first 100 characters: a 150-character url is sent as
                // characters 0 to 99, and a 100-character url is sent unchanged.
                String shortUrl = url;
                if (url.length() > 100) {
                    shortUrl = url.substring(0, 100);
                }
                bundle.putString("url", shortUrl);
                bundle.putString("screen", from);
                bundle.putString("platform", "Android");
                // Checks the location setting again, so this value can differ from loc_srvs if the
                // setting changed between the two checks.
                bundle.putString("location_setting_status", DeviceUtils.isLocationEnabled(getContext()) ? "on" : "off");
                bundle.putString("u_lt", lat);
                bundle.putString("u_lg", lng);
                bundle.putString("loc_srvs", locSrvs);
                firebaseAnalytics.logEvent("api_call_details", bundle);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * trackStopCall passes the stop id as url, so an empty stop id drops the event. Coordinates
     * are looked up in the same order as in logApiCallDetails.
     */
    private void logStopCall(String url, String itemId, String type,
                             String screen, String ids, float duration,
                             String src, boolean success, String deviceId, String androidId, boolean limitAdTracking) {
        try {
            if (!TextUtils.isEmpty(url)) {
                String lat = "";
                String lng = "";
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                String locSrvs = "";
                if (DeviceUtils.isLocationEnabled(context)) {
                    locSrvs = "1";
                    if (DorteNex.getInstance(context).getLastLocation() != null) {
                        lat = String.valueOf(DorteNex.getInstance(context).getLastLocation().getLatitude());
                        lng = String.valueOf(DorteNex.getInstance(context).getLastLocation().getLongitude());
                    } else if (AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context)) != null) {
                        Location loc = AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context));
                        if (loc != null) {
                            lat = String.valueOf(loc.getLatitude());
                            lng = String.valueOf(loc.getLongitude());
                        }
                    }

                } else {
                    locSrvs = "0";
                    if (AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context)) != null) {
                        Location loc = AppPrefs.getSavedLocation(PreferenceManager.getDefaultSharedPreferences(context));
                        if (loc != null) {
                            lat = String.valueOf(loc.getLatitude());
                            lng = String.valueOf(loc.getLongitude());
                        }
                    }
                }

                Bundle bundle = new Bundle();
                // The u key carries the Android id here, not the advertising id that the other
                // events use.
                bundle.putString("u", androidId);
                bundle.putString("u_lt", lat);
                bundle.putString("u_lg", lng
                );
                bundle.putString("loc_srvs", locSrvs);
                bundle.putString("i", itemId);
                // The id key holds the type argument, which trackStopCall fills from its own id
                // parameter.
                bundle.putString("id", type);
                bundle.putString("screen", screen);
                bundle.putString("routeids", ids);
                // The duration goes in as text under dt; for example, 1250.5f becomes 1250.5.
                bundle.putString("dt", String.valueOf(duration));
                bundle.putString("src", src);
                // Maps src to the api key, ignoring case. tfl splits by AppConfig.defaultMode:
                // OLD_TIMES gives otfl and anything else gives ntfl. The other known sources keep
                // their fixed spelling, so NB becomes nb. An unknown src adds no api key, and a
                // null src throws into the catch, so nothing is sent.
                if (src.equalsIgnoreCase("tfl")) {
                    if (AppConfig.defaultMode == TimesMode.OLD_TIMES) {
                        bundle.putString("api", "otfl");
                    } else {
                        bundle.putString("api", "ntfl");
                    }
                } else if (src.equalsIgnoreCase("nb")) {
                    bundle.putString("api", "nb");
                } else if (src.equalsIgnoreCase("Ifil")) {
                    bundle.putString("api", "Ifil");
                } else if (src.equalsIgnoreCase("tfwm")) {
                    bundle.putString("api", "tfwm");
                } else if (src.equalsIgnoreCase("sdub")) {
                    bundle.putString("api", "sdub");
                } else if (src.equalsIgnoreCase("othertimes")) {
                    bundle.putString("api", "othertimes");
                }
                bundle.putString("res", success ? "1" : "0");
                bundle.putString("platform", "Android");
                firebaseAnalytics.logEvent("stopcall", bundle);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void logStreetView(String from, double lat, double lng,
                               String busstandname, long duration,
                               String deviceId, String androidId, boolean limitAdTracking) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("aid", deviceId);
            bundle.putString("from_screen", from);
            bundle.putDouble("sv_lat", lat);
            bundle.putDouble("sv_lng", lng);
            bundle.putString("stop_name", busstandname);
            // Truncates milliseconds to whole seconds: 2500 becomes 2.
            bundle.putLong("duration", TimeUnit.MILLISECONDS.toSeconds(duration));
            firebaseAnalytics.logEvent("streetview", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an event named by the event argument, stamped with the given time plus a zone offset.
     */
    private void logStopEvent(long now, String regId, String stopId,
                              double lng, double lat, String stopName,
                              String stopType, String event, String deviceId, String androidId, boolean limitAdTracking) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
            // format accepts the epoch milliseconds as a Number, so now needs no wrapping in a
            // Date.
            String date = formatter.format(now);
            Bundle b = new Bundle();
            b.putString("u_id", androidId);
            b.putString("aid", deviceId);
            b.putString("i", regId);
            b.putString("id", stopId);
            b.putDouble("lng", lng);
            b.putDouble("lat", lat);
            b.putString("stopname", stopName);
            b.putString("stoptype", stopType);
            b.putString("p", "Android");
            b.putString("dt", date);
            b.putString("event", event);
            firebaseAnalytics.logEvent(event, b);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the cached advertising id, Android id and limit flag from
     * AdvertisingIdTask.onPostExecute.
     */
    interface IdCallback {
        void onResult(String advertisingId, String androidId, boolean limitAdTracking);
    }


    /**
     * Sends without resolving the ids first, so ladt reflects whatever an earlier
     * AdvertisingIdTask cached, or false if none has finished. A null postCode throws into the
     * outer catch and nothing is sent.
     */
    public void logAdLoad(String adp, String adUnit, int p, String screen, int wfc, int sl, PostCode postCode, String loc, int gdprCon, int abTest, String deliExtras) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle b = new Bundle();
            b.putString("adp", adp);
            b.putString("adu", adUnit);
            b.putInt("p", p);
            b.putString("screen", screen);
            b.putInt("wfc", wfc);
            b.putInt("sl", sl);
            b.putString("pc", postCode.postcode);
            b.putString("oc", postCode.outcode);
            b.putString("dis", postCode.admin_district);
            b.putString("loc", loc);
            b.putInt("ab", abTest);
            b.putInt("gdprcon", gdprCon);
            b.putInt("ladt", limitAdTracking ? 1 : 0);
            // Each key of the deliExtras JSON object is added as a string after the fixed keys, so
            // a matching key such as p replaces the earlier int. For example, an object with key
            // net and value x adds net=x. A parse error keeps the keys already copied, and the
            // event is still logged.
            try {
                if (!TextUtils.isEmpty(deliExtras)) {
                    JSONObject object = new JSONObject(deliExtras);
                    Iterator<String> iterator = object.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = object.getString(key);
                        b.putString(key, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            firebaseAnalytics.logEvent("ad_load", b);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try/catch, so errors reach the caller. logCancelTracking sends the same keys under
     * stop_vehicle_tracking.
     */
    public void logStartTracking(String i, String id, boolean voice_alert, boolean voice_countdown, boolean volume, boolean vibrate) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle b = new Bundle();
        b.putString("reg_id", i);
        b.putString("stop_id", id);
        b.putBoolean("play_alarm", voice_alert);
        b.putBoolean("voice_countdown", voice_countdown);
        b.putBoolean("turn_up_volume", volume);
        b.putBoolean("vibrate", vibrate);

        firebaseAnalytics.logEvent("start_vehicle_tracking", b);
    }

    /**
     * Uses the select_content event; its content_type is what tells it apart from logScreenView.
     */
    public void logPoliceBanner(String media) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle b = new Bundle();
        b.putString("item_id", media);
        b.putString("item_name", media);
        b.putString("content_type", "Police Banner");
        firebaseAnalytics.logEvent("select_content", b);
    }

    public void trackJourney(JourneyLog journeyLog) {
        WeakReference<AnalyticsTracker> weakReference = new WeakReference<>(this);
        new AdvertisingIdTask(weakReference, (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logJourney(journeyLog, deviceId, androidId, limitAdTracking)).executeInParallel();

    }

    /**
     * Sent directly, with no id lookup. Coordinates are added only for a non-null lastLocation.
     * Images are added only for a non-empty list, packed into one JSON array string under img; two
     * names become a two-element array text.
     */
    public void logUserReport(ArrayList<String> images, String category,
                              String subCategory, String details, String email,
                              Location lastLocation, String stopCode, String busRoutes, String region,
                              String source, String appName, String reportId) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle b = new Bundle();
            b.putString("details", details);
            b.putString("email", email);
            b.putString("cat", category);
            b.putString("sel_sub_cat", subCategory);
            b.putString("b_stop", stopCode);
            b.putString("b_route", busRoutes);
            b.putString("breg", region);
            b.putString("src", source);
            b.putString("i", appName);
            b.putString("id", reportId);


            if (lastLocation != null) {
                b.putString("u_lt", String.valueOf(lastLocation.getLatitude()));
                b.putString("u_lng", String.valueOf(lastLocation.getLongitude()));
            }
            if (images != null && images.size() > 0) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < images.size(); i++) {
                    array.put(images.get(i));
                }
                b.putString("img", array.toString());
            }
            firebaseAnalytics.logEvent("user_report", b);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logScreenView(String event) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle b = new Bundle();
        b.putString("item_id", event);
        b.putString("item_name", event);
        b.putString("content_type", "screen_view_event");
        firebaseAnalytics.logEvent("select_content", b);
    }

    public void logServiceMessage(String serviceMessageList, String from) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle b = new Bundle();
            b.putString("id", serviceMessageList);
            b.putString("action", from);
            firebaseAnalytics.logEvent("service_messages", b);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logCancelTracking(String regId, String stopId,
                                    boolean voiceAlert, boolean voiceCount,
                                    boolean alarmVolume, boolean vibration) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle b = new Bundle();
        b.putString("reg_id", regId);
        b.putString("stop_id", stopId);
        b.putBoolean("play_alarm", voiceAlert);
        b.putBoolean("voice_countdown", voiceCount);
        b.putBoolean("turn_up_volume", alarmVolume);
        b.putBoolean("vibrate", vibration);
        firebaseAnalytics.logEvent("stop_vehicle_tracking", b);
    }

    /**
     * lat and lng are handed to logStopEvent in lng, lat order, matching that method's parameter
     * order.
     */
    public void logLocationRequest(String event, String regId, String stopId, String stopName, String stopType, long time, double lat, double lng) {
        WeakReference<AnalyticsTracker> reference = new WeakReference<>(this);
        IdCallback callback = (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logStopEvent(time, regId, stopId, lng, lat, stopName, stopType, event, deviceId, androidId, limitAdTracking);
        new AdvertisingIdTask(reference, callback).executeInParallel();
    }

    /**
     * logStreetView treats duration as milliseconds and sends it as whole seconds.
     */
    public void trackStreetView(String from, double lat, double lng, String busstandname, long duration) {
        WeakReference<AnalyticsTracker> weakReference = new WeakReference<>(this);
        new AdvertisingIdTask(weakReference, (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logStreetView(from, lat, lng, busstandname, duration, deviceId, androidId, limitAdTracking)).executeInParallel();
    }

    /**
     * The id argument becomes the id key, and stopId becomes logStopCall's url, so an empty stopId
     * sends nothing.
     */
    public void trackStopCall(boolean success, String itemId, String id, String stopId, String screen, String ids, float ms, String src) {
        WeakReference<AnalyticsTracker> weakReference = new WeakReference<>(this);
        new AdvertisingIdTask(weakReference, (deviceId, androidId, limitAdTracking) -> AnalyticsTracker.this.logStopCall(stopId, itemId, id, screen, ids, ms, src, success, deviceId, androidId, limitAdTracking)).executeInParallel();
    }


    /**
     * The caller supplies the id; no AdvertisingIdTask runs, and there is no try/catch.
     */
    public void logWidgetCall(String deviceId, String URL, boolean success) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("u_id", deviceId);
        bundle.putString("api_name", URL);
        bundle.putString("api_call_status", success ? "success" : "fail");
        bundle.putString("screen", "widget");
        bundle.putString("platform", "Android");
        firebaseAnalytics.logEvent("widget_api_call_details", bundle);
    }

    /**
     * The catch covers only building and starting the task; failures inside updateDeviceDetails
     * are caught there.
     */
    public void trackDevice(String deviceType) {
        try {
            WeakReference<AnalyticsTracker> weakReference = new WeakReference<>(this);
            new AdvertisingIdTask(weakReference, (advertisingId, androidIId, limitAdTracking) -> AnalyticsTracker.this.updateDeviceDetails(deviceType, advertisingId, androidIId, limitAdTracking)).executeInParallel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
