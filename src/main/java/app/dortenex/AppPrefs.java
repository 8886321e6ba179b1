package app.dortenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

/**
 * Stored values put into analytics events.
 */
public final class AppPrefs {

    private AppPrefs() {
    }

    public static Location getSavedLocation(SharedPreferences prefs) {
        return AppSettings.getSavedLocation(prefs);
    }

    /** The consent string that the consent form stored (IAB TCF), or "" without one. */
    public static String getGdprConsent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "");
    }
}
