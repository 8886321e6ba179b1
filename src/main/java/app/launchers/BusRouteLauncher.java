/*
 * Opens the bus route screen, choosing the newer or older activity from the layout setting, and
 * passes the route values through as four string extras.
 */
package app.launchers;

import android.app.Activity;
import android.content.Intent;

import com.pelrera.dortenex.BusRouteActivity;
import com.pelrera.dortenex.BusRouteActivityV2;

import app.dortenex.AppSettings;

public class BusRouteLauncher {
    public static void openBusRoute(Activity activity, String rnm, String rid, String aExtra, String src) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, BusRouteActivityV2.class);
        } else {
            intent = new Intent(activity, BusRouteActivity.class);
        }
        intent.putExtra("rnm", rnm);
        intent.putExtra("rid", rid);
        intent.putExtra("a", aExtra);
        intent.putExtra("src", src);
        activity.startActivity(intent);
        // Zero for both animation resources turns off the enter and exit transitions, so the
        // screen switch is instant.
        activity.overridePendingTransition(0, 0);
    }
}
