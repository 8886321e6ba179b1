/*
 * Lets the user pick a trip's start and end by panning a map under a fixed center pin, then opens
 * the journey planner with both points. When the camera settles, a 2-second delayed reverse
 * geocode of the map center fills whichever endpoint getLocationType reports as missing, start
 * first. That endpoint is captured when the geocode task is built, and each result flows through
 * setLocation and setAddressText. These update the shared start/end fields, the pin image, the
 * markers, the straight line and the journey button together. The chosen time and journey type are
 * kept in selectedTime and journeyType and passed on with the coordinates.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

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

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Constants;
import app.dortenex.JourneyType;
import app.dortenex.TransitUtils;
import app.dortenex.TripEndpoint;
import app.ui.dialog.DateTimePickerDialog;

/**
 * Implements OnMapReadyCallback so that loadMap can hand this activity to getMapAsync, and
 * onMapReady then finishes map setup; prefs and setCurrentScreenName come from BaseMapConnection.
 */
public class PickFromMapActivityV2 extends BaseMapConnection implements OnMapReadyCallback {

    /**
     * Image fixed over the map center; its drawable switches between the start and end markers to
     * show which endpoint the next geocoded address will fill.
     */
    private ImageView mapCenterPin;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs; the geocode runnable and createMarker dereference it.
     */
    private GoogleMap map;
    private FloatingActionButton journeyButton;
    /**
     * A null location means that endpoint is unset; only when both are non-null are the line and
     * the journey button shown.
     */
    private LatLng startLocation, endLocation;
    /**
     * Empty or null addresses count as unset in getLocationType even if the matching LatLng is
     * present.
     */
    private String startAddress, endAddress;
    private TextView startAddressText, endAddressText;
    private ImageView removeStartButton, removeEndButton;
    private ProgressBar startProgressBar, endProgressBar;
    /**
     * Mutated in place by the date-time dialog listener, and replaced with the current time
     * whenever the choice falls back to Now.
     */
    private Calendar selectedTime;
    private JourneyType journeyType = JourneyType.NOW;
    private TextView timeText;
    /**
     * originMarker serves the HOME, WORK and START types; destinationMarker serves every other
     * type.
     */
    private Marker originMarker, destinationMarker;
    private Polyline routeLine;
    /**
     * Starts false so the first camera idle, which comes from the initial camera placement,
     * triggers no geocode; onActivityResult resets it for the same reason.
     */
    private boolean cameraChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view by id.
        setContentView(R.layout.activity_pick_from_map_v2);
        setCurrentScreenName(PickFromMapActivityV2.class.getSimpleName());
        selectedTime = Calendar.getInstance();

        // initViews must run before readIntentExtras, which writes to the text views, buttons and
        // pin it looks up.
        initViews();
        loadMap();
        readIntentExtras(getIntent());
    }

    /**
     * Read bundle extras
     */
    private void readIntentExtras(Intent intent) {
        // is_start only picks the title; without it the title stays the generic pick-location text
        // set in initViews.
        if (intent.hasExtra("is_start")) {
            TextView txtTitle = findViewById(R.id.txtTitle);
            if (intent.getBooleanExtra("is_start", false)) {
                txtTitle.setText(R.string.start_location);
            } else {
                txtTitle.setText(R.string.end_location);
            }
        }
        // When both endpoints arrive together, the pin is not updated here and keeps its layout
        // image.
        if (intent.hasExtra("start_location") && intent.hasExtra("end_location")) {
            startLocation = intent.getParcelableExtra("start_location");
            startAddress = intent.getStringExtra("start_address");
            startAddressText.setText(startAddress);

            endLocation = intent.getParcelableExtra("end_location");
            endAddress = intent.getStringExtra("end_address");
            endAddressText.setText(endAddress);
        } else {
            // Example: only a start with a non-empty address → getLocationType returns END, so the
            // pin shows the end marker and the next geocode fills the end.
            if (intent.hasExtra("start_location")) {
                startLocation = intent.getParcelableExtra("start_location");
                startAddress = intent.getStringExtra("start_address");
                startAddressText.setText(startAddress);
                setMarkerIcon(getLocationType());
            }

            if (intent.hasExtra("end_location")) {
                endLocation = intent.getParcelableExtra("end_location");
                endAddress = intent.getStringExtra("end_address");
                endAddressText.setText(endAddress);
                setMarkerIcon(getLocationType());
            }
        }

        // Replaces the default current time from onCreate; the dialog and the planner extras later
        // use this instance.
        if (intent.hasExtra("s_date")) {
            selectedTime = (Calendar) intent.getSerializableExtra("s_date");
        }
        if (intent.hasExtra("adtime")) {
            timeText.setText(intent.getStringExtra("adtime"));
        }

        // Remove buttons are shown only for endpoints whose address text is non-empty.
        removeStartButton.setVisibility(TextUtils.isEmpty(startAddress) ? View.GONE : View.VISIBLE);
        removeEndButton.setVisibility(TextUtils.isEmpty(endAddress) ? View.GONE : View.VISIBLE);
    }

    /**
     * Decides which endpoint the next geocoded address fills: START if start is unset, else END if
     * end is unset, else BOTH. Callers compare only against START, so BOTH behaves like END.
     * Example: both set → BOTH → a new geocode overwrites the end.
     */
    private int getLocationType() {
        if(startLocation == null || TextUtils.isEmpty(startAddress)){
            return TripEndpoint.START.getValue();
        }
        if(endLocation == null || TextUtils.isEmpty(endAddress)){
            return TripEndpoint.END.getValue();
        } else{
            return TripEndpoint.BOTH.getValue();
        }
    }

    /**
     * Set up map
     */
    private void setupMapFragment() {
        // Builds the map fragment once, with its initial camera on Constants.londonCenter at zoom
        // 13.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (mapFragment == null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(Constants.londonCenter)
                    .zoom(13)
                    .build();
            GoogleMapOptions options = new GoogleMapOptions()
                    .camera(cameraPosition);
            mapFragment = SupportMapFragment.newInstance(options);
            fragmentManager.beginTransaction().replace(R.id.map_pick_location, mapFragment).commit();
            // commit() is asynchronous; executing pending transactions attaches the fragment right
            // away, before loadMap calls getMapAsync on it.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Initialize views
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.pick_location);

        mapCenterPin = findViewById(R.id.imgMapCenter);
        journeyButton = findViewById(R.id.fabJourney);
        journeyButton.setOnClickListener(view -> openJourneyPlanner(view));

        startAddressText = findViewById(R.id.txtStartAddress);
        endAddressText = findViewById(R.id.txtEndAddress);

        removeStartButton = findViewById(R.id.imgRemoveStart);
        removeStartButton.setOnClickListener(view -> onRemoveStartClicked(view));

        removeEndButton = findViewById(R.id.imgRemoveEnd);
        removeEndButton.setOnClickListener(view -> onRemoveEndClicked(view));

        startProgressBar = findViewById(R.id.searchProgressBarStart);
        endProgressBar = findViewById(R.id.searchProgressBarEnd);

        LinearLayout llSetTime = findViewById(R.id.llSetTime);
        // Makes the time row visible; tapping it opens the Now/Arrival/Departure popup.
        llSetTime.setVisibility(View.VISIBLE);
        llSetTime.setOnClickListener(view -> showTimeMenu(view));

        timeText = findViewById(R.id.txtSetTime);
    }

    private void openJourneyPlanner(View view) {
        // Does nothing until both endpoints are set, which is also when drawRoute shows the
        // button.
        if (startLocation != null && endLocation != null) {
            Intent intent = new Intent(PickFromMapActivityV2.this, JourneyPlannerListActivityVersion2.class);
            intent.putExtra("start", startAddress);
            intent.putExtra("end", endAddress);
            intent.putExtra("sLat", startLocation.latitude);
            intent.putExtra("sLng", startLocation.longitude);
            intent.putExtra("dLat", endLocation.latitude);
            intent.putExtra("dLng", endLocation.longitude);
            intent.putExtra("journeyType", journeyType);
            intent.putExtra("time", selectedTime);
            startActivity(intent);
            // Opens the planner without a transition animation; finish() drops this picker from
            // the back stack.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Clearing the start makes getLocationType return START again, so the pin shows the start
     * marker and the next geocode refills the start.
     */
    private void onRemoveStartClicked(View view) {
        clearStartLocation();
        startAddressText.setText("");
        removeStartButton.setVisibility(View.GONE);
    }

    private void onRemoveEndClicked(View view) {
        clearEndLocation();
        endAddressText.setText("");
        removeEndButton.setVisibility(View.GONE);
    }


    public void loadMap() {
        // Any exception is printed and swallowed, leaving map null; features that need the map
        // then do not run.
        try {
            if (mapFragment == null) {
                setupMapFragment();
            }
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCameraIdle() {
        // Debounces geocoding. Each idle posts the runnable 2 s ahead, and a new move cancels it.
        // Example: pan, pause 1 s, pan again, stop → only the final rest produces a geocode. The
        // first idle is skipped and only arms the flag.
        if (cameraChanged) {
            geocodeHandler.postDelayed(reverseGeocodeRunnable, 2000);
        }
        cameraChanged = true;
    }

    private void onCameraMoveStarted(int reason) {
        if (cameraChanged) {
            // Clears every pending message on this handler, which holds only the geocode runnable.
            geocodeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Bound to the main looper, so the runnable reads the map on the UI thread.
     */
    private Handler geocodeHandler = new Handler(Looper.getMainLooper());
    private Runnable reverseGeocodeRunnable = new Runnable() {
        @Override
        public void run() {
            // Geocodes the point under the center pin. map is non-null here because only the
            // camera listeners post this, and onMapReady registers them after assigning map.
            reverseGeocode(map.getCameraPosition().target);
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMapInstance) {
        if(googleMapInstance != null){
            // The style follows the app's night-mode setting.
            int resource = AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json;
            MapStyleOptions mapStyle = MapStyleOptions.loadRawResourceStyle(this, resource);
            googleMapInstance.setMapStyle(mapStyle);

            googleMapInstance.setIndoorEnabled(false);
            this.map = googleMapInstance;
            // prefs is inherited; the satellite preference switches to the hybrid type, otherwise
            // the normal type is used.
            if (prefs.getBoolean("show_satellite_map", false)) {
                googleMapInstance.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMapInstance.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            // The my-location layer is enabled when fine or coarse location is granted.
            if (ContextCompat.checkSelfPermission(PickFromMapActivityV2.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(PickFromMapActivityV2.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMapInstance.setMyLocationEnabled(true);
            }
            // The blue location dot may show, but the built-in my-location button and map toolbar
            // stay hidden.
            googleMapInstance.getUiSettings().setMyLocationButtonEnabled(false);
            googleMapInstance.getUiSettings().setMapToolbarEnabled(false);
            googleMapInstance.setOnCameraIdleListener(() -> onCameraIdle());
            googleMapInstance.setOnCameraMoveStartedListener(reason -> onCameraMoveStarted(reason));

            // Places the start marker, then centers on the end if present, else the start, at the
            // current zoom. Example: both extras given → the camera moves to the end.
            if (startLocation != null) {
                updateMarker(startLocation, TripEndpoint.START.getValue());
                LatLng location = endLocation != null ? endLocation : startLocation;
                googleMapInstance.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(location, googleMapInstance.getCameraPosition().zoom)));
            }
            // drawRoute also shows the journey button once both endpoints exist; with only an end
            // set it keeps the button hidden.
            if (endLocation != null) {
                updateMarker(endLocation, TripEndpoint.END.getValue());
                drawRoute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the picker.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 1 are applied.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Stops the idle that follows the camera animation below from geocoding and
            // overwriting the returned address.
            cameraChanged = false;
            // The endpoint type comes back as an int under "is_start", defaulting to START.
            int locationType = data.getIntExtra("is_start", TripEndpoint.START.getValue());
            LatLng latLng = data.getParcelableExtra("location");
            String address = data.getStringExtra("address");
            // Time and label are updated even when the location part below is skipped.
            selectedTime = (Calendar) data.getSerializableExtra("s_date");
            timeText.setText(data.getStringExtra("adtime"));
            // The location is applied only when the map is ready, a point is returned and the
            // address is non-empty.
            if (map != null && latLng != null && !TextUtils.isEmpty(address)) {
                setLocation(latLng, address, locationType);
                setAddressText(address, locationType);
                map.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom)));
            }
        }
    }

    private boolean onTimeOptionSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Arrival and departure only open the dialog; journeyType changes when the dialog is
            // confirmed.
            case R.id.action_arrival:
                showDateTimePicker(JourneyType.ARRIVAL);
                break;
            case R.id.action_dept:
                showDateTimePicker(JourneyType.DEPARTURE);
                break;
            case R.id.action_now:
                journeyType = JourneyType.NOW;
                timeText.setText(R.string.now);
                selectedTime = Calendar.getInstance();
                break;
        }
        // Returning true marks the click as handled for every item.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            // Each lifecycle callback is forwarded to the map fragment that this activity created.
            mapFragment.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending geocode so the runnable cannot fire after the activity is destroyed.
        geocodeHandler.removeCallbacksAndMessages(null);
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    private void hideJourneyButton() {
        journeyButton.hide();
    }

    private void showJourneyButton() {
        journeyButton.show();
    }

    /**
     * Swaps that side's remove button for its spinner while the address loads; any type other than
     * START is treated as the end side.
     */
    public void showAddressProgress(int locationType) {
        if (locationType == TripEndpoint.START.getValue()) {
            removeStartButton.setVisibility(View.GONE);
            startProgressBar.setVisibility(View.VISIBLE);
        } else {
            removeEndButton.setVisibility(View.GONE);
            endProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the spinner and brings the remove button back only if that side now has an address.
     */
    public void showAddressState(int locationType) {
        if (locationType == TripEndpoint.START.getValue()) {
            removeStartButton.setVisibility(TextUtils.isEmpty(startAddress) ? View.GONE : View.VISIBLE);
            startProgressBar.setVisibility(View.GONE);
        } else {
            removeEndButton.setVisibility(TextUtils.isEmpty(endAddress) ? View.GONE : View.VISIBLE);
            endProgressBar.setVisibility(View.GONE);
        }
    }

    private void reverseGeocode(final LatLng latLng) {
        // The task holds a weak reference, so a pending lookup does not keep the activity
        // reachable.
        new ReverseGeocodeTask(new WeakReference<>(this), latLng).execute();
    }

    /**
     * Reverse geocodes one point. The endpoint it fills is fixed at construction, so the result
     * goes to the endpoint that was missing when the lookup began.
     */
    private static class ReverseGeocodeTask extends AsyncTaskRunner<String>{

        private WeakReference<PickFromMapActivityV2> activityRef;
        private LatLng location;
        private int locationType;

        ReverseGeocodeTask(WeakReference<PickFromMapActivityV2> reference, LatLng location){
            activityRef = reference;
            this.location = location;
            if(activityRef != null){
                locationType = activityRef.get().getLocationType();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each step rechecks the reference, because the activity may be gone by the time the
            // step runs.
            if(activityRef.get() != null){
                activityRef.get().showAddressProgress(locationType);
            }
        }

        @Override
        protected String doInBackground() {
            // Returns "" on failure or once the activity is gone. onPostExecute then leaves the
            // endpoint as it was.
            String address = "";
            try {
                if(activityRef.get() != null){
                    Context context = activityRef.get();
                    address = TransitUtils.reverseGeocode(context, location.latitude, location.longitude);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return address;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(activityRef.get() != null){
                // This hides the progress bar. An empty address is not applied.
                activityRef.get().showAddressState(locationType);
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                // setLocation runs first so the fields, pin, line and marker reflect the new
                // address. Example: a start captured as missing → the start is filled and the pin
                // switches to the end marker.
                activityRef.get().setLocation(location,s, locationType);
                activityRef.get().setAddressText(s, locationType);
            }
        }
    }

    private void clearStartLocation() {
        // Removes the line before clearing; drawRoute then hides the journey button, and
        // updateMarker removes the origin marker without adding a new one.
        if (routeLine != null) {
            routeLine.remove();
        }
        setLocation(null, null, TripEndpoint.START.getValue());
    }

    private void clearEndLocation() {
        if (routeLine != null) {
            routeLine.remove();
        }
        setLocation(null, null, TripEndpoint.END.getValue());
    }

    /**
     * Order matters. The fields change first, so the next getLocationType call, and from it the
     * pin, reflect the new state. drawRoute then updates the line and button, and updateMarker the
     * marker. A null latLng clears that endpoint.
     */
    private void setLocation(LatLng latLng, String address, int locationType) {
        if (locationType == TripEndpoint.START.getValue()) {
            startLocation = latLng;
            startAddress = address;
        } else {
            endLocation = latLng;
            endAddress = address;
        }

        setMarkerIcon(getLocationType());
        drawRoute();
        updateMarker(latLng, locationType);
    }

    private void setAddressText(String address, int locationType) {
        if (locationType == TripEndpoint.START.getValue()) {
            startAddressText.setText(address);
            // The remove button is shown here without checking the address, so callers pass only
            // non-empty addresses.
            removeStartButton.setVisibility(View.VISIBLE);
        } else {
            endAddressText.setText(address);
            removeEndButton.setVisibility(View.VISIBLE);
        }
    }

    private void setMarkerIcon(int locationType) {
        // Only START shows the start pin; END and BOTH show the end pin.
        mapCenterPin.setImageResource(locationType == TripEndpoint.START.getValue() ?
                R.drawable.map_marker_start : R.drawable.map_marker_end);
    }

    /**
     * Draws a straight two-point line between the endpoints, replacing any earlier one, and
     * toggles the journey button. Exceptions are printed and swallowed.
     */
    private void drawRoute() {
        try {
            if (startLocation != null && endLocation != null) {
                if (routeLine != null) {
                    routeLine.remove();
                }
                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.add(startLocation, endLocation);
                rectOptions.color(ContextCompat.getColor(this, R.color.colorAccentRed));
                // Get back the mutable Polyline
                if (map != null) {
                    routeLine = map.addPolyline(rectOptions);
                }
                // The button is shown even if map is still null and no line was drawn.
                showJourneyButton();
            } else {
                hideJourneyButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the journey time options menu
     */
    private void showTimeMenu(View v) {
        PopupMenu menu = new PopupMenu(this, v);
        menu.getMenuInflater().inflate(R.menu.menu_journey_time, menu.getMenu());
        menu.setGravity(Gravity.CENTER);
        menu.setOnMenuItemClickListener(item -> onTimeOptionSelected(item));

        // Titles are recolored for contrast: white text in night mode, black otherwise, applied
        // through an HTML font tag.
        String color = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";

        // Titles are set by position, so items 0, 1 and 2 of the menu resource must be Now,
        // Arrival and Departure in that order.
        menu.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + color + "'>" + getString(R.string.now) + "</font>"));
        menu.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + color + "'>" + getString(R.string.set_arrival_time) + "</font>"));
        menu.getMenu().getItem(2).setTitle(TransitUtils.fromHtml("<font color='" + color + "'>" + getString(R.string.set_departure_time) + "</font>"));
        menu.show();
    }

    @TargetApi(11)
    private void showDateTimePicker(final JourneyType journeyType) {
        // The dialog starts from selectedTime, and its change callbacks below edit that same
        // Calendar while the user scrolls.
        DateTimePickerDialog datetimePickerDialog = DateTimePickerDialog.newInstance(selectedTime);
        datetimePickerDialog.setListener(new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // A time earlier than now falls back to Now with a toast. Example: picking 08:00
                // when it is 09:15 the same day resets the choice.
                if (Calendar.getInstance().after(selectedTime)) {
                    PickFromMapActivityV2.this.journeyType = JourneyType.NOW;
                    timeText.setText(R.string.now);
                    selectedTime = Calendar.getInstance();
                    Toast.makeText(PickFromMapActivityV2.this, R.string.val_past_time, Toast.LENGTH_LONG).show();
                } else {
                    PickFromMapActivityV2.this.journeyType = journeyType;

                    // Formats the label as abbreviated month, day, then 24-hour time, prefixed
                    // "Depart : " or "Arrive : " by the type passed in.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                    String date = sdf.format(new Date(selectedTime.getTimeInMillis()));

                    String timeType = "Depart : ";
                    if (journeyType == JourneyType.ARRIVAL) {
                        timeType = "Arrive : ";
                    }
                    timeText.setText(timeType + date);
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // Cancel resets to now, discarding any edits the change callbacks already made to
                // selectedTime.
                PickFromMapActivityV2.this.journeyType = JourneyType.NOW;
                timeText.setText(R.string.now);
                selectedTime = Calendar.getInstance();
            }

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selectedTime.set(Calendar.MINUTE, minute);
            }

            @Override
            public void onDayChanged(NumberPicker picker, int oldVal, int newVal, ArrayList<Calendar> dates) {
                // The picker's current value indexes the dialog's date list; only day, month and
                // year are copied, so the chosen hour and minute stay.
                Calendar calendar = dates.get(picker.getValue());
                selectedTime.set(Calendar.DATE, calendar.get(Calendar.DATE));
                selectedTime.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                selectedTime.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            }
        });
        datetimePickerDialog.show(getSupportFragmentManager(), "datetimepickerdialog");
    }

    private void updateMarker(LatLng location, int locationType) {
        // HOME, WORK and START all replace originMarker with different icons; any other type
        // replaces destinationMarker. A null location only removes the old marker.
        if (locationType == TripEndpoint.HOME.getValue()) {
            if (originMarker != null) {
                originMarker.remove();
            }
            if (location != null)
                originMarker = createMarker(location, R.drawable.home_pin);
        } else if (locationType == TripEndpoint.WORK.getValue()) {
            if (originMarker != null) {
                originMarker.remove();
            }
            if (location != null)
                originMarker = createMarker(location, R.drawable.work_pin);
        } else if (locationType == TripEndpoint.START.getValue()) {
            if (originMarker != null) {
                originMarker.remove();
            }
            if (location != null)
                originMarker = createMarker(location, R.drawable.map_marker_start);
        } else {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (location != null)
                destinationMarker = createMarker(location, R.drawable.map_marker_end);
        }
    }

    /**
     * Requires map to be non-null; the markers carry an empty title and snippet.
     */
    private Marker createMarker(LatLng latLng, @DrawableRes int drawable) {
        return map.addMarker(new MarkerOptions().title("").snippet("")
                .position(latLng).icon(BitmapDescriptorFactory.fromResource(drawable)));
    }
}
