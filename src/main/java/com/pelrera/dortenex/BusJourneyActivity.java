/*
 * Shows a bus route journey in a BusJourneyFragment, built from the AllRoutes, RouteLine, vehicle
 * list and LocationInfo that start puts into the intent and readIntent reads back. While resumed,
 * and only if Play Services is available, a runnable checks every two seconds for a current
 * location and passes the first one it finds to the fragment. Countdown callbacks drive a toolbar
 * progress wheel, and tapping the wheel asks the fragment to refresh its stops. Selecting a stop
 * or a line opens the matching stop or times screen.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.ProgressWheel;

import app.buslocation.map.BusJourneyFragment;

import listeners.CountdownListener;
import listeners.MapRefreshListener;

import java.util.ArrayList;

public class BusJourneyActivity extends BaseMapConnection implements CountdownListener, MapRefreshListener {
    public AllRoutes allRoutes;
    private Handler pollHandler = new Handler(Looper.getMainLooper());
    private RouteLine routeLine;
    private ProgressWheel progressWheel;
    private BusJourneyFragment journeyFragment;
    public LocationInfo locationInfo;
    public ArrayList<String> vehicles;

    /**
     * Re-posts itself every 2000 ms until the inherited currentLocation is set, then passes it to
     * the fragment once and stops re-posting.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentLocation == null) {
                pollHandler.postDelayed(this, 2000);
            } else {
                journeyFragment.setLocation(currentLocation);
            }
        }
    };

    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);
        setContentView(R.layout.activity_bus_journey_version_2);
        setCurrentScreenName(BusJourneyActivity.class.getSimpleName());
        readIntent(getIntent());
        setupToolbar();
        showJourneyFragment();
        logPage(this.getClass().getSimpleName());
    }

    private void readIntent(Intent intent) {
        // These keys must match the ones written in start; a missing extra leaves the field null,
        // and that null is then passed on to the fragment.
        allRoutes = intent.getParcelableExtra("a_r");
        routeLine = intent.getParcelableExtra("r_l");
        locationInfo = intent.getParcelableExtra("li");
        vehicles = intent.getStringArrayListExtra("_vehicles");
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView title = findViewById(R.id.txtTitle);
        title.setText(R.string.bus_journey);
        progressWheel = findViewById(R.id.pwTimer);
        if (progressWheel != null) {
            progressWheel.setVisibility(View.INVISIBLE);
            progressWheel.setOnClickListener(this::onTimerClick);
        }
    }

    private void showJourneyFragment() {
        // replace swaps out any fragment already in llContainer instead of stacking a second
        // journey view on top of it.
        journeyFragment = BusJourneyFragment.newInstance(allRoutes, routeLine, vehicles, locationInfo);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.llContainer, journeyFragment, "journey_fragment")
                .commit();
    }

    public static void start(Activity source, AllRoutes allRoutes, RouteLine routeLine,
                             ArrayList<String> vehicles, LocationInfo locationInfo) {

        Intent intent = new Intent(source, BusJourneyActivity.class);
        intent.putExtra("a_r", allRoutes);
        intent.putExtra("r_l", routeLine);
        intent.putStringArrayListExtra("_vehicles", vehicles);
        intent.putExtra("li", locationInfo);
        source.startActivity(intent);
        // Passing 0, 0 turns off the transition animation between the two screens.
        source.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes the screen, but super is still called and its result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCountdownTick(long millisUntilFinished) {
        try {
            progressWheel.setVisibility(View.VISIBLE);
            // Progress is based on a 41000 ms cycle; with 20500 ms left, 2050000 / 41000 = 50, so
            // the wheel shows 50 and the label shows 20 seconds.
            int progress = 100 - ((int) (millisUntilFinished * 100) / 41000);
            progressWheel.setProgress(progress);
            int sec = (int) millisUntilFinished / 1000;
            progressWheel.setText(String.valueOf(sec));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCountdownFinished() {
        // Sets the wheel to full and the label to zero at the end of each countdown.
        progressWheel.setProgress(100);
        progressWheel.setText("0");
    }

    private void startPolling() {
        // Without Play Services no polling is scheduled, so the fragment never receives a location
        // from this activity.
        if (isPlayServicesAvailable()) {
            pollHandler.postDelayed(pollRunnable, 100);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds a fixed entry to outState before the superclass saves its own state, so the bundle
        // is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the runnable here stops polling while the screen is hidden; onResume posts it
        // again.
        pollHandler.removeCallbacks(pollRunnable);
    }

    @Override public void onStopSelected(boolean isTerminal, boolean isNaptan, int id, LocationInfo locationInfo) {
        // Only locationInfo is forwarded, and both flags are always false. CLEAR_TOP reuses an
        // existing BusStopActivity in the task and clears the screens above it.
        Intent intent = new Intent(this, BusStopActivity.class);
        intent.putExtra("sel_location_info", locationInfo);
        intent.putExtra("is_f_o_r", false);
        intent.putExtra("is_n", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void onTimerClick(View view) {
        // The wheel is only clickable when it exists, since setupToolbar attaches this handler
        // only after a null check.
        journeyFragment.refreshStops();
    }

    @Override public void onLineSelected(boolean isLine, int id, TubeLine line) {
        // The isLine and id arguments are ignored; only the TubeLine is passed to the times
        // screen.
        TubeRailTimesActivity.launch(this, line);
    }
}
