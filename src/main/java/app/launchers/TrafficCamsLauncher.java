/*
 * Opens the traffic camera list, picking one of two activity versions from the layout setting.
 */
package app.launchers;

import android.app.Activity;
import android.content.Intent;

import com.pelrera.dortenex.TrafficCamsListActivity;
import com.pelrera.dortenex.TrafficCamsListActivityV2;

import app.dortenex.AppSettings;

public class TrafficCamsLauncher {
    public static void openTrafficCams(Activity activity) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, TrafficCamsListActivityV2.class);
        } else {
            intent = new Intent(activity, TrafficCamsListActivity.class);
        }
        // CLEAR_TOP with NEW_TASK finishes any activities above an existing instance in the task,
        // rather than stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
