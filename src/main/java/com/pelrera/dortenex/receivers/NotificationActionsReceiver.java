/*
 * Builds and updates an ongoing notification that steps through a saved journey one leg at a time,
 * and handles that notification's close, next and previous buttons. showJourneyNotification loads
 * the journey from default SharedPreferences and expands it into steps with expandJourneyRoutes.
 * It then fills a small and a big RemoteViews through populateRouteViews and posts both under
 * notification id 4370. The next and previous buttons broadcast back to onReceive with a new
 * position, which redraws the same notification. Close cancels it, clears the stored journey and
 * broadcasts an exit action inside the package.
 */
package com.pelrera.dortenex.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelrera.dortenex.JourneyRouteActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyRouteData;

import java.util.ArrayList;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

import androidx.preference.PreferenceManager;

public class NotificationActionsReceiver extends BroadcastReceiver {

    /**
     * On Android O and later, registers one of two channels sharing one visible name. When quite
     * is true, id 274 has sound and vibration turned off; otherwise id 273 keeps the default
     * sound. Earlier versions have no channels, so nothing is done there.
     */
    public static void createNotificationChannel(Context context, boolean quite) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Bus Times";
            String descriptionText = name + " App notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = null;
            if (quite) {
                channel = new NotificationChannel(String.valueOf(274), name, importance);
                channel.setSound(null, null);
                channel.enableVibration(false);
            } else {
                channel = new NotificationChannel(String.valueOf(273), name, importance);
            }

            channel.setDescription(descriptionText);
            // Register the channel with the system
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels the journey notification, using the same id 4370 that showJourneyNotification posts
     * under. It then clears the saved journey so later redraws find nothing, and sends an exit
     * broadcast limited to this package.
     */
    public static void closeJourneyNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(4370);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TransitUtils.clearJourneyData(prefs);
        Intent intent = new Intent("com.pelrera.dortenex.EXIT");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Each arrow has an enabled and a disabled image view; only one of each pair is visible at a
     * time.
     */
    private static void setPrevDisabledState(RemoteViews views) {
        views.setViewVisibility(R.id.imgNTPrevDis, View.VISIBLE);
        views.setViewVisibility(R.id.imgNTPrev, View.GONE);
    }

    private static void setPrevNextEnabledState(RemoteViews views) {
        views.setViewVisibility(R.id.imgNTPrevDis, View.GONE);
        views.setViewVisibility(R.id.imgNTPrev, View.VISIBLE);

        views.setViewVisibility(R.id.imgNTNextDis, View.GONE);
        views.setViewVisibility(R.id.imgNTNext, View.VISIBLE);
    }

    /**
     * Copies the journey's routes into a list of steps: every route other than walking and
     * taxi gets a waiting step before the route itself.
     */
    private static ArrayList<JourneyRoute> expandJourneyRoutes(Journey journey) {
        // Example: routes walking, bus, taxi become four steps: walking, bus as a wait step, bus,
        // taxi. Step positions in the notification index this expanded list, not the original
        // routes.
        ArrayList<JourneyRoute> simpleJourneyRoutes = new ArrayList<>();
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute originalRoute = journey.arrJourneyRoutes.get(i);
            // Taxi is checked first so it gets no waiting step even though it is not walking.
            if (originalRoute.journeyMode.name.equalsIgnoreCase("taxi")) {
                JourneyRoute taxiRoute = originalRoute.createACopyOfThis();
                taxiRoute.isWaitFor = false;
                simpleJourneyRoutes.add(taxiRoute);
            } else {
                if (!originalRoute.journeyMode.name.equalsIgnoreCase("walking")) {
                    JourneyRoute waitingRoute = originalRoute.createACopyOfThis();
                    waitingRoute.isWaitFor = true;
                    simpleJourneyRoutes.add(waitingRoute);
                }
                JourneyRoute walkingRoute = originalRoute.createACopyOfThis();
                walkingRoute.isWaitFor = false;
                simpleJourneyRoutes.add(walkingRoute);
            }
        }
        return simpleJourneyRoutes;
    }

    private static void setNextDisabledState(RemoteViews views) {
        views.setViewVisibility(R.id.imgNTNextDis, View.VISIBLE);
        views.setViewVisibility(R.id.imgNTNext, View.GONE);
    }

    /**
     * Redraws the whole notification for one step position. It is called both for the first
     * display and for each next or previous press.
     */
    public static void showJourneyNotification(Context context, int journeyPos, boolean playSound) {
        // A previous press at step 0 sends -1, which is clamped back to 0 here.
        journeyPos = Math.max(journeyPos, 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JourneyRouteData routeData = TransitUtils.loadJourneyData(prefs);
        // With no stored journey or an empty route list, nothing is posted, so presses after a
        // close do nothing.
        if (routeData.journey == null || routeData.journey.arrJourneyRoutes.size() <= 0) {
            return;
        }
        createNotificationChannel(context, playSound);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_nt_act_journey);
        RemoteViews bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.layout_nt_act_journey_big);
        // Both layouts show the same step. Only the big one, with isFullView true, gets the close
        // button.
        populateRouteViews(context, routeData, remoteViews, journeyPos, false);
        populateRouteViews(context, routeData, bigRemoteView, journeyPos, true);
        // The channel id here must match the one chosen in createNotificationChannel for the same
        // flag.
        Notification notification = new NotificationCompat.Builder(context, String.valueOf(playSound ? 274 : 273))
                .setSmallIcon(R.drawable.ic_notification)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(bigRemoteView)
                .setOnlyAlertOnce(true)
                .build();
        // Posting under the fixed id replaces the existing notification, and setOnlyAlertOnce
        // keeps redraws from alerting again.
        NotificationManagerCompat.from(context).notify(4370, notification);

    }

    /**
     * Fills one layout for the step at journeyPos and wires its buttons. The expanded list is
     * rebuilt on every call. A position at or past its end leaves the views as inflated.
     */
    private static void populateRouteViews(Context context, JourneyRouteData routeData, RemoteViews views, int journeyPos, boolean isFullView) {
        ArrayList<JourneyRoute> simpleRoutes = NotificationActionsReceiver.expandJourneyRoutes(routeData.journey);
        if (journeyPos < simpleRoutes.size()) {
            String title = "";
            // Three kinds of step are shown. A walking step shows the walking icon. A wait step
            // shows a clock and the route's detailed text, or an empty string when there is none.
            // A ride step shows the route's own drawable and the number of stops.
            if (simpleRoutes.get(journeyPos).journeyMode.name.equalsIgnoreCase("walking")) {
                views.setViewVisibility(R.id.imgNTRoute, View.GONE);
                views.setViewVisibility(R.id.txtNTRouteName, View.GONE);
                views.setViewVisibility(R.id.imgNTMode, View.VISIBLE);
                views.setImageViewResource(R.id.imgNTMode, R.drawable.transport_fussweg);
                title = "Walk to";
            } else if (simpleRoutes.get(journeyPos).isWaitFor) {
                String message = "";
                if (!TextUtils.isEmpty(simpleRoutes.get(journeyPos).detailed)) {
                    message = simpleRoutes.get(journeyPos).detailed;
                }
                views.setViewVisibility(R.id.imgNTRoute, View.GONE);
                views.setViewVisibility(R.id.txtNTRouteName, View.VISIBLE);
                views.setViewVisibility(R.id.imgNTMode, View.VISIBLE);
                views.setTextViewText(R.id.txtNTRouteName, message);
                views.setImageViewResource(R.id.imgNTMode, R.drawable.clock);
                title = "Wait for ";
            } else {
                int stops = simpleRoutes.get(journeyPos).arrStopList.size();
                title = "Ride " + stops + " stops to";
                views.setViewVisibility(R.id.txtNTRouteName, View.GONE);
                views.setViewVisibility(R.id.imgNTMode, View.GONE);
                views.setViewVisibility(R.id.imgNTRoute, View.VISIBLE);
                // The route image depends on the isNmEnabled setting as well as on the route.
                com.pelrera.dortenex.models.JourneyRouteTypeData routeTypeData = TransitUtils.getRouteTypeData(simpleRoutes.get(journeyPos), AppSettings.isNmEnabled(context));
                views.setImageViewResource(R.id.imgNTRoute, routeTypeData.route_drawable);
            }
            // Example with 4 steps: position 0 disables previous, position 3 disables next, and
            // positions 1 and 2 enable both. With a single step, position 0 is also the last, so
            // both arrows are disabled.
            if (journeyPos == 0) {
                setPrevDisabledState(views);
            }
            if (journeyPos == simpleRoutes.size() - 1) {
                setNextDisabledState(views);
            }
            if (journeyPos > 0 && journeyPos < simpleRoutes.size() - 1) {
                setPrevNextEnabledState(views);
            }


            // The live-time view is hidden, and the details line shows the title of the step's
            // arrival point.
            views.setTextViewText(R.id.txtNTTitle, title);
            views.setViewVisibility(R.id.imgNTLiveTime, View.GONE);
            views.setViewVisibility(R.id.txtNTDetails, View.VISIBLE);
            String arrivingPoint = TransitUtils.getStopTitle(simpleRoutes.get(journeyPos).arrivalPoint);
            views.setTextViewText(R.id.txtNTDetails, arrivingPoint);


            if (isFullView) {
                Intent actionIntent = new Intent(context, NotificationActionsReceiver.class);
                actionIntent.setPackage(context.getPackageName());
                actionIntent.setAction(context.getString(R.string.nt_brcst_close));
                PendingIntent closeIntent = PendingIntent.getBroadcast(context, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                views.setOnClickPendingIntent(R.id.imgNTClose, closeIntent);
            }
            // Each button uses its own request code, 1 to 4, so the PendingIntents stay distinct.
            // FLAG_UPDATE_CURRENT then replaces the stored position extra on every redraw.
            Intent nextActionIntent = new Intent(context, NotificationActionsReceiver.class);
            nextActionIntent.setPackage(context.getPackageName());
            nextActionIntent.setAction(context.getString(R.string.nt_brcst_next));
            // The next button carries the following position. At the last step this points past
            // the end, and populateRouteViews then skips filling.
            nextActionIntent.putExtra("k_r_l_p", journeyPos + 1);
            PendingIntent nextIntent = PendingIntent.getBroadcast(context, 2, nextActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            views.setOnClickPendingIntent(R.id.imgNTNext, nextIntent);

            Intent prevActionIntent = new Intent(context, NotificationActionsReceiver.class);
            prevActionIntent.setPackage(context.getPackageName());
            prevActionIntent.setAction(context.getString(R.string.nt_brcst_prev));
            prevActionIntent.putExtra("k_r_l_p", journeyPos - 1);
            PendingIntent prevIntent = PendingIntent.getBroadcast(context, 3, prevActionIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            views.setOnClickPendingIntent(R.id.imgNTPrev, prevIntent);


            // Tapping the icon, title or details opens the journey screen at the current step,
            // using the stored start, end, coordinates and journey.
            Intent intent = new Intent(context, JourneyRouteActivity.class);
            intent.setPackage(context.getPackageName());

            intent.putExtra("start", routeData.start);
            intent.putExtra("end", routeData.end);
            intent.putExtra("sLat", routeData.sLat);
            intent.putExtra("sLng", routeData.sLng);
            intent.putExtra("dLat", routeData.dLat);
            intent.putExtra("dLng", routeData.dLng);
            intent.putExtra("journey", routeData.journey);
            intent.putExtra("pos", journeyPos);

            PendingIntent pendingIntent_open_journey = PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            views.setOnClickPendingIntent(R.id.imgNTMode, pendingIntent_open_journey);
            views.setOnClickPendingIntent(R.id.imgNTRoute, pendingIntent_open_journey);
            views.setOnClickPendingIntent(R.id.llNTTitle, pendingIntent_open_journey);
            views.setOnClickPendingIntent(R.id.llNTDetails, pendingIntent_open_journey);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are matched against string resources, the same ones used when wiring the buttons
        // in populateRouteViews. Unknown or null actions are ignored.
        final String action = intent.getAction();
        if (action != null) {
            if (action.equals(context.getString(R.string.nt_brcst_close))) {
                closeJourneyNotification(context);
            } else if (action.equals(context.getString(R.string.nt_brcst_next))) {
                // Next and previous differ only in the position they carry. Both redraw with
                // playSound true, and a missing extra reads as step 0.
                int jPos = intent.getIntExtra("k_r_l_p", 0);
                showJourneyNotification(context, jPos, true);
            } else if (action.equals(context.getString(R.string.nt_brcst_prev))) {
                int jPos = intent.getIntExtra("k_r_l_p", 0);
                showJourneyNotification(context, jPos, true);
            }
        }
    }
}
