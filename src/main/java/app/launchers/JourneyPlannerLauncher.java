/*
 * Starts the journey planner, choosing between two activity versions from the layout setting. The
 * two methods build the same intent and differ only in the task flags they set.
 */
package app.launchers;

import android.app.Activity;
import android.content.Intent;

import com.pelrera.dortenex.JourneyPlannerActivityV2;
import com.pelrera.dortenex.JourneyPlannerActivityV3;

import app.dortenex.AppSettings;

public class JourneyPlannerLauncher {
    public static void openJourneyPlanner(Activity activity) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, JourneyPlannerActivityV3.class);
        } else {
            intent = new Intent(activity, JourneyPlannerActivityV2.class);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void openJourneyPlannerNewTask(Activity activity) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, JourneyPlannerActivityV3.class);
        } else {
            intent = new Intent(activity, JourneyPlannerActivityV2.class);
        }
        // Together these flags make an existing planner instance in the task finish the activities
        // above it, rather than stacking a second copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
