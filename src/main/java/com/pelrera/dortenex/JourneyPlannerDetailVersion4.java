/*
 * Shows one planned public-transport journey: start and end names, clock times, duration, fare, a
 * row of step icons and an expandable list of legs, with an optional map above them. Journey data
 * comes from the launching intent or from saved preferences, and a preference can hide the map.
 * When the map is shown, onMapReady adds the start and end markers, and once tiles load drawRoutes
 * adds a pair of markers and a coloured path for each leg, plus gray links between legs. Tapping a
 * step icon moves the camera to that leg and scrolls the list to it, and the collapsing app bar
 * refits the camera to the start and end points as it changes state.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyRouteData;
import com.pelrera.dortenex.models.JourneyRouteTypeData;
import com.pelrera.dortenex.views.ExpandListView;

import app.ui.JourneyRouteAdapter2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.dortenex.AppBarStateListener;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

/**
 * Map data is shared through fields: loadJourneyData fills journey and the endpoints, onMapReady
 * fills googleMap, and the drawing methods read both.
 */
public class JourneyPlannerDetailVersion4 extends BaseMapConnection implements OnMapReadyCallback {
    /**
     * Width in pixels of each coloured route line; the gray outline in drawRoutePath is drawn 2
     * wider, so 11 gives 13.
     */
    private int polylineWidth = 11;
    /**
     * Stays null until onMapReady runs, and is never set when the map is hidden, so map methods
     * check it before use.
     */
    private GoogleMap googleMap;
    private Toolbar toolbar;
    private Journey journey;
    private String startName;
    private String endName;
    private LatLng startLatLng;
    private LatLng endLatLng;

    private ExpandListView expandList;
    private SupportMapFragment mapFragment;
    private TextView titleView;
    /**
     * Read from the hide_map preference in onCreate before setupToolbar, which chooses the toolbar
     * and app bar layout from it.
     */
    private boolean hideMap;
    private TextView clockTimeView;

    /**
     * Sets the map padding so the camera fits the start and end points between a top and bottom
     * band of the given pixel size. The same padding stays in effect for later camera moves until
     * it is set again.
     */
    private void fitBounds(int padding) {
        try {
            if (googleMap != null) {
                // This replaces the top-only padding set in onMapReady; left and right stay at
                // zero.
                googleMap.setPadding(0, padding, 0, padding);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(startLatLng);
                builder.include(endLatLng);
                LatLngBounds bounds = builder.build();
                // Zero extra padding here because the map padding set above already keeps the
                // points clear of the app bar.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                googleMap.animateCamera(cu);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses a map fragment already attached to the container, for example after the activity is
     * recreated, and only creates and commits a new one when none is found, so two maps are never
     * stacked.
     */
    private void initMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map_journey_planner);
        // A null result also covers the first launch, when the container holds no fragment yet.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.map_journey_planner, mapFragment)
                    .commit();
        }
    }

    /**
     * Must run before loadJourneyData, which writes to clockTimeView and relies on this.toolbar
     * and titleView being set for the app bar listener.
     */
    private void setupToolbar() {
        clockTimeView = findViewById(R.id.txtClockTime);
        // With the map shown, the main toolbar sits over the map and the map-hidden toolbar is
        // removed. Otherwise the map-hidden toolbar, with its own title text, becomes the action
        // bar.
        if (!hideMap) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            final Toolbar visibilityToolbar = findViewById(R.id.toolbarMapHidden);

            this.toolbar = toolbar;

            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);
            visibilityToolbar.setVisibility(View.GONE);
        } else {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            final Toolbar visibilityToolbar = findViewById(R.id.toolbarMapHidden);

            this.toolbar = visibilityToolbar;

            this.toolbar.setTitle("");
            TextView txtHiddenTitle = findViewById(R.id.txtHiddenTitle);
            txtHiddenTitle.setText(R.string.journey_planner_details);
            setSupportActionBar(this.toolbar);
            this.toolbar.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FloatingActionButton fabButton = findViewById(R.id.fabJourney);
        // The button opens the route screen only once journey and both endpoints are known.
        fabButton.setOnClickListener(this::openRouteActivity);

        titleView = findViewById(R.id.txtTitle);
        try {
            AppBarLayout appBar = findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            // A fresh Behavior replaces the one from the layout so the drag callback below can be
            // installed.
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // Keep the app bar from being dragged by touch
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);

            if (!hideMap) {
                final CoordinatorLayout coordinatorLay = findViewById(R.id.clMap);
                // Deferred with post so it runs after the app bar has been measured; in onCreate
                // its height would still be zero and nothing would scroll.
                appBar.post(() -> nudgeAppBar(appBar, behavior, coordinatorLay));
            }

            // With no map, the app bar is collapsed and given zero height so the journey details
            // fill the screen.
            if (hideMap) {
                appBar.setExpanded(false);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
                layoutParams.height = 0;
                appBar.setLayoutParams(layoutParams);
            }
            // The listener reads the field toolbar, so with the map hidden it styles the
            // map-hidden toolbar. COLLAPSED shows the text title over a transparent bar, and the
            // other states hide it and refit the camera.
            appBar.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    if (state == State.COLLAPSED) {
                        titleView.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundColor(ContextCompat.getColor(JourneyPlannerDetailVersion4.this, android.R.color.transparent));
                    } else {
                        if (state == State.EXPANDED) {
                            titleView.setVisibility(View.GONE);
                            toolbar.setBackgroundResource(R.drawable.gradient);
                            // The fully expanded state pads by 20dp converted to pixels. Any
                            // in-between state uses the dimension resource in pixels instead.
                            int padding = (int) TransitUtils.dpToPx(JourneyPlannerDetailVersion4.this, 20);
                            fitBounds(padding);
                        } else {
                            titleView.setVisibility(View.GONE);
                            toolbar.setBackgroundResource(R.drawable.gradient);
                            // getDimension returns pixels, which is the unit fitBounds
                            // expects. For example, 24dp at density 3.0 gives 72.
                            int padding = (int) getResources().getDimension(R.dimen.journey_map_bound_padding);
                            fitBounds(padding);
                        }
                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extras use the same keys that loadJourneyData reads, so the route screen receives the
     * journey in the form this screen accepts.
     */
    private void openRouteActivity(View view) {
        if (startLatLng != null && endLatLng != null && journey != null) {
            Intent intent2 = new Intent(this, JourneyRouteActivity.class);
            intent2.putExtra("start", startName);
            intent2.putExtra("end", endName);
            intent2.putExtra("sLat", startLatLng.latitude);
            intent2.putExtra("sLng", startLatLng.longitude);
            intent2.putExtra("dLat", endLatLng.latitude);
            intent2.putExtra("dLng", endLatLng.longitude);
            intent2.putExtra("journey", journey);
            startActivity(intent2);
            // Zero animation resources turn off the transition animation between the two screens.
            overridePendingTransition(0, 0);
        }
    }

    // Scrolls the app bar by half its height so the map starts partly collapsed
    private static void nudgeAppBar(AppBarLayout appBar, AppBarLayout.Behavior behavior, CoordinatorLayout coordinatorLay) {
        behavior.onNestedPreScroll(coordinatorLay, appBar, null, 0, appBar.getHeight() / 2, new int[2], 0);
    }

    /**
     * Runs from the map-loaded callback set in addEndpointMarkers, so googleMap is already set.
     * Legs are drawn in list order, and each one after the first is joined to the previous leg by
     * a gray link.
     */
    private void drawRoutes() {
        try {
            // Same pixel padding as the partial app bar state. If the resource lookup throws, a
            // fixed 75 is used instead.
            int padding = (int) getResources().getDimension(R.dimen.journey_map_bound_padding);
            fitBounds(padding);
        } catch (Exception ex) {
            fitBounds(75);
        }

        // Each leg gets a marker at its arrival and its departure point, both with the icon for
        // that leg's transport type and night mode, centred on the point by the 0.5 anchor.
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            final JourneyRoute journeyRoute = journey.arrJourneyRoutes.get(i);
            LatLng latLng1 = new LatLng(journeyRoute.arrivalPoint.lat, journeyRoute.arrivalPoint.lon);
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNightMode(this)).marker_drawable))
                    .anchor(0.5f, 0.5f)
                    .position(latLng1));

            LatLng latLng2 = new LatLng(journeyRoute.departurePoint.lat, journeyRoute.departurePoint.lon);
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNightMode(this)).marker_drawable))
                    .anchor(0.5f, 0.5f)
                    .position(latLng2));

            // Leg i is linked from its departure point to the arrival point of leg i - 1, for
            // example leg 2 from its departure back to leg 1's arrival, covering the gap such as a
            // change of stop.
            if (i > 0) {
                ArrayList<LatLng> latLngList = new ArrayList<>();
                JourneyRoute j1 = journey.arrJourneyRoutes.get(i - 1);
                LatLng l1 = new LatLng(journeyRoute.departurePoint.lat, journeyRoute.departurePoint.lon);
                LatLng l2 = new LatLng(j1.arrivalPoint.lat, j1.arrivalPoint.lon);
                latLngList.add(l1);
                latLngList.add(l2);

                PolylineOptions options = new PolylineOptions()
                        .geodesic(true)
                        .width(polylineWidth)
                        .color(TransitUtils.getColorCompat(this, R.color.gray_route))
                        .addAll(latLngList);

                Polyline polyline = googleMap.addPolyline(options);
                polyline.setPoints(latLngList);
            }

            // Legs whose arrPath is null get no coloured path, only their markers and links.
            drawRoutePath(journey.arrJourneyRoutes.get(i), i);
        }
    }

    /**
     * Assumes list positions match leg indexes, so the camera and the expandable list both move to
     * the same leg.
     */
    private void selectRoute(int pos) {
        moveCameraToRoute(pos);
        expandList.smoothScrollToPosition(pos);
    }

    /**
     * Starts from a cleared map so a repeat call does not stack markers or route lines.
     */
    private void addEndpointMarkers() {
        try {
            if (googleMap != null) {
                // clear removes every marker and polyline, including routes from an earlier
                // drawRoutes pass.
                googleMap.clear();

                MarkerOptions mOp = new MarkerOptions();
                mOp.position(startLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start));
                googleMap.addMarker(mOp);

                MarkerOptions mOp1 = new MarkerOptions();
                mOp1.position(endLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end));
                googleMap.addMarker(mOp1);
                // Route drawing waits for the map to finish loading, and drawRoutes first fits the
                // camera to both endpoints.
                googleMap.setOnMapLoadedCallback(() -> drawRoutes());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one clickable icon view per leg to the ConstraintLayout and to the Flow helper, which
     * lays them out in a row. Legs with an empty line name are renamed "walking" in the journey
     * object itself, so later readers such as the adapter see that name too.
     */
    private void buildStepViews(Flow flow, Journey journey, ConstraintLayout cl) {
        String decText = "";
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute route = journey.arrJourneyRoutes.get(i);
            // The id is set together with the name so both fields agree for walking legs.
            if (TextUtils.isEmpty(route.journeyLineIdentifier.name)) {
                route.journeyLineIdentifier.name = "walking";
                route.journeyLineIdentifier.id = "walking";
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            View progressBg = inflater.inflate(R.layout.journey_progress_bg, cl, false);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressBg.setLayoutParams(layoutParams);
            // Flow refers to its views by id, so each inflated view needs a unique id before it is
            // added.
            progressBg.setId(View.generateViewId());
            cl.addView(progressBg);
            // The view must be a child of the ConstraintLayout before Flow can position it.
            flow.addView(progressBg);

            ImageView imgRoute = progressBg.findViewById(R.id.imgTransport);
            ImageView imgWalk = progressBg.findViewById(R.id.imgWalk);
            TextView txtSeparate = progressBg.findViewById(R.id.txtSeparate);
            TextView txtRouteMin = progressBg.findViewById(R.id.txtRouteMin);

            JourneyRouteTypeData data = TransitUtils.getRouteTypeData(route, AppSettings.isNightMode(this));
            // Walking legs show a walk icon and their duration; other legs show only the transport
            // icon.
            boolean isWalking = route.journeyLineIdentifier.name.equalsIgnoreCase("walking");

            imgWalk.setVisibility(isWalking ? View.VISIBLE : View.GONE);
            txtRouteMin.setVisibility(isWalking ? View.VISIBLE : View.GONE);
            txtRouteMin.setText(String.valueOf(route.duration));

            imgRoute.setVisibility(isWalking ? View.GONE : View.VISIBLE);
            imgRoute.setImageResource(data.route_drawable);
            // The separator appears after every icon except the last, so 3 legs show 2 separators.
            txtSeparate.setVisibility(i < journey.arrJourneyRoutes.size() - 1 ? View.VISIBLE : View.GONE);

            final int pos = i;
            // pos is copied into a final local so each listener keeps its own leg index.
            progressBg.setOnClickListener(v -> onStepClicked(pos, v));

            decText = decText.concat("Step ").concat(String.valueOf(i + 1)).concat(" : ").concat(route.summary).concat(". ");
        }
    }

    /**
     * Loads the journey and endpoints, fills the summary views, builds the step row and list, then
     * starts the map unless hidden. Any exception is printed and leaves the rest of the screen
     * unfilled.
     */
    private void loadJourneyData() {
        try {
            // An intent with the journey extra takes priority; without it the last journey saved
            // in preferences is shown.
            if (getIntent().hasExtra("journey")) {
                journey = getIntent().getParcelableExtra("journey");
                startName = getIntent().getStringExtra("start");
                endName = getIntent().getStringExtra("end");
                // Missing coordinate extras default to 0, giving the point at latitude 0 and
                // longitude 0.
                startLatLng = new LatLng(getIntent().getDoubleExtra("sLat", 0), getIntent().getDoubleExtra("sLng", 0));
                endLatLng = new LatLng(getIntent().getDoubleExtra("dLat", 0), getIntent().getDoubleExtra("dLng", 0));
            } else {
                JourneyRouteData data = TransitUtils.loadJourneyData(prefs);
                journey = data.journey;
                startName = data.start;
                endName = data.end;
                startLatLng = new LatLng(data.sLat, data.sLng);
                endLatLng = new LatLng(data.dLat, data.dLng);
            }

            expandList = findViewById(R.id.expanList);

            final TextView txtRoute = findViewById(R.id.txtRoute);
            final TextView txtRouteEnd = findViewById(R.id.txtRouteEnd);
            txtRoute.setSelected(true);
            txtRoute.setText(startName);
            txtRouteEnd.setText(endName);

            try {
                // Times are parsed as London local time, then shown in the device's time zone. For
                // example 08:30:00 becomes 08:30, or 08:30 AM in 12-hour mode, on a device in the
                // same zone. A parse failure leaves the clock text unchanged.
                SimpleDateFormat rd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                rd.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                Date sDate = rd.parse(journey.startDateTime);
                Date aDate = rd.parse(journey.arrivalDateTime);
                // The pattern follows the device's 24-hour setting.
                SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                String st = sdf.format(sDate);
                String at = sdf.format(aDate);
                clockTimeView.setText(st.concat(" - ").concat(at));
                clockTimeView.setContentDescription(st.concat(" - ").concat(at));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final TextView txtJourneyTime = findViewById(R.id.txtJourneyTime);
            txtJourneyTime.setText(String.valueOf(journey.duration));
            txtJourneyTime.setContentDescription(String.valueOf(journey.duration));

            final TextView txtTotalCost = findViewById(R.id.txtTotalCost);
            txtTotalCost.setText(TransitUtils.formatPrice(journey.fareDetails.totalCost));
            txtTotalCost.setContentDescription(TransitUtils.formatPrice(journey.fareDetails.totalCost));

            final LinearLayout llTotalCost = findViewById(R.id.llTotalCost);
            // A cost of zero or less hides the whole fare row, so it cannot be tapped to open fare
            // details.
            llTotalCost.setVisibility(journey.fareDetails.totalCost > 0 ? View.VISIBLE : View.GONE);
            llTotalCost.setOnClickListener(this::openFareDetails);

            final Flow flowSteps = findViewById(R.id.llJourneyStops);
            final ConstraintLayout cl = findViewById(R.id.clJourneyStops);
            buildStepViews(flowSteps, journey, cl);

            LinearLayout llJourneySummary = findViewById(R.id.llJourneySummary);
            String summary = "";
            summary += startName + " to " + endName;
            // Screen readers hear the start and end names, the journey duration, then the min
            // string resource.
            llJourneySummary.setContentDescription(summary + " in " + journey.duration + " " + getString(R.string.min) + ".");

            // When the map is hidden, no map fragment is created and googleMap stays null, so only
            // the steps list is set up.
            boolean hideMapView = prefs.getBoolean("hide_map", false);
            if (hideMapView) {
                setupStepsList();
            } else {
                MapsInitializer.initialize(this);
                initMapFragment();
                loadMapAsync();
                setupStepsList();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one polyline for a leg from its departure point through its path points to its
     * arrival point. The first leg also starts at the journey start and the last leg also ends at
     * the journey end, so the drawn route touches both endpoint markers.
     */
    public void drawRoutePath(JourneyRoute route, int pos) {
        if (route.arrPath != null) {

            ArrayList<LatLng> latLngList = new ArrayList<>();

            // For a one-leg journey both checks pass, giving start, departure, path, arrival and
            // end.
            if (pos == 0)
                latLngList.add(startLatLng);
            latLngList.add(new LatLng(route.departurePoint.lat, route.departurePoint.lon));

            for (int i = 0; i < route.arrPath.size(); i++) {
                latLngList.add(new LatLng(route.arrPath.get(i).latitude, route.arrPath.get(i).longitude));
            }
            latLngList.add(new LatLng(route.arrivalPoint.lat, route.arrivalPoint.lon));

            // Compares with the leg count, so pos must be the leg's index in
            // journey.arrJourneyRoutes.
            if (pos == journey.arrJourneyRoutes.size() - 1)
                latLngList.add(endLatLng);

            // The gray line is 2 pixels wider than the coloured line that follows, leaving a
            // one-pixel gray band on each side of the coloured line.
            PolylineOptions options = new PolylineOptions()
                    .geodesic(true)
                    .width(polylineWidth + 2)
                    .color(TransitUtils.getColorCompat(this, R.color.gray_route))
                    .addAll(latLngList);

            Polyline polyline = googleMap.addPolyline(options);
            polyline.setPoints(latLngList);

            // The colour comes from the leg's transport type and the night mode setting.
            options = new PolylineOptions()
                    .geodesic(true)
                    .width(polylineWidth)
                    .color(TransitUtils.getColorCompat(this, TransitUtils.getRouteTypeData(route, AppSettings.isNightMode(this)).route_color))
                    .addAll(latLngList);

            polyline = googleMap.addPolyline(options);
            polyline.setPoints(latLngList);

        }
    }

    /**
     * Centres the camera at zoom 16 on the first path point of the leg. A leg with a null or empty
     * path, or a pos past the end, is caught and the camera stays where it is.
     */
    public void moveCameraToRoute(int pos) {
        if (googleMap != null) {
            try {
                // Uses arrPath rather than departurePoint, so legs without path data cannot be
                // focused.
                LatLng latLng = new LatLng(journey.arrJourneyRoutes.get(pos).arrPath.get(0).latitude,
                        journey.arrJourneyRoutes.get(pos).arrPath.get(0).longitude);
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                googleMap.animateCamera(center);
            } catch (IndexOutOfBoundsException | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Needs journey, startName and endName loaded and expandList found, which loadJourneyData does
     * before calling this.
     */
    public void setupStepsList() {
        JourneyRouteAdapter2 adapter1 = new JourneyRouteAdapter2(this, journey.arrJourneyRoutes, startName, endName);
        expandList.setAdapter(adapter1);
    }

    /**
     * The map arrives later through onMapReady; without a fragment nothing is requested.
     */
    public void loadMapAsync() {
        try {
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * hideMap is read before setupToolbar, and setupToolbar runs before loadJourneyData, which
     * uses the views and toolbar it prepares.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_planner_detail_v4);
        setCurrentScreenName(JourneyPlannerDetailVersion4.class.getSimpleName());

        hideMap = prefs.getBoolean("hide_map", false);

        // The order matters: loadJourneyData writes to clockTimeView, which setupToolbar looks up.
        setupToolbar();
        loadJourneyData();

        logPage(getClass().getSimpleName());
    }

    /**
     * After the activity's own teardown, the map fragment is also told to destroy itself.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapFragment != null)
            mapFragment.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null)
            mapFragment.onLowMemory();
    }

    /**
     * Called once the map fragment has a map. Style, padding, map type, location layer and
     * controls are set first, then addEndpointMarkers draws the markers and arranges for routes to
     * be drawn when the map has loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                this, AppSettings.isNightMode(this) ? R.raw.night_mode_style : R.raw.style_json));
        googleMap.setIndoorEnabled(false);
        this.googleMap = googleMap;
        // Top padding of 56dp keeps map controls below the toolbar until fitBounds sets its own
        // padding.
        int paddingTop = TransitUtils.dpToPx(this, 56);
        googleMap.setPadding(0, paddingTop, 0, 0);
        // Satellite imagery is shown as the hybrid type, which adds road and place labels.
        if (prefs.getBoolean("show_satellite_map", false)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // The location layer is enabled when either permission is granted.
        // setMyLocationEnabled throws SecurityException without location permission.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setMapToolbarEnabled(false);

        // Runs last so googleMap is stored before markers are added.
        addEndpointMarkers();
    }

    /**
     * Home closes this screen; every item is reported as handled, including ones other than home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null)
            mapFragment.onPause();
    }

    /**
     * The fragment is resumed before the activity's own resume, while onPause pauses it after the
     * activity's.
     */
    @Override
    public void onResume() {
        if (mapFragment != null)
            mapFragment.onResume();
        super.onResume();
    }

    /**
     * The clicked view is not used; only the leg index decides what is selected.
     */
    private void onStepClicked(int pos, View v) {
        selectRoute(pos);
    }

    /**
     * Opens the fare breakdown for the loaded journey; the row is only visible when the total cost
     * is above zero.
     */
    private void openFareDetails(View v) {
        FareDetailsActivity.start(this, journey);
    }
}
