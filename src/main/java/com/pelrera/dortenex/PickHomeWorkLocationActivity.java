/*
 * Lets the user pick a home or work location by panning a map, then hands it back to the caller as
 * a HomeLocation in the result intent. onCreate reads the extras, builds a map fragment centred on
 * the saved point or a fallback, and wires the views; onMapReady styles the map and attaches the
 * camera listeners. When the camera stops, a lookup is posted two seconds later on a main-thread
 * handler and runs ReverseGeocodeTask in the background, while a camera move cancels queued work
 * and bumps geocodeRequest so stale addresses are dropped. Confirming copies the camera target,
 * the shown address, the type and a timestamp into homeLocation; the my-location action uses the
 * device fix instead.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Constants;
import app.dortenex.TransitUtils;
import app.dortenex.TripEndpoint;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.pelrera.dortenex.models.HomeLocation;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PickHomeWorkLocationActivity extends BaseMapConnection implements OnMapReadyCallback {
    private SupportMapFragment mapFragment;
    private TextView addressView;
    private int locationType;
    private HomeLocation homeLocation;
    private ProgressBar searchProgress;
    private GoogleMap map;
    /**
     * Bound to the main looper, so idleRunnable runs on the UI thread, where the map and views may
     * be touched.
     */
    private Handler geocodeHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the camera target when it runs, not when posted, so the lookup uses wherever the map
     * rests after the delay.
     */
    private Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            reverseGeocode(map.getCameraPosition().target);
        }
    };

    /**
     * Gates both scheduleReverseGeocode and cancelPendingGeocode, so the initial camera settle
     * neither starts a lookup nor shows progress; onActivityResult resets it so the animation to a
     * picked point keeps the address returned with it.
     */
    private boolean cameraIdleSeen = false;

    /**
     * Counts lookups and camera moves. Only the result of the latest lookup is shown.
     */
    private int geocodeRequest = 0;

    private void readIntentExtras(Intent intent) {
        // Defaults to -1 when absent; setupViews treats 2 as home and every other value as work.
        locationType = intent.getIntExtra("location_type", -1);
        // Expected to be supplied: addMapFragment and the confirm handlers read its fields without
        // a null check.
        homeLocation = intent.getParcelableExtra("saved_location");
    }

    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LatLng latLng;
        // Either coordinate being exactly 0 counts as unset, so a saved point on the equator or
        // prime meridian also opens at Constants.londonCenter.
        if (homeLocation.latitude != 0 && homeLocation.longitude != 0)
            latLng = new LatLng(homeLocation.latitude, homeLocation.longitude);
        else
            latLng = Constants.londonCenter;
        // The start position is put into GoogleMapOptions, so the map first appears at latLng with
        // zoom 13 rather than animating there.
        if (mapFragment == null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng) // Sets the center of the map to location user
                    .zoom(13)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            GoogleMapOptions options = new GoogleMapOptions();
            options.camera(cameraPosition);
            mapFragment = SupportMapFragment.newInstance(options);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.map_pick_location, mapFragment).commit();
            // Runs the commit now so the fragment is attached before loadMapAsync calls
            // getMapAsync on it.
            fragmentManager.executePendingTransactions();
        }
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView txtTitle = findViewById(R.id.txtTitle);
        if (AppSettings.isNewAppLayout(this)) {
            txtTitle.setText(locationType == 2 ? R.string.set_home_location : R.string.set_work_location);
        } else {
            txtTitle.setText(R.string.pick_location);
        }
        TextView txtMyLocation = findViewById(R.id.txtMyLocation);
        AppCompatImageView imageView = findViewById(R.id.ivEnd);
        // The pin icon and the done buttons are null-checked because the chosen layout may not
        // contain them; txtMyLocation, txtAddress and the progress bar are not.
        if (imageView != null) {
            imageView.setImageResource(locationType == 2 ? R.drawable.home_pin : R.drawable.work_pin);
        }
        txtMyLocation.setOnClickListener(this::useMyLocation);
        ImageView done = findViewById(R.id.imgDone);
        if (done != null) {
            done.setOnClickListener(this::confirmFromImage);
        }
        AppCompatTextView done1 = findViewById(R.id.tvDone);
        if (done1 != null) {
            done1.setOnClickListener(this::confirmFromText);
        }

        addressView = findViewById(R.id.txtAddress);
        // Prefills the saved address so the user can confirm without moving the map; an empty
        // string when there is none.
        addressView.setText(homeLocation != null ? homeLocation.addressLine : "");

        searchProgress = findViewById(R.id.searchProgressBar);

    }

    /**
     * Returns the current device fix labelled with the localized my-location string instead of a
     * geocoded address; with no fix yet it only shows a toast and stays open.
     */
    private void useMyLocation(View view) {
        if (currentLocation != null) {
            // Local time with a time-zone offset, in a fixed English locale so the digits and
            // format do not vary with the device language.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH).format(new Date());
            homeLocation.latitude = currentLocation.getLatitude();
            homeLocation.longitude = currentLocation.getLongitude();
            homeLocation.addressLine = getString(R.string.my_location);
            homeLocation.location_type = locationType;
            homeLocation.timestamp = dateTime;

            Intent intent = new Intent();
            intent.putExtra("location_picked", homeLocation);
            returnLocation(homeLocation);
            finish();
        } else {
            Toast.makeText(this, R.string.still_finding_location, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Saves the camera target, not the point the address came from, so it refuses while progress
     * is visible (a move happened and its lookup has not returned) or the address is empty,
     * keeping text and coordinates matched.
     */
    private void confirmFromImage(View view) {
        if (map != null) {
            String address = addressView.getText().toString();
            LatLng latLng = map.getCameraPosition().target;
            String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH).format(new Date());

            if (!TextUtils.isEmpty(address) && searchProgress.getVisibility() != View.VISIBLE) {
                homeLocation.latitude = latLng.latitude;
                homeLocation.longitude = latLng.longitude;
                homeLocation.addressLine = address;
                homeLocation.location_type = locationType;
                homeLocation.timestamp = dateTime;
                Intent intent = new Intent();
                intent.putExtra("location_picked", homeLocation);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Same rules as confirmFromImage, attached to the text-style done button.
     */
    private void confirmFromText(View view) {
        if (map != null) {
            String address = addressView.getText().toString();
            LatLng latLng = map.getCameraPosition().target;
            String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH).format(new Date());

            if (!TextUtils.isEmpty(address) && searchProgress.getVisibility() != View.VISIBLE) {
                homeLocation.latitude = latLng.latitude;
                homeLocation.longitude = latLng.longitude;
                homeLocation.addressLine = address;
                homeLocation.location_type = locationType;
                homeLocation.timestamp = dateTime;
                Intent intent = new Intent();
                intent.putExtra("location_picked", homeLocation);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    // The first idle event after the map loads (or after a picked result) is skipped
    private void scheduleReverseGeocode() {
        // The flag stays true after the first event, so each later idle posts a fresh lookup; a
        // move within the 2000 ms removes it through cancelPendingGeocode.
        if (cameraIdleSeen) {
            geocodeHandler.postDelayed(idleRunnable, 2000);
        }
        cameraIdleSeen = true;
    }

    /**
     * The reason is ignored. This clears everything queued on geocodeHandler and shows the
     * progress bar until the next lookup ends. A lookup already running still completes, but its
     * address is dropped.
     */
    private void cancelPendingGeocode(int reason) {
        if (cameraIdleSeen) {
            geocodeHandler.removeCallbacksAndMessages(null);
            geocodeRequest++;
            showProgress();
        }
    }

    /**
     * Finishes with RESULT_OK; the caller reads the picked HomeLocation from the location_picked
     * extra.
     */
    private void returnLocation(HomeLocation location) {
        Intent intent = new Intent();
        intent.putExtra("location_picked", location);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * onMapReady arrives later on the main thread; if anything here throws, it is only printed,
     * map stays null and the confirm handlers do nothing.
     */
    public void loadMapAsync() {
        try {
            if (mapFragment == null) {
                addMapFragment();
            }
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled; the result supplies coordinates, address and type
        // directly, so no reverse lookup is needed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            cameraIdleSeen = false;
            String dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH).format(new Date());
            // Missing coordinates become 0, and a missing type falls back to TripEndpoint.HOME's
            // value.
            homeLocation.latitude = data.getDoubleExtra("location_lat", 0);
            homeLocation.longitude = data.getDoubleExtra("location_lng", 0);
            homeLocation.addressLine = data.getStringExtra("location_address");
            locationType = data.getIntExtra("location_type", TripEndpoint.HOME.getValue());
            homeLocation.location_type = locationType;
            homeLocation.timestamp = dateTime;
            addressView.setText(homeLocation.addressLine);
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(homeLocation.latitude, homeLocation.longitude)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must provide the view ids used in setupViews and the map container.
        setContentView(AppSettings.isNewAppLayout(this) ? R.layout.activity_pick_home_work_location_v2 : R.layout.activity_pick_home_work_location);
        setCurrentScreenName(PickHomeWorkLocationActivity.class.getSimpleName());
        // Extras are read first because addMapFragment needs homeLocation and setupViews needs
        // locationType.
        readIntentExtras(getIntent());
        loadMapAsync();
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued idleRunnable so it cannot run against a destroyed activity; a running
        // task holds only a weak reference.
        geocodeHandler.removeCallbacksAndMessages(null);
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            boolean nightMode = AppSettings.isNmEnabled(this);
            // Style resource follows the night-mode setting.
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, nightMode ? R.raw.night_mode_style : R.raw.style_json);
            googleMap.setMapStyle(mapStyleOptions);
            googleMap.setIndoorEnabled(false);
            map = googleMap;
            boolean showSatellite = prefs.getBoolean("show_satellite_map", false);
            if (showSatellite) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // Either permission is enough. setMyLocationEnabled throws a SecurityException
            // when neither is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            // The built-in button is hidden; txtMyLocation offers that action instead.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Idle schedules a lookup and move-start cancels it, which together form the debounce
            // cycle.
            googleMap.setOnCameraIdleListener(this::scheduleReverseGeocode);
            googleMap.setOnCameraMoveStartedListener(this::cancelPendingGeocode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    private void reverseGeocode(LatLng latLng) {
        ReverseGeocodeTask task = new ReverseGeocodeTask(new WeakReference<>(PickHomeWorkLocationActivity.this), latLng);
        // Pre-increment makes this the newest request; e.g. the counter at 3 gives the task 4, and
        // a later move raises it to 5, so task 4's result is ignored.
        task.request = ++geocodeRequest;
        task.executeInParallel();
    }

    public void hideProgress() {
        searchProgress.setVisibility(View.GONE);
    }

    public void showProgress() {
        searchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Static with a weak reference so a running lookup does not keep a finished activity alive.
     */
    private static class ReverseGeocodeTask extends AsyncTaskRunner<String> {
        private WeakReference<PickHomeWorkLocationActivity> activityRef;
        private LatLng latLng;
        private int request;

        ReverseGeocodeTask(WeakReference<PickHomeWorkLocationActivity> activityRef, LatLng latLng
        ) {
            this.activityRef = activityRef;
            this.latLng = latLng;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().showProgress();
            }
        }

        @Override
        protected String doInBackground() {
            // Stays empty if the activity is gone or the lookup throws; an empty address then
            // blocks confirmation.
            String address = "";
            try {
                if (activityRef.get() != null) {
                    address = TransitUtils.reverseGeocode(activityRef.get(), latLng.latitude, latLng.longitude);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return address;

        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            PickHomeWorkLocationActivity activity = activityRef.get();
            // A stale result also leaves the progress bar visible, since the newer request will
            // hide it when it ends.
            if (activity != null && request == activity.geocodeRequest) {
                activity.hideProgress();
                // Written only when no newer lookup or camera move has followed this one.
                activity.addressView.setText(address);
            }

        }
    }
}
