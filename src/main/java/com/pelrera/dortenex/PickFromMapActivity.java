/*
 * Lets the user pick a trip's start and end by panning a map under a fixed centre pin. The pin's
 * icon shows which endpoint is pending, and once the camera has been idle for two seconds its
 * centre is reverse-geocoded in a background task that fills that endpoint. Endpoints can also
 * arrive through launch extras or through a result with request code 1. When both are set, a
 * straight line joins their markers and a floating button opens the journey planner with both
 * coordinates, addresses, the journey type and the time, which are chosen through a popup menu and
 * a date-time dialog.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Constants;
import app.dortenex.JourneyType;
import app.dortenex.TransitUtils;
import app.dortenex.TripEndpoint;
import app.ui.dialog.DateTimePickerDialog;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PickFromMapActivity extends BaseMapConnection implements OnMapReadyCallback {

    /**
     * Created once by addMapFragment; its lifecycle calls are forwarded from onPause, onResume,
     * onDestroy and onLowMemory.
     */
    private SupportMapFragment mapFragment;

    // The first camera idle after the map loads does not trigger a lookup
    private boolean cameraIdleFlag = false;
    /**
     * Journey type and time are shared by the time menu, the picker dialog and onJourneyClick;
     * "now" resets both to NOW and the current instant.
     */
    private JourneyType journeyType = JourneyType.NOW;
    private Calendar journeyTime;
    private TextView timeTextView;

    /**
     * A null location means that endpoint is unset; the journey button is shown only while both
     * are non-null.
     */
    private LatLng startLocation;
    private LatLng endLocation;

    private ImageView centerMarkerImage;
    private TextView startAddressView, endAddressView;

    private String startAddress, endAddress;
    private FloatingActionButton journeyFab;

    private ImageView removeStartButton, removeEndButton;

    private ProgressBar startProgressBar, endProgressBar;

    private Marker startMarker, endMarker;
    private Polyline routePolyline;
    private GoogleMap googleMap;

    /**
     * Runs on the main looper, so queued lookups start on the UI thread. The runnable reads the
     * camera target when it runs, not when it is posted. It is only posted from the camera-idle
     * listener, which is registered after googleMap is assigned.
     */
    private Handler geocodeHandler = new Handler(Looper.getMainLooper());
    private Runnable reverseGeocodeRunnable = new Runnable() {
        @Override
        public void run() {
            startReverseGeocode(googleMap.getCameraPosition().target);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must come before readIntentExtras, which writes into the views. Markers for
        // locations read from the extras are added by onMapReady, not here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_from_map);
        setCurrentScreenName(PickFromMapActivity.class.getSimpleName());
        journeyTime = Calendar.getInstance();
        initViews();
        loadMap();
        readIntentExtras(getIntent());
    }

    /**
     * Uses an empty title and snippet and takes the icon from a drawable resource; it needs
     * googleMap to be set.
     */
    private Marker addMarker(LatLng latLng, int iconRes) {
        return googleMap.addMarker(new MarkerOptions().title("").snippet("")
                .position(latLng).icon(
                        BitmapDescriptorFactory.fromResource(iconRes)));
    }

    /**
     * Draws a straight segment between the two points, not a real route. The old line is removed
     * first, so at most one stays on the map. If the map is not ready yet, no line is drawn but
     * the button is still shown. Any exception is printed and swallowed.
     */
    private void drawRoute() {
        try {
            if (startLocation != null && endLocation != null) {
                if (routePolyline != null) {
                    routePolyline.remove();
                }
                PolylineOptions options = new PolylineOptions();
                options.add(startLocation, endLocation);
                options.color(ContextCompat.getColor(this, R.color.colorAccentRed));
                if (googleMap != null) {
                    routePolyline = googleMap.addPolyline(options);
                }
                showJourneyButton();
            } else {
                hideJourneyButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each endpoint extra also updates the centre pin. For example, with a start location and a
     * non-empty start address, the pending type becomes END, so the pin shows the end icon. The
     * "adtime" extra only changes the label; journeyType stays as it was.
     */
    private void readIntentExtras(Intent intent) {
        if (intent.hasExtra("start_location")) {
            startLocation = (LatLng) intent.getParcelableExtra("start_location");
            startAddress = intent.getStringExtra("start_address");
            startAddressView.setText(startAddress);
            updateCenterMarker(getPendingLocationType());
        }
        if (intent.hasExtra("end_location")) {
            endLocation = (LatLng) intent.getParcelableExtra("end_location");
            endAddress = intent.getStringExtra("end_address");
            endAddressView.setText(endAddress);
            updateCenterMarker(getPendingLocationType());
        }
        if (intent.hasExtra("s_date")) {
            journeyTime = (Calendar) intent.getSerializableExtra("s_date");
        }
        if (intent.hasExtra("adtime")) {
            String adTime = intent.getStringExtra("adtime");
            timeTextView.setText(adTime);
        }
        // Clear buttons appear only for endpoints that have a non-empty address.
        removeStartButton.setVisibility(TextUtils.isEmpty(startAddress) ? View.GONE : View.VISIBLE);
        removeEndButton.setVisibility(TextUtils.isEmpty(endAddress) ? View.GONE : View.VISIBLE);
    }

    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (mapFragment == null) {
            // The map starts at Constants.londonCenter at zoom 13. executePendingTransactions
            // attaches the fragment at once, so loadMap can call getMapAsync on it right away.
            CameraPosition camera = new CameraPosition.Builder().target(Constants.londonCenter).zoom(13).build();
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
            fragmentManager.beginTransaction().replace(R.id.map_pick_location, mapFragment).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.pick_location);

        centerMarkerImage = findViewById(R.id.imgMapCenter);
        journeyFab = findViewById(R.id.fabJourney);
        journeyFab.setOnClickListener(this::onJourneyClick);

        startAddressView = findViewById(R.id.txtStartAddress);
        endAddressView = findViewById(R.id.txtEndAddress);

        removeStartButton = findViewById(R.id.imgRemoveStart);
        removeStartButton.setOnClickListener(this::onRemoveStartClick);

        removeEndButton = findViewById(R.id.imgRemoveEnd);
        removeEndButton.setOnClickListener(this::onRemoveEndClick);

        startProgressBar = findViewById(R.id.searchProgressBarStart);
        endProgressBar = findViewById(R.id.searchProgressBarEnd);

        LinearLayout llSetTime = findViewById(R.id.llSetTime);
        llSetTime.setVisibility(View.VISIBLE);
        llSetTime.setOnClickListener(this::showTimeMenu);
        timeTextView = findViewById(R.id.txtSetTime);
    }

    /**
     * Start is pending until it has both a location and a non-empty address; after that end stays
     * pending. So once both are set, further panning overwrites the end.
     */
    private int getPendingLocationType() {
        return startLocation == null || TextUtils.isEmpty(startAddress) ?
                TripEndpoint.START.getValue() : TripEndpoint.END.getValue();
    }

    /**
     * Does nothing until both endpoints are set. Passing 0, 0 to overridePendingTransition turns
     * off the transition animation, and finish removes this screen from the back stack.
     */
    private void onJourneyClick(View view) {
        if (startLocation != null && endLocation != null) {
            Intent intent = new Intent(this, JourneyPlannerListActivityVersion2.class);
            intent.putExtra("start", startAddress);
            intent.putExtra("end", endAddress);
            intent.putExtra("sLat", startLocation.latitude);
            intent.putExtra("sLng", startLocation.longitude);
            intent.putExtra("dLat", endLocation.latitude);
            intent.putExtra("dLng", endLocation.longitude);
            intent.putExtra("journeyType", journeyType);
            intent.putExtra("time", journeyTime);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Clearing goes through setLocation with nulls, which removes the marker and the line, hides
     * the journey button and switches the centre pin to start.
     */
    private void onRemoveStartClick(View view) {
        clearStartLocation();
        startAddressView.setText("");
        removeStartButton.setVisibility(View.GONE);
    }

    private void onRemoveEndClick(View view) {
        clearEndLocation();
        endAddressView.setText("");
        removeEndButton.setVisibility(View.GONE);
    }

    /**
     * The first idle after the map loads only sets the flag. Each later idle queues a lookup two
     * seconds out. For example, if the user releases the map at t and pans again at t+1s,
     * onCameraMoveStarted drops that lookup, and only the next idle queues a new one.
     */
    private void onCameraIdle() {
        if (cameraIdleFlag)
            geocodeHandler.postDelayed(reverseGeocodeRunnable, 2000);
        cameraIdleFlag = true;
    }

    private void onCameraMoveStarted(int reason) {
        // Removes everything queued on geocodeHandler, so only the last idle before the camera
        // settles leads to a lookup.
        if (cameraIdleFlag) {
            geocodeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The line is removed here as well, because drawRoute only removes it when both endpoints
     * exist.
     */
    private void clearEndLocation() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        setLocation(null, null, TripEndpoint.END.getValue());
    }

    private void clearStartLocation() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        setLocation(null, null, TripEndpoint.START.getValue());
    }

    /**
     * Stores the endpoint, then updates the pin icon, redraws or hides the line and button, and
     * replaces the marker. With a null location, the old marker is removed and none is added.
     */
    private void setLocation(LatLng location, String address, int type) {
        if (type == TripEndpoint.START.getValue()) {
            startLocation = location;
            startAddress = address;
        } else {
            endLocation = location;
            endAddress = address;
        }
        updateCenterMarker(type);
        drawRoute();
        updateMarker(location, type);
    }

    /**
     * Shows the clear button but leaves the progress bar alone; updateClearButton hides that.
     */
    private void setAddressText(String address, int type) {
        if (type == TripEndpoint.START.getValue()) {
            startAddressView.setText(address);
            removeStartButton.setVisibility(View.VISIBLE);
        } else {
            endAddressView.setText(address);
            removeEndButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Arrival and departure only open the picker; journeyType changes only when the picker's
     * positive button accepts a future time. Returning true marks every click as handled.
     */
    private boolean onTimeMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_arrival:
                showDateTimePicker(JourneyType.ARRIVAL);
                break;
            case R.id.action_dept:
                showDateTimePicker(JourneyType.DEPARTURE);
                break;
            case R.id.action_now:
                journeyType = JourneyType.NOW;
                timeTextView.setText(R.string.now);
                journeyTime = Calendar.getInstance();
                break;
        }
        return true;
    }

    /**
     * Assumes the menu has at least three items in the order now, arrival, departure. Their titles
     * are wrapped in an HTML font colour, white when AppSettings.isNmEnabled is true and black
     * otherwise.
     */
    private void showTimeMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_journey_time, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.CENTER);
        popupMenu.setOnMenuItemClickListener(this::onTimeMenuItemClick);
        String color = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
        popupMenu.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color=\'" +
                color + "'>" + getString(R.string.now) + "</font>"));
        popupMenu.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color=\'" +
                color + "'>" + getString(R.string.set_arrival_time) + "</font>"));
        popupMenu.getMenu().getItem(2).setTitle(TransitUtils.fromHtml("<font color=\'" +
                color + "'>" + getString(R.string.set_departure_time) + "</font>"));
        popupMenu.show();
    }

    /**
     * The dialog is seeded with journeyTime. Its day and time callbacks write straight into that
     * Calendar, so the positive and negative handlers read or replace the edited value.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showDateTimePicker(final JourneyType type) {
        DateTimePickerDialog picker = DateTimePickerDialog.newInstance(journeyTime);
        picker.setListener(new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                journeyType = JourneyType.NOW;
                timeTextView.setText(R.string.now);
                journeyTime = Calendar.getInstance();
            }

            @Override
            public void onDayChanged(NumberPicker picker, int oldVal, int newVal, ArrayList<Calendar> calendarArr) {
                // Takes the Calendar at the day picker's current index in calendarArr and copies
                // only its day, month and year, so the chosen hour and minute are kept.
                Calendar cl = calendarArr.get(picker.getValue());
                journeyTime.set(Calendar.DAY_OF_MONTH, cl.get(Calendar.DAY_OF_MONTH));
                journeyTime.set(Calendar.MONTH, cl.get(Calendar.MONTH));
                journeyTime.set(Calendar.YEAR, cl.get(Calendar.YEAR));
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // A time earlier than the current moment is rejected: everything resets to "now"
                // and a toast explains why.
                if (Calendar.getInstance().after(journeyTime)) {
                    journeyType = JourneyType.NOW;
                    timeTextView.setText(R.string.now);
                    journeyTime = Calendar.getInstance();
                    Toast.makeText(PickFromMapActivity.this, R.string.val_past_time, Toast.LENGTH_LONG).show();
                } else {
                    journeyType = type;
                    // The label combines a fixed prefix with the month abbreviation, a two-digit
                    // day and a 24-hour time, formatted with the default locale.
                    String strdate = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())
                            .format(new Date(journeyTime.getTimeInMillis()));
                    String text = "";
                    if (type == JourneyType.ARRIVAL) {
                        text = "Arrive : ";
                    } else {
                        text = "Depart : ";
                    }
                    timeTextView.setText(text.concat(strdate));
                }
            }

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                journeyTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                journeyTime.set(Calendar.MINUTE, minute);
            }
        });
        picker.show(getSupportFragmentManager(), "datetimepickerdialog");
    }

    /**
     * The old marker is removed first, so each endpoint has at most one marker.
     */
    private void updateMarker(LatLng location, int type) {
        if (type == TripEndpoint.START.getValue()) {
            if (startMarker != null) {
                startMarker.remove();
            }
            if (location != null) {
                startMarker = addMarker(location, R.drawable.map_marker_start);
            }
        } else {
            if (endMarker != null) {
                endMarker.remove();
            }
            if (location != null) {
                endMarker = addMarker(location, R.drawable.map_marker_end);
            }
        }
    }

    private void updateCenterMarker(int type) {
        centerMarkerImage.setImageResource(type == TripEndpoint.START.getValue() ?
                R.drawable.map_marker_start : R.drawable.map_marker_end);
    }

    /**
     * Called when a lookup ends. It always hides that endpoint's progress bar and shows the clear
     * button only if the endpoint now has an address.
     */
    public void updateClearButton(int type) {
        if (type == TripEndpoint.START.getValue()) {
            removeStartButton.setVisibility(TextUtils.isEmpty(startAddress) ?
                    View.GONE : View.VISIBLE);
            startProgressBar.setVisibility(View.GONE);
        } else {
            removeEndButton.setVisibility(TextUtils.isEmpty(endAddress) ?
                    View.GONE : View.VISIBLE);
            endProgressBar.setVisibility(View.GONE);
        }
    }

    private void showJourneyButton() {
        journeyFab.show();
    }

    private void hideJourneyButton() {
        journeyFab.hide();
    }

    /**
     * getMapAsync calls onMapReady once the map can be used; any exception here is printed and
     * swallowed.
     */
    public void loadMap() {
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
        // The flag is reset so that the idle caused by animateCamera is skipped, which stops a
        // lookup from replacing the address just returned. A missing "is_start" extra defaults to
        // start. The endpoint is applied only when the map is ready, the location is non-null and
        // the address is non-empty.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            cameraIdleFlag = false;
            int type = data.getIntExtra("is_start", TripEndpoint.START.getValue());
            LatLng location = data.getParcelableExtra("location");
            String address = data.getStringExtra("address");
            journeyTime = (Calendar) data.getSerializableExtra("s_date");
            timeTextView.setText(data.getStringExtra("adtime"));
            if (googleMap != null && location != null && !TextUtils.isEmpty(address)) {
                setLocation(location, address, type);
                setAddressText(address, type);
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(
                        location, googleMap.getCameraPosition().zoom)));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued lookups so that none starts after the activity is destroyed.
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
            int styleId = AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json;
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, styleId));
            googleMap.setIndoorEnabled(false);
            this.googleMap = googleMap;
            if (prefs.getBoolean("show_satellite_map", false)) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // The blue location dot is enabled when fine or coarse location is granted; the
            // built-in location button stays hidden.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setOnCameraIdleListener(this::onCameraIdle);
            googleMap.setOnCameraMoveStartedListener(this::onCameraMoveStarted);

            // With a preset start, the camera moves to the end if one exists, otherwise to the
            // start, and keeps the current zoom. With only an end, its marker is added and
            // drawRoute hides the button, but the camera stays where it is.
            if (startLocation != null) {
                updateMarker(startLocation, TripEndpoint.START.getValue());
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(
                        endLocation == null ? startLocation : endLocation, googleMap.getCameraPosition().zoom)));
            }
            if (endLocation != null) {
                updateMarker(endLocation, TripEndpoint.END.getValue());
                drawRoute();
            }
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

    /**
     * The fragment is resumed before super.onResume, the reverse of the order used in onPause.
     */
    @Override
    public void onResume() {
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    /**
     * While a lookup runs, the spinner takes the place of that endpoint's clear button.
     */
    public void showProgress(int type) {
        if (type == TripEndpoint.START.getValue()) {
            removeStartButton.setVisibility(View.GONE);
            startProgressBar.setVisibility(View.VISIBLE);
        } else {
            removeEndButton.setVisibility(View.GONE);
            endProgressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Passes a weak reference so the background lookup does not keep a finished activity alive.
     */
    private void startReverseGeocode(LatLng latLng) {
        new ReverseGeocodeTask(new WeakReference<PickFromMapActivity>(this),
                latLng).execute();
    }

    // Looks up the address at the map centre and applies it to the pending endpoint
    private static class ReverseGeocodeTask extends AsyncTaskRunner<String> {

        private LatLng location;
        private WeakReference<PickFromMapActivity> activityRef;
        /**
         * Set once in the constructor, so the result goes to the endpoint that was pending when
         * the lookup began, even if that changes before it finishes.
         */
        private int locationType;

        ReverseGeocodeTask(WeakReference<PickFromMapActivity> activityRef, LatLng location) {
            this.activityRef = activityRef;
            this.location = location;
            if (activityRef != null) {
                locationType = activityRef.get().getPendingLocationType();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().showProgress(locationType);
            }
        }

        @Override
        protected String doInBackground() {
            try {
                if (activityRef.get() != null) {
                    Context context = activityRef.get();
                    return TransitUtils.reverseGeocode(context, location.latitude, location.longitude);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String address) {
            // The spinner is hidden in every case; an empty address leaves the endpoint and its
            // text unchanged.
            super.onPostExecute(address);
            if (activityRef.get() != null) {
                activityRef.get().updateClearButton(locationType);
                if (TextUtils.isEmpty(address)) {
                    return;
                }
                activityRef.get().setLocation(location, address, locationType);
                activityRef.get().setAddressText(address, locationType);
            }
        }
    }
}
