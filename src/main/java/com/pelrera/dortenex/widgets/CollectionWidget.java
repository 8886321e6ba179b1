/*
 * Draws the home-screen widget for one saved stop at a time. DorteNexService fetches arrival data
 * and broadcasts it here. onReceive copies the broadcast extras into fields, then super.onReceive
 * dispatches to onUpdate, which runs updateWidget for each widget id. updateWidget does one of two
 * things: it draws the fetched stop (name, colors by stop kind and night mode, prev/next/refresh
 * buttons, no-times panel) and saves the data to default preferences, or, when no data came, it
 * clears the saved data and shows a refreshing or empty-state message. The refresh, previous and
 * next buttons start DorteNexService again with the index of the stop to load.
 */
package com.pelrera.dortenex.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelrera.dortenex.AddMyBusesActivity;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.MyRoutes;

import app.db.LocationTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

import androidx.preference.PreferenceManager;

import app.transit.StopPageUrls;

/**
 * App widget provider that shows live times for the saved stops.
 */
@SuppressWarnings("CatchMayIgnoreException")
public class CollectionWidget extends AppWidgetProvider {

    /**
     * Stop whose data is in busData, taken from the broadcast's "mb" extra. This field and the
     * ones below are refilled in onReceive before updateWidget reads them.
     */
    private MyRoutes selectedRoutes = null;
    /**
     * Raw response text from the service. Null or empty selects the no-data branch of
     * updateWidget.
     */
    private String busData = "";
    /**
     * True while a fetch is in progress. It defaults to true when the extra is missing, which
     * shows the progress bar instead of the empty-state message.
     */
    private boolean isRefreshing;
    /**
     * Format flags sent by the service with busData. They are only saved to preferences alongside
     * it.
     */
    private boolean isNewTimes;
    private boolean isNewTubeTimes;


    /**
     * Returns the first position whose location id or NapTan id equals mb's, ignoring case. Each
     * id is compared only when mb's value is non-empty. Returns 0 when mb is null or nothing
     * matches, so the refresh button then reloads the first stop.
     */
    private int findIndex(ArrayList<MyRoutes> uniqueRoutes, MyRoutes mb) {
        int index = 0;
        if (mb != null)
            for (int i = 0; i < uniqueRoutes.size(); i++) {
                if ((!TextUtils.isEmpty(mb.mLocation_id) && uniqueRoutes.get(i).mLocation_id.equalsIgnoreCase(mb.mLocation_id)) || (!TextUtils.isEmpty(mb.mNapTanId) && uniqueRoutes.get(i).mNapTanId.equalsIgnoreCase(mb.mNapTanId))) {
                    index = i;
                    break;
                }
            }
        return index;
    }

    /**
     * Uses the same match as findIndex, then steps one forward, returning -1 past the end. With 3
     * stops, a match at 2 gives 3, which is not below 3, so the result is -1 and the next arrow is
     * hidden. With no match the position stays 0, so the result is 1 whenever at least two stops
     * exist.
     */
    private int findNextIndex(ArrayList<MyRoutes> uniqueRoutes, MyRoutes mb) {
        int index = 0;
        if (mb != null)
            for (int i = 0; i < uniqueRoutes.size(); i++) {
                if ((!TextUtils.isEmpty(mb.mLocation_id) && uniqueRoutes.get(i).mLocation_id.equalsIgnoreCase(mb.mLocation_id)) || (!TextUtils.isEmpty(mb.mNapTanId) && uniqueRoutes.get(i).mNapTanId.equalsIgnoreCase(mb.mNapTanId))) {
                    index = i;
                    break;
                }
            }

        index++;
        if (index < uniqueRoutes.size()) {
            return index;
        } else {
            return -1;
        }
    }
    /**
     * Steps one back from the match. A match at 2 returns 1; a match at 0 or no match gives -1,
     * which hides the previous arrow.
     */
    private int findPrevIndex(ArrayList<MyRoutes> uniqueRoutes, MyRoutes mb) {
        int index = 0;
        if (mb != null)
            for (int i = 0; i < uniqueRoutes.size(); i++) {
                if ((!TextUtils.isEmpty(mb.mLocation_id) && uniqueRoutes.get(i).mLocation_id.equalsIgnoreCase(mb.mLocation_id)) || (!TextUtils.isEmpty(mb.mNapTanId) && uniqueRoutes.get(i).mNapTanId.equalsIgnoreCase(mb.mNapTanId))) {
                    index = i;
                    break;
                }
            }

        index--;
        if (index >= 0) {
            return index;
        } else {
            return -1;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setRefreshIntent(Context context, RemoteViews views, ArrayList<MyRoutes> uniqueRoutes){
        // The index doubles as the PendingIntent request code. PendingIntent treats intents that
        // differ only in extras as equal, so a distinct request code per index keeps one pending
        // intent per stop instead of reusing one with a stale index_mb.
        int index = findIndex(uniqueRoutes, this.selectedRoutes);
        Intent intent = new Intent(context, DorteNexService.class);
        intent.putExtra("index_mb", index);
        PendingIntent pendingIntent;
        // On O and later the service is started as a foreground service, matching the
        // startForeground call in DorteNexService.onCreate. FLAG_IMMUTABLE exists only from M, so
        // older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, index, intent, PendingIntent.FLAG_IMMUTABLE);

        } else {
            pendingIntent = PendingIntent.getService(context, index, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        }

        views.setOnClickPendingIntent(R.id.imgTapToRefresh, pendingIntent);
    }
    @SuppressLint("ObsoleteSdkInt")
    private void setNextButton(Context context, RemoteViews views, ArrayList<MyRoutes> uniqueRoutes){
        // -1 means there is no next stop, so the arrow is hidden instead of wired.
        int index = findNextIndex(uniqueRoutes, this.selectedRoutes);
        if(index!=-1) {
            Intent intent = new Intent(context, DorteNexService.class);
            intent.putExtra("index_mb", index);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pendingIntent = PendingIntent.getForegroundService(context, index, intent, PendingIntent.FLAG_IMMUTABLE);

            } else {
                pendingIntent = PendingIntent.getService(context, index, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            }
            views.setViewVisibility(R.id.imgNext, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.imgNext, pendingIntent);
        }else{
            views.setViewVisibility(R.id.imgNext, View.GONE);
        }
    }
    /**
     * Blanks the saved times and stop so no stale data stays in preferences after a broadcast
     * without data.
     */
    private void clearSavedData(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("bus_times", "");
        editor.putString("my_bus", "");
        editor.apply();
    }
    @SuppressLint("ObsoleteSdkInt")
    private void setPrevButton(Context context, RemoteViews views, ArrayList<MyRoutes> uniqueRoutes){
        // -1 means there is no earlier stop, so the previous arrow is hidden.
        int index = findPrevIndex(uniqueRoutes, this.selectedRoutes);
        if(index!=-1) {
            Intent intent = new Intent(context, DorteNexService.class);
            intent.putExtra("index_mb", index);
            PendingIntent pendingIntent ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pendingIntent = PendingIntent.getForegroundService(context, index, intent, PendingIntent.FLAG_IMMUTABLE);

            } else {
                pendingIntent = PendingIntent.getService(context, index, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            }
            views.setViewVisibility(R.id.imgPrev, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.imgPrev, pendingIntent);
        }else{
            views.setViewVisibility(R.id.imgPrev, View.GONE);
        }
    }
     /**
      * Binds the list view to WidgetService, whose factory builds the arrival rows. It is called
      * on every update because each update builds a new RemoteViews.
      */
     private static void setWidgetAdapter(Context context, @NonNull RemoteViews views) {
         views.setRemoteAdapter(R.id.widget_list, new Intent(context, WidgetService.class));
    }

    @SuppressLint("ObsoleteSdkInt")
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // A new RemoteViews is built per call and pushed whole by updateAppWidget at the end, so
        // every view state must be set here rather than assumed from an earlier update.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.collection_widget);
        LocationTable routesRepository = new LocationTable();
        // Saved stops in order. The prev, next and refresh indexes are positions in this list, and
        // DorteNexService reads the same list to resolve index_mb.
        ArrayList<MyRoutes> uniqueRoutes = routesRepository.getUniqueRoutes();

        // Non-empty data means a fetch finished for selectedRoutes. An exception anywhere in this
        // branch skips the rest of the styling, but the app-icon intent and updateAppWidget below
        // still run.
        if (!TextUtils.isEmpty(busData)) {
            try {
                // Uses a 12-hour clock unless the device is set to 24-hour, so a refresh at 14:05
                // shows as 2:05 PM or as 14:05.
                String format = "h:mm a";
                boolean is24Format = DateFormat.is24HourFormat(context);
                if(is24Format)
                    format = "HH:mm";
                Calendar now = Calendar.getInstance ();
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                String refreshTime = sdf.format(now.getTime ());
                // Data, stop and format flags are written before the list is told to reload
                // further down.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("bus_times", busData);
                editor.putString("my_bus", selectedRoutes.toString());
                editor.putBoolean("is_new_times", isNewTimes);
                editor.putBoolean("is_new_tube_times", isNewTubeTimes);
                editor.apply();
                views.setTextViewText(R.id.txtStopName, selectedRoutes.mLocation_name);
                setRefreshIntent(context, views, uniqueRoutes);
                setPrevButton(context, views, uniqueRoutes);
                setNextButton(context, views, uniqueRoutes);
                // Tube-line stops replace the mSPI text badge with a mode icon and use gray header
                // colors with black text. Other stops show the badge and use red colors with white
                // text and icons. Night mode picks the dark variant in each case.
                if (selectedRoutes.isTubeLine()) {
                    views.setViewVisibility(R.id._location_spi, View.GONE);
                    views.setViewVisibility(R.id.imgLine, View.VISIBLE);
                    views.setImageViewResource(R.id.imgLine, TransitUtils.getModeIcon(selectedRoutes.mLocation_name, AppSettings.isNmEnabled(context)));
                    views.setInt(R.id.llBottomBar, "setBackgroundColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.my_tube_header_bg_night_mode: R.color.light_gray));
                    views.setInt(R.id.widget_layout_main, "setBackgroundColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.my_tube_header_bg_night_mode: R.color.light_gray));

                    views.setInt(R.id.txtStopName, "setTextColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));
                    views.setInt(R.id.txtLastRefreshAt, "setTextColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));
                    views.setInt(R.id.imgTapToRefresh, "setColorFilter", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));
                    views.setInt(R.id.imgPrev, "setColorFilter", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));
                    views.setInt(R.id.imgNext, "setColorFilter", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));

                } else {
                    views.setViewVisibility(R.id.imgLine, View.GONE);
                    views.setInt(R.id._location_spi, "setBackgroundResource", AppSettings.isNmEnabled(context)?R.drawable.red_round: R.drawable.white_round_stop);
                    views.setInt(R.id._location_spi, "setTextColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.red_light));
                    views.setViewVisibility(R.id._location_spi, View.VISIBLE);
                    views.setTextViewText(R.id._location_spi, selectedRoutes.mSPI);
                    views.setInt(R.id.llBottomBar, "setBackgroundColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)?  R.color.bus_stop_row_bg: R.color.red_light));
                    views.setInt(R.id.widget_layout_main, "setBackgroundColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)?  R.color.bus_stop_row_bg: R.color.red_light));
                    views.setInt(R.id.txtStopName, "setTextColor", Color.WHITE);
                    views.setInt(R.id.txtLastRefreshAt, "setTextColor", Color.WHITE);

                    views.setInt(R.id.imgTapToRefresh, "setColorFilter", Color.WHITE);
                    views.setInt(R.id.imgPrev, "setColorFilter", Color.WHITE);
                    views.setInt(R.id.imgNext, "setColorFilter", Color.WHITE);

                }

                // This time is when the widget was drawn, not when the service fetched the data.
                views.setTextViewText(R.id.txtLastRefreshAt, "Last Refresh: " + refreshTime);
                views.setTextViewText(R.id.txtMessage, "");
                views.setViewVisibility(R.id.pbRefreshing, View.GONE);
                views.setViewVisibility(R.id.imgTapToRefresh, View.VISIBLE);
                views.setInt(R.id.widget_list, "setBackgroundColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.colorPrimaryDarkGray:R.color.white));
                views.setInt(R.id.txtMessage, "setTextColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));
                views.setInt(R.id.txtNoBuses, "setTextColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));
                views.setInt(R.id.txtTapForDetails, "setTextColor", ContextCompat.getColor(context,AppSettings.isNmEnabled(context)? R.color.white:R.color.black));

                // Asks the collection bound through WidgetService to reload its rows for this
                // widget.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);

                // The parsed times are used only to decide whether the no-times panel shows.
                List<?> arrivalTimes = DorteNexRemoteViewsFactory.parseTimesForRoutes(context, this.busData, selectedRoutes, routesRepository);

                if (arrivalTimes.size() == 0) {

                    if (selectedRoutes.isTfL()) {
                        // Builds the stop's saved route names for the message. Routes 12 and N5
                        // give "12, N5, ", and the substring drops the final ", " to leave "12,
                        // N5"; an empty list stays empty.
                        String names = "";
                        ArrayList<MyRoutes> routes = routesRepository.getRoutesByLocation(this.selectedRoutes.mLocation_id, this.selectedRoutes.mNapTanId);
                        for (MyRoutes route : routes) {
                            names = names + route.mEventName + ", ";
                        }
                        views.setTextViewText(R.id.txtNoBuses, context.getString(R.string.my_buses_no_routes, names.substring(0, names.length() > 2 ? names.length() - 2 : names.length())));
                        views.setViewVisibility(R.id.txtTapForDetails, View.VISIBLE);
                    }else{
                        views.setTextViewText(R.id.txtNoBuses, context.getString(R.string.no_times_available_nb));
                        views.setViewVisibility(R.id.txtTapForDetails, View.GONE);
                    }
                    // For these stops, tapping the no-times panel opens the stop's web page in
                    // BrowserActivity. Request code 1001 with FLAG_UPDATE_CURRENT reuses one
                    // pending intent and replaces its url extra with the latest stop's.
                    if(selectedRoutes.isMyBus() && selectedRoutes.isTfL()) {
                        String javascript = StopPageUrls.stopPageUrl(selectedRoutes.mNapTanId, selectedRoutes.mLocation_name);
                        Intent intent2 = new Intent(context, BrowserActivity.class);
                        intent2.putExtra("url", javascript);
                        int flag;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            flag = PendingIntent.FLAG_IMMUTABLE;
                        else
                            flag = PendingIntent.FLAG_UPDATE_CURRENT;
                        PendingIntent pIntent2;
                        pIntent2 = PendingIntent.getActivity(context, 1001,
                                    intent2, flag | PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.llNoBuses, pIntent2);
                    }
                    views.setViewVisibility(R.id.llNoBuses, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.llNoBuses, View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // No data arrived: either the service has just started a fetch (isRefreshing) or it
            // had no stop or fetched nothing. Saved data is cleared and only the refresh button is
            // wired; its index is 0 unless the broadcast stop matches a saved one.
            clearSavedData(context);
            setRefreshIntent(context, views, uniqueRoutes);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
            views.setTextViewText(R.id.txtStopName, "");
            views.setTextViewText(R.id.txtLastRefreshAt, "");
            // When not refreshing, the message depends on whether stops are saved: with stops it
            // reports no internet, without stops it prompts to add one. Tapping it opens
            // AddMyBusesActivity.
            if (!isRefreshing) {
                views.setViewVisibility(R.id.txtMessage, View.VISIBLE);
                views.setViewVisibility(R.id.llNoBuses, View.GONE);
                views.setTextViewText(R.id.txtMessage, uniqueRoutes != null && uniqueRoutes.size() > 0 ? context.getString(R.string.no_internet) : context.getString(R.string.no_my_buses_widget));
                Intent intent = new Intent(context, AddMyBusesActivity.class);
                int flag;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    flag = PendingIntent.FLAG_IMMUTABLE;
                else
                    flag = PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, flag);
                views.setOnClickPendingIntent(R.id.txtMessage, pIntent);
            } else {
                views.setTextViewText(R.id.txtMessage, "");
                views.setViewVisibility(R.id.txtMessage, View.GONE);
                views.setViewVisibility(R.id.llNoBuses, View.GONE);

            }
            // The progress bar and the refresh icon are shown in turn, so only one is visible at a
            // time. The badge, arrows and mode icon are hidden because no stop is drawn.
            views.setViewVisibility(R.id.pbRefreshing, isRefreshing ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id._location_spi, View.GONE);
            views.setViewVisibility(R.id.imgPrev, View.GONE);
            views.setViewVisibility(R.id.imgNext, View.GONE);
            views.setViewVisibility(R.id.imgLine, View.GONE);
            views.setViewVisibility(R.id.imgTapToRefresh, !isRefreshing ? View.VISIBLE : View.GONE);
        }

        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = PendingIntent.FLAG_IMMUTABLE;
        else
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pIntent;
        // The app icon opens the main screen that matches the layout setting.
        if (AppSettings.isNewAppLayout(context))
            pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivityVersion4.class), flag);
        else
            pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivityVersion3.class), flag);
        views.setOnClickPendingIntent(R.id.imgApp, pIntent);
        setWidgetAdapter(context, views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Extras must be copied before super.onReceive, because the base class turns an
     * ACTION_APPWIDGET_UPDATE broadcast with EXTRA_APPWIDGET_IDS into the onUpdate call that reads
     * these fields. A system update carries none of these extras, so busData is null and
     * isRefreshing is true, which draws the progress state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        busData = intent.getStringExtra("data");
        selectedRoutes = intent.getParcelableExtra("mb");
        isRefreshing = intent.getBooleanExtra("isRefreshing", true);
        isNewTimes = intent.getBooleanExtra("isNewTimes", false);
        isNewTubeTimes = intent.getBooleanExtra("isNewTubeTimes", false);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id in the broadcast is drawn from the same fetched data.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
