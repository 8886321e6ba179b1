/*
 * Shows one planned journey: its clock times, duration, fare, a strip of step icons, an expandable
 * list of legs and, unless the "hide_map" preference is set, a map of the route. onCreate reads
 * that preference, builds the toolbar and app bar through initViews, then calls loadJourneyData.
 * loadJourneyData takes the journey from the intent or from preferences, fills the views, and may
 * attach a map fragment and request the map. onMapReady styles the map and places the end markers.
 * drawRoutes then waits for the map to finish loading before it draws every leg. The journey, the
 * two end points and the map object are shared by all of these steps.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyRouteData;
import com.pelrera.dortenex.models.JourneyRouteTypeData;
import com.pelrera.dortenex.views.ExpandListView;

import app.ui.JourneyRouteAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.dortenex.AppBarStateListener;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class JourneyPlannerDetailVersion3 extends BaseMapConnection implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs. fitMapBounds, addMapMarkers and moveCameraToRoute check
     * it, while drawRoutes and drawRouteSegment are reached only through the map-loaded callback.
     */
    private GoogleMap map;
    private TextView clockTimeText;
    private Journey journey;
    private ExpandListView routesList;
    /**
     * Read once in onCreate, before initViews, which uses it to choose the toolbar and to collapse
     * the app bar.
     */
    private boolean hideMap;

    private SupportMapFragment mapFragment;
    /**
     * Set in loadJourneyData. When an intent extra is missing, its coordinate defaults to 0.
     */
    private LatLng startLatLng, endLatLng;
    private String startName, endName;
    /**
     * Polyline width in pixels. drawRouteSegment draws a gray underlay 2 wider, 13 px, beneath
     * each colored 11 px line.
     */
    private int routeWidth = 11;
    /**
     * Points at whichever toolbar initViews made visible, so the offset listener recolors the one
     * on screen.
     */
    private Toolbar toolbar;
    private TextView titleText;

    /**
     * Frames only the journey's start and end points, not the intermediate legs. The padding is
     * applied through setPadding, top and bottom, so the bounds update itself uses 0. Any
     * exception, such as one thrown when the map has not been laid out yet, is printed and the
     * camera stays where it was.
     */
    private void fitMapBounds(int padding) {
        try {
            if (map != null) {
                // This replaces the 56dp top padding that onMapReady set.
                map.setPadding(0, padding, 0, padding);
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boundsBuilder.include(startLatLng);
                boundsBuilder.include(endLatLng);

                LatLngBounds bounds = boundsBuilder.build();
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses a map fragment already attached to the container, for example after the activity is
     * recreated, so a second fragment is not stacked on top of it.
     */
    private void addMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_journey_planner);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_journey_planner, mapFragment).commit();
        }
    }

    /**
     * Must run before loadJourneyData, which writes into clockTimeText.
     */
    private void initViews() {
        clockTimeText = findViewById(R.id.txtClockTime);

        // With the map shown, the normal toolbar is used. With it hidden, toolbarMapHidden is
        // used, and its own title text is filled because the app bar is collapsed to zero height.
        if (!hideMap) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Toolbar toolbarHidden = findViewById(R.id.toolbarMapHidden);
            this.toolbar = toolbar;
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbarHidden.setVisibility(View.GONE);
        } else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Toolbar toolbarTransparent = findViewById(R.id.toolbarMapHidden);
            this.toolbar = toolbarTransparent;
            toolbarTransparent.setTitle("");
            TextView txtHiddenTitle = findViewById(R.id.txtHiddenTitle);
            txtHiddenTitle.setText(R.string.journey_planner_details);
            setSupportActionBar(toolbarTransparent);
            toolbarTransparent.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FloatingActionButton fabJourney = findViewById(R.id.fabJourney);
        fabJourney.setOnClickListener(this::openJourneyRoute);

        titleText = findViewById(R.id.txtTitle);
        // If a view lookup is null, the NullPointerException is printed and the remaining app bar
        // setup is skipped. The toolbar set above is kept.
        try {
            AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            // Replaces the layout's behavior so the app bar moves only through nested scrolling of
            // the content below it, never through a drag on the bar itself.
            AppBarLayout.Behavior appBarLayoutBehaviour = new AppBarLayout.Behavior();
            // The app bar cannot be dragged directly
            appBarLayoutBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });

            layoutParams.setBehavior(appBarLayoutBehaviour);

            if (!hideMap) {
                CoordinatorLayout cl = findViewById(R.id.clMap);

                // Posted so the scroll runs after layout, when getHeight is no longer 0. The
                // screen therefore opens with the map half collapsed.
                appBarLayout.post(() -> scrollAppBar(appBarLayout, appBarLayoutBehaviour, cl));
            }

            // With the map hidden, the app bar is collapsed and given zero height, so the content
            // fills the screen.
            if (hideMap) {
                appBarLayout.setExpanded(false);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                params.height = 0;
                appBarLayout.setLayoutParams(params);
            }

            // Collapsed: the title shows over a transparent toolbar. Expanded: the map is refit
            // with 20dp padding. In between: the map is refit with the dimension resource padding.
            appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    if (state == State.COLLAPSED) {
                        titleText.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundColor(ContextCompat.getColor(JourneyPlannerDetailVersion3.this, android.R.color.transparent));

                    } else if (state == State.EXPANDED) {
                        titleText.setVisibility(View.GONE);
                        toolbar.setBackgroundResource(R.drawable.gradient);

                        // 20dp becomes pixels through the screen density. At density 2.0, for
                        // example, the padding is 40 px.
                        fitMapBounds((int) TransitUtils.dpToPxFloat(JourneyPlannerDetailVersion3.this, 20));

                    } else {
                        titleText.setVisibility(View.GONE);
                        toolbar.setBackgroundResource(R.drawable.gradient);

                        // getDimension returns pixels, which is the unit the map padding
                        // expects. For example, 50dp at density 3.0 gives 150.
                        int padding = (int) getResources().getDimension(R.dimen.journey_map_bound_padding);
                        fitMapBounds(padding);
                    }
                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until loadJourneyData has set the points and the journey. It passes the same
     * extra keys that loadJourneyData reads. Passing 0, 0 to overridePendingTransition turns off
     * the transition animation.
     */
    private void openJourneyRoute(View view) {
        if (startLatLng == null || endLatLng == null || journey == null)
            return;

        Intent i = new Intent(this, JourneyRouteActivity.class);
        i.putExtra("start", startName);
        i.putExtra("end", endName);
        i.putExtra("sLat", startLatLng.latitude);
        i.putExtra("sLng", startLatLng.longitude);

        i.putExtra("dLat", endLatLng.latitude);
        i.putExtra("dLng", endLatLng.longitude);
        i.putExtra("journey", journey);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    // Scrolls the app bar by half its height
    private static void scrollAppBar(AppBarLayout appBarLayout, AppBarLayout.Behavior behavior, CoordinatorLayout cl) {
        // The int array receives the consumed distance and the last argument is the touch scroll
        // type. For a 600 px app bar, dy is 300, so the bar starts halfway collapsed.
        behavior.onNestedPreScroll(cl, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, 0);
    }


    /**
     * Runs as the map-loaded callback. If the padding dimension cannot be read, 75 px is used
     * instead. Each leg then gets a marker at both of its ends, using the icon for its transport
     * type, and then its own path.
     */
    private void drawRoutes() {
        try {
            int padding = (int) getResources().getDimension(R.dimen.journey_map_bound_padding);
            fitMapBounds(padding);

        } catch (Exception e) {
            fitMapBounds(75);
        }

        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute journeyRoute = journey.arrJourneyRoutes.get(i);

            LatLng latLngArrivalPoint = new LatLng(journeyRoute.arrivalPoint.lat, journeyRoute.arrivalPoint.lon);
            map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNmEnabled(this)).marker_drawable))
                    .anchor(0.5f, 0.5f).position(latLngArrivalPoint));
            LatLng latLngDeparturePoint = new LatLng(journeyRoute.departurePoint.lat, journeyRoute.departurePoint.lon);
            map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNmEnabled(this)).marker_drawable))
                    .anchor(0.5f, 0.5f).position(latLngDeparturePoint));

            // Fills the gap between one leg's arrival and the next leg's departure with a plain
            // gray line. Three legs, for example, produce two connectors.
            if (i > 0) {
                ArrayList<LatLng> path = new ArrayList<>();
                JourneyRoute prevRoute = journey.arrJourneyRoutes.get(i - 1);

                LatLng latLng1 = new LatLng(journeyRoute.departurePoint.lat, journeyRoute.departurePoint.lon);
                LatLng latLng2 = new LatLng(prevRoute.arrivalPoint.lat, prevRoute.arrivalPoint.lon);
                path.add(latLng1);
                path.add(latLng2);

                PolylineOptions options = new PolylineOptions().geodesic(true)
                        .width(routeWidth).color(TransitUtils.getColorCompat(this, R.color.gray_route))
                        .addAll(path);
                map.addPolyline(options).setPoints((path));
            }
            drawRouteSegment(this.journey.arrJourneyRoutes.get(i), i);
        }
    }

    /**
     * Uses one index for both views, so the map and the list show the same leg.
     */
    private void selectRoute(int index) {
        moveCameraToRoute(index);
        routesList.smoothScrollToPosition(index);
    }

    /**
     * clear removes any earlier markers and lines, so a repeated onMapReady does not duplicate
     * them. Route drawing waits for the loaded callback because fitting bounds needs a map that
     * has been laid out.
     */
    private void addMapMarkers() {
        try {
            if (map != null) {
                map.clear();
                map.addMarker(new MarkerOptions().position(startLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start)));

                map.addMarker(new MarkerOptions().position(endLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end)));

                map.setOnMapLoadedCallback(this::drawRoutes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row per leg. A leg with no line name is changed in place to "walking". This changes
     * the shared journey object before setupRouteList passes the same legs to the adapter.
     */
    private void populateStops(LinearLayout llJourneyStops, Journey journey) {
        String journeySummary = "";
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            final JourneyRoute journeyRoute = journey.arrJourneyRoutes.get(i);

            if (TextUtils.isEmpty(journeyRoute.journeyLineIdentifier.name)) {
                journeyRoute.journeyLineIdentifier.name = "walking";
                journeyRoute.journeyLineIdentifier.id = "walking";
            }

            final View view = LayoutInflater.from(this).inflate(R.layout.journey_progress_bg, llJourneyStops, false);
            ImageView imgTransport = view.findViewById(R.id.imgTransport);
            ImageView imgWalk = view.findViewById(R.id.imgWalk);
            TextView txtSeparate = view.findViewById(R.id.txtSeparate);
            TextView txtRouteName = view.findViewById(R.id.txtRouteName);

            JourneyRouteTypeData routeData = TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNmEnabled(this));

            // True for the legs renamed just above and for any leg already named "walking" in any
            // letter case. Such legs show the walk icon and no route name badge.
            final boolean isWalking = journeyRoute.journeyLineIdentifier.name.equalsIgnoreCase("walking");
            txtRouteName.setVisibility(TextUtils.isEmpty(journeyRoute.journeyLineIdentifier.name) || isWalking ? View.GONE : View.VISIBLE);
            imgWalk.setVisibility(isWalking ? View.VISIBLE : View.GONE);
            imgTransport.setVisibility(isWalking ? View.GONE : View.VISIBLE);

            txtRouteName.setText(journeyRoute.journeyLineIdentifier.name);
            txtRouteName.setBackgroundResource(R.drawable.bg_route);
            // bg_route must inflate to a GradientDrawable for this cast to succeed. setColor then
            // tints the badge with the leg's route color.
            GradientDrawable bgShape = (GradientDrawable) txtRouteName.getBackground();
            bgShape.setColor(ContextCompat.getColor(this, routeData.route_color));

            imgTransport.setImageResource(routeData.route_drawable);

            // Separators appear only between rows. With three legs, rows 0 and 1 get one and the
            // last row does not.
            txtSeparate.setVisibility(i < journey.arrJourneyRoutes.size() - 1 ? View.VISIBLE : View.GONE);

            final int finalI = i;
            // The lambda needs an effectively final copy of the loop index.
            view.setOnClickListener(view1 -> onStepClicked(finalI, view1));

            journeySummary = journeySummary.concat("Step ").concat(String.valueOf(i + 1)).concat(" : ").concat(journeyRoute.summary).concat(". ");

            llJourneyStops.addView(view);
        }
    }

    /**
     * The intent's "journey" extra takes priority over the journey saved in preferences.
     * Everything runs inside one try block, so an exception at any step, such as a null name or
     * fare, leaves the remaining views unfilled.
     */
    private void loadJourneyData() {
        try {
            if (getIntent().hasExtra("journey")) {
                journey = getIntent().getParcelableExtra("journey");
                startName = getIntent().getStringExtra("start");
                endName = getIntent().getStringExtra("end");
                startLatLng = new LatLng(
                        getIntent().getDoubleExtra("sLat", 0),
                        getIntent().getDoubleExtra("sLng", 0));
                endLatLng = new LatLng(
                        getIntent().getDoubleExtra("dLat", 0),
                        getIntent().getDoubleExtra("dLng", 0));
            } else {
                JourneyRouteData data = TransitUtils.loadJourneyData(prefs);
                journey = data.journey;
                startName = data.start;
                endName = data.end;
                startLatLng = new LatLng(data.sLat, data.sLng);
                endLatLng = new LatLng(data.dLat, data.dLng);
            }

            routesList = findViewById(R.id.expanList);
            TextView txtRoute = findViewById(R.id.txtRoute);
            txtRoute.setSelected(true);
            txtRoute.setText(startName.concat(" - ").concat(endName));
            try {
                // Times arrive without a zone and are read as London time. They are then shown in
                // the device's zone, using its 12 or 24 hour setting. For a device in that zone,
                // "…T14:05:00" shows as "14:05" or "02:05 PM".
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                date.setTimeZone(TimeZone.getTimeZone("Europe/London"));

                Date dateStart = date.parse(journey.startDateTime);
                Date dateArr = date.parse(journey.arrivalDateTime);

                String startTimeText;
                String arrivalTimeText;

                SimpleDateFormat simpleDate = new SimpleDateFormat(DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a", Locale.getDefault());
                simpleDate.setTimeZone(TimeZone.getDefault());

                startTimeText = simpleDate.format(dateStart);
                arrivalTimeText = simpleDate.format(dateArr);

                clockTimeText.setText(startTimeText.concat(" - ").concat(arrivalTimeText));
                clockTimeText.setContentDescription(startTimeText.concat(" - ").concat(arrivalTimeText));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            TextView txtJourneyTime = findViewById(R.id.txtJourneyTime);
            txtJourneyTime.setText(String.valueOf(journey.duration));
            txtJourneyTime.setContentDescription(String.valueOf(journey.duration));

            TextView txtTotalCost = findViewById(R.id.txtTotalCost);
            txtTotalCost.setText(TransitUtils.formatPrice(journey.fareDetails.totalCost));
            txtTotalCost.setContentDescription(TransitUtils.formatPrice(journey.fareDetails.totalCost));

            LinearLayout llTotalCost = findViewById(R.id.llTotalCost);
            // The cost row, and with it the link to fare details, is shown only when the total is
            // above 0.
            llTotalCost.setVisibility(journey.fareDetails.totalCost > 0 ? View.VISIBLE : View.GONE);
            llTotalCost.setOnClickListener(this::onCostClicked);

            LinearLayout llJourneyStops = findViewById(R.id.llJourneyStops);
            populateStops(llJourneyStops, journey);

            LinearLayout llJourneySummary = findViewById(R.id.llJourneySummary);
            String journeySummary = startName + " to " + endName;
            llJourneySummary.setContentDescription(journeySummary + " in " + journey.duration + " " + getString(R.string.min) + ".");


            // With the map hidden, no map fragment is created, so onMapReady and all drawing never
            // run. Otherwise Maps is initialized before the fragment is attached and the map is
            // requested, and the list is filled in both cases.
            if (prefs.getBoolean("hide_map", false)) {
                setupRouteList();
            } else {
                MapsInitializer.initialize(this);
                addMapFragment();
                loadMapAsync();
                setupRouteList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Legs without a path draw nothing. The line runs from the departure point, through the leg's
     * path points, to the arrival point. The first leg is extended back to the journey start and
     * the last leg forward to the journey end, so a single leg gets both.
     */
    public void drawRouteSegment(JourneyRoute journeyRoute, int i) {
        if (journeyRoute.arrPath != null) {
            ArrayList<LatLng> path = new ArrayList<>();
            if (i == 0)
                path.add(startLatLng);

            path.add(new LatLng(journeyRoute.departurePoint.lat, journeyRoute.departurePoint.lon));
            for (int j = 0; j < journeyRoute.arrPath.size(); j++) {
                final LatLng latLng = new LatLng(journeyRoute.arrPath.get(j).latitude, journeyRoute.arrPath.get(j).longitude);
                path.add(latLng);
            }
            path.add(new LatLng(journeyRoute.arrivalPoint.lat, journeyRoute.arrivalPoint.lon));
            if (i == this.journey.arrJourneyRoutes.size() - 1)
                path.add(endLatLng);
            // The wider gray line is drawn first so the colored line on top appears with a 1 px
            // gray edge on each side.
            int inc = 2;
            PolylineOptions options = new PolylineOptions().geodesic(true)
                    .width(routeWidth + inc).color(TransitUtils.getColorCompat(this, R.color.gray_route))
                    .addAll(path);
            map.addPolyline(options).setPoints((path));

            options = new PolylineOptions().geodesic(true)
                    .width(routeWidth).color(TransitUtils.getColorCompat(this, TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNmEnabled(this)).route_color))
                    .addAll(path);
            map.addPolyline(options).setPoints((path));
        }
    }

    /**
     * Zooms to level 16 on the first point of the leg's path. If the leg has no path or an empty
     * one, the exception is printed and the camera does not move.
     */
    public void moveCameraToRoute(int index) {
        if (map != null) {
            try {
                LatLng latLng = new LatLng(journey.arrJourneyRoutes.get(index).arrPath.get(0).latitude,
                        journey.arrJourneyRoutes.get(index).arrPath.get(0).longitude);

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs routesList, which loadJourneyData finds before calling this.
     */
    public void setupRouteList() {
        JourneyRouteAdapter adapter = new JourneyRouteAdapter(this, journey.arrJourneyRoutes, startName, endName);
        routesList.setAdapter(adapter);
    }

    /**
     * The map fragment delivers the map to onMapReady once the map is ready.
     */
    public void loadMapAsync() {
        try {
            if (mapFragment != null)
                mapFragment.getMapAsync(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must come before initViews and loadJourneyData, because both look up
        // views in this layout.
        setContentView(R.layout.activity_journey_planner_version_3);

        setCurrentScreenName(JourneyPlannerDetailVersion3.class.getSimpleName());

        hideMap = prefs.getBoolean("hide_map", false);

        initViews();
        loadJourneyData();

        logPage(getClass().getSimpleName());
    }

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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map style follows the night mode setting. The 56dp top padding keeps map controls
        // clear of the toolbar until fitMapBounds replaces it.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json));

        googleMap.setIndoorEnabled(false);
        this.map = googleMap;
        googleMap.setPadding(0, TransitUtils.dpToPx(this, 56), 0, 0);
        if (prefs.getBoolean("show_satellite_map", false))
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Either location permission is required before the my-location layer is turned on,
        // because enabling it without permission throws SecurityException.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);

        // Zoom buttons stay available. The map's own toolbar is turned off.
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Markers are added last, after the map has been styled and configured.
        addMapMarkers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        // Returns true for every item, although only the home button does anything, which is to
        // finish the activity.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null)
            mapFragment.onPause();
    }

    @Override
    public void onResume() {
        // The fragment resumes before the activity's own super call, the reverse of onPause.
        if (mapFragment != null)
            mapFragment.onResume();

        super.onResume();
    }

    private void onStepClicked(int position, View v) {
        // The clicked view is not used. Only the leg index matters.
        selectRoute(position);
    }

    private void onCostClicked(View v) {
        // Opens the fare breakdown for the journey on screen.
        FareDetailsActivity.start(this, journey);
    }
}
