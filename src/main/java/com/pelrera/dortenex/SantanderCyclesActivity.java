/*
 * Shows bike docking stations in two pager tabs, nearest and favourites, with an optional map
 * above the list. Each page fragment reports itself through registerListFragment, and the first
 * tab-0 registration sets up the map fragment, its async load and location tracking. Tab changes,
 * searches, map long presses and location-provider broadcasts are routed to the fragment of the
 * current tab. updateMarkers then rebuilds the map from that fragment's cycle list. The prefs keys
 * "hide_map", "last_opened_santander_tab", "show_satellite_map" and "3d_map" decide the layout,
 * the restored tab and the map look.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.SantanderCycle;

import app.ui.SantanderInfoWindowAdapter;
import app.ui.SecondaryPagerAdapter;

import app.buslocation.map.SantanderCyclesFragment;

import java.util.ArrayList;
import java.util.HashMap;

import listeners.DrawerItemListener;

import app.launchers.JourneyPlannerLauncher;
import app.launchers.MainActivityLauncher;
import app.launchers.PickFromMapLauncher;
import app.launchers.TrafficCamsLauncher;

import app.dortenex.AppSettings;
import app.dortenex.Constants;
import app.dortenex.LocationSettingsHelper;
import app.dortenex.TransitUtils;

/**
 * Receives the loaded map through onMapReady and drawer picks through onDrawerItemSelected. prefs,
 * currentLocation and dualPane are inherited fields, not declared in this class.
 */
public class SantanderCyclesActivity extends BaseMapConnection implements
        OnMapReadyCallback, DrawerItemListener {

    private LinearLayout searchLayout;
    private EditText searchEditText;
    private TabLayout tabLayout;

    private ImageView nearestButton;
    private ImageView searchButton;

    private LinearLayout serviceMessageContainer;
    /**
     * Registered in onResume and unregistered in onPause, so provider changes are only handled
     * while the activity is in the foreground.
     */
    private final LocationProvidersReceiver locationReceiver = new LocationProvidersReceiver();
    /**
     * Debounce handler for typed searches; it runs on the main looper because the runnable reads
     * the EditText.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private final Handler locationPollHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the text when it fires, not when it was scheduled, so only the latest typed query is
     * searched.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            String query = searchEditText.getText().toString();
            search(query);
        }
    };

    private ViewPager2 viewPager;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private LocationSettingsHelper locationHelper;

    /**
     * Set by registerListFragment for position 0, and never cleared here.
     */
    private SantanderCyclesFragment nearestCycles;
    /**
     * Set by registerListFragment for position 1; it stays null until the favourites page is
     * created, hence the null checks before use.
     */
    private SantanderCyclesFragment favouriteCycles;
    /**
     * Rebuilt from scratch on every updateMarkers call from the current tab's fragment.
     */
    private final ArrayList<SantanderCycle> displayedCycles = new ArrayList<>();
    /**
     * Links each drawn marker to its cycle for the info window adapter; it is cleared together
     * with googleMap.clear so no stale markers stay mapped.
     */
    private final HashMap<Marker, SantanderCycle> markerCycles = new HashMap<>();

    /**
     * Reuses the map fragment already in R.id.map_dortenex, for example after recreation, and
     * otherwise adds a new one. executePendingTransactions runs the commit at once so initMap can
     * call getMapAsync on an attached fragment.
     */
    private void setupMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fm
                .findFragmentById(R.id.map_dortenex);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_dortenex, mapFragment)
                    .commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * Wires the toolbar, drawer, app bar layout, pager, tabs and search widgets. The map itself is
     * set up later, from registerListFragment.
     */
    private void setupViews() {
        locationHelper = new LocationSettingsHelper();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.santandercycles);

        nearestButton = findViewById(R.id.imgNearest);
        nearestButton.setOnClickListener(this::onNearestClicked);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentDrawer drawerFragment = (FragmentDrawer) fragmentManager
                .findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
            drawerFragment.setDrawerListener(this);
        }

        try {
            SharedPreferences prefs = this.prefs;
            // hide_map is read once here, so changing it takes effect only when the activity is
            // created again.
            boolean hideMap = prefs.getBoolean("hide_map", false);

            // In portrait the map sits in the app bar and is controlled through its behavior; in
            // landscape the flMap container is simply shown or hidden.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Stop the AppBarLayout from being dragged
                AppBarLayout appBarLayout = findViewById(R.id.app_bar);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout
                        .getLayoutParams();

                // A fresh Behavior replaces the one from the layout so that dragging the bar can
                // be disabled.
                final AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(
                            @NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                params.setBehavior(behavior);
                // Posted so the bar's height is known when the half-height scroll is computed.
                if (!hideMap) {
                    // Scroll the appBarLayout by half its height once laid out
                    final CoordinatorLayout clMain = findViewById(R.id.clMain);
                    appBarLayout.post(() -> scrollAppBar(appBarLayout, behavior, clMain));
                }

                // Collapsing the bar and forcing its height to 0 removes the map area entirely in
                // portrait.
                if (hideMap) {
                    appBarLayout.setExpanded(false);
                    CoordinatorLayout.LayoutParams params2 = (CoordinatorLayout.LayoutParams) appBarLayout
                            .getLayoutParams();
                    params2.height = 0;
                    appBarLayout.setLayoutParams(params2);
                }
            } else {
                findViewById(R.id.flMap).setVisibility(
                        hideMap ? View.GONE : View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        setupPagerAdapter(viewPager);

        // Saving the position here is what restoreTab and onLocationUpdatesStarted later read
        // back.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                prefs.edit().putInt("last_opened_santander_tab", position).apply();
                // Tab 0 shows the nearest and search buttons and reloads around currentLocation.
                // Any other tab hides them together with the search bar and shows favourites.
                if (position == 0) {
                    nearestButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    nearestCycles.loadNearbyCycles(currentLocation, SantanderCyclesActivity.this);
                } else {
                    nearestButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    if (favouriteCycles != null) {
                        favouriteCycles.showFavouriteCycles();
                    }
                }
                // The map always mirrors the list of the newly selected tab.
                updateMarkers();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });

        // Tab titles come from configureTab, indexed by pager position.
        new com.google.android.material.tabs.TabLayoutMediator(tabLayout, viewPager, this::configureTab).attach();
        // Posted so the mediator has created the tabs before one is selected; selecting a tab then
        // fires onPageSelected as usual.
        viewPager.post(this::restoreTab);

        searchLayout = findViewById(R.id.llSearch);
        searchEditText = findViewById(R.id.editSearch);
        searchEditText.setOnEditorActionListener(this::onSearchAction);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every change restarts the 2 s wait. For example, typing "hyde" over one second
                // searches once, 2 s after the last key.
                scheduleSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchButton = findViewById(R.id.imgSearch);
        searchButton.setOnClickListener(this::onSearchClicked);

        ImageView buttonSearch = findViewById(R.id.imgSearchData);
        buttonSearch.setOnClickListener(this::onSearchDataClicked);

        serviceMessageContainer = findViewById(R.id.llServiceMessageContainer);
    }

    @SuppressWarnings("UnusedParameters")
    private void onNearestClicked(View view) {
        // Hides the search bar first; if location is off, startLocationTracking(true) is asked to
        // deal with it instead of loading.
        searchLayout.setVisibility(View.GONE);
        boolean locationEnabled = TransitUtils.isLocationEnabled(this);
        if (locationEnabled) {
            loadNearestCycles();
        } else {
            startLocationTracking(true);
        }
    }

    /**
     * Fakes a nested pre-scroll of half the bar height so the bar starts half collapsed. For
     * example, a 600 px bar gets dy 300. The consumed array is thrown away.
     */
    private static void scrollAppBar(AppBarLayout appBarLayout,
                                     AppBarLayout.Behavior behavior, CoordinatorLayout clMain) {
        final int appBarHeight = appBarLayout.getHeight();
        behavior.onNestedPreScroll(clMain, appBarLayout,
                null, 0, appBarHeight / 2, new int[]{0, 0}, 0);
    }

    /**
     * Position 0 is titled nearest and any other position favourites, matching the two pages
     * registered in registerListFragment.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        if (position == 0) {
            tab.setText(getString(R.string.nearest));
        } else {
            tab.setText(getString(R.string.favourites));
        }
    }

    @SuppressWarnings("UnusedParameters")
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TransitUtils.hideKeyboard(SantanderCyclesActivity.this);
            searchHandler.removeCallbacks(searchRunnable);
            String query = textView.getText().toString();
            search(query);
            return true;
        }
        return false;
    }

    @SuppressWarnings("UnusedParameters")
    private void onSearchDataClicked(View view) {
        TransitUtils.hideKeyboard(this);
        search(searchEditText.getText().toString());
    }

    private void setupPagerAdapter(ViewPager2 viewPager) {
        viewPager.setAdapter(new SecondaryPagerAdapter(this));
    }

    /**
     * Only on the nearest tab: stations are loaded around the pressed point instead of the device
     * position. The provider name passed to Location is only a label.
     */
    private void onMapLongPress(LatLng latLng) {
        if (viewPager.getCurrentItem() == 0) {
            Location location = new Location("location");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            nearestCycles.loadNearbyCycles(location, this);
        }
    }

    /**
     * Does nothing when hide_map is set; otherwise onMapReady is called once the map has loaded.
     */
    private void initMap() {
        if (!prefs.getBoolean("hide_map", false)) {
            try {
                SupportMapFragment fragment = mapFragment;
                if (fragment != null) {
                    fragment.getMapAsync(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationUpdatesStarted(boolean isLastKnown) {
        super.onLocationUpdatesStarted(isLastKnown);

        int position = prefs.getInt("last_opened_santander_tab", 0);
        if (position == 0) {
            if (!TransitUtils.isLocationEnabled(this)) {
                locationHelper.setActivity(this);
                locationHelper.requestLocationSettings(true);
            }

            loadNearestCycles();
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();

        if (nearestCycles != null) {
            nearestCycles.updateLocationOptionsVisibility();
        }
    }

    /**
     * Expands the app bar with animation, showing the whole map again.
     */
    public void scrollAppBarToTop() {
        try {
            final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            if (appBarLayout != null) {
                appBarLayout.setExpanded(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once polling has been scheduled. It returns false and starts nothing when Play
     * services are missing or location is off. For example, with a fix at 3 s, the checks run at
     * 0.1 s and 2.1 s and the load at 4.1 s.
     */
    public boolean loadNearestCycles() {
        if (isPlayServicesAvailable() && TransitUtils.isLocationEnabled(SantanderCyclesActivity.this)) {
            if (nearestCycles != null) {
                nearestCycles.startLoading();
            }

            // Each call replaces any pending polling chain. The first check runs after 100 ms and
            // then repeats every 2000 ms for as long as currentLocation is null. The chain is
            // dropped when the activity is destroyed.
            locationPollHandler.removeCallbacksAndMessages(null);
            // Retry until a location fix is available
            locationPollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentLocation == null) {
                        locationPollHandler.postDelayed(this, 2000L);
                    } else {
                        // The loading state set above is cleared before the list is filled around
                        // the fix.
                        nearestCycles.stopLoading();
                        nearestCycles.loadNearbyCycles(currentLocation, SantanderCyclesActivity.this);
                    }
                }
            }, 100);
            return true;
        }
        return false;
    }

    /**
     * Opens the map picker from the current position to the station. A snackbar explains a missing
     * fix or disabled location instead.
     */
    public void openDirections(SantanderCycle cycle) {
        if (TransitUtils.isLocationEnabled(this)) {
            if (currentLocation == null) {
                Snackbar.make(viewPager, R.string.finding_location, Snackbar.LENGTH_SHORT).show();
            } else {
                PickFromMapLauncher.openPickFromMap(
                        this,
                        new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                        new LatLng(cycle.lat, cycle.lon), cycle.commonName);
            }
        } else {
            Snackbar.make(viewPager, getString(R.string.location_services_error), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Focus comes first because showSoftInput acts on the focused view.
     */
    private void showKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Positions not listed here are ignored. Positions 1 and 5, and position 6 when
     * dualPane is set, record the main screen as the last screen before opening it.
     */
    @Override
    public void onDrawerItemSelected(View view, int position) {
        switch (position) {
            case 1:
                TransitUtils.saveLastScreen(prefs,
                        Constants.mainActivityTag);

                MainActivityLauncher.openMainActivityWithFlag(this, true);
                break;
            case 5:
                TransitUtils.saveLastScreen(prefs,
                        Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityClearTop(this, true,
                        true);
                break;
            case 6:
                // Outside dual-pane mode this opens the status screen in a new task with
                // clear-top; in dual-pane mode the main screen is used instead.
                if (!dualPane) {
                    Intent live = new Intent(SantanderCyclesActivity.this,
                            StatusUpdateActivity.class);
                    live.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(live);
                    overridePendingTransition(0, 0);
                } else {
                    TransitUtils.saveLastScreen(prefs,
                            Constants.mainActivityTag);
                    MainActivityLauncher.openMainActivityWithStartup(this,
                            true, true);
                }
                break;
            case 19:
                showEmptyReportDialog();
                break;
            case 3:
                ManageSchedulersActivity.launch(this);
                break;
            case 4:
                TrafficCamsLauncher.openTrafficCams(this);
                break;
            case 7:
                JourneyPlannerLauncher.openJourneyPlannerNewTask(this);
                break;
            case 16:
                startActivity(new Intent(SantanderCyclesActivity.this, OffersActivity.class));
                overridePendingTransition(0, 0);
                break;
            case 9:
                startActivity(new Intent(SantanderCyclesActivity.this, MoreActivityVersion2.class));
                overridePendingTransition(0, 0);
                break;
            case 2:
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                break;
        }
    }

    /**
     * Called by each page fragment. The first tab-0 registration sets up the map, its loading and
     * location tracking; later ones, such as a re-created fragment, only replace the reference.
     * Positions other than 0 and 1 are ignored.
     */
    public void registerListFragment(int position, SantanderCyclesFragment santanderCycleFragment) {
        switch (position) {
            case 0: {
                if (nearestCycles == null) {
                    setupMapFragment();
                    initMap();
                    resumeLocationTracking();
                }
                nearestCycles = santanderCycleFragment;
                break;
            }
            case 1: {
                favouriteCycles = santanderCycleFragment;
                break;
            }
        }
    }

    /**
     * An index with no tab yields null and is ignored.
     */
    public void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 264) {
            if (resultCode == RESULT_OK) {
                startLocationUpdates(true);
                nearestCycles.refresh();
                if (TransitUtils.isLocationEnabled(this)) {
                    loadNearestCycles();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_santander);
        // The cycles screen is saved as the last screen before the views are built.
        setCurrentScreenName(SantanderCyclesActivity.class.getSimpleName());
        TransitUtils.saveLastScreen(prefs, Constants.cyclesTag);
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationPollHandler.removeCallbacksAndMessages(null);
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
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json));
        googleMap.setIndoorEnabled(false);
        this.googleMap = googleMap;
        googleMap.setOnMapLongClickListener(this::onMapLongPress);
        updateMarkers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }

        try {
            // Unregistering a receiver that is not registered throws, so failures are only logged.
            unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // The map fragment is resumed before super.onResume, the reverse of onPause.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();

        IntentFilter filter = new IntentFilter();
        // Fires whenever a location provider is turned on or off.
        filter.addAction("android.location.PROVIDERS_CHANGED");
        registerReceiver(locationReceiver, filter);

        // Refreshes the service message banner each time the screen returns.
        showServiceBannerFor(serviceMessageContainer);
    }

    private class LocationProvidersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPager.getCurrentItem() == 0) {
                loadNearestCycles();
            }

        }
    }

    /**
     * Flips the search bar. The keyboard is requested in a post so it runs after the bar becomes
     * visible.
     */
    public void toggleSearch() {
        boolean isVisible = searchLayout.getVisibility() == View.VISIBLE;
        if (isVisible) {
            searchLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            searchEditText.post(this::showKeyboard);
        }
    }

    /**
     * Cancelling before posting keeps at most one search pending.
     */
    private void scheduleSearch() {
        searchHandler.removeCallbacks(searchRunnable);
        searchHandler.postDelayed(searchRunnable, 2000L);
    }

    private void search(String query) {
        // An empty query gets the val_santander_stop message and one or two characters the length
        // message. For example, "ab" is rejected and "abc" is searched on the current tab's
        // fragment.
        if (!TextUtils.isEmpty(query)) {
            if (query.length() > 2) {
                // The bar is toggled and the text cleared before searching, so the results list is
                // not hidden behind the search field.
                toggleSearch();
                searchEditText.setText("");
                // Clearing the text schedules another search; drop it
                searchHandler.removeCallbacks(searchRunnable);
                hideKeyboard(searchEditText);
                if (viewPager.getCurrentItem() == 0) {
                    nearestCycles.searchCycles(query, SantanderCyclesActivity.this);
                } else {
                    favouriteCycles.searchCycles(query, SantanderCyclesActivity.this);
                }
            } else {
                com.google.android.material.snackbar.Snackbar.make(viewPager,
                        R.string.santander_stop_name_length,
                        com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
            }
        } else {
            com.google.android.material.snackbar.Snackbar.make(viewPager,
                    R.string.val_santander_stop,
                    com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the map and redraws it: map type, my-location layer, zoom controls, one marker per
     * non-ad cycle, the info window adapter, then a camera fit to the markers.
     */
    public void updateMarkers() {
        if (googleMap == null) {
            return;
        }
        // clear removes every marker, so markerCycles must be rebuilt below.
        googleMap.clear();
        SharedPreferences prefs = this.prefs;
        final boolean showSatelliteMap = prefs.getBoolean(
                "show_satellite_map", false);
        if (showSatelliteMap) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // The my-location layer is enabled when fine or coarse permission is granted.
        // setMyLocationEnabled throws a SecurityException when neither is granted.
        if (ContextCompat.checkSelfPermission(SantanderCyclesActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(SantanderCyclesActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setZoomControlsEnabled(true);

        displayedCycles.clear();
        // Favourites may not be registered yet, so that tab can draw no markers.
        if (viewPager.getCurrentItem() == 0) {
            displayedCycles.addAll(nearestCycles.getCycles());
        } else {
            if (favouriteCycles != null) {
                displayedCycles.addAll(favouriteCycles.getCycles());
            }
        }
        markerCycles.clear();
        for (SantanderCycle cycle : displayedCycles) {
            // Entries marked isAd get no marker and are left out of the bounds.
            if (!cycle.isAd) {
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(cycle.lat, cycle.lon))
                        .title(cycle.commonName)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_santander)));
                markerCycles.put(marker, cycle);
            }
        }

        googleMap.setInfoWindowAdapter(
                new SantanderInfoWindowAdapter(SantanderCyclesActivity.this, markerCycles));

        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < displayedCycles.size(); i++) {
                SantanderCycle cycle = displayedCycles.get(i);
                if (!cycle.isAd) {
                    builder.include(new LatLng(cycle.lat, cycle.lon));
                }
            }
            // The size check counts ads too. If every entry is an ad, no point is included, build
            // throws IllegalStateException and the catch absorbs it.
            if (displayedCycles.size() > 0) {
                LatLngBounds bounds = builder.build();

                // First fits all markers with 70 px padding. When that finishes, a second
                // animation centres on the bounds and tilts 45 degrees if 3d_map is set, otherwise
                // 0.
                googleMap.animateCamera(
                        CameraUpdateFactory
                                .newLatLngBounds(bounds, 70),
                        new GoogleMap.CancelableCallback() {

                            @Override
                            public void onFinish() {
                                boolean is3d = prefs.getBoolean("3d_map",
                                        false);
                                CameraPosition cameraPosition = new CameraPosition.Builder(
                                        googleMap.getCameraPosition())
                                        .target(bounds.getCenter())
                                        .tilt(is3d ? 45 : 0)
                                        .build();
                                googleMap.animateCamera(CameraUpdateFactory
                                        .newCameraPosition(cameraPosition));

                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a fragment ask for a redraw that only happens when its page is the one shown.
     */
    public void refreshIfCurrent(int position) {
        if (position == viewPager.getCurrentItem()) {
            updateMarkers();
        }
    }

    private void restoreTab() {
        // Defaults to the nearest tab when nothing has been saved.
        selectTab(prefs.getInt("last_opened_santander_tab", 0));
    }

    @SuppressWarnings("UnusedParameters")
    private void onSearchClicked(View view) {
        toggleSearch();
    }

    /**
     * Exposes the inherited fix, which is null until a location arrives.
     */
    public Location getLastLocation() {
        return currentLocation;
    }
}
