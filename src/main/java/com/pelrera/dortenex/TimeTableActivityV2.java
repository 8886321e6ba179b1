/*
 * Shows the timetables of one line at one stop, using the route, napTanId, location, spi and
 * subtitle taken from the launching intent. onCreate reads those extras, binds the views and
 * starts LoadTimeTablesTask. The task builds a URL from napTanId and the route name and fetches a
 * map of timetables to journey times off the main thread. It then hands each entry to a
 * TimeTablePanel that fills the RecyclerView. A failed fetch or an empty map swaps the list for a
 * message panel whose retry control runs the task again, and the panel's refresh timer runs only
 * between onResume and onPause.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.TimeTablePanel;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.JourneyTime;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TimeTable;
import com.pelrera.dortenex.views.CircularProgressbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import listeners.JourneyClickListener;

public class TimeTableActivityV2 extends BaseMapConnection implements JourneyClickListener {

    private Route route;
    private TimeTablePanel timeTablePanel;
    /**
     * Passed as the stop id: the background task pairs it with route.name for the timetable URL,
     * and the more-info link pairs it with the route id.
     */
    private String napTanId;
    private String location;
    private String subTitle;
    /**
     * Text from the "spi" extra shown in the badge view; whether it is empty decides which
     * drawable sits behind it in initViews.
     */
    private String spi;

    private RecyclerView recyclerView;

    private LinearLayout notAvailableLayout;
    private TextView notAvailableText;
    private CircularProgressbar progressBar;

    /**
     * Holds the activity only through a WeakReference, so a fetch still running does not keep a
     * finished activity reachable. Every step re-reads the reference and leaves the views alone
     * once it has been cleared.
     */
    private static class LoadTimeTablesTask extends AsyncTaskRunner<HashMap<TimeTable, ArrayList<JourneyTime>>> {
        private final WeakReference<TimeTableActivityV2> activityRef;

        LoadTimeTablesTask(WeakReference<TimeTableActivityV2> service) {
            this.activityRef = service;
        }

        /**
         * Run through recyclerView.post from onPostExecute, so it happens after the current UI
         * work, once the refreshed rows are queued. It then scrolls smoothly to the position the
         * panel reports as today.
         */
        private void scrollToToday() {
            if (activityRef.get() != null) {
                activityRef.get().recyclerView.smoothScrollToPosition(activityRef.get().timeTablePanel.getTodayPosition());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (activityRef.get() != null) {
                    activityRef.get().progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs off the main thread. Any exception from building the URL or fetching is printed and
         * turned into null, the same value returned when the activity is gone, so onPostExecute
         * treats both as a failed load.
         */
        @Override
        protected HashMap<TimeTable, ArrayList<JourneyTime>> doInBackground() {
            try {
                if (activityRef.get() != null) {
                    String url = BusApiUrls.timetableForLine(activityRef.get().napTanId, activityRef.get().route.name);
                    return TflApi.getTimeTables(activityRef.get(), url);
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<TimeTable, ArrayList<JourneyTime>> result) {
            super.onPostExecute(result);
            try {
                // A null result means the request failed; it hides the progress bar and shows the
                // message with the retry control. An empty map is a valid answer and is handled
                // below.
                if (activityRef.get() != null && result == null) {
                    activityRef.get().progressBar.setVisibility(View.GONE);
                    activityRef.get().notAvailableLayout.setVisibility(View.VISIBLE);
                    activityRef.get().notAvailableText.setText("Timetables could not be loaded. Please try again.");
                    activityRef.get().recyclerView.setVisibility(View.GONE);
                } else if (activityRef.get() != null) {
                    activityRef.get().progressBar.setVisibility(View.GONE);
                    // Each timetable is added under its own name together with its journey times;
                    // refresh is called once, after all entries have been added.
                    for (Map.Entry<TimeTable, ArrayList<JourneyTime>> entry : result.entrySet()) {
                        activityRef.get().timeTablePanel.addTimeTable(entry.getKey().name, entry.getKey(), entry.getValue());
                    }
                    activityRef.get().timeTablePanel.refresh();
                    if (result.entrySet().size() == 0) {
                        activityRef.get().notAvailableLayout.setVisibility(View.VISIBLE);
                        // For example, with location "High St" and route name "n5", the text reads
                        // "...for stop: High St on line: N5...". The line name is upper-cased with
                        // the default locale.
                        activityRef.get().notAvailableText.setText(String.format(Locale.getDefault(), "No direction could be found for stop: %s on line: %s. The line may not serve this stop.", activityRef.get().location, activityRef.get().route.name.toUpperCase()));
                        activityRef.get().recyclerView.setVisibility(View.GONE);
                    } else {
                        activityRef.get().notAvailableLayout.setVisibility(View.GONE);
                        activityRef.get().recyclerView.setVisibility(View.VISIBLE);
                        activityRef.get().recyclerView.post(this::scrollToToday);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onJourneyClick(JourneyTime journeyTime) {

    }

    /**
     * Each value comes straight from an extra, and a missing extra leaves its field null.
     * initViews guards the title against a null route, but the background task and the more-info
     * link read route fields directly, so the screen expects a route extra.
     */
    private void readExtras(Intent intent) {
        route = intent.getParcelableExtra("route");
        napTanId = intent.getStringExtra("nap_tan_id");
        location = intent.getStringExtra("location");
        spi = intent.getStringExtra("spi");
        subTitle = intent.getStringExtra("sub_title");
    }

    private void initViews() {
        ((ImageView) findViewById(R.id.imgBack)).setOnClickListener(this::onBackClick);

        recyclerView = findViewById(R.id.rvTimeTable);
        // The panel receives this activity as both its context and its journey click listener,
        // plus the list view it fills.
        timeTablePanel = new TimeTablePanel(this, recyclerView, this, 4);

        notAvailableLayout = findViewById(R.id.llNotAvailable);
        notAvailableText = findViewById(R.id.txtNotAvailable);

        ((TextView) findViewById(R.id.txtMoreInfo)).setOnClickListener(this::onMoreInfoClick);
        ((TextView) findViewById(R.id.txtRetry)).setOnClickListener(this::onRetryClick);

        progressBar = findViewById(R.id.progressBar);
        TextView titleRoute = findViewById(R.id.txtTitleRoute);
        if (route != null) {
            titleRoute.setText(route.name);
        }
        TextView spi_location = findViewById(R.id._location_spi);

        spi_location.setText(spi);
        // A non-empty spi gets the rounded stop badge; an empty or null one gets the plain circle.
        spi_location.setBackgroundResource(!TextUtils.isEmpty(spi) ? R.drawable.white_round_stop : R.drawable.whitecircle_tfl);

        ((TextView) findViewById(R.id.txt_loc_title)).setText(location);
        ((TextView) findViewById(R.id.txt_loc_subtitle)).setText(subTitle);
    }

    private void onMoreInfoClick(View view) {
        Intent intent = new Intent(this, BrowserActivity.class);
        // The link built from the route id and napTanId opens in BrowserActivity. The current
        // location inherited from the base class is passed along only when one is known.
        intent.putExtra("url", buildTimetableUrl(route.getId(), napTanId));
        Location current = currentLocation;
        if (current != null) {
            intent.putExtra("location", current);
        }
        startActivity(intent);
        // Zero for both enter and exit animations, so the browser screen appears without a
        // transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Puts the list back in place of the message before reloading. onPreExecute then shows the
     * progress bar, and onPostExecute decides again which view stays visible.
     */
    private void onRetryClick(View view) {
        notAvailableLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadTimeTables();
    }

    // -------------------- Lifecycle --------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either layout may be used, so both must contain every view id that initViews looks up.
        setContentView(AppSettings.isNewAppLayout(this)
                ? R.layout.activity_time_table_v3 : R.layout.activity_time_table_v2);
        setCurrentScreenName(TimeTableActivityV2.class.getSimpleName());

        // readExtras must come before initViews, which shows the route name, location and spi.
        // Both must come before loadTimeTables, because the task reads napTanId, the route and the
        // views bound here.
        readExtras(getIntent());
        initViews();

        loadTimeTables();
    }

    @Override
    public void onPause() {
        // Stops the panel's refresh timer while the screen is hidden; onResume starts it again,
        // including the first time after onCreate.
        timeTablePanel.stopRefreshTimer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        timeTablePanel.startRefreshTimer();
    }

    // -------------------- ViewOnClick --------------------

    private String buildTimetableUrl(String lineId, String stopId) {
        return BusApiUrls.timetableFrom(lineId, stopId);
    }

    private void onBackClick(View view) {
        finish();
    }

    // -------------------- Timetables --------------------

    private void loadTimeTables() {
        // Each call creates a new task holding a fresh weak reference to this activity.
        new LoadTimeTablesTask(new WeakReference<>(this)).executeInParallel();
    }

}
