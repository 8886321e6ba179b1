/*
 * Opens the cycle hire screen, choosing between two activity versions from the layout setting.
 */
package app.launchers;

import android.app.Activity;
import android.content.Intent;

import com.pelrera.dortenex.SantanderCyclesActivity;
import com.pelrera.dortenex.SantanderCyclesActivityV2;

import app.dortenex.AppSettings;

public class SantanderCyclesLauncher {
    public static void openSantanderCycles(Activity activity) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, SantanderCyclesActivityV2.class);
        } else {
            intent = new Intent(activity, SantanderCyclesActivity.class);
        }
        // With CLEAR_TOP and NEW_TASK, an existing instance in the task has the activities above
        // it finished instead of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
