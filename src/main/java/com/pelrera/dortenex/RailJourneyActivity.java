/*
 * Hosts a RailJourneyFragment built from the departures and stop passed in, with a countdown wheel
 * driven by CountdownListener callbacks. start() packs both objects into the intent under short
 * keys that readIntentExtras reads back, and onCreate then sets up the toolbar and wheel and
 * installs the fragment. The wheel stays hidden until the first tick, and tapping it asks the
 * fragment to refresh. Choosing a tube line opens TubeRailTimesActivity for it.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.buslocation.map.RailJourneyFragment;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.ProgressWheel;

import listeners.CountdownListener;
import listeners.MapRefreshListener;

public class RailJourneyActivity extends BaseMapConnection implements MapRefreshListener, CountdownListener {
    private RailDepartures departures;
    private RailStop stop;

    private ProgressWheel progressWheel;

    private void readIntentExtras(Intent intent) {
        departures = intent.getParcelableExtra("r_d");
        stop = intent.getParcelableExtra("r_s");
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.live_journey);
        progressWheel = findViewById(R.id.pwTimer);
        if (progressWheel !=null){
            // Hidden until onTimerTick first makes it visible.
            progressWheel.setVisibility(View.INVISIBLE);
            progressWheel.setOnClickListener(this::onWheelClicked);
        }
    }

    private void onWheelClicked(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.llContainer);
        // instanceof also covers no fragment in the container yet, in which case the tap does
        // nothing.
        if (fragment instanceof RailJourneyFragment) {
            ((RailJourneyFragment) fragment).refresh();
        }
    }

    /**
     * context must be an Activity because of the cast below; overridePendingTransition(0, 0)
     * removes the open animation.
     */
    public static void start(Context context, RailDepartures departures, RailStop stop) {
        Intent intent = new Intent(context, RailJourneyActivity.class);
        intent.putExtra("r_d", departures);
        intent.putExtra("r_s", stop);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);

    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        try {
            progressWheel.setVisibility(View.VISIBLE);
            // Progress over a 41 second refresh cycle
            int progress = 100 - (int) (100L * millisUntilFinished) / 41000;
            progressWheel.setProgress(progress);
            // Truncates, so 20500 ms shows 20.
            int seconds = (int) millisUntilFinished / 1000;
            progressWheel.setText(String.valueOf(seconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rail_journey);
        setCurrentScreenName(RailJourneyActivity.class.getSimpleName());
        readIntentExtras(getIntent());
        setupViews();
        // commitAllowingStateLoss lets the fragment be added even if state was already saved;
        // onWheelClicked finds it again by container id.
        getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, RailJourneyFragment.newInstance(departures, stop), "t_j_f").commitAllowingStateLoss();
        logPage(getClass().getSimpleName());
        loadJourney();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTimerFinished() {
        // Pins the wheel to full with a zero label once the countdown ends.
        progressWheel.setProgress(100);
        progressWheel.setText("0");
    }

    @Override
    public void onLocationInfo(boolean isOnline, boolean hasInternet, int action, LocationInfo locationInfo) {

    }


    private void loadJourney(){

    }

    @Override
    public void onTubeLineSelected(boolean isFromWheelView, int position, TubeLine tubeLine) {
        TubeRailTimesActivity.launch(this, tubeLine);
    }

}
