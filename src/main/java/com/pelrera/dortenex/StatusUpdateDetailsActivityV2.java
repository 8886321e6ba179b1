/*
 * Shows the details of one transit status update: the update is read from the launching intent,
 * its tabs are built in a view pager, and a map is optionally attached above them. When the map is
 * ready it draws either the whole route for the update's direction, with markers and polylines, or
 * the stops listed by the current line-status tab. Tapping a marker resolves the stop's type
 * through NearestStopTask if it is unknown. InfoWindowRefresher then runs on the main handler and
 * hands a StopTimesLoader to a single-thread executor, whose results come back on the UI thread
 * and re-arm the refresher every 41 seconds while the info window stays open. markerData is the
 * shared state tying drawing, clicks and refreshes together.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.Line;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.Stop;
import com.pelrera.dortenex.models.TubeLine;

import app.buslocation.map.LineStatusFragment2;
import app.buslocation.map.StatusUpdatesFragment;
import app.db.StopHistoryStore;
import app.launchers.JourneyPlannerLauncher;
import app.launchers.MainActivityLauncher;
import app.ui.MapInfoWindowAdapter;
import app.ui.RouteListAdapter;
import app.ui.StatusPagerAdapter;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexLoader;
import app.dortenex.Constants;
import app.dortenex.NearestStopTask;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import listeners.MapRefreshListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own MapRefreshListener, so stop selections from info windows and nearest-stop
 * results are routed back into this activity's open methods.
 */
public class StatusUpdateDetailsActivityV2 extends BaseMapConnection implements MapRefreshListener, OnMapReadyCallback {
    /**
     * Stop-time loads run one at a time in submission order; shutdownNow in onDestroy interrupts
     * any load still running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Route data read by findRouteIndex, showRoute, drawRoutePolylines, selectRouteItem and
     * setupRouteList; several of these dereference it without a null check, so it must be set
     * before the route list or route selection is used.
     */
    public Line line;
    private StatusUpdate statusUpdate;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private BottomNavigationView bottomNav;
    /**
     * Always this activity; kept as a field so info-window clicks and nearest results call the
     * listener methods rather than the open methods directly.
     */
    private MapRefreshListener stopSelectListener;
    /**
     * The marker whose info window was last opened; a second tap on the same marker clears it,
     * giving toggle behaviour.
     */
    private Marker selectedMarker = null;
    private LinearLayout routeOptionsLayout;
    private RecyclerView routeList;
    /**
     * Filled once by drawRoutePolylines, which only draws while this list is empty; clearMarkers
     * does not touch it, so route lines persist across marker redraws.
     */
    private final ArrayList<Polyline> routePolylines = new ArrayList<>();
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private AppBarLayout appBar;
    private AppCompatImageView hideMapButton;
    /**
     * Bound to the main looper so InfoWindowRefresher runs on the UI thread, where marker state
     * can be read.
     */
    private final Handler infoRefreshHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps each map marker to its Stop; filled by showStops, updated by onNearestStop, read by the
     * info window adapter and the refresher, and emptied by clearMarkers.
     */
    private final HashMap<Marker, Object> markerData = new HashMap<>();

    /**
     * Only the most recently scheduled refresher; earlier ones are not tracked, and applyTimes
     * reposts whatever this holds at that moment.
     */
    private InfoWindowRefresher pendingInfoRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCurrentScreenName(StatusUpdateDetailsActivityV2.class.getSimpleName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_update_details_v2);
        // Must precede initViews, which dereferences statusUpdate for the pager and the title;
        // without an "s_u" or "e_u" extra it stays null and view setup fails.
        readIntent(getIntent());
        initViews();
        initActivityRef();
        // Restores the last tab the user opened; posted so the tabs created by setupWithViewPager
        // exist first.
        selectTabDelayed(tabLayout, prefs.getInt("last_opened_status_tab", 0));
        logPage(this.getClass().getSimpleName());
        // With hide_map set, true collapses the app bar and the hide button stays gone because the
        // pref is set; otherwise the app bar starts expanded until a page is selected.
        setMapVisible(prefs.getBoolean("hide_map", false));
    }

    /**
     * Returns the index of the first ordered route whose name ends with the update's "towards"
     * text, or 0 if towards is empty, line is null or nothing matches. Example: routes "A to X"
     * and "X to Brixton" with towards "Brixton" give 1. arOrderedLine must be non-null whenever
     * towards is set.
     */
    private int findRouteIndex(StatusUpdate statusUpdate, Line line) {
        int routeIndex = 0;
        if (!TextUtils.isEmpty(statusUpdate.towards) && line != null) {
            for (int i = 0; i < line.arOrderedLine.size(); i++) {
                if (line.arOrderedLine.get(i).name.endsWith(statusUpdate.towards)) {
                    routeIndex = i;
                    break;
                }
            }
        }
        return routeIndex;
    }

    /**
     * The pager gets its adapter before setupWithViewPager so tabs are created from it, and appBar
     * and hideMapButton are found before onCreate calls setMapVisible.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        stopSelectListener = this;
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager, statusUpdate);
        tabLayout = findViewById(R.id.tabs);
        // Posted because the tab views only exist after setupWithViewPager and layout.
        tabLayout.post(this::applyTabTypeface);
        appBar = findViewById(R.id.app_bar);
        hideMapButton = findViewById(R.id.ivHideMap);
        tabLayout.setupWithViewPager(viewPager);
        bottomNav = findViewById(R.id.bottomView);
        // Selected before setupBottomNav attaches the listener, so marking the current screen does
        // not run onNavItemSelected.
        bottomNav.setSelectedItemId(R.id.menuStatus);
        setupBottomNav();

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(statusUpdate.name);
        // Cleared so only the custom txtTitle shows the update name.
        setTitle("");
        setupMap();

        routeOptionsLayout = findViewById(R.id.llRouteOptions);
        routeList = findViewById(R.id.rvRoutes);
        ((ImageView) findViewById(R.id.imgClose)).setOnClickListener(view -> hideRouteOptions(view));

    }

    /**
     * Always returns true, consuming the event so the map's default centering and info window do
     * not run. Trace: tap A shows A and selects it; tap A again hides it and clears the selection;
     * tap B while A is open hides A and shows B. showStopInfo runs first on every tap, including
     * the one that closes the window.
     */
    private boolean onMarkerClicked(Marker marker) {
        showStopInfo(marker);
        if (selectedMarker != null) /* check if it is not the first click */ {
            selectedMarker.hideInfoWindow();
            if (selectedMarker.equals(marker)) /* if we clicked the second time */ {
                selectedMarker = null; /* null it */
                return true; /* and do nothing */
            }
        }
        marker.showInfoWindow();
        selectedMarker = marker;

        return true;
    }


    /**
     * Only stops whose type has been resolved to bus, tube or rail open a screen; unresolved stops
     * are ignored. -1 is passed as the list index since the stop does not come from a list.
     */
    private void onInfoWindowClicked(Marker marker) {
        if (markerData.containsKey(marker)) {
            marker.hideInfoWindow();
            Object stopItem = markerData.get(marker);
            if (stopItem instanceof Stop) {
                Stop stop = (Stop) stopItem;
                if (stop.type == Stop.Type.BUS) {
                    stopSelectListener.onBusStopSelected(false, false, -1, stop.locationInfo);
                } else if (stop.type == Stop.Type.TUBE || stop.type == Stop.Type.RAIL) {
                    stopSelectListener.onTubeStopSelected(false, -1, stop.tubeLine);
                }
            }
        }
    }

    private void openBusStop(LocationInfo locationInfo) {
        // Recorded in stop history before the stop screen is launched;
        // overridePendingTransition(0, 0) removes the transition animation.
        new StopHistoryStore().addLocation(locationInfo, StopType.BUS_STOP_RECENT);
        Intent i = new Intent(this, BusStopActivity.class);
        i.putExtra("is_n", false);
        i.putExtra("is_f_o_r", false);
        i.putExtra("sel_location_info", locationInfo);
        startActivity(i);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Pops the whole back stack before replacing frame2, so at most one StatusUpdatesFragment
     * entry remains; exceptions are printed and ignored.
     */
    private void openStatusList() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            StatusUpdatesFragment statusUpdatesFragment = new StatusUpdatesFragment();

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, statusUpdatesFragment);
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when position is out of range, since getTabAt then returns null.
     */
    private static void selectTab(TabLayout tabLayout, int position) {
        TabLayout.Tab firstTab = tabLayout.getTabAt(position);
        if (firstTab != null) {
            firstTab.select();
        }
    }

    private boolean onNavItemSelected(MenuItem item) {
        // Every handled item, except the status item in dual pane mode, finishes this activity
        // after starting its target, so this screen is not left on the back stack.
        if (item.getItemId() == R.id.menuBusStops) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityWithFlag(this, true);
            finish();
            return true;
        } else if (item.getItemId() == R.id.menuMyRoutes) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityClearTop(this, true, true);
            finish();
            return true;
        } else if (item.getItemId() == R.id.menuStatus) {
            // In dual pane mode openStatus only posts openStatusList, so the activity is kept
            // alive for it to run.
            openStatus();
            if (!dualPane) {
                finish();
            }
            return true;

        } else if (item.getItemId() == R.id.menuJourneyPlanner) {
            JourneyPlannerLauncher.openJourneyPlanner(this);
            finish();
            return true;
        } else if (item.getItemId() == R.id.menuMore) {
            openMore();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Marks the tapped route, tells the current LineStatusFragment2 about it, and re-sets the same
     * list on the adapter so rows rebind with the new selection flags. A view not found in the
     * list gives -1, which leaves every route unselected.
     */
    private void onRouteItemClicked(RouteListAdapter adapter, View view) {
        int childAdapterPosition = routeList.getChildAdapterPosition(view);
        selectRouteItem(childAdapterPosition);
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof LineStatusFragment2) {
            ((LineStatusFragment2) currentFragment).onLineSelected(childAdapterPosition);
        }
        adapter.setOrderedRoutes(line.arOrderedLine);
        routeOptionsLayout.setVisibility(View.GONE);
    }

    /**
     * Bus results win over tube results; a tube result is classed as rail or tube by isRailStop.
     * With both lists empty the stop keeps its type, and the scheduled refresher then loads
     * nothing. A null response leaves the marker untouched.
     */
    private void onNearestStop(Object stopItem, Marker marker, NearestAPIRes res) {
        if (res != null) {
            Stop stop = (Stop) stopItem;
            if (res.arrLocationInfos.size() > 0) {
                stop.locationInfo = res.arrLocationInfos.get(0);
                stop.type = Stop.Type.BUS;
            } else if (res.arrTubeLines.size() > 0) {
                TubeLine tubeLine = res.arrTubeLines.get(0);
                if (tubeLine.isRailStop()) {
                    stop.tubeLine = tubeLine;
                    stop.railStop = tubeLine.toRailStop();
                    stop.type = Stop.Type.RAIL;
                } else {
                    stop.tubeLine = tubeLine;
                    stop.type = Stop.Type.TUBE;
                }
            }
            markerData.put(marker, stop);
            scheduleInfoWindow(marker);
        }
    }

    /**
     * Replaces pendingInfoRunnable without removing an earlier posted one; showStopInfo cancels
     * first, onNearestStop does not.
     */
    private void scheduleInfoWindow(Marker marker) {
        pendingInfoRunnable = new InfoWindowRefresher(marker);
        infoRefreshHandler.post(pendingInfoRunnable);
    }

    private void openTubeLine(TubeLine tubeLine) {
        new StopHistoryStore().addTubeLine(tubeLine, StopType.TUBE_STOP_RECENT);
        TubeRailTimesActivity.launch(this, tubeLine);
    }

    /**
     * A TfL location without a NaPTAN id is first completed by a background lookup and opened
     * afterwards; any other location opens at once. Comparing from the literal handles a null src.
     */
    private void openLocation(LocationInfo locationInfo) {
        if (TextUtils.isEmpty(locationInfo.mNapTanId) && "tfl".equalsIgnoreCase(locationInfo.src)) {
            if (TransitUtils.isNetworkAvailable(this)) {
                new JourneyLookupTask(new WeakReference<>(this), locationInfo).executeInParallel();
            } else {
                Toast.makeText(this, R.string.connection_error_network, Toast.LENGTH_SHORT).show();
            }

        } else {
            openBusStop(locationInfo);
        }
    }

    private void openMore() {
        startActivity(new Intent(this, MoreActivityVersion2.class));
        this.overridePendingTransition(0, 0);
    }

    /**
     * Single pane starts a separate status screen; dual pane shows the list in frame2 after 500 ms
     * on the main looper.
     */
    private void openStatus() {
        if (!dualPane) {
            startActivity(new Intent(this, StatusUpdateActivity.class));
            this.overridePendingTransition(0, 0);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(this::openStatusList, 500);
        }
    }

    /**
     * Removes every tracked marker from the map and empties markerData; polylines and
     * selectedMarker are left as they are.
     */
    private void clearMarkers() {
        for (Marker marker : markerData.keySet()) {
            marker.remove();
        }
        markerData.clear();
    }

    private void cancelScheduledInfo() {
        if (pendingInfoRunnable != null) {
            infoRefreshHandler.removeCallbacks(pendingInfoRunnable);
        }
    }

    /**
     * Skipped entirely when hide_map is set. The fragment is created once with a fixed initial
     * camera at zoom 13, and executePendingTransactions attaches it synchronously before
     * getMapAsync is called; exceptions are printed.
     */
    private void setupMap() {
        boolean mapHidden = prefs.getBoolean("hide_map", false);
        if (!mapHidden) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                if (mapFragment == null) {
                    CameraPosition camera = new CameraPosition.Builder().target(new LatLng(51.5285578, -0.2420243)).zoom(13f).build();
                    GoogleMapOptions options = new GoogleMapOptions().camera(camera);
                    mapFragment = SupportMapFragment.newInstance(options);
                    fm.beginTransaction().replace(R.id.map_dortenex, mapFragment).commit();
                    fm.executePendingTransactions();
                }
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setupViewPager(ViewPager viewPager, StatusUpdate update) {
        StatusPagerAdapter adapter = new StatusPagerAdapter(prefs, this, getSupportFragmentManager(), update);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count keeps every tab's fragment alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saves the tab for the next launch; unless the map is hidden by preference, the
                // map area is shown only on tab index 1.
                prefs.edit().putInt("last_opened_status_tab", position).apply();
                if (!prefs.getBoolean("hide_map", false)) {
                    setMapVisible(position == 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Installs a behaviour whose drag callback always refuses, so the user cannot drag the app
     * bar. true collapses the app bar and shows the hide button only on tab 1 with the map
     * enabled; false expands it and hides the button. A null view or params is caught and printed.
     */
    private void setMapVisible(boolean visible) {
        try {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
            if (visible) {
                appBar.setExpanded(false);
                hideMapButton.setVisibility(!prefs.getBoolean("hide_map", false) && viewPager.getCurrentItem() == 1 ? View.VISIBLE : View.GONE);
            } else {
                appBar.setExpanded(true);
                hideMapButton.setVisibility(View.GONE);

            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every posted refresher, not just the latest, so none runs after destruction.
        infoRefreshHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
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

    /**
     * Picks the night or day style, then draws either the full route for the direction matched by
     * findRouteIndex or the stops of the current LineStatusFragment2 tab. Click listeners are
     * attached after the markers are drawn.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json));
        if (statusUpdate.isShowingFullJourney()) {
            showRoute(findRouteIndex(statusUpdate, line));
        } else {
            // showstop
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof LineStatusFragment2) {
                showStops(((LineStatusFragment2) fragment).stops);
            }
        }
        googleMap.setOnMarkerClickListener(this::onMarkerClicked);
        googleMap.setOnInfoWindowClickListener(this::onInfoWindowClicked);
    }

    /**
     * Asks the adapter for the fragment at the current page; returns null for any other adapter or
     * result type.
     */
    private Fragment getCurrentFragment() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof StatusPagerAdapter) {
            StatusPagerAdapter pagerAdapter = (StatusPagerAdapter) adapter;
            Object fragmentObject = pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            if (fragmentObject instanceof Fragment) {
                return (Fragment) fragmentObject;
            }
        }
        return null;
    }

    /**
     * Needs a ready map, a line and the map enabled. An out-of-range index clears the markers and
     * draws no stops, but the route polylines are still drawn.
     */
    public void showRoute(int routeIndex) {
        if (googleMap != null && line != null && !prefs.getBoolean("hide_map", false)) {
            clearMarkers();
            if (line != null && line.arOrderedLine != null && line.arOrderedLine.size() > routeIndex) {
                ArrayList<BusStop> stops = line.arOrderedLine.get(routeIndex).arStops;
                showStops(stops);
            }
            drawRoutePolylines();
        }
    }

    /**
     * Each stop gets a fresh Stop holding only its details, so its type is resolved later on tap.
     * Bounds padding is 70 px. An empty list makes LatLngBounds.Builder.build throw, which is
     * caught, leaving no markers and no camera move; a null map is caught the same way.
     */
    public void showStops(final ArrayList<BusStop> stops) {
        try {
            clearMarkers();
            final int icon = TransitUtils.getPinIcon(statusUpdate.modeName);
            final LatLngBounds.Builder builder = LatLngBounds.builder();
            for (final BusStop locationInfo1 : stops) {
                final LatLng latLng = new LatLng(locationInfo1.Latitude, locationInfo1.Longitude);
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(icon)));
                Stop stop = new Stop();
                stop.details = locationInfo1;
                markerData.put(marker, stop);
                builder.include(latLng);
            }

            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 70));
            // The adapter receives the live markerData map, so later changes to stops show up when
            // an info window is redrawn.
            googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this, markerData, true));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Draws each segment in line.arLines once, 11 px wide and geodesic, coloured from the status
     * id's line colour for the current night mode setting.
     */
    private void drawRoutePolylines() {
        if (line != null && routePolylines.size() == 0) {
            int colorResourceId = TransitUtils.getColorCompat(this, TransitUtils.getTubeLineData(statusUpdate.id, AppSettings.isNmEnabled(this)).colorResourceId);
            for (int i = 0; i < line.arLines.size(); i++) {
                Polyline polyline2 = googleMap.addPolyline(new PolylineOptions().geodesic(true).width(11).color(colorResourceId).addAll(line.arLines.get(i).arLines));
                routePolylines.add(polyline2);
            }
        }
    }

    @Override
    public void onBusStopSelected(boolean fromAlarm, boolean fromFavourite, int i, LocationInfo locationInfo) {
        // Latitude and longitude are stored as strings; a non-numeric value throws
        // NumberFormatException before the stop opens.
        reportLocationEvent("addrecent", locationInfo.mLocation_id, locationInfo.mNapTanId, locationInfo.mLocation_name, "Busstop", locationInfo.mLastAccessedAt, Double.parseDouble(locationInfo.mLatitude), Double.parseDouble(locationInfo.mLongitude));
        openLocation(locationInfo);
    }

    @Override
    public void onTubeStopSelected(boolean fromFavourite, int i, TubeLine tubeLine) {
        // Tube and rail stops have no location id, so an empty string is reported and the stop id
        // goes in the second slot.
        reportLocationEvent("addrecent", "", tubeLine.id, tubeLine.name, tubeLine.isRailStop() ? "Railstop" : "Tubestop", tubeLine.lastAccessedAt, tubeLine.lat, tubeLine.lng);
        addRecentTube(tubeLine);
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
        // Forwarded to the map fragment before super.onResume, the reverse of onPause.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    /**
     * Walks the tab strip (child 0 of the TabLayout) and each tab's children, setting the bundled
     * bold font on every TextView; a new Typeface is created for each one. Any layout mismatch is
     * caught and printed.
     */
    public void applyTabTypeface() {
        try {
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int vgCount = vg.getChildCount();

            for (int j = 0; j < vgCount; j++) {

                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildCount = vgTab.getChildCount();

                for (int i = 0; i < tabChildCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/mulish_bold.ttf"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void toggleRouteOptions() {
        routeOptionsLayout.setVisibility(routeOptionsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Requires line to be set, since its ordered routes fill the adapter.
     */
    public void setupRouteList() {
        routeList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        RouteListAdapter adapter = new RouteListAdapter(this);
        adapter.setRowClickListener(view -> onRouteItemClicked(adapter, view));
        routeList.setAdapter(adapter);
        adapter.setOrderedRoutes(line.arOrderedLine);
    }

    private void hideRouteOptions(View v) {
        routeOptionsLayout.setVisibility(View.GONE);
    }

    /**
     * context must be an Activity, or the cast for overridePendingTransition throws after the
     * activity has started.
     */
    public static void startWithStatus(Context context, StatusUpdate statusUpdate) {
        Intent intent = new Intent(context, StatusUpdateDetailsActivityV2.class);
        intent.putExtra("s_u", statusUpdate);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    public static void startWithEvent(Context context, EventInfo event) {
        Intent intent = new Intent(context, StatusUpdateDetailsActivityV2.class);
        intent.putExtra("e_u", event);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * If both extras are present the event is read second and wins. A null event leaves any status
     * update read from "s_u" in place.
     */
    private void readIntent(Intent intent) {
        if (intent.hasExtra("s_u")) {
            statusUpdate = intent.getParcelableExtra("s_u");
        }
        if (intent.hasExtra("e_u")) {
            EventInfo eventInfo = (EventInfo) intent.getSerializableExtra("e_u");
            if (eventInfo != null) {
                statusUpdate = eventInfo.toStatusUpdate();
            }
        }
    }

    /**
     * Exactly one route is flagged when the index is in range; otherwise all flags become false.
     */
    public void selectRouteItem(int selectedIndex) {
        if (line.arOrderedLine != null && line.arOrderedLine.size() > 0) {
            for (int i = 0; i < line.arOrderedLine.size(); i++) {
                line.arOrderedLine.get(i).isSelected = i == selectedIndex;
            }
        }
    }


    /**
     * The first bus stop is preferred over the first tube stop; an empty response shows an error
     * toast, and a null one is ignored.
     */
    public void onNearestResult(NearestAPIRes nearestAPIRes) {
        if (nearestAPIRes != null) {
            if (nearestAPIRes.arrLocationInfos.size() > 0) {
                stopSelectListener.onBusStopSelected(false, false, -1, nearestAPIRes.arrLocationInfos.get(0));
            } else if (nearestAPIRes.arrTubeLines.size() > 0) {
                stopSelectListener.onTubeStopSelected(false, -1, nearestAPIRes.arrTubeLines.get(0));
            } else {
                Toast.makeText(this, R.string.connection_error_internal, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Holds the activity weakly so the background lookup does not keep a finished activity alive.
     */
    private static class JourneyLookupTask extends AsyncTaskRunner<LocationInfo> {
        private final WeakReference<StatusUpdateDetailsActivityV2> activityRef;
        private LocationInfo locationInfo;
        private Dialog dialog;

        JourneyLookupTask(WeakReference<StatusUpdateDetailsActivityV2> activityRef, LocationInfo locationInfo) {
            this.activityRef = activityRef;
            this.locationInfo = locationInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (activityRef.get() != null) {
                    // The loading dialog is stored so onPostExecute can dismiss it before the stop
                    // opens.
                    dialog = activityRef.get().showLoadingDialog(activityRef.get());
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        protected void onPostExecute(LocationInfo locationInfo) {
            try {
                if (activityRef.get() != null) {
                    this.locationInfo = locationInfo;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.setOnDismissListener(this::onDismissed);
                        activityRef.get().dismissDialogSafely(dialog);
                    } else {
                        activityRef.get().openBusStop(this.locationInfo);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                dialog = null;
            }

        }

        private void onDismissed(DialogInterface dialogInterface) {
            activityRef.get().openBusStop(locationInfo);
        }

        @Override
        protected LocationInfo doInBackground() {
            TflApi tflApi = new TflApi();
            return tflApi.getTflLocation(BusApiUrls.stopIdLookup(locationInfo.mLocation_id, locationInfo.a));
        }
    }

    private void initActivityRef() {
        stopSelectListener = this;
    }

    private void addRecentTube(TubeLine tubeLine) {
        openTubeLine(tubeLine);
    }

    /**
     * Posted so selection happens after the tab layout has been populated.
     */
    private void selectTabDelayed(TabLayout tabLayout, int tabIndex) {
        tabLayout.post(() -> selectTab(tabLayout, tabIndex));
    }

    private void setupBottomNav() {
        bottomNav.setOnItemSelectedListener(this::onNavItemSelected);
    }

    /**
     * Cancels the previously scheduled refresh first. An unresolved stop is looked up by its
     * NaPTAN id and scheduled only when the result arrives; a resolved bus, tube or rail stop is
     * scheduled immediately.
     */
    private void showStopInfo(Marker marker) {
        cancelScheduledInfo();
        Object stopItem = markerData.get(marker);
        if (stopItem instanceof Stop) {
            Stop stop = (Stop) stopItem;
            if (stop.type == Stop.Type.NONE) {
                new NearestStopTask(this, stop.details.naptanId, "tfl", "tfl", nearestAPIRes -> onNearestStop(stopItem, marker, nearestAPIRes)).executeInParallel();
            } else if (stop.type == Stop.Type.BUS || stop.type == Stop.Type.TUBE || stop.type == Stop.Type.RAIL) {
                scheduleInfoWindow(marker);
            }
        }
    }

    /**
     * Runs on the main handler and only starts a load while the marker's info window is open, so
     * closing the window ends the refresh cycle. The load itself runs on the executor.
     */
    private class InfoWindowRefresher implements Runnable {
        Marker marker;

        InfoWindowRefresher(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void run() {
            if (marker.isInfoWindowShown()) {
                Object stopItem = markerData.get(marker);
                if (stopItem instanceof Stop) {
                    Stop stop = (Stop) stopItem;
                    if (stop.type == Stop.Type.BUS) {
                        executor.execute(new StopTimesLoader(marker, stop.locationInfo));
                    } else if (stop.type == Stop.Type.TUBE) {
                        executor.execute(new StopTimesLoader(marker, stop.tubeLine));
                    } else if (stop.type == Stop.Type.RAIL) {
                        executor.execute(new StopTimesLoader(marker, stop.railStop));
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the three stop fields is set by the constructor used, and run loads times for
     * that one. Results are posted back to the UI thread before any marker or map call.
     */
    private class StopTimesLoader implements Runnable {
        private final Marker marker;
        private RailStop railStop;
        private LocationInfo locationInfo;
        private TubeLine tubeLine;

        StopTimesLoader(Marker marker, LocationInfo locationInfo) {
            this.locationInfo = locationInfo;
            this.marker = marker;
        }

        StopTimesLoader(Marker marker, TubeLine tubeLine) {
            this.tubeLine = tubeLine;
            this.marker = marker;
        }

        StopTimesLoader(Marker marker, RailStop railStop) {
            this.railStop = railStop;
            this.marker = marker;
        }

        @Override
        public void run() {
            if (locationInfo != null) {
                new DorteNexLoader(StatusUpdateDetailsActivityV2.this, locationInfo, null, this::applyTimesOnUi).loadTimes();
            } else if (tubeLine != null) {
                new DorteNexLoader(StatusUpdateDetailsActivityV2.this, tubeLine, this::applyTimesOnUi).loadTimes();
            } else if (railStop != null) {
                new DorteNexLoader(StatusUpdateDetailsActivityV2.this, railStop, this::applyTimesOnUi).loadTimes();
            }
        }

        private void applyTimesOnUi(DorteNexData dorteNexData) {
            runOnUiThread(() -> applyTimes(dorteNexData));
        }

        /**
         * If the window has closed, it returns without reposting and the cycle stops. Otherwise
         * the refresher is reposted for 41 s, the stop's times are replaced, and showInfoWindow
         * redraws the window with them.
         */
        private void applyTimes(DorteNexData dorteNexData) {
            if (!marker.isInfoWindowShown()) {
                return;
            }
            infoRefreshHandler.postDelayed(pendingInfoRunnable, 41000L);
            if (locationInfo != null) {
                locationInfo.arrTimes.clear();
                locationInfo.arrTimes.addAll(dorteNexData.arrCombinedEventInfos);
                locationInfo.isAPICalled = true;
                marker.showInfoWindow();
            } else if (tubeLine != null) {
                tubeLine.arrTimes.clear();
                tubeLine.arrTimes.addAll(dorteNexData.arrCombinedEventInfos);
                tubeLine.isAPICalled = true;
                marker.showInfoWindow();
            } else if (railStop != null) {
                railStop.arRailTimes.clear();
                railStop.arRailTimes.addAll(dorteNexData.arRailTimes);
                railStop.isAPICalled = true;
                marker.showInfoWindow();
            }
            // Recentres slightly north of the marker so the info window fits above it: the offset
            // halves with each zoom level. Example: zoom 13.7 truncates to 13, 90 / 8192 ≈ 0.011
            // degrees of latitude.
            int zoom = (int) googleMap.getCameraPosition().zoom;
            double divideWith = Math.pow(2, zoom);
            double offset = 90 / divideWith;

            double latitude = marker.getPosition().latitude;
            double longitude = marker.getPosition().longitude;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude + offset, longitude), zoom);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen; other items fall through to the base handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
