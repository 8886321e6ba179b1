/*
 * Reads and writes the app's stored values. Most methods fetch the default SharedPreferences of
 * the given context on each call, while the location methods take the SharedPreferences to use.
 * Writes go through apply, so the new value is visible in memory at once and reaches disk later.
 * Lists and regions are kept as JSON strings and parsed with Gson on every read, and a list that
 * is missing, empty or unparsable comes back empty rather than null. Many getters are aliases of
 * one stored key, so changing a key or its default changes every alias with it.
 */
package app.dortenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelrera.dortenex.models.AdProviderDetails;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.ReportOption;
import com.pelrera.dortenex.models.ServiceMessage;
import com.pelrera.dortenex.models.WFData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Typed access to the app's settings and cached values, all kept in the default
 * SharedPreferences. Keys that other classes read or write by name ("is_n_m", "hide_map",
 * "pp_dialog_shown_ump", "show_report_icon") are used under that name here.
 */
public class AppSettings {

    /**
     * The strings are the names on disk; renaming one leaves values saved under the old name
     * behind, and the getter then returns its default.
     */
    private static final String KEY_NIGHT_MODE = "is_n_m";
    private static final String KEY_DMS = "dms_enabled";
    private static final String KEY_DMS_SECONDARY = "dms_secondary_enabled";
    private static final String KEY_NEW_APP_LAYOUT = "new_app_layout";
    private static final String KEY_HIDE_MAP = "hide_map";
    private static final String KEY_PP_DIALOG_SHOWN_UMP = "pp_dialog_shown_ump";
    private static final String KEY_SHOW_REPORT_ICON = "show_report_icon";
    private static final String KEY_SELECTED_REGION = "selected_region";
    private static final String KEY_ALL_REGIONS = "all_regions";
    private static final String KEY_REPORT_OPTIONS = "report_options";
    private static final String KEY_NEAREST_RESPONSE = "nearest_response";
    private static final String KEY_SERVICE_MESSAGES = "service_messages";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_LAST_LAT = "last_lat";
    private static final String KEY_LAST_LNG = "last_lng";
    private static final String KEY_PREMIUM = "is_premium";
    private static final String KEY_REWARD_TIME = "reward_time";
    private static final String KEY_REWARD_DAYS = "ad_reward_days";
    /**
     * These keys keep their ad-slot names while the methods that use them speak of info, notify
     * and vehicle alerts. Each pair holds an id string and an enabled string.
     */
    private static final String KEY_INFO_ALERT_ID = "ad_interstitial_id";
    private static final String KEY_INFO_ALERT = "ad_interstitial";
    private static final String KEY_NOTIFY_ALERT_ID = "ad_native_id";
    private static final String KEY_NOTIFY_ALERT = "ad_native";
    private static final String KEY_VEHICLE_ALERT_ID = "ad_reward_id";
    private static final String KEY_VEHICLE_ALERT = "ad_reward";
    private static final String KEY_PL_ID = "places_app_id";
    private static final String KEY_PL_CODE = "places_app_code";
    private static final String KEY_WF_DATA = "ad_wf";
    private static final String KEY_LATEST_VERSION = "latest_android_version";
    private static final String KEY_UPDATE_DISMISSED_AT = "update_dismissed_at";
    private static final String KEY_RATING_SHOWN = "rating_shown";
    private static final String KEY_REVIEW_SHOWN = "review_shown";
    private static final String KEY_APP_OPEN = "app_open";
    private static final String KEY_NEW_OFFERS = "nt_badge";
    private static final String KEY_LEGACY = "legacy_enabled";
    private static final String KEY_ALARM = "alert_alarm";
    private static final String KEY_VOICE = "alert_voice";
    private static final String KEY_VIBRATE = "alert_vibrate";
    private static final String KEY_VOLUME = "alert_volume";
    private static final String KEY_TRACKING_LOCATION = "tracking_location";
    private static final String KEY_TRACKING_REG = "tracking_reg";
    private static final String KEY_TRACKING_ROUTE = "tracking_route";

    /**
     * Each call looks the preferences up again; the context is used only to find the default
     * preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    //region Display
    public static boolean isNmEnabled(Context context) {
        return prefs(context).getBoolean(KEY_NIGHT_MODE, false);
    }

    public static boolean isNightMode(Context context) {
        // isNightMode and isDarkTheme return the same stored flag as isNmEnabled.
        return isNmEnabled(context);
    }

    public static boolean isDarkTheme(Context context) {
        return isNmEnabled(context);
    }

    /** Night mode follows the device's dark-mode setting. */
    public static boolean isDmsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_DMS, false);
    }

    public static void setDmsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DMS, enabled).apply();
    }

    /** The device dark-mode setting has been looked at once. */
    public static boolean isDmsSecondaryEnabled(Context context) {
        return prefs(context).getBoolean(KEY_DMS_SECONDARY, false);
    }

    public static void setDmsSecondaryEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DMS_SECONDARY, enabled).apply();
    }

    public static boolean isNewAppLayout(Context context) {
        return prefs(context).getBoolean(KEY_NEW_APP_LAYOUT, false);
    }

    public static void setNewAppLayout(Context context, boolean newLayout) {
        prefs(context).edit().putBoolean(KEY_NEW_APP_LAYOUT, newLayout).apply();
    }

    /**
     * useNewLayout and isV2Layout return the same stored flag as isNewAppLayout.
     */
    public static boolean useNewLayout(Context context) {
        return isNewAppLayout(context);
    }

    public static boolean isV2Layout(Context context) {
        return isNewAppLayout(context);
    }

    public static boolean isTabletLayout(Context context) {
        // Depends on the current configuration, not on any stored value: a smallest width of 600dp
        // counts as a tablet and 599dp does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isMapHidden(Context context) {
        return prefs(context).getBoolean(KEY_HIDE_MAP, false);
    }

    public static boolean isLegacyEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LEGACY, false);
    }

    public static boolean isPpDialogShownUmp(Context context) {
        return prefs(context).getBoolean(KEY_PP_DIALOG_SHOWN_UMP, false);
    }

    public static boolean isReportIconShown(Context context) {
        // The value is stored as the string "1" or "0", not as a boolean; any other string, or
        // none at all, counts as off. Reading this key with getBoolean would throw
        // ClassCastException.
        return "1".equals(prefs(context).getString(KEY_SHOW_REPORT_ICON, "0"));
    }

    public static boolean isReportEnabled(Context context) {
        return isReportIconShown(context);
    }

    public static boolean isAppOpen(Context context) {
        return prefs(context).getBoolean(KEY_APP_OPEN, false);
    }

    public static void setAppOpen(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_APP_OPEN, open).apply();
    }

    public static boolean hasNewOffers(Context context) {
        // Only read here; no method in this class writes the "nt_badge" key.
        return prefs(context).getBoolean(KEY_NEW_OFFERS, false);
    }
    //endregion

    //region Regions
    /** The region the user chose; an empty Region (no name) when none is stored. */
    public static Region getSelectedRegion(Context context) {
        String json = prefs(context).getString(KEY_SELECTED_REGION, null);
        // An absent or empty entry skips Gson. JSON that Gson turns into null also falls back
        // below, so callers never get null, while malformed JSON still throws from fromJson.
        Region region = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, Region.class);
        return region != null ? region : new Region();
    }

    public static Region getRegion(Context context) {
        return getSelectedRegion(context);
    }

    public static void saveSelectedRegion(Context context, Region region) {
        prefs(context).edit().putString(KEY_SELECTED_REGION, new Gson().toJson(region)).apply();
    }

    public static boolean isTflRegion(Context context) {
        // The match on r ignores case, and a region whose r is null gives false.
        return "London".equalsIgnoreCase(getSelectedRegion(context).r);
    }

    /** Middle of the selected region's bounds, or central London without a region. */
    public static LatLng getRegionCenter(Context context) {
        Region region = getSelectedRegion(context);
        // An empty r counts as no region chosen, so the fixed London centre is used instead.
        if (TextUtils.isEmpty(region.r)) {
            return Constants.londonCenter;
        }
        // The plain average of the bounds: minlt 51.3 and maxlt 51.7 give latitude 51.5, and the
        // longitudes are averaged the same way.
        return new LatLng((region.minlt + region.maxlt) / 2, (region.minlg + region.maxlg) / 2);
    }

    public static ArrayList<Region> getAllRegions(Context context) {
        // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
        // Region objects rather than generic maps.
        ArrayList<Region> regions = fromJsonList(prefs(context).getString(KEY_ALL_REGIONS, null),
                new TypeToken<ArrayList<Region>>() {
                });
        return regions;
    }

    /**
     * The JSON is stored as given, without checking it; a bad value only shows up later, when
     * getAllRegions returns an empty list.
     */
    public static void saveAllRegions(Context context, String json) {
        prefs(context).edit().putString(KEY_ALL_REGIONS, json).apply();
    }
    //endregion

    //region Cached responses
    public static void saveNearestResponse(Context context, String json) {
        prefs(context).edit().putString(KEY_NEAREST_RESPONSE, json).apply();
    }

    public static String getNearestResponse(Context context) {
        // Defaults to "" rather than null when nothing is cached.
        return prefs(context).getString(KEY_NEAREST_RESPONSE, "");
    }

    public static String getCachedNearest(Context context) {
        return getNearestResponse(context);
    }

    public static void saveReportOptions(Context context, String json) {
        prefs(context).edit().putString(KEY_REPORT_OPTIONS, json).apply();
    }

    public static ArrayList<ReportOption> getReportOptions(Context context) {
        return fromJsonList(prefs(context).getString(KEY_REPORT_OPTIONS, null),
                new TypeToken<ArrayList<ReportOption>>() {
                });
    }

    /**
     * Stores the service messages. Messages from the server keep the read mark of a stored
     * message with the same id.
     */
    public static void saveServiceMessages(Context context, String json, boolean fromServer) {
        // Read marks are merged only for server data; with fromServer false the JSON is stored
        // exactly as given.
        if (fromServer) {
            Set<String> readIds = new HashSet<>();
            // Collects the ids marked read in the list stored before this save. The location
            // argument plays no part in that read, so null is passed.
            for (ServiceMessage message : getServiceMessages(context, null, false)) {
                if (message.isRead) {
                    readIds.add(message.id);
                }
            }
            ArrayList<ServiceMessage> messages = fromJsonList(json, new TypeToken<ArrayList<ServiceMessage>>() {
            });
            for (ServiceMessage message : messages) {
                // Example: stored a (read) and b (unread), server sends a and c. Then a comes back
                // marked read, c stays as sent, and b is gone, because only the new list is
                // stored.
                if (readIds.contains(message.id)) {
                    message.isRead = true;
                }
            }
            // The stored text becomes Gson's own serialisation of the ServiceMessage objects, not
            // the server's raw string.
            json = new Gson().toJson(messages);
        }
        prefs(context).edit().putString(KEY_SERVICE_MESSAGES, json).apply();
    }

    /** The stored service messages; with unreadOnly, those not yet marked read. */
    public static ArrayList<ServiceMessage> getServiceMessages(Context context, Location location, boolean unreadOnly) {
        ArrayList<ServiceMessage> messages = fromJsonList(prefs(context).getString(KEY_SERVICE_MESSAGES, null),
                new TypeToken<ArrayList<ServiceMessage>>() {
                });
        // Builds a new list, so the result never shares entries with a list that other callers
        // have filtered.
        if (unreadOnly) {
            ArrayList<ServiceMessage> unread = new ArrayList<>();
            for (ServiceMessage message : messages) {
                if (!message.isRead) {
                    unread.add(message);
                }
            }
            return unread;
        }
        return messages;
    }

    private static <T> ArrayList<T> fromJsonList(String json, TypeToken<ArrayList<T>> type) {
        // Null or empty text returns a fresh empty list without calling Gson.
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            ArrayList<T> list = new Gson().fromJson(json, type.getType());
            // Gson returns null for the JSON text null, which also ends up as an empty list.
            return list != null ? list : new ArrayList<>();
        } catch (RuntimeException e) {
            Logger.warningWithCause("AppSettings", e.getMessage(), e);
            return new ArrayList<>();
        }
    }
    //endregion

    //region Remote configuration
    public static void saveInfoAlert(Context context, String id, String enabled) {
        // The id and the enabled string are written in one edit, so they are applied together.
        prefs(context).edit().putString(KEY_INFO_ALERT_ID, id).putString(KEY_INFO_ALERT, enabled).apply();
    }

    public static void saveNotifyAlert(Context context, String id, String enabled) {
        prefs(context).edit().putString(KEY_NOTIFY_ALERT_ID, id).putString(KEY_NOTIFY_ALERT, enabled).apply();
    }

    public static void saveVehicleAlert(Context context, String id, String enabled, int rewardDays) {
        // The reward days stored here are the days that isRewardExpired measures against.
        prefs(context).edit().putString(KEY_VEHICLE_ALERT_ID, id).putString(KEY_VEHICLE_ALERT, enabled)
                .putInt(KEY_REWARD_DAYS, rewardDays).apply();
    }

    public static void savePlAlert(Context context, String appId, String appCode) {
        prefs(context).edit().putString(KEY_PL_ID, appId).putString(KEY_PL_CODE, appCode).apply();
    }

    public static String getPlAlertId(Context context) {
        return prefs(context).getString(KEY_PL_ID, "");
    }

    public static String getPlClientKey(Context context) {
        return prefs(context).getString(KEY_PL_CODE, "");
    }

    /**
     * getPlacesQueryOption and getPlacesQueryFilter return the same stored values as getPlAlertId
     * and getPlClientKey.
     */
    public static String getPlacesQueryOption(Context context) {
        return getPlAlertId(context);
    }

    public static String getPlacesQueryFilter(Context context) {
        return getPlClientKey(context);
    }

    public static void saveWfData(Context context, String wfData) {
        prefs(context).edit().putString(KEY_WF_DATA, wfData).apply();
    }

    /**
     * The ad providers configured for one ad slot type: the stored "ad_wf" value is a JSON object
     * whose keys are slot type names, each holding a list of providers.
     */
    public static ArrayList<AdProviderDetails> getAdProviders(Context context, WFData.WFDataType type) {
        ArrayList<AdProviderDetails> providers = new ArrayList<>();
        String json = prefs(context).getString(KEY_WF_DATA, null);
        // With no stored data there is nothing to parse, and an empty list is returned.
        if (TextUtils.isEmpty(json)) {
            return providers;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            // A root that is not a JSON object, or a slot that is missing or not an array, leaves
            // the list empty. type.name() is the enum constant's exact name, so the JSON keys must
            // match it exactly, case included.
            if (root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                JsonElement list = object.get(type.name());
                if (list != null && list.isJsonArray()) {
                    JsonArray array = list.getAsJsonArray();
                    Gson gson = new Gson();
                    for (JsonElement element : array) {
                        // A parse error partway through keeps the providers added before it,
                        // because the list is returned after the catch.
                        providers.add(gson.fromJson(element, AdProviderDetails.class));
                    }
                }
            }
        } catch (RuntimeException e) {
            Logger.warningWithCause("AppSettings", e.getMessage(), e);
        }
        return providers;
    }

    public static void saveLatestAndroidVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_LATEST_VERSION, version).apply();
    }

    /** A newer version than the installed one is published and its banner may show (shouldShowUpdatePrompt). */
    public static boolean isUpdateAvailable(Context context) {
        return shouldShowUpdatePrompt(context);
    }

    /** An update is available and its banner was not dismissed within the last day. */
    public static boolean shouldShowUpdatePrompt(Context context) {
        // An absent dismissal time reads as 0, so the one-day test passes until the banner is
        // first dismissed.
        long dismissedAt = prefs(context).getLong(KEY_UPDATE_DISMISSED_AT, 0);
        // Both tests must hold. A stored 120 against an installed 118 with a dismissal 25 hours
        // ago shows the prompt; a dismissal 23 hours ago hides it. An absent latest version reads
        // as 0, which is not greater than any normal version code.
        return prefs(context).getInt(KEY_LATEST_VERSION, 0) > versionCode(context)
                && System.currentTimeMillis() - dismissedAt > TimeUnit.DAYS.toMillis(1);
    }

    public static void hideUpdateBanner(Context context) {
        // Hiding stores the current time as the dismissal, which suppresses shouldShowUpdatePrompt
        // for the next day.
        saveAdUpdateTime(context);
    }

    public static void saveAdUpdateTime(Context context) {
        prefs(context).edit().putLong(KEY_UPDATE_DISMISSED_AT, System.currentTimeMillis()).apply();
    }

    static int versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reads the int versionCode of the installed package.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails the result is 0, so any stored latest version above 0 counts as
            // newer.
            return 0;
        }
    }
    //endregion

    //region Premium and reward
    /** Set only by a completed purchase; false otherwise. */
    public static boolean hasPremium(Context context) {
        return prefs(context).getBoolean(KEY_PREMIUM, false);
    }

    /** Written only by the purchase flow (BillingManager) when the store reports the purchase. */
    public static void setPremium(Context context, boolean premium) {
        prefs(context).edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    public static boolean isPremiumUser(Context context) {
        return hasPremium(context);
    }

    public static boolean isPremiumStored(Context context) {
        return hasPremium(context);
    }

    public static void markRewardTime(Context context) {
        // Records only the start time; the length of the reward comes from the days stored by
        // saveVehicleAlert.
        prefs(context).edit().putLong(KEY_REWARD_TIME, System.currentTimeMillis()).apply();
    }

    /** The ad-free days of the last reward have run out (or no reward was ever given). */
    public static boolean isRewardExpired(Context context) {
        // With no reward recorded this is 0, so the elapsed time is the whole epoch time and the
        // reward reads as expired.
        long rewardTime = prefs(context).getLong(KEY_REWARD_TIME, 0);
        int days = prefs(context).getInt(KEY_REWARD_DAYS, 0);
        // Expired once strictly more than days whole days have passed. With days 0 a mark made 1
        // ms ago is already expired, but one made in the same millisecond is not.
        return System.currentTimeMillis() - rewardTime > TimeUnit.DAYS.toMillis(days);
    }

    public static void markRatingShown(Context context) {
        prefs(context).edit().putBoolean(KEY_RATING_SHOWN, true).apply();
    }

    public static void markReviewShown(Context context) {
        prefs(context).edit().putBoolean(KEY_REVIEW_SHOWN, true).apply();
    }

    /** The in-app review was never shown. */
    public static boolean shouldRequestReview(Context context) {
        // True until markReviewShown has run once; nothing in this class resets it.
        return !prefs(context).getBoolean(KEY_REVIEW_SHOWN, false);
    }

    /** The rating prompt was answered positively, so a review may be asked for. */
    public static boolean canRequestReview(Context context) {
        // Depends only on markRatingShown having run once.
        return prefs(context).getBoolean(KEY_RATING_SHOWN, false);
    }
    //endregion

    //region User
    public static String getEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, "");
    }

    public static void saveEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_EMAIL, email).apply();
    }

    public static void clearEmail(Context context) {
        // Removing the key, rather than storing "", means getEmail falls back to its default "".
        prefs(context).edit().remove(KEY_EMAIL).apply();
    }

    /** The last known user location, or null when none was saved. */
    public static Location getSavedLocation(SharedPreferences prefs) {
        String lat = prefs.getString(KEY_LAST_LAT, null);
        String lng = prefs.getString(KEY_LAST_LNG, null);
        // Both coordinates must be present; one without the other gives null.
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
            return null;
        }
        Location location = new Location("saved");
        // A non-numeric stored string makes parseDouble throw NumberFormatException.
        location.setLatitude(Double.parseDouble(lat));
        location.setLongitude(Double.parseDouble(lng));
        return location;
    }

    public static Location getLastLocation(SharedPreferences prefs) {
        return getSavedLocation(prefs);
    }

    public static void saveLocation(SharedPreferences prefs, double latitude, double longitude) {
        // The coordinates are stored as strings, and String.valueOf and parseDouble round-trip a
        // double exactly, so 51.5074 reads back as 51.5074. Both are written in one edit.
        prefs.edit().putString(KEY_LAST_LAT, String.valueOf(latitude))
                .putString(KEY_LAST_LNG, String.valueOf(longitude)).apply();
    }

    public static void saveLastLocation(SharedPreferences prefs, double latitude, double longitude) {
        saveLocation(prefs, latitude, longitude);
    }
    //endregion

    //region Arrival alerts
    /** Remembers the choices of the alert dialog as the next defaults. */
    public static void saveFlags(Context context, boolean alarm, boolean voice, boolean vibrate, boolean volume) {
        // The four flags are written in one edit, so the next dialog reads a consistent set.
        prefs(context).edit().putBoolean(KEY_ALARM, alarm).putBoolean(KEY_VOICE, voice)
                .putBoolean(KEY_VIBRATE, vibrate).putBoolean(KEY_VOLUME, volume).apply();
    }

    public static boolean isVehicleAlertShown(Context context) {
        // The defaults differ: alarm and vibrate are on until saved, while voice and volume are
        // off.
        return prefs(context).getBoolean(KEY_ALARM, true);
    }

    public static boolean isVcsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_VOICE, false);
    }

    public static boolean isVvsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_VIBRATE, true);
    }

    public static boolean isVtuvEnabled(Context context) {
        return prefs(context).getBoolean(KEY_VOLUME, false);
    }

    /** Stores the vehicle that the spoken countdown is following. */
    public static void saveTrackingInfo(Context context, LocationInfo location, String regNumber, String routeId) {
        // Only the stop's mNapTanId is kept, not the whole LocationInfo. A null location throws
        // NullPointerException here before anything is written.
        prefs(context).edit().putString(KEY_TRACKING_LOCATION, location.mNapTanId)
                .putString(KEY_TRACKING_REG, regNumber).putString(KEY_TRACKING_ROUTE, routeId).apply();
    }

    public static void clearTrackingInfo(Context context) {
        // Removes all three keys in one edit, so isTrackingFor turns false for every vehicle at
        // once.
        prefs(context).edit().remove(KEY_TRACKING_LOCATION).remove(KEY_TRACKING_REG)
                .remove(KEY_TRACKING_ROUTE).apply();
    }

    /** The spoken countdown is following this vehicle on this route. */
    public static boolean isTrackingFor(Context context, String regNumber, String routeId) {
        SharedPreferences prefs = prefs(context);
        // Both arguments must be non-null and equal to the stored values. After clearTrackingInfo
        // the stored values are null, so the result is false for any input.
        return regNumber != null && regNumber.equals(prefs.getString(KEY_TRACKING_REG, null))
                && routeId != null && routeId.equals(prefs.getString(KEY_TRACKING_ROUTE, null));
    }
    //endregion
}
