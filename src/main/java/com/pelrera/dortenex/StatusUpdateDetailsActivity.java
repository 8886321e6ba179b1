/*
 * Shows one status update in a details fragment and opens stops picked from it. onCreate reads the
 * update from the intent, either as a parcelable placed by start or as an EventInfo placed by
 * startFromEvent and converted, then titles the toolbar and shows the fragment. As
 * MapRefreshListener it receives stop selections, reports them, records them in recent history and
 * opens the matching stop screen. A TfL bus stop lacking a NaPTAN id is first resolved through
 * LoadLocationTask in the background, with a loading dialog shown until the result arrives.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.TubeLine;

import app.dortenex.AsyncTaskRunner;
import app.dortenex.BusStopListType;
import app.dortenex.TransitUtils;
import app.buslocation.map.StatusDetailsFragment;
import app.db.StopHistoryStore;
import app.transit.BusApiUrls;
import app.transit.TflApi;

import listeners.MapRefreshListener;

import java.lang.ref.WeakReference;

/**
 * This class shows the details of a status update.
 */

public class StatusUpdateDetailsActivity extends BaseMapConnection implements MapRefreshListener {

    /**
     * Must be set by readIntentExtras before setupToolbar and showDetailsFragment read it;
     * onCreate calls them in that order.
     */
    private StatusUpdate statusUpdate;

    private void showDetailsFragment() {
        // replace rather than add keeps the container holding one details fragment for the current
        // update.
        StatusDetailsFragment statusDetailsFragment = StatusDetailsFragment
                .newInstance(statusUpdate);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.llContainer, statusDetailsFragment).commitAllowingStateLoss();
    }


    private void readIntentExtras(Intent intent) {
        if (intent.hasExtra("s_u")) {
            statusUpdate = intent.getParcelableExtra("s_u");
        }

        // Read after s_u, so when both extras exist the converted event wins; a null event leaves
        // any earlier value in place.
        if (intent.hasExtra("e_u")) {
            EventInfo eventInfo = (EventInfo) intent.getSerializableExtra("e_u");

            if (eventInfo != null) {
                statusUpdate = eventInfo.toStatusUpdate();
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A name equal to "TFL Rail" in any letter case is titled "Elizabeth Line"; every other
        // name is shown as given.
        if (statusUpdate.name.equalsIgnoreCase("TFL Rail")) {
            setTitle("Elizabeth Line");
        } else {
            setTitle(statusUpdate.name);
        }

    }

    // call bus stop activity
    private void onBusStopSelected(LocationInfo locationInfo) {
        // A lookup is needed only when mNapTanId is empty and the source is "tfl" in any case; the
        // literal-first equalsIgnoreCase also handles a null src. Offline, a toast appears and
        // nothing opens.
        if (TextUtils.isEmpty(locationInfo.mNapTanId) && "tfl".equalsIgnoreCase(locationInfo.src)) {
            if (TransitUtils.isNetworkAvailable(this)) {
                new LoadLocationTask(new WeakReference<>(this), locationInfo).executeInParallel();
            } else {
                Toast.makeText(this, R.string.connection_error_network, Toast.LENGTH_SHORT).show();
            }
        } else {
            openBusStop(locationInfo);
        }
    }

    /**
     * The context must be an Activity, because it is cast to apply the zero-animation transition
     * after starting.
     */
    public static void start(Context c, StatusUpdate statusUpdate) {
        Intent i = new Intent(c, StatusUpdateDetailsActivity.class);
        i.putExtra("s_u", statusUpdate);
        c.startActivity(i);

        ((Activity) c).overridePendingTransition(0, 0);
    }

    /**
     * Resolves a stop's full location off the main thread; the weak reference lets the activity be
     * released while the request runs.
     */
    private static class LoadLocationTask extends AsyncTaskRunner<LocationInfo> {

        private WeakReference<StatusUpdateDetailsActivity> activityRef;
        private LocationInfo location;

        private Dialog dialog;

        LoadLocationTask(WeakReference<StatusUpdateDetailsActivity> activityRef, LocationInfo location) {
            this.activityRef = activityRef;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                if (activityRef.get() != null) {
                    // Any exception while showing the dialog leaves dialog null, so
                    // onLocationLoaded then opens the stop directly.
                    dialog = activityRef.get().showLoadingDialog(activityRef.get());
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onLocationLoaded(LocationInfo locationInfo) {
            try {
                if (activityRef.get() != null) {
                    location = locationInfo;
                    // While the dialog is still showing, opening waits for its dismiss listener so
                    // the stop screen starts after the dialog closes; otherwise it opens at once.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.setOnDismissListener(this::onDialogDismissed);
                        activityRef.get().dismissDialogSafely(dialog);
                    } else {
                        activityRef.get().openBusStop(location);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared whether or not opening succeeded, so the task no longer holds the
                // dialog.
                dialog = null;
            }
        }

        private void onDialogDismissed(DialogInterface dialogInterface) {
            activityRef.get().openBusStop(location);
        }

        @Override
        protected LocationInfo doInBackground() {
            // The lookup URL is built from the stop's location id and its a field.
            return new TflApi()
                    .getTflLocation(BusApiUrls.stopIdLookup(location.mLocation_id, location.a));
        }
    }

    private void openBusStop(LocationInfo locationInfo) {
        // Adds the stop to the recent bus stops before launching the bus stop screen.
        new StopHistoryStore().addLocation(locationInfo,
                BusStopListType.BUS_STOP_RECENT);
        Intent busStopIntent = new Intent(StatusUpdateDetailsActivity.this,
                BusStopActivity.class);
        busStopIntent.putExtra("is_n", false);
        busStopIntent.putExtra("is_f_o_r", false);
        busStopIntent.putExtra("sel_location_info", locationInfo);
        startActivity(busStopIntent);
        overridePendingTransition(0, 0);
    }

    private void openTubeStop(TubeLine tubeLine) {
        // Adds the line to recent tube stops before opening its times screen.
        new StopHistoryStore().addTubeLine(tubeLine, BusStopListType.TUBE_STOP_RECENT);
        TubeRailTimesActivity.launch(StatusUpdateDetailsActivity.this, tubeLine);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_update_details);

        setCurrentScreenName(StatusUpdateActivity.class.getSimpleName());

        // Extras are read first because both setupToolbar and showDetailsFragment use
        // statusUpdate.
        readIntentExtras(getIntent());

        setupToolbar();
        showDetailsFragment();

        logPage(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; the item is still passed to super afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationSelected(boolean isFromSearch, boolean
            isFromFavourite, int position, LocationInfo locationInfo) {
        // Double.parseDouble throws on a null or non-numeric coordinate string, and then
        // onBusStopSelected is not reached.
        reportLocationEvent("addrecent", locationInfo.mLocation_id, locationInfo.mNapTanId, locationInfo.mLocation_name, "Busstop", locationInfo.mLastAccessedAt, Double.parseDouble(locationInfo.mLatitude), Double.parseDouble(locationInfo.mLongitude));

        onBusStopSelected(locationInfo);
    }

    @Override
    public void onTubeStopSelected(boolean isFromSearch, int position, TubeLine tubeLine) {
        // Rail stops are reported as "Railstop", all others as "Tubestop".
        String topText = tubeLine.isRailStop() ? "Railstop" : "Tubestop";

        reportLocationEvent("addrecent", "", tubeLine.id, tubeLine.name, topText, tubeLine.lastAccessedAt, tubeLine.lat, tubeLine.lng);

        openTubeStopFromLine(tubeLine);
    }

    private void openTubeStopFromLine(TubeLine tubeLine) {
        openTubeStop(tubeLine);
    }

    /**
     * Same as start but sends an EventInfo, which readIntentExtras converts; the context must
     * again be an Activity.
     */
    public static void startFromEvent(Context c, EventInfo eventInfo) {
        Intent i = new Intent(c, StatusUpdateDetailsActivity.class);
        i.putExtra("e_u", eventInfo);
        c.startActivity(i);
        ((Activity) c).overridePendingTransition(0, 0);
    }
}
