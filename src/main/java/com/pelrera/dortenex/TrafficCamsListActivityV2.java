/*
 * Shows traffic cameras on a collapsible map above a two-page pager, with a nearest list on page 0
 * and a favourites list on page 1. onCreate attaches the map fragment, asks for the map
 * asynchronously and builds the views. When location updates start, refreshNearbyCams polls until
 * currentLocation is set and then calls loadCamsNear. That starts a CamsLoadTask, whose result
 * fills the nearest list and is drawn as map markers by showCamMarkers. Search text is debounced
 * through searchRunnable on the main-looper handler. The saved pref "last_opened_traffic_tab"
 * records the open page and decides whether location-driven loads run.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.TrafficCam;

import app.ui.TrafficCamInfoWindowAdapter;
import app.ui.MainPagerAdapter;

import app.db.TrafficCamFavouriteDao;

import app.buslocation.map.TrafficCamsFragment;
import app.buslocation.map.StatusUpdatesFragment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import listeners.DrawerItemListener;

import app.launchers.JourneyPlannerLauncher;

import app.dortenex.AppSettings;
import app.dortenex.Constants;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;
import app.dortenex.LocationSettingsHelper;
import app.dortenex.AppBarStateListener;

import app.launchers.MainActivityLauncher;
import app.launchers.SantanderCyclesLauncher;

import app.transit.BusApiUrls;
import app.transit.TflApi;

/**
 * Fields and methods used here but not declared here, such as prefs, currentLocation, dualPane and
 * startLocationTracking, are inherited from BaseMapConnection.
 */
public class TrafficCamsListActivityV2 extends BaseMapConnection implements DrawerItemListener, OnMapReadyCallback {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Set by registerNearbyFragment and registerFavouritesFragment when the pages register
     * themselves, so either may still be null; most callers check for that first.
     */
    private TrafficCamsFragment nearestList;
    private TrafficCamsFragment favouritesList;
    private ImageView searchButton;
    private BottomNavigationView bottomNav;
    private LocationSettingsHelper locationHelper;
    private SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady, and stays null for good when "hide_map" is set, because initMap
     * then never asks for the map.
     */
    private GoogleMap googleMap;
    private LinearLayout serviceMessageContainer;
    private LinearLayoutCompat searchLayout;
    private EditText searchEditText;

    /**
     * Rebuilt on every showCamMarkers call; the same instance is handed to
     * TrafficCamInfoWindowAdapter and read by onMarkerInfoClick, so all three see the same
     * marker-to-cam pairs.
     */
    private final HashMap<Marker, TrafficCam> markerCams = new HashMap<>();
    /**
     * The search debounce and the location poll are both posted here, so onDestroy can cancel them
     * in a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the current poll so that a new refresh can cancel the previous one before starting its
     * own, leaving at most one poll queued.
     */
    private Runnable locationPoll;
    /**
     * Reads the field text when it runs rather than when it is scheduled, so a debounced search
     * always uses the latest text.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            runSearch(searchEditText.getText().toString());
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so provider changes are only handled
     * while the screen is in the foreground.
     */
    private final LocationChangeReceiver locationReceiver = new LocationChangeReceiver();

    private void initMap() {
        // When the map is hidden, getMapAsync is skipped, and every map call below is then guarded
        // by googleMap being null.
        boolean showMap = !prefs.getBoolean("hide_map", false);
        if (showMap) {
            try {
                if (mapFragment != null)
                    mapFragment.getMapAsync(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupTabs() {
        // The mediator calls setTabTitle once for each pager position to label its tab.
        new TabLayoutMediator(tabLayout, viewPager, this::setTabTitle).attach();
    }

    private void setupViewPager(ViewPager2 viewPager) {
        // The list is only used for its size; with 2 pages and an offscreen limit of 2, both pages
        // stay created while the user switches between them.
        final List<String> fragNamesList = new ArrayList<>();
        fragNamesList.add(getString(R.string.nearest));
        fragNamesList.add(getString(R.string.favourites));
        MainPagerAdapter adapter = new MainPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(fragNamesList.size());
    }

    private void applyMapType() {
        if (googleMap != null) {
            // Clearing removes the markers drawn so far, so after a type change the cams have to
            // be drawn again by the next showCamMarkers call.
            googleMap.clear();
            if (prefs.getBoolean("show_satellite_map", false)) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }

    private void scheduleSearch() {
        // Each edit cancels the pending search and restarts the 2000 ms wait; typing "abc" quickly
        // therefore runs a single search about 2 s after the "c".
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 2000);
    }

    private void runSearch(String query) {
        // An empty query is ignored, so clearing the field with ivClear does not start a search.
        if (!TextUtils.isEmpty(query)) {
            hideKeyboard(searchEditText);
            searchCams(query);
        }
    }

    private TrafficCamsFragment currentList() {
        // Position 0 is the nearest page; any other position is treated as favourites.
        return viewPager.getCurrentItem() == 0 ? nearestList : favouritesList;
    }

    private void refreshNearbyCams() {
        // Returns before clearing anything when Play Services or location are unavailable, so the
        // list keeps its old content.
        if (!isPlayServicesAvailable()) return;
        if (!TransitUtils.isLocationEnabled(TrafficCamsListActivityV2.this)) return;
        if (nearestList != null)
            nearestList.clearCams();
        if (locationPoll != null)
            handler.removeCallbacks(locationPoll);
        // Polls until a location fix is available, then loads the nearby cams
        locationPoll = new Runnable() {
            @Override
            public void run() {
                // Retries every 2000 ms with no upper limit; the poll only stops when a fix
                // arrives, when the next refresh replaces it, or when onDestroy runs.
                if (currentLocation == null) {
                    handler.postDelayed(this, 2000);
                } else {
                    if (nearestList != null)
                        nearestList.hideLoading();
                    // A fix only loads cams when the saved page is the nearest page; on the
                    // favourites page it just hides the loading view.
                    int tab = prefs.getInt("last_opened_traffic_tab", 0);
                    if (tab == 0) {
                        loadCamsNear(currentLocation.getLatitude(), currentLocation.getLongitude());
                    }
                }
            }
        };
        // The first check runs after 100 ms rather than at once.
        handler.postDelayed(locationPoll, 100);
    }

    /**
     * A new SupportMapFragment is created only when the lookup in R.id.map_dortenex returns null.
     * Otherwise the existing one is reused.
     */
    private void setupMapFragment() {
        FragmentManager manager = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.map_dortenex);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            manager.beginTransaction().replace(R.id.map_dortenex, mapFragment).commit();
            // Runs the commit right away, so the new fragment is attached before initMap calls
            // getMapAsync on it.
            manager.executePendingTransactions();
        }
    }

    private void initViews() {
        locationHelper = new LocationSettingsHelper();
        View vStatusBar = findViewById(R.id.vStatusBar);
        // A width of -1 is MATCH_PARENT; the height is made equal to the system status bar so this
        // spacer can stand in for it.
        vStatusBar.setLayoutParams(new LinearLayoutCompat.LayoutParams(-1, TransitUtils.getStatusBarHeight(this)));
        FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), null);
            drawerFragment.setDrawerListener(this);
        }
        searchButton = findViewById(R.id.imgSearch);
        searchButton.setOnClickListener(this::onSearchClick);
        bottomNav = findViewById(R.id.bottomView);
        setupBottomNav();
        ((ImageView) findViewById(R.id.ivMenu)).setOnClickListener(view -> onMenuClick(drawerFragment, view));
        ((ImageView) findViewById(R.id.ivLocation)).setOnClickListener(this::onLocationClick);
        tabLayout = findViewById(R.id.tabs);
        // Posted so that the tab views exist before applyTabFont walks through them.
        tabLayout.post(this::applyTabFont);
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        setupTabs();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The saved index is read later by refreshNearbyCams, onLocationUpdatesStarted and
                // restoreLastTab.
                prefs.edit().putInt("last_opened_traffic_tab", position).apply();
                if (position == 0) {
                    findViewById(R.id.ivLocation).setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    // The nearest page only reloads when a fix is already known; otherwise it
                    // waits for refreshNearbyCams.
                    if (currentLocation != null)
                        loadCamsNear(currentLocation.getLatitude(), currentLocation.getLongitude());
                } else {
                    findViewById(R.id.ivLocation).setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    // Favourites are read from the DAO on the main thread every time page 1 is
                    // selected, and are drawn both on the map and in the list.
                    TrafficCamFavouriteDao directionDao = new TrafficCamFavouriteDao();
                    ArrayList<TrafficCam> favourites = directionDao.getFavourites();
                    showCamMarkers(favourites);
                    favouritesList.setCams(favourites);
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });
        // Restores the saved page after a fixed delay. This uses a separate handler, not the
        // handler field, so onDestroy's removeCallbacksAndMessages does not remove it.
        new Handler(Looper.getMainLooper()).postDelayed(this::restoreLastTab, 1513);
        searchLayout = findViewById(R.id.llSearch);
        searchEditText = findViewById(R.id.editSearch);
        searchEditText.setOnEditorActionListener(this::onSearchAction);
        // Only afterTextChanged does any work: every edit, including programmatic setText calls,
        // schedules a debounced search.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                scheduleSearch();
            }
        });
        findViewById(R.id.ivClear).setOnClickListener(this::onClearClick);
        // Any NullPointerException from a missing view in this block is caught and printed,
        // leaving the app bar set up only as far as it got.
        try {
            serviceMessageContainer = findViewById(R.id.llServiceMessageContainer);
            boolean hideMap = prefs.getBoolean("hide_map", false);
            final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    View vStatusBar = findViewById(R.id.vStatusBar);
                    // The status bar spacer is visible only while the app bar is fully collapsed.
                    vStatusBar.setVisibility(state == State.COLLAPSED ? View.VISIBLE : View.GONE);
                }
            });
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            // canDrag returning false stops the app bar from being dragged by touching the map
            // area; it still moves with nested scrolling from the pager content.
            final AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);
            final CoordinatorLayout clMap = findViewById(R.id.clMap);
            // Posted so that clMap has been measured and configureAppBar can read a real height.
            clMap.post(() -> configureAppBar(hideMap, appBarLayout, clMap, behavior));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard search action skips the debounce: it cancels the pending runnable and
        // searches at once.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TransitUtils.hideKeyboard(this);
            handler.removeCallbacks(searchRunnable);
            runSearch(textView.getText().toString());
            return true;
        }
        return false;
    }

    private static void scrollAppBar(AppBarLayout appBarLayout, AppBarLayout.Behavior behavior, CoordinatorLayout clMap) {
        // Acts as a nested pre-scroll of half the bar height, collapsing the bar partly; for
        // example an 850 px bar is scrolled by 425 px.
        behavior.onNestedPreScroll(clMap, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, 0);
    }

    private static void configureAppBar(boolean hideMap, AppBarLayout appBarLayout, CoordinatorLayout clMap, AppBarLayout.Behavior behavior) {
        if (hideMap) {
            // With the map hidden, the bar is collapsed and given zero height, so only the lists
            // remain visible.
            appBarLayout.setExpanded(false);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            lp.height = 0;
            appBarLayout.setLayoutParams(lp);
        } else {
            double height = clMap.getHeight();
            // The map takes 85% of the coordinator height; for example, a 1000 px clMap gives an
            // 850 px app bar.
            double mapHeight = height * 0.85D;
            appBarLayout.setExpanded(true);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            lp.height = (int) mapHeight;
            appBarLayout.setLayoutParams(lp);
        }
        if (!hideMap) {
            // Posted so that the new layout height is in effect before scrollAppBar reads
            // getHeight.
            appBarLayout.post(() -> scrollAppBar(appBarLayout, behavior, clMap));
        }
    }

    private void onMapLongPress(LatLng latLng) {
        // Long-pressing the map reloads around that point, but only on the nearest page.
        if (viewPager.getCurrentItem() == 0) {
            loadCamsNear(latLng.latitude, latLng.longitude);
        }
    }

    /**
     * markerCams.get returns null for a marker that is not in the map, so openTrafficCam may
     * receive null.
     */
    private void onMarkerInfoClick(Marker marker) {
        openTrafficCam(markerCams.get(marker));
    }

    private void showInfoFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops the whole back stack first, so at most one status fragment is ever stacked in
            // frame2.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            StatusUpdatesFragment fragment = new StatusUpdatesFragment();
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.addToBackStack(null);
            t.replace(R.id.frame2, fragment);
            t.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every handled item leaves this screen by finishing the activity, except status in dual pane,
     * which is shown inside it. The bus stops and routes entries first save the main screen as the
     * last screen.
     */
    private boolean onBottomNavSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuBusStops) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityWithFlag(this, true);
            TrafficCamsListActivityV2.this.finish();
            return true;
        } else if (menuItem.getItemId() == R.id.menuMyRoutes) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityClearTop(TrafficCamsListActivityV2.this, true, true);
            TrafficCamsListActivityV2.this.finish();
            return true;
        } else if (menuItem.getItemId() == R.id.menuStatus) {
            openStatusScreen();
            // In dual pane the status view is shown inside this activity, so it is not finished.
            if (!dualPane)
                finish();
            return true;
        } else if (menuItem.getItemId() == R.id.menuJourneyPlanner) {
            JourneyPlannerLauncher.openJourneyPlanner(this);
            TrafficCamsListActivityV2.this.finish();
            return true;
        } else if (menuItem.getItemId() == R.id.menuMore) {
            openMoreScreen();
            finish();
            return true;
        }
        return false;
    }

    private void setTabTitle(TabLayout.Tab tab, int i) {
        if (i == 0) {
            tab.setText(getString(R.string.nearest));
        } else
            tab.setText(getString(R.string.favourites));
    }

    private void showSearchKeyboard() {
        searchEditText.requestFocus();
        // getSystemService can return null here, hence the check before showing the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void openMoreScreen() {
        startActivity(new Intent(this, MoreActivityVersion2.class));
        // A 0,0 transition turns off the activity switch animation; the other screen launches
        // below do the same.
        overridePendingTransition(0, 0);
    }

    private void openStatusScreen() {
        if (!dualPane) {
            startActivity(new Intent(this, StatusUpdateActivity.class));
            overridePendingTransition(0, 0);
        } else {
            // In dual pane the fragment transaction runs 500 ms later on the main looper, not
            // straight away.
            new Handler(Looper.getMainLooper()).postDelayed(this::showInfoFragment, 500);
        }
    }

    public void loadCamsNear(double lat, double lng) {
        // The list and markers are cleared before the request so that old results are not shown
        // while the load runs.
        if (nearestList != null)
            nearestList.setCams(new ArrayList<>());
        showCamMarkers(new ArrayList<>());
        new CamsLoadTask(new WeakReference<>(this), lat, lng).executeInParallel();
    }

    public void searchCams(String query) {
        // Only the open page is cleared, but CamsLoadTask always puts its results into
        // nearestList.
        currentList().setCams(new ArrayList<>());
        showCamMarkers(new ArrayList<>());
        new CamsLoadTask(new WeakReference<>(this), query).executeInParallel();
    }

    public void selectTab(int tab) {
        // For page 1, favourites are loaded and drawn here directly as well as selecting the tab,
        // rather than relying only on the page callback.
        if (tab == 1) {
            TrafficCamFavouriteDao directionDao = new TrafficCamFavouriteDao();
            ArrayList<TrafficCam> favourites = directionDao.getFavourites();
            showCamMarkers(favourites);
            favouritesList.setCams(favourites);
        }
        TabLayout.Tab selectedTab = tabLayout.getTabAt(tab);
        if (selectedTab != null)
            selectedTab.select();
    }

    public void showCamMarkers(ArrayList<TrafficCam> cams) {
        try {
            // markerCams is cleared even without a map, so it never keeps pairs for markers that
            // have been removed.
            if (googleMap != null)
                googleMap.clear();
            markerCams.clear();
            if (cams != null && cams.size() > 0 && googleMap != null) {
                for (int i = 0; i < cams.size(); i++) {
                    TrafficCam trCam = cams.get(i);
                    LatLng latLng = new LatLng(trCam.lat, trCam.lng);
                    // Each added marker is keyed to its cam, so that the info window adapter and
                    // info-window clicks can find the cam behind a marker.
                    Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(trCam.location).snippet(trCam.currentView).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_tc)));
                    markerCams.put(marker, trCam);
                }
            }
            if (googleMap != null)
                googleMap.setInfoWindowAdapter(new TrafficCamInfoWindowAdapter(this, markerCams));
            try {
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                // The bounds take in every cam, so the camera zooms to fit all of them.
                for (int i = 0; cams != null && i < cams.size(); i++) {
                    TrafficCam trCam = cams.get(i);
                    LatLng latLng = new LatLng(trCam.lat, trCam.lng);
                    bounds.include(latLng);
                }
                // LatLngBounds.Builder.build throws when no point was included, so the camera only
                // moves when there is at least one cam.
                if (cams != null && cams.size() > 0) {
                    LatLngBounds b = bounds.build();
                    // Fits the bounds with 70 px of padding; when that finishes, the camera
                    // recenters on the bounds and applies the tilt.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b, 70), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            boolean threeD = prefs.getBoolean("3d_map", false);
                            // The tilt is 45 degrees when the "3d_map" pref is set, otherwise 0.
                            float tilt = threeD ? 45 : 0;
                            CameraPosition newCamPos = new CameraPosition.Builder(googleMap.getCameraPosition()).target(b.getCenter()).tilt(tilt).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyTabFont() {
        // Relies on the TabLayout's first child being the strip of tab views, and sets the bundled
        // bold font on each TextView inside each tab; a new Typeface is created for each text
        // view.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabsSize = tabStrip.getChildCount();
        for (int i = 0; i < tabsSize; i++) {
            ViewGroup tabContainer = (ViewGroup) tabStrip.getChildAt(i);
            int tabChildSize = tabContainer.getChildCount();
            for (int j = 0; j < tabChildSize; j++) {
                View tabChild = tabContainer.getChildAt(j);
                if (tabChild instanceof TextView) {
                    ((TextView) tabChild).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/mulish_bold.ttf"));
                }
            }
        }
    }

    public void toggleSearchBar() {
        boolean visible = searchLayout.getVisibility() == View.VISIBLE;
        if (visible) {
            searchLayout.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            // Posted so that the field is visible before it takes focus and the keyboard is shown.
            searchEditText.post(this::showSearchKeyboard);
        }
    }

    @Override
    public void onLocationUpdatesStarted(boolean showProgressIndicator) {
        super.onLocationUpdatesStarted(showProgressIndicator);
        // Only acts when the saved page is nearest: it asks the user to turn location on if it is
        // off, then refreshes, and the refresh itself returns early while location stays off.
        int tab = prefs.getInt("last_opened_traffic_tab", 0);
        if (tab == 0) {
            if (!TransitUtils.isLocationEnabled(this)) {
                locationHelper.setActivity(this);
                locationHelper.requestLocationSettings(true);
            }
            refreshNearbyCams();
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        if (nearestList != null) {
            // The location options are only updated while the nearest page is the one showing.
            if (viewPager.getCurrentItem() == 0)
                nearestList.updateLocationOptions();
        }
    }

    public void resetSearch() {
        searchButton.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        // Clearing the text also schedules a debounced search through the text watcher, but
        // runSearch ignores an empty query.
        searchEditText.setText("");
        if (TransitUtils.isLocationEnabled(this)) {
            refreshNearbyCams();
        } else startLocationTracking(true);
    }

    @Override
    public void onMenuItemClick(View view, int id) {
        // Each drawer item id starts its own destination; ids not listed fall through and do
        // nothing.
        switch (id) {
            case 16: {
                startActivity(new Intent(this, OffersActivity.class));
                overridePendingTransition(0, 0);
                break;
            }
            case 4: {
                JourneyPlannerLauncher.openJourneyPlannerNewTask(this);
                break;
            }
            case 6: {
                // Outside dual pane the status screen opens as its own activity; in dual pane the
                // main activity is opened instead.
                if (!dualPane) {
                    Intent intent = new Intent(this, StatusUpdateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                    MainActivityLauncher.openMainActivityWithStartup(this, true, true);
                }
                break;
            }
            case 1: {
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityWithFlag(this, true);
                break;
            }
            case 5: {
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityClearTop(this, true, true);
                break;
            }
            case 3: {
                ManageSchedulersActivity.launch(this);
                break;
            }
            case 8: {
                SantanderCyclesLauncher.openSantanderCycles(this);
                break;
            }
            case 9: {
                startActivity(new Intent(this, MoreActivityVersion2.class));
                overridePendingTransition(0, 0);
                break;
            }
            case 2: {
                // Sends the exit action whose name comes from a string resource, for any receiver
                // registered for it.
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                break;
            }
            case 19: {
                showEmptyReportDialog();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 264) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates(true);
                // nearestList is used here without a null check, so it must already be registered
                // when this result arrives.
                nearestList.refreshAll();
                if (TransitUtils.isLocationEnabled(TrafficCamsListActivityV2.this)) {
                    refreshNearbyCams();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCurrentScreenName(TrafficCamsListActivityV2.class.getSimpleName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_cams_list_v2);
        // Records this screen as the last one opened.
        TransitUtils.saveLastScreen(prefs, Constants.trafficCamsTag);
        // Order matters: the map fragment must be attached before initMap asks for the map, and
        // initViews needs the content view set just above.
        setupMapFragment();
        initMap();
        initViews();
        logPage(getClass().getSimpleName());
        resumeLocationTracking();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the search debounce and the location poll posted on the handler field.
        handler.removeCallbacksAndMessages(null);
        if (mapFragment != null)
            mapFragment.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low-memory and other lifecycle calls are passed on to the map fragment by hand.
        if (mapFragment != null)
            mapFragment.onLowMemory();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap gMap) {
        this.googleMap = gMap;
        MapStyleOptions style;
        boolean darkThemeEnabled = AppSettings.isNmEnabled(this);
        // Picks the night style or the normal style from raw resources, depending on the app
        // setting.
        if (darkThemeEnabled)
            style = MapStyleOptions.loadRawResourceStyle(this, R.raw.night_mode_style);
        else
            style = MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json);
        googleMap.setMapStyle(style);
        googleMap.setOnMapLongClickListener(this::onMapLongPress);
        googleMap.setOnInfoWindowClickListener(this::onMarkerInfoClick);
        // Runs last, and it clears the map, so any markers drawn before the map was ready are not
        // kept.
        applyMapType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null)
            mapFragment.onPause();
        try {
            // Unregistering a receiver that is not registered throws, so the failure is caught and
            // only printed.
            unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapFragment != null)
            mapFragment.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The receiver is registered again on each resume to listen for location provider changes.
        registerReceiver(locationReceiver, filter);
        showServiceBannerFor(serviceMessageContainer);
    }

    public void openTrafficCam(TrafficCam trafficCam) {
        Intent intent = new Intent(this, TrafficCamActivity.class);
        // The whole TrafficCam object is passed as an intent extra under the key "traffic_cam".
        intent.putExtra("traffic_cam", trafficCam);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void registerFavouritesFragment(TrafficCamsFragment favouritesList) {
        // Called by the favourites page so that the activity can push cams into it.
        this.favouritesList = favouritesList;
    }

    public void registerNearbyFragment(TrafficCamsFragment nearestList) {
        // Called by the nearest page; until then, loads and callbacks skip list updates.
        this.nearestList = nearestList;
    }

    private void setupBottomNav() {
        bottomNav.setOnItemSelectedListener(this::onBottomNavSelected);
    }

    private void onSearchClick(View view) {
        toggleSearchBar();
    }

    private static void onMenuClick(FragmentDrawer drawerFragment, View view) {
        if (drawerFragment != null)
            drawerFragment.openDrawer();
    }

    private void onLocationClick(View view) {
        resetSearch();
    }

    private void restoreLastTab() {
        // Falls back to page 0 when nothing was saved.
        selectTab(prefs.getInt("last_opened_traffic_tab", 0));
    }

    private void onClearClick(View view) {
        // Clearing the field also goes through the text watcher, which schedules a search that is
        // then skipped because the query is empty.
        searchEditText.setText("");
    }

    // Loads traffic cams either near a position or matching a search query
    private static class CamsLoadTask extends AsyncTaskRunner<ArrayList<TrafficCam>> {

        private final WeakReference<TrafficCamsListActivityV2> activityRef;
        private final String requestUrl;

        CamsLoadTask(WeakReference<TrafficCamsListActivityV2> activityRef, double lat, double lng) {
            this.activityRef = activityRef;
            // The request URL is built once in the constructor, here from coordinates and in the
            // other constructor from an encoded query.
            requestUrl = BusApiUrls.camsNearby(lat, lng);
        }

        CamsLoadTask(WeakReference<TrafficCamsListActivityV2> activityRef, String query) {
            try {
                // If encoding fails, the raw query is used to build the URL.
                query = TransitUtils.urlEncode(query);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.activityRef = activityRef;
            this.requestUrl = BusApiUrls.camsSearch(query);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading shimmer on the nearest list, whatever page started the load.
            if (activityRef.get() != null && activityRef.get().nearestList != null)
                activityRef.get().nearestList.showShimmer();
        }

        @Override
        protected ArrayList<TrafficCam> doInBackground() {
            if (activityRef.get() != null) {
                TflApi mTfl = new TflApi();
                // The network fetch runs off the main thread with the activity as its context.
                return mTfl.getTrafficCams(activityRef.get(), requestUrl);
            }
            // Returns null when the activity is gone, which makes onPostExecute skip all updates.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<TrafficCam> trafficCams) {
            super.onPostExecute(trafficCams);
            if (activityRef.get() != null && activityRef.get().nearestList != null) {
                // A null result changes nothing, so the shimmer stays shown; an empty list hides
                // it and shows the location options.
                if (trafficCams != null) {
                    activityRef.get().nearestList.hideShimmer();
                    activityRef.get().nearestList.setCams(trafficCams);
                    activityRef.get().showCamMarkers(trafficCams);
                    // The location options are shown only when the load found no cams, for example
                    // a search with zero matches.
                    activityRef.get().nearestList.setLocationOptionsVisibility(trafficCams.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * An inner class, so it reads the activity's viewPager and calls refreshNearbyCams directly.
     */
    private class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Provider changes only refresh cams while the nearest page is showing.
            if (viewPager.getCurrentItem() == 0) {
                refreshNearbyCams();
            }
        }
    }
}
