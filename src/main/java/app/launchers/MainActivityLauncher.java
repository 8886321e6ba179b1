/*
 * Starts the main screen, picking one of two activity versions from the layout setting. Every
 * public method funnels into one private builder, which sets the task flags and extras from its
 * boolean and object arguments. Callers choose only which combination they need. Event and
 * location objects travel as extras under short keys.
 */
package app.launchers;

import android.app.Activity;
import android.content.Intent;

import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;

import app.dortenex.AppSettings;

public class MainActivityLauncher {

    private static void launchMainActivity(Activity activity, boolean clearTop, boolean openMyBusRoutes,
                                           boolean refreshApp, EventInfo eventInfo, LocationInfo locationInfo, boolean isSavedLocation) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, MainActivityVersion4.class);
        } else {
            intent = new Intent(activity, MainActivityVersion3.class);
        }
        if (clearTop) {
            // NEW_TASK with CLEAR_TASK clears the whole existing task before the start, so the
            // main screen becomes the task's only activity, not just the top of the old stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // An event takes precedence. With eventInfo set, a location goes under "li" and
        // isSavedLocation is dropped. With only a location, it goes under "m_b" together with
        // "is_fav". With neither, no location extras are added.
        if (eventInfo != null) {
            intent.putExtra("eInfo", eventInfo);
            if (locationInfo != null) {
                intent.putExtra("li", locationInfo);
            }
        } else if (locationInfo != null) {
            intent.putExtra("m_b", locationInfo);
            intent.putExtra("is_fav", isSavedLocation);
        }
        // Both flags are added only when true. A false value leaves the extra out entirely instead
        // of writing false.
        if (openMyBusRoutes) {
            intent.putExtra("open_my_buses_as_default", true);
        }
        if (refreshApp) {
            intent.putExtra("st_up", true);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void openMainActivity(Activity activity) {
        openMainActivityWithLocation(activity, false, null, false);
    }

    public static void openMainActivityWithFlag(Activity activity, boolean clearTop) {
        openMainActivityWithLocation(activity, clearTop, null, false);
    }

    public static void openMainActivityWithEvent(Activity activity, boolean clearTop, EventInfo eventInfo, LocationInfo locationInfo) {
        launchMainActivity(activity, clearTop, false, false, eventInfo, locationInfo, false);
    }

    public static void openMainActivityWithLocation(Activity activity, boolean clearTop, LocationInfo locationInfo, boolean isSavedLocation) {
        launchMainActivity(activity, clearTop, false, false, null, locationInfo, isSavedLocation);
    }

    // refreshApp is not used here
    public static void openMainActivityClearTop(Activity activity, boolean clearTop, boolean refreshApp) {
        // Always asks for the My Buses routes as the default view, with no event or location
        // attached.
        launchMainActivity(activity, clearTop, true, false, null, null, false);
    }

    public static void openMainActivityWithStartup(Activity activity, boolean clearTop, boolean refreshApp) {
        // Only this entry point can set the startup extra "st_up". My Buses stays off, and there
        // is no event or location.
        launchMainActivity(activity, clearTop, false, refreshApp, null, null, false);
    }
}
