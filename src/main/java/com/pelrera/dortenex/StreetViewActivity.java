package com.pelrera.dortenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import app.dortenex.AdsHelper;
import app.dortenex.AnalyticsTracker;
import app.dortenex.AppSettings;

/**
 * This class shows a location in street view.
 */

public class StreetViewActivity extends BaseMapConnection implements
        OnStreetViewPanoramaReadyCallback {
    // title details
    private String spi;
    private String locationTitle;
    private String locationSubtitle;

    // panorama's lat,lng
    private LatLng coordinates;

    private String screenName;

    private AdsHelper adHelper;

    private long viewStartTime;

    /**
     * Read intent extras, get values from intent.
     */
    private void readIntentExtras(Intent intent) {
        // The three title extras count only as a set. If any is missing, all three become empty
        // and the details row is hidden.
        if (intent.hasExtra("spi") && intent.hasExtra("location_title")
                && intent.hasExtra("location_subtitle")) {
            // get title details
            spi = intent.getStringExtra("spi");
            locationTitle = intent.getStringExtra("location_title");
            locationSubtitle = intent.getStringExtra("location_subtitle");
        } else {
            // Empty strings rather than null make the TextUtils checks in setupViews hide the row.
            spi = "";
            locationTitle = "";
            locationSubtitle = "";
        }
        // get lat,lng
        coordinates = intent.getParcelableExtra("coordinates");
        // get screen name
        screenName = intent.getStringExtra("screen_name");
    }

    /**
     * Setup views for street view
     */
    private void setupViews() {
        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The platform fragment manager is used because the panorama is a platform
        // StreetViewPanoramaFragment. The layout must contain it, or the next call fails.
        StreetViewPanoramaFragment streetViewPanoramaFragment =
                (StreetViewPanoramaFragment) getFragmentManager()
                        .findFragmentById(R.id.streetviewpanorama);
        // calls onStreetViewPanoramaReady when it's done loading
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

        // setup title
        RelativeLayout rlDetail = findViewById(R.id.rlDetail);
        // Shown only when all three values are non-empty. TextUtils.isEmpty also treats a null
        // extra as empty.
        if (!TextUtils.isEmpty(spi) && !TextUtils.isEmpty(locationTitle)
                && !TextUtils.isEmpty(locationSubtitle)) {
            // show details
            rlDetail.setVisibility(View.VISIBLE);
            // set title details
            ((TextView) findViewById(R.id._location_spi)).setText(spi);
            ((TextView) findViewById(R.id.txt_loc_title)).setText(locationTitle);
            ((TextView) findViewById(R.id.txt_loc_subtitle))
                    .setText(locationSubtitle);
        } else {
            rlDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Dismiss the dialog and start street view activity for given context,
     * starting point (latitude, longitude), title and subtitle details
     * @param c - context to start from
     * @param spi - stop code
     * @param locationTitle - location title
     * @param locationSubtitle - location subtitle
     * @param coordinates - latitude and longitude of the panorama
     * @param screenName - name of the calling screen
     */
    private static void launchStreetView(Context c, String spi,
                                         String locationTitle, String locationSubtitle,
                                         LatLng coordinates, String screenName, DialogInterface dialogInterface, int which) {
        // Dismisses the confirm dialog before leaving its screen. c must be an Activity because of
        // the cast below.
        dialogInterface.dismiss();
        Intent intent = new Intent(c, StreetViewActivity.class);
        intent.putExtra("spi", spi);
        intent.putExtra("location_title", locationTitle);
        intent.putExtra("location_subtitle", locationSubtitle);
        intent.putExtra("coordinates", coordinates);
        intent.putExtra("screen_name", screenName);
        c.startActivity(intent);
        ((Activity) c).overridePendingTransition(0, 0);
    }

    private void setupAds() {
        DorteNex dorteNex = DorteNex.getInstance(this);
        adHelper = dorteNex.getDataManager();

        LinearLayout llLogs = findViewById(R.id.llLogs);
        RecyclerView rvLogs = findViewById(R.id.rvLogs);
        NestedScrollView nestedScrollView = findViewById(R.id.nsvLogs);

        FrameLayout adContainerView = findViewById(R.id.flAdView);

        adHelper.setupAdView(this, adContainerView, llLogs, rvLogs, nestedScrollView, getCurrentScreenName());
    }

    /**
     * Show confirmation dialog with 'Proceed' and 'Cancel' buttons. On 'Proceed'
     * button click, launch street view. On, 'Cancel' button click, cancel the
     * dialog.
     * @param context - context to show the dialog in
     * @param spi - stop code
     * @param locationTitle - location title
     * @param locationSubtitle - location subtitle
     * @param coordinates - latitude and longitude of the panorama
     * @param screenName - name of the calling screen
     */
    public static void showConfirmDialog(final Context context, final String spi,
                                         final String locationTitle, final String locationSubtitle,
                                         final LatLng coordinates, final String screenName) {
        // Street view opens only after the user confirms; Cancel just dismisses.
        new AlertDialog.Builder(context)
                .setTitle(R.string.street_view)
                .setMessage(R.string.msg_cont_street_view)
                .setIcon(R.drawable.ic_launcher)
                // positive button proceed
                .setPositiveButton(R.string.proceed, (dialog, which) -> {
                    // launch street view
                    launchStreetView(context, spi, locationTitle,
                            locationSubtitle, coordinates, screenName, dialog, which);
                })
                // negative button cancel
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dismissDialog(dialog, which);
                }).show();
    }

    @Override
    public void finish() {
        // Closes only with premium or with the legacy setting off. Otherwise every finish() call,
        // including the home button handler below, leaves the screen open.
        if (AppSettings.hasPremium(this) || !AppSettings.isLegacyEnabled(this)) {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        setCurrentScreenName(StreetViewActivity.class.getSimpleName());

        // Must follow setCurrentScreenName, since the ad view is tagged with the current screen
        // name.
        setupAds();

        // Extras are read before setupViews, so coordinates is set before the panorama is
        // requested asynchronously.
        readIntentExtras(getIntent());
        setupViews();
    }

    // on actionbar item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // go back
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field holds the resume timestamp until here, then the elapsed time. Resumed at
        // 1,000,000 and paused at 1,045,000 gives 45,000 ms. onResume resets it to a timestamp.
        viewStartTime = System.currentTimeMillis() - viewStartTime;

        // Reported as 0, 0 when no last location is known.
        double lat = 0;
        double lng = 0;

        Location location = DorteNex.getInstance(this)
                .getLastLocation();
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }

        AnalyticsTracker.create(this)
                .trackStreetView(screenName, lat, lng, locationTitle, viewStartTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewStartTime = System.currentTimeMillis();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Runs once the panorama has loaded; coordinates comes from the coordinates extra read in
        // onCreate.
        panorama.setPosition(coordinates);
    }
}
