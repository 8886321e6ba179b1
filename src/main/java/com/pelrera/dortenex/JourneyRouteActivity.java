/*
 * Shows one planned journey on a map, with a swipeable page for each leg below it. onCreate reads
 * the journey from the launching intent and saves it to preferences, or else restores the saved
 * copy. It then builds the pager and requests the map asynchronously; if no journey is found, the
 * screen finishes at once. When the map arrives, onMapReady styles it and adds the start and end
 * markers. Once the tiles load, drawRouteMarkers frames the first leg and draws each leg's markers
 * and lines. Selecting a page moves the camera to that page's leg, and an EXIT broadcast or the
 * exit icon closes the journey notification and the screen.
 */
package com.pelrera.dortenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyPoint;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyRouteData;
import com.pelrera.dortenex.receivers.NotificationActionsReceiver;

import app.ui.FragmentTabAdapter;

import app.buslocation.map.JourneyRouteFragment;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

import java.util.ArrayList;

public class JourneyRouteActivity extends BaseMapConnection implements OnMapReadyCallback {


    private FragmentTabAdapter pagerAdapter;
    private ViewPager viewPager;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Filled by loadJourneyData; when they come from intent extras, a missing coordinate defaults
     * to 0.0.
     */
    private LatLng startLatLng, endLatLng;
    private Journey journey;
    /**
     * Pager index taken from the "pos" extra and applied after layout by scrollToSelectedPage;
     * stays 0 when the extra is absent.
     */
    private int selectedPage;
    private String startName, endName;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private ExitReceiver exitReceiver = new ExitReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_route);

        setCurrentScreenName(JourneyRouteActivity.class.getSimpleName());

        setupExitButton();


        // Must run before setupViews, because setupViewPager walks journey.arrJourneyRoutes and
        // would throw on a null journey.
        loadJourneyData(getIntent());
        // Returning here skips registerExitReceiver, so the later unregister in onDestroy fails,
        // and that failure is caught and logged.
        if (journey == null) {
            finish();
            return;
        }
        setupViews();
        loadMap();
        logPage(getClass().getSimpleName());
        registerExitReceiver();
    }


    @Override
    protected void onDestroy() {
        unregisterExitReceiver();
        super.onDestroy();
        // The map fragment also gets the lifecycle calls forwarded here and in onLowMemory,
        // onPause and onResume.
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
        this.googleMap = googleMap;
        // A null map puts a new map fragment into the container and asks for the map again, so
        // this callback runs a second time.
        if (this.googleMap == null) {
            FragmentManager manager = getSupportFragmentManager();
            mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.map_journey_planner);
            mapFragment = SupportMapFragment.newInstance();
            manager.beginTransaction().replace(R.id.map_journey_planner, mapFragment).commit();
            mapFragment.getMapAsync(this);
        } else {
            // The night-mode setting picks which raw style resource is loaded.
            int mapStyle = AppSettings.isNmEnabled(this)
                    ? R.raw.night_mode_style
                    : R.raw.style_json;
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, mapStyle));
            googleMap.setIndoorEnabled(false);
            // Keeps map controls and bounds-based camera framing clear of a 56 dp band at the top
            // and a 110 dp band at the bottom.
            googleMap.setPadding(0, TransitUtils.dpToPx(this, 56), 0, TransitUtils.dpToPx(this, 110));
            // Hybrid shows satellite imagery with labels; the preference defaults to the normal
            // map.
            if (prefs.getBoolean("show_satellite_map", false))
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // setMyLocationEnabled needs location permission; the layer is turned on only when
            // fine or coarse is granted.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Markers go on only after the map is styled; this call also sets up the map-loaded
            // callback that draws the legs.
            addStartEndMarkers();

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch that carries "pos" only moves the pager; the journey itself is not reread
        // from the new intent.
        if (intent.hasExtra("pos")) {
            selectedPage = intent.getIntExtra("pos", 0);
            scrollToSelectedPage();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item reaches the superclass.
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
        if (mapFragment != null)
            mapFragment.onResume();
        super.onResume();
    }

    private void addStartEndMarkers() {
        try {
            if (googleMap != null) {
                // clear() removes all markers and polylines, so the leg lines are drawn again
                // afterwards by drawRouteMarkers.
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions().position(startLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start)).title(startName));
                googleMap.addMarker(new MarkerOptions().position(endLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end)).title(endName));
                // Leg markers and camera framing wait for the map to load, because a bounds camera
                // update needs a map that has been laid out.
                googleMap.setOnMapLoadedCallback(() -> drawRouteMarkers());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawRouteMarkers() {
        try {
            Location startLocation = new Location("");
            startLocation.setLatitude(startLatLng.latitude);
            startLocation.setLongitude(startLatLng.longitude);

            Location endLocation = new Location("");
            endLocation.setLatitude(endLatLng.latitude);
            endLocation.setLongitude(endLatLng.longitude);

            // The camera frames only the first leg: its path plus its departure and arrival, so
            // the list always holds at least two points. An empty route list throws at get(0); the
            // catch only logs it, and the loop below then draws nothing.
            JourneyRoute firstRoute = journey.arrJourneyRoutes.get(0);
            ArrayList<LatLng> list = new ArrayList<>();
            if (firstRoute.arrPath != null) {
                list.addAll(firstRoute.arrPath);
            }
            list.add(new LatLng(firstRoute.departurePoint.lat, firstRoute.departurePoint.lon));
            list.add(new LatLng(firstRoute.arrivalPoint.lat, firstRoute.arrivalPoint.lon));
            fitCameraToPoints(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each leg gets a marker at both ends, drawn with its route type's day or night icon and
        // centred on the point by the 0.5 anchor.
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute route = journey.arrJourneyRoutes.get(i);

            //destination marker
            LatLng destination = new LatLng(route.arrivalPoint.lat, route.arrivalPoint.lon);
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(this)).marker_drawable))
                    .title(route.arrivalPoint.commonName)
                    .anchor(.5f, .5f)
                    .position(destination));
            //source marker
            LatLng source = new LatLng(route.departurePoint.lat, route.departurePoint.lon);
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(this)).marker_drawable))
                    .title(route.departurePoint.commonName)
                    .anchor(.5f, .5f)
                    .position(source));

            // Add a straight route between two routes(buses) e.g. first bus destination point to second bus source point,
            // in case there are more than one routes(buses)
            if (i > 0) {
                // Example with three legs: i = 1 joins leg 0's arrival to leg 1's departure, and i
                // = 2 joins leg 1's arrival to leg 2's departure.
                ArrayList<LatLng> list1 = new ArrayList<>();
                JourneyRoute secondRoute = journey.arrJourneyRoutes.get(i);
                JourneyRoute firstRoute = journey.arrJourneyRoutes.get(i - 1);
                LatLng p1 = new LatLng(secondRoute.departurePoint.lat, secondRoute.departurePoint.lon);
                LatLng p2 = new LatLng(firstRoute.arrivalPoint.lat, firstRoute.arrivalPoint.lon);
                list1.add(p1);
                list1.add(p2);
                PolylineOptions polylineOptions = new PolylineOptions()
                        .geodesic(true)
                        .width(11)
                        .color(TransitUtils.getColorCompat(this, R.color.gray_route))
                        .addAll(list1);
                googleMap.addPolyline(polylineOptions).setPoints(list1);
            }
            // draw route line in between two markers
            drawRoute(journey.arrJourneyRoutes.get(i), i);
        }
    }

    private void loadJourneyData(Intent intent) {
        // Intent extras take priority over the saved copy, and each journey received this way is
        // written to preferences so that a later launch without extras can restore it.
        if (intent.hasExtra("journey")) {
            journey = intent.getParcelableExtra("journey");
            startName = intent.getStringExtra("start");
            endName = intent.getStringExtra("end");
            startLatLng = new LatLng(intent.getDoubleExtra("sLat", 0), intent.getDoubleExtra("sLng", 0));
            endLatLng = new LatLng(intent.getDoubleExtra("dLat", 0), intent.getDoubleExtra("dLng", 0));
            if (intent.hasExtra("pos")) {
                selectedPage = intent.getIntExtra("pos", 0);
            }
            // The saved record reuses the names and coordinates already read above.
            TransitUtils.saveJourneyData(prefs, new JourneyRouteData(startName, endName, startLatLng.latitude, startLatLng.longitude, endLatLng.latitude, endLatLng.longitude, journey));
        } else {
            // With no extras, the stored journey is used; if none is stored, journey stays null
            // and onCreate finishes.
            JourneyRouteData journeyRouteData = TransitUtils.loadJourneyData(prefs);
            if (journeyRouteData != null) {
                journey = journeyRouteData.journey;
                startName = journeyRouteData.start;
                endName = journeyRouteData.end;
                startLatLng = new LatLng(journeyRouteData.sLat, journeyRouteData.sLng);
                endLatLng = new LatLng(journeyRouteData.dLat, journeyRouteData.dLng);
            }
        }
        if (journey != null) {
            // The journey notification is shown only when the journey has at least one leg.
            if (journey != null && journey.arrJourneyRoutes != null && journey.arrJourneyRoutes.size() > 0) {
                NotificationActionsReceiver.showJourneyNotification(this, 0, false);
            }
        }
    }

    private void initMapFragment() {
        // get the map fragment
        FragmentManager manager = getSupportFragmentManager();
        // Reuses a fragment that the manager restored after recreation; a new one is committed
        // only when none exists, which avoids adding a second map.
        mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.map_journey_planner);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            manager.beginTransaction().replace(R.id.map_journey_planner, mapFragment).commit();
        }
    }

    private void loadMap() {
        try {
            initMapFragment();
            if (mapFragment != null) {
                // The map is delivered later through onMapReady.
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        Toolbar toolTool = findViewById(R.id.toolbar);
        // The empty title keeps the activity label off the toolbar.
        toolTool.setTitle("");
        setSupportActionBar(toolTool);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        viewPager = findViewById(R.id.vpJourneyRoute);
        setupViewPager();
        // Posted, so the page change happens after the pager has its adapter and has been laid
        // out.
        scrollToSelectedPage();

        try {
            com.google.android.material.appbar.AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams layoutParams =
                    (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            // Replaces the app bar's behavior with one whose drag callback always refuses, so
            // touches cannot drag the bar.
            com.google.android.material.appbar.AppBarLayout.Behavior behavior = new com.google.android.material.appbar.AppBarLayout.Behavior();
            behavior.setDragCallback(new com.google.android.material.appbar.AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull com.google.android.material.appbar.AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The sheet starts expanded, cannot be hidden, and collapses to a 130 dp peek.
        View bottomSheet = findViewById(R.id.bottomSheet);
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setPeekHeight(TransitUtils.dpToPx(this, 130));
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    private void setupViewPager() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page's fragment is fetched through the adapter to read its leg and its wait
                // flag.
                JourneyRouteFragment fragment = (JourneyRouteFragment) pagerAdapter.instantiateItem(viewPager, position);
                JourneyRoute route = fragment.getJourneyRoute();
                // A wait page zooms to the leg's departure point at zoom 16; any other page frames
                // the leg's path and both of its ends.
                if (fragment.isWaitFor() && googleMap != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(route.departurePoint.lat, route.departurePoint.lon), 16.0f);
                    googleMap.animateCamera(update);
                } else {
                    if (googleMap != null && route != null) {
                        ArrayList<LatLng> points = new ArrayList<>();
                        if (route.arrPath != null) {
                            points.addAll(route.arrPath);
                        }
                        points.add(new LatLng(route.departurePoint.lat, route.departurePoint.lon));
                        points.add(new LatLng(route.arrivalPoint.lat, route.arrivalPoint.lon));
                        fitCameraToPoints(points);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());

        // pos counts pages, not legs, so it moves ahead of i once extra pages are added. Example:
        // legs walking, bus, taxi produce pages walking (0), bus wait (1), bus (2) and taxi (3).
        int pos = 0;
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute route = journey.arrJourneyRoutes.get(i);
            if (route.journeyMode.name.equalsIgnoreCase("taxi")) {
                JourneyRouteFragment fragment = JourneyRouteFragment.newInstance(pos, route, false);
                pagerAdapter.addFragment(fragment, "");
                pos++;
            } else {
                if (!route.journeyMode.name.equalsIgnoreCase("walking")) {
                    // Extra page ahead of each non-walking route
                    JourneyRouteFragment fragment = JourneyRouteFragment.newInstance(pos, route, true);
                    pagerAdapter.addFragment(fragment, "");
                    pos++;
                }
                JourneyRouteFragment fragment = JourneyRouteFragment.newInstance(pos, route, false);
                pagerAdapter.addFragment(fragment, "");
                pos++;
            }

        }
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count keeps every page's fragment alive while
        // swiping.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
    }

    public int getPageCount() {
        // Valid only after setupViewPager has created the adapter.
        return pagerAdapter.getCount();
    }

    private void setupExitButton() {
        ImageView imgExit = findViewById(R.id.imgExitJourney);
        // The exit icon shows only when "journey_data" holds text. This runs before
        // loadJourneyData, so it reflects what preferences held before this launch saved anything.
        String routeData = prefs.getString("journey_data", "");
        if (TextUtils.isEmpty(routeData)) {
            imgExit.setVisibility(View.GONE);
        } else {
            imgExit.setVisibility(View.VISIBLE);
        }
        imgExit.setOnClickListener(this::onExitClicked);
    }

    private void onExitClicked(View view) {
        // Closes the journey notification before leaving; ExitReceiver reaches this same path
        // through performClick.
        NotificationActionsReceiver.closeJourneyNotification(this);
        finish();
    }

    private void scrollToSelectedPage() {
        // Also used by onNewIntent; posting defers setCurrentItem until the pager's queued work
        // has run.
        viewPager.post(() -> {
            setCurrentPage();
        });
    }

    private void setCurrentPage() {
        viewPager.setCurrentItem(selectedPage);
    }

    public void drawRoute(JourneyRoute route, int position) {
        // A leg without a path draws no line.
        if (route.arrPath != null) {
            ArrayList<LatLng> list = new ArrayList<>();
            // The first leg starts from the journey's start point and the last leg ends at its end
            // point; a one-leg journey gets both.
            if (position == 0) {
                list.add(startLatLng);
            }
            list.add(new LatLng(route.departurePoint.lat, route.departurePoint.lon));
            for (int j = 0; j < route.arrPath.size(); j++) {
                list.add(new LatLng(route.arrPath.get(j).latitude, route.arrPath.get(j).longitude));
            }

            list.add(new LatLng(route.arrivalPoint.lat, route.arrivalPoint.lon));

            //last route
            if (position == journey.arrJourneyRoutes.size() - 1) {
                list.add(endLatLng);
            }
            // Two lines over the same points: a 13-wide grey line underneath and an 11-wide line
            // in the route-type colour on top, which leaves a 1-pixel grey edge on each side.
            PolylineOptions polylineOptions = new PolylineOptions()
                    .geodesic(true)
                    .width(13)
                    .color(TransitUtils.getColorCompat(this, R.color.gray_route))
                    .addAll(list);
            googleMap.addPolyline(polylineOptions).setPoints(list);

            PolylineOptions options = new PolylineOptions()
                    .geodesic(true)
                    .width(11)
                    .color(TransitUtils.getColorCompat(this, TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(this)).route_color))
                    .addAll(list);
            googleMap.addPolyline(options).setPoints(list);


        }
    }

    /**
     * The EXIT broadcast goes through the exit button's click listener, so it closes the
     * notification and finishes like a tap. The EXIT that this closing sends again finds the
     * screen finishing and is ignored.
     */
    private class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.pelrera.dortenex.EXIT") && !isFinishing()) {
                    findViewById(R.id.imgExitJourney).performClick();
                }
            }

        }
    }

    protected void registerExitReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelrera.dortenex.EXIT");

        registerReceiver(exitReceiver, intentFilter);
    }

    protected void unregisterExitReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as after onCreate's early return; the catch logs it and destruction
            // continues.
            unregisterReceiver(exitReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The padding is the dimension in pixels, the unit newLatLngBounds expects. Example: 48 dp at
     * density 3.0 gives 144. Callers always pass at least two points, so the builder is never
     * empty.
     */
    private void fitCameraToPoints(ArrayList<LatLng> latLngs) {
        int cameraPadding = (int) getResources().getDimension(R.dimen.journey_map_bound_padding);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng centerPoint : latLngs) {
            builder.include(centerPoint);
        }
        LatLngBounds bounds = builder.build();
        // The bounds are built even without a map, but the camera moves only when the map exists.
        if (googleMap != null) {
            // Both callbacks are empty, so the end of the animation triggers nothing.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, cameraPadding), new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }
}
