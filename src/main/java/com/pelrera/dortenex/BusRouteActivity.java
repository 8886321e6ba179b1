/*
 * Shows one bus route's stops as a list and as map pins, and opens the detail screen for a chosen
 * stop. onCreate builds the views, then RouteLoadTask fetches the route variants named by the
 * intent extras. The first variant's stops are copied into the shared stops list, which feeds the
 * list adapter and, once getMapAsync reaches onMapReady, the markers. Picking another variant from
 * the route panel repeats that copy and refreshes the map. Tapping a stop row or a marker's info
 * window goes through openStop and StopLoadTask, which fill in a missing NaPTAN id, launch
 * BusStopActivity and finish this activity.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrera.dortenex.models.BusRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.views.ExpandListView;

import app.ui.MapInfoWindowAdapter;
import app.ui.RouteListAdapter;
import app.ui.LocationListAdapter;

import app.db.StopHistoryStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.dortenex.AppSettings;
import app.dortenex.StopType;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;

import app.transit.TflApi;
import app.transit.BusApiUrls;

public class BusRouteActivity extends BaseMapConnection implements OnMapReadyCallback {

    private RouteListAdapter routeAdapter;
    private LocationListAdapter stopAdapter;
    private ProgressBar progressBar;
    private TextView routeNameView;
    private LinearLayout changeRouteButton;
    private LinearLayout routeOptions;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Maps each drawn marker to its LocationInfo. showStopsOnMap fills it, and the info window
     * adapter and onMarkerInfoClicked read it; onMarkerInfoClicked casts the values back to
     * LocationInfo.
     */
    private final HashMap<Marker, Object> markerLocations = new HashMap<>();
    /**
     * Stops of the route variant on screen. The list adapter holds this same list object, so it is
     * refilled in place with clear then addAll and never replaced.
     */
    private final ArrayList<LocationInfo> stops = new ArrayList<>();
    /**
     * Route variants from the last successful load. The isSelected flag on each run marks the
     * variant on screen.
     */
    private final ArrayList<BusRoutes> routes = new ArrayList<>();

    /**
     * Loads the route variants off the main thread. It holds the activity only weakly, so a
     * finished activity can be collected, and each callback returns early when the reference has
     * been cleared.
     */
    private static class RouteLoadTask extends AsyncTaskRunner<ArrayList<BusRoutes>> {
        private final WeakReference<BusRouteActivity> activityRef;
        private final String routeId;
        private final String direction;
        private final String source;

        RouteLoadTask(WeakReference<BusRouteActivity> activityRef, String routeId, String direction, String source) {
            this.activityRef = activityRef;
            this.routeId = routeId;
            this.direction = direction;
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<BusRoutes> doInBackground() {
            // A null source throws here. The catch turns that into null, which ends in the
            // network error toast.
            try {
                TflApi api = new TflApi();
                boolean sb = true;
                String url;
                // A source equal to nb, in any case, uses a separate URL builder and passes false
                // as the second getBusRoutes argument. Every other source uses routeData and
                // passes true.
                if (source.equalsIgnoreCase("nb")) {
                    sb = false;
                    url = BusApiUrls.routeNb(routeId, direction, source);
                } else {
                    url = BusApiUrls.routeData(routeId, direction, source);
                }
                return api.getBusRoutes(url, sb);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<BusRoutes> result) {
            super.onPostExecute(result);
            if (activityRef.get() == null) {
                return;
            }

            activityRef.get().progressBar.setVisibility(View.GONE);
            // Null means the fetch threw, and an empty list means nothing matched. In both cases
            // the current routes and stops are left as they were.
            if (result == null) {
                Toast.makeText(activityRef.get(), R.string.connection_error_network, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.size() == 0) {
                Toast.makeText(activityRef.get(), R.string.search_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            // The first variant is shown by default. The change-route button appears only when
            // there is a choice: two variants make it visible, one hides it.
            activityRef.get().routes.clear();
            activityRef.get().routes.addAll(result);
            activityRef.get().routeAdapter.setRoutes(activityRef.get().routes);
            activityRef.get().routeNameView.setText(result.get(0).run.getName());
            activityRef.get().changeRouteButton.setVisibility(result.size() > 1 ? View.VISIBLE : View.GONE);
            activityRef.get().showRouteStops(result, 0);
        }
    }

    /**
     * Fills in a stop's NaPTAN id when needed, then hands the stop to BusStopActivity.
     */
    private static class StopLoadTask extends AsyncTaskRunner<LocationInfo> {
        private final WeakReference<BusRouteActivity> activityRef;
        private LocationInfo stop;

        StopLoadTask(WeakReference<BusRouteActivity> activityRef, LocationInfo stop) {
            this.activityRef = activityRef;
            this.stop = stop;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected LocationInfo doInBackground() {
            // There are three cases. A stop that already has a NaPTAN id is returned unchanged. A
            // TfL stop with a location id is replaced by the lookup result. Any other stop also
            // passes through unchanged.
            if (!TextUtils.isEmpty(stop.mNapTanId)) {
                return stop;
            }
            if (stop.isTfL() && !TextUtils.isEmpty(stop.mLocation_id)) {
                return new TflApi().getTflLocation(BusApiUrls.stopIdLookup(stop.mLocation_id, stop.a));
            }
            return stop;
        }

        @Override
        protected void onPostExecute(LocationInfo result) {
            super.onPostExecute(result);
            if (activityRef.get() == null) {
                return;
            }

            activityRef.get().progressBar.setVisibility(View.GONE);
            // The activity finishes right after launching the stop screen, so Back from that
            // screen skips this one. The zero transition makes the swap happen without animation.
            stop = result;
            Intent intent = new Intent(activityRef.get(), BusStopActivity.class);
            intent.putExtra("is_n", false);
            intent.putExtra("sel_location_info", stop);
            activityRef.get().startActivity(intent);
            activityRef.get().overridePendingTransition(0, 0);
            activityRef.get().finish();
        }
    }

    /**
     * Reads the route id, the direction extra a and the source extra src. Absent extras arrive as
     * null.
     */
    private void loadRouteFromIntent(Intent intent) {
        String rid = intent.getStringExtra("rid");
        String direction = intent.getStringExtra("a");
        String source = intent.getStringExtra("src");
        new RouteLoadTask(new WeakReference<>(this), rid, direction, source).executeInParallel();
    }

    /**
     * Looks up the map fragment once and caches it. The lifecycle overrides forward calls to the
     * fragment only after this has run.
     */
    private void ensureMapFragment() {
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_dortenex);
        }
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.bus_routes);
        progressBar = findViewById(R.id.progressBar);
        routeNameView = findViewById(R.id.txtRoute);

        // The change-route button toggles the variant panel, and the close icon only hides it.
        changeRouteButton = findViewById(R.id.llChangeRoute);
        changeRouteButton.setOnClickListener(this::toggleRouteOptions);
        routeOptions = findViewById(R.id.llRouteOptions);
        findViewById(R.id.imgClose).setOnClickListener(this::hideRouteOptions);

        RecyclerView routesRecyclerView = findViewById(R.id.rvRoutes);
        routesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        routeAdapter = new RouteListAdapter(this);
        // A row click is turned back into an adapter position through the RecyclerView. The list
        // starts empty and is filled by RouteLoadTask.
        routeAdapter.setRowClickListener(view -> onRouteSelected(routesRecyclerView, view));
        routesRecyclerView.setAdapter(routeAdapter);
        routeAdapter.setRoutes(routes);

        try {
            // In portrait the map sits in a collapsing app bar, and the hide_map preference either
            // shrinks the bar to zero height or leaves the map showing. In landscape the map view
            // is simply hidden or shown.
            boolean hideMap = prefs.getBoolean("hide_map", false);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppBarLayout appBarLayout = findViewById(R.id.app_bar);
                final AppBarLayout.Behavior appBarLayoutBehavior = new AppBarLayout.Behavior();
                // The app bar cannot be dragged by touch
                appBarLayoutBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                CoordinatorLayout.LayoutParams appBarParam = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                appBarParam.setBehavior(appBarLayoutBehavior);

                if (!hideMap) {
                    final CoordinatorLayout cl = findViewById(R.id.clMain);
                    // Posted so it runs after layout, when getHeight returns the measured height.
                    // For example, a 600 px bar is scrolled up by 300 px.
                    appBarLayout.post(() -> collapseAppBar(appBarLayout, appBarLayoutBehavior, cl));
                }

                if (hideMap) {
                    appBarLayout.setExpanded(false);
                    CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                    // A zero height removes the map area entirely instead of only collapsing it.
                    appBarParams.height = 0;
                    appBarLayout.setLayoutParams(appBarParams);
                }
            } else {
                findViewById(R.id.map_dortenex).setVisibility(hideMap ? View.GONE : View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ExpandListView listView = findViewById(R.id.lv_bus_route);
        // The adapter shares the stops list. The DMS setting is read only once, here.
        stopAdapter = new LocationListAdapter(this, stops, AppSettings.isDmsEnabled(this));
        listView.setAdapter(stopAdapter);
        listView.setOnItemClickListener(this::onStopItemClicked);
    }

    private void toggleRouteOptions(View view) {
        routeOptions.setVisibility(routeOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the tapped variant, passes the list to the adapter again so it redraws the selection,
     * closes the panel, then shows that variant's stops and name.
     */
    private void onRouteSelected(RecyclerView recyclerView, View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        markSelectedRoute(position);
        routeAdapter.setRoutes(routes);
        routeOptions.setVisibility(View.GONE);
        showRouteStops(routes, position);
        routeNameView.setText(routes.get(position).run.getName());
    }

    // Scrolls the app bar up by half its height
    private static void collapseAppBar(AppBarLayout appBarLayout, AppBarLayout.Behavior behavior, CoordinatorLayout parent) {
        behavior.onNestedPreScroll(parent, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, 0);
    }

    private void onStopItemClicked(AdapterView<?> parent, View view, int position, long id) {
        openStop(stops.get(position));
    }

    /**
     * Only markers recorded in markerLocations respond. The stop is saved to the recent bus stops
     * before it is opened.
     */
    private void onMarkerInfoClicked(Marker marker) {
        if (markerLocations.containsKey(marker)) {
            LocationInfo info = (LocationInfo) markerLocations.get(marker);
            if (info != null) {
                new StopHistoryStore().addLocation(info, StopType.BUS_STOP_RECENT);
                selectStopById(info.mLocation_id);
            }
        }
    }

    private void moveCameraToBounds(LatLngBounds.Builder builder) {
        LatLngBounds bounds = builder.build();
        // Padding is 10 px on each edge of the bounds.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
    }

    /**
     * Finds the list position of the stop with the given id. If no stop matches, position stays 0
     * and the first stop is opened.
     */
    private void selectStopById(String stopId) {
        int position = 0;
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).mLocation_id.equals(stopId)) {
                position = i;
                break;
            }
        }
        openStop(stops.get(position));
    }

    /**
     * Builds bounds around all the stops but moves the camera only in the map-loaded callback,
     * because a bounds update needs the map to be laid out. A coordinate string that does not
     * parse stops the fit, and the exception is caught below.
     */
    private void fitMapToStops(ArrayList<LocationInfo> mAList) {
        try {
            if (mAList != null && mAList.size() > 0) {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < mAList.size(); i++) {
                    LocationInfo mLocationInfo = mAList.get(i);
                    builder.include(new LatLng(Double.parseDouble(mLocationInfo.mLatitude), Double.parseDouble(mLocationInfo.mLongitude)));
                }

                if (mAList.size() > 0) {
                    googleMap.setOnMapLoadedCallback(() -> moveCameraToBounds(builder));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves isSelected true only for the variant at position. For example, position 1 of three
     * gives false, true, false. A position outside the list clears every flag.
     */
    private void markSelectedRoute(int position) {
        if (routes != null && routes.size() > 0) {
            for (int i = 0; i < routes.size(); i++) {
                routes.get(i).run.isSelected = (i == position);
            }
        }
    }

    private void showStopsOnMap(ArrayList<LocationInfo> mAList) {
        // Removes every drawn marker before the markers are drawn again for the given list.
        googleMap.clear();
        if (mAList.size() > 0) {
            markerLocations.clear();

            for (int i = 0; i < mAList.size(); i++) {
                LocationInfo mLocationInfo = mAList.get(i);
                LatLng position = new LatLng(Double.parseDouble(mLocationInfo.mLatitude), Double.parseDouble(mLocationInfo.mLongitude));

                int pinImage;
                // A heading that is missing or is not an integer leaves -1, which selects the
                // plain unrotated pin.
                int heading = -1;
                try {
                    heading = Integer.parseInt(mLocationInfo.mHeading);
                } catch (Exception ignored) {

                }
                // Pick the pin rotated to the nearest 15 degrees of the heading
                if (heading == -1) {
                    pinImage = R.drawable.pin;
                } else {
                    // The band for pin_0 wraps round north, covering 353 and above and 7 and
                    // below. Each later branch covers 15 degrees and ends 7 past its pin angle.
                    // For example, heading 100 fails <= 97 and passes <= 112, which gives pin_105.
                    if (heading >= 353 || heading <= 7) {
                        pinImage = R.drawable.pin_0;
                    } else {
                        if (heading <= 22) {
                            pinImage = R.drawable.pin_15;
                        } else if (heading <= 37) {
                            pinImage = R.drawable.pin_30;
                        } else if (heading <= 52) {
                            pinImage = R.drawable.pin_45;
                        } else if (heading <= 67) {
                            pinImage = R.drawable.pin_60;
                        } else if (heading <= 82) {
                            pinImage = R.drawable.pin_75;
                        } else if (heading <= 97) {
                            pinImage = R.drawable.pin_90;
                        } else if (heading <= 112) {
                            pinImage = R.drawable.pin_105;
                        } else if (heading <= 127) {
                            pinImage = R.drawable.pin_120;
                        } else if (heading <= 142) {
                            pinImage = R.drawable.pin_135;
                        } else if (heading <= 157) {
                            pinImage = R.drawable.pin_150;
                        } else if (heading <= 172) {
                            pinImage = R.drawable.pin_165;
                        } else if (heading <= 187) {
                            pinImage = R.drawable.pin_180;
                        } else if (heading <= 202) {
                            pinImage = R.drawable.pin_195;
                        } else if (heading <= 217) {
                            pinImage = R.drawable.pin_210;
                        } else if (heading <= 232) {
                            pinImage = R.drawable.pin_225;
                        } else if (heading <= 247) {
                            pinImage = R.drawable.pin_240;
                        } else if (heading <= 262) {
                            pinImage = R.drawable.pin_255;
                        } else if (heading <= 277) {
                            pinImage = R.drawable.pin_270;
                        } else if (heading <= 292) {
                            pinImage = R.drawable.pin_285;
                        } else if (heading <= 307) {
                            pinImage = R.drawable.pin_300;
                        } else if (heading <= 322) {
                            pinImage = R.drawable.pin_315;
                        } else if (heading <= 337) {
                            pinImage = R.drawable.pin_330;
                        } else {
                            pinImage = R.drawable.pin_345;
                        }
                    }
                }

                Marker marker;
                // A stop with SPI text, other than the literal string null, gets a custom marker:
                // the layout is inflated, labelled and rendered to a bitmap so the text shows on
                // the pin. Any other stop uses the rotated pin drawable directly.
                if (!TextUtils.isEmpty(mLocationInfo.mSPI) && !mLocationInfo.mSPI.equalsIgnoreCase("null")) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    marker = null;
                    if (inflater != null) {
                        View view = inflater.inflate(R.layout.custom_marker_layout, null);
                        TextView txtSPI = view.findViewById(R.id.txtSPI);
                        txtSPI.setText(mLocationInfo.mSPI);
                        ImageView imgMarker = view.findViewById(R.id.imgMarker);
                        imgMarker.setImageResource(pinImage);
                        marker = googleMap.addMarker(new MarkerOptions().position(position).title(mLocationInfo.mLocation_name).snippet(mLocationInfo.mSPI).icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(this, view))));
                    }
                } else {
                    marker = googleMap.addMarker(new MarkerOptions().position(position).title(mLocationInfo.mLocation_name).snippet(mLocationInfo.mSPI).icon(BitmapDescriptorFactory.fromResource(pinImage)));
                }
                // A marker that was not created, because no inflater was available, is not
                // recorded and so has no entry for its info window.
                if (marker != null) {
                    markerLocations.put(marker, mLocationInfo);
                }

            }
        }
        // The info window adapter receives markerLocations, the same map that onMarkerInfoClicked
        // reads.
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this, markerLocations, false));
        ensureMapFragment();
        fitMapToStops(mAList);
    }

    private void openStop(LocationInfo currentLocationInfo) {
        // The network is checked before the task starts, so a tap while offline only shows a toast
        // and stays on this screen.
        if (TransitUtils.isNetworkAvailable(this)) {
            new StopLoadTask(new WeakReference<>(this), currentLocationInfo).executeInParallel();
        } else {
            Toast.makeText(this, getString(R.string.connection_error_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * stops is refilled before loadMap, so the onMapReady that follows draws the new variant. An
     * index past the end does nothing.
     */
    private void showRouteStops(@NonNull ArrayList<BusRoutes> result, int index) {
        if (index < result.size()) {
            stops.clear();
            stops.addAll(result.get(index).arRoute);
            loadMap();
            stopAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call requests the map again. onMapReady then reapplies the style and settings and
     * redraws the markers from stops, which is how a route switch refreshes the map.
     */
    public void loadMap() {
        try {
            ensureMapFragment();
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The views are built before the route load starts, because RouteLoadTask writes to
     * progressBar and to the adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route);
        setCurrentScreenName(BusRouteActivity.class.getSimpleName());
        setupViews();
        loadRouteFromIntent(getIntent());
        logPage(getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        // This override, together with onLowMemory, onPause and onResume, forwards the lifecycle
        // call to the map fragment once it has been looked up.
        super.onDestroy();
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
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The night-mode setting chooses the raw map style, and show_satellite_map chooses the
        // hybrid map type over the normal one.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json));
        googleMap.setIndoorEnabled(false);
        if (prefs.getBoolean("show_satellite_map", false)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // setMyLocationEnabled throws a SecurityException without location permission, so it is
        // enabled only when at least one of them is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // A tap on an info window opens that stop. The markers are then drawn from the current
        // stops.
        googleMap.setOnInfoWindowClickListener(this::onMarkerInfoClicked);

        showStopsOnMap(stops);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen, and the item is still passed to the superclass.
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
        // The fragment is resumed before the activity's own onResume, the reverse of the order
        // used in onPause.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    private void hideRouteOptions(View view) {
        routeOptions.setVisibility(View.GONE);
    }
}
