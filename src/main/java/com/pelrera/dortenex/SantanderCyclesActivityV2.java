/*
 * Shows bike docking stations on a Google map above a two-tab pager: nearest stations and
 * favourites. Each page fragment registers through setFragment, and the first registration at
 * position 0 creates the map fragment, requests the map and resumes location tracking. Switching
 * tabs, the map becoming ready and refreshIfCurrent all rebuild the markers from the shown tab's
 * fragment list. Search text is debounced on a main-thread handler and sent to the shown tab's
 * fragment. The same handler polls until currentLocation arrives, and many methods use
 * nearestCycles, so they assume the position-0 fragment has registered.
 */
package com.pelrera.dortenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.SantanderCycle;

import app.ui.SantanderInfoWindowAdapter;
import app.ui.SecondaryPagerAdapter;

import app.buslocation.map.SantanderCyclesFragment;

import java.util.ArrayList;
import java.util.HashMap;

import listeners.DrawerItemListener;

import app.dortenex.AppBarStateListener;
import app.dortenex.AppSettings;
import app.dortenex.Constants;
import app.dortenex.LocationSettingsHelper;
import app.dortenex.TransitUtils;
import app.launchers.MainActivityLauncher;
import app.launchers.TrafficCamsLauncher;

/**
 * Uses prefs, currentLocation, dualPane and the location-tracking calls without declaring them
 * here, so they come from the base class.
 */
public class SantanderCyclesActivityV2 extends BaseMapConnection implements OnMapReadyCallback, DrawerItemListener{

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Reused buffer that refreshMarkers clears and refills from the shown tab's fragment each
     * time.
     */
    private final ArrayList<SantanderCycle> cycles = new ArrayList<>();
    /**
     * Links each drawn marker to its station for the info window adapter, and is cleared together
     * with the map so no stale markers stay.
     */
    private final HashMap<Marker, SantanderCycle> markerCycles = new HashMap<>();
    /**
     * Null until the pager's first page registers through setFragment, and many methods use it
     * without a null check.
     */
    private SantanderCyclesFragment nearestCycles;
    private SantanderCyclesFragment favouriteCycles;
    private LinearLayoutCompat searchLayout;
    private EditText searchInput;
    /**
     * Main-looper handler shared by the search debounce and the location poll, and onDestroy drops
     * everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest poll so a new loadNearbyCycles call can cancel the one still pending.
     */
    private Runnable locationPoll;
    private LinearLayout serviceMessageContainer;
    private LocationSettingsHelper locationHelper;
    /**
     * Registered in onResume and unregistered in onPause, so provider changes are heard only while
     * the activity is in the foreground.
     */
    private final LocationProvidersReceiver providerReceiver = new LocationProvidersReceiver();

    /**
     * Reads the input when it runs, not when it is scheduled, so the search uses the text as it
     * stands at the end of the delay.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            search(searchInput.getText().toString());
        }
    };

    /**
     * Each call cancels the pending search and posts a new one 2000 ms later, so typing "a", "b",
     * "c" 500 ms apart gives a single search about 2 s after "c".
     */
    private void scheduleSearch() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 2000L);
    }

    /**
     * Terms need at least three characters: an empty term and a term of one or two characters each
     * get their own snackbar, and neither starts a search.
     */
    private void search(String term) {
        if(!TextUtils.isEmpty(term)) {
            if (term.length() > 2) {
                toggleSearch();
                // Clearing the text fires onTextChanged, which schedules another search, so the
                // removeCallbacks right after cancels that new post.
                searchInput.setText("");
                handler.removeCallbacks(searchRunnable);
                hideKeyboard(searchInput);
                // Page 0 searches the nearest list, and any other page searches favourites.
                if (viewPager.getCurrentItem() == 0) {
                    nearestCycles.searchCycles(term, this);
                } else {
                    favouriteCycles.searchCycles(term, this);
                }
            } else {
                Snackbar.make(viewPager, R.string.santander_stop_name_length, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(viewPager, R.string.val_santander_stop, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * A new SupportMapFragment is created only when none was returned for R.id.map_dortenex.
     */
    private void initMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_dortenex);
        if(mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_dortenex, mapFragment).commit();
            // Runs the transaction at once so the fragment is attached before setFragment goes on
            // to call loadMapAsync.
            fm.executePendingTransactions();
        }
    }

    private void initViews(){
        // Sizes the spacer view to the status bar height so it can stand in for the bar when the
        // header collapses.
        findViewById(R.id.vStatusBar).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, TransitUtils.getStatusBarHeight(this)));

        locationHelper = new LocationSettingsHelper();

        ImageView ivLocation = findViewById(R.id.ivLocation);
        ivLocation.setOnClickListener(this::onLocateClick);

        FragmentDrawer drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), null);
            drawerFragment.setDrawerItemListener(this);
        }
        ImageView ivMenu = findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(view -> {
            if (drawerFragment != null) {
                drawerFragment.openDrawer();
            }
        });

        ImageView searchButton = findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(this::onSearchClick);

        // A NullPointerException anywhere in this block is printed and setup carries on with the
        // tabs and search.
        try {
            boolean hideMap = prefs.getBoolean("hide_map", false);

            // In portrait the map sits inside the collapsing app bar. In landscape only the map
            // frame is shown or hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppBarLayout appBarLayout = findViewById(R.id.app_bar);
                appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
                    @Override public void onStateChanged(AppBarLayout appBarLayout, State state) {
                        // The spacer is visible only while the header is fully collapsed.
                        findViewById(R.id.vStatusBar).setVisibility(
                                state == State.COLLAPSED ? View.VISIBLE : View.GONE);
                    }
                });
                androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams p =
                        (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                // A fresh behavior whose canDrag returns false, so the header cannot be dragged by
                // touching it. It is kept so nudgeAppBar can scroll it.
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override public boolean canDrag(@NonNull AppBarLayout appBarLayout) { return false; }
                });
                p.setBehavior(behavior);

                CoordinatorLayout clMain = findViewById(R.id.clMain);
                // Posted so the coordinator has been measured and its height is known when
                // sizeAppBar runs.
                clMain.post(() -> sizeAppBar(hideMap, appBarLayout, clMain, behavior));
            } else {
                findViewById(R.id.flMap).setVisibility(hideMap ? View.GONE : View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        tabLayout = findViewById(R.id.tabs);
        // Posted so the tab views exist before their text views get the font.
        tabLayout.post(this::applyTabFont);

        viewPager = findViewById(R.id.viewpager);
        setupPager(viewPager);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Save the last opened tab position
                prefs.edit().putInt("last_opened_santander_tab", position).apply();
                // Page 0 brings back the locate and search buttons and reloads from the current
                // fix. Other pages hide both buttons and the search bar, then show favourites.
                if(position == 0){
                    findViewById(R.id.ivLocation).setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    nearestCycles.loadNearbyCycles(currentLocation, SantanderCyclesActivityV2.this);
                } else {
                    findViewById(R.id.ivLocation).setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    if(favouriteCycles != null) {
                        favouriteCycles.showFavouriteCycles();
                    }
                }
                // The markers follow the page, so they are rebuilt after the fragment lists
                // change.
                refreshMarkers();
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

        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> setTabTitle(tab, position)).attach();


        // Posted so the mediator has made the tabs before the saved one is selected. Selecting it
        // fires onPageSelected, which writes the same index back.
        viewPager.post(this::selectLastTab);

        searchLayout = findViewById(R.id.llSearch);
        searchInput = findViewById(R.id.editSearch);
        findViewById(R.id.ivClear).setOnClickListener(this::onClearClick);
        searchInput.setOnEditorActionListener(this::onSearchAction);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, including a programmatic setText(""), restarts the debounce.
                scheduleSearch();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        serviceMessageContainer = findViewById(R.id.llServiceMessageContainer);
    }

    /**
     * Always closes the search bar. With location on it loads at once, otherwise it goes through
     * startLocationTracking(true).
     */
    private void onLocateClick(View view) {
        findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        if (TransitUtils.isLocationEnabled(this)) {
            loadNearbyCycles();
        } else {
            startLocationTracking(true);
        }
    }

    private void onSearchClick(View view) {
        toggleSearch();
    }

    private void onClearClick(View view) {
        // Clearing fires onTextChanged, which schedules a search, and the next line cancels it.
        searchInput.setText("");
        handler.removeCallbacks(searchRunnable);
    }

    private void selectLastTab() {
        // Falls back to the first tab when no tab has been saved.
        selectTab(prefs.getInt("last_opened_santander_tab", 0));
    }

    /**
     * Hidden map: the header collapses and its height becomes 0. Shown map: the height is 85% of
     * the coordinator, truncated, so a 2000 px coordinator gives 1700 px.
     */
    private static void sizeAppBar(boolean hideMap, AppBarLayout appBarLayout,
                                   CoordinatorLayout clMain, AppBarLayout.Behavior behavior) {
        if (hideMap) {
            appBarLayout.setExpanded(false);
            androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams p =
                    (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            p.height = 0;
            appBarLayout.setLayoutParams(p);
        } else {
            int availHeight = clMain.getHeight();
            availHeight = (int) (availHeight * 0.85);
            appBarLayout.setExpanded(true);
            androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams p =
                    (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            p.height = availHeight;
            appBarLayout.setLayoutParams(p);
        }
        // The nudge applies only when the header has a height to scroll.
        if (!hideMap) {
            // Scroll the header halfway once it has been laid out
            appBarLayout.post(() -> nudgeAppBar(appBarLayout, behavior, clMain));
        }
    }

    private static void nudgeAppBar(AppBarLayout appBarLayout,
                                    AppBarLayout.Behavior behavior,
                                    CoordinatorLayout clMain) {
        // Feeds a nested pre-scroll of half the header height through the behavior, so a 1700 px
        // header moves up 850 px and leaves half the map in view. The two-slot array receives the
        // consumed distance.
        behavior.onNestedPreScroll(clMain, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, 0);
    }

    private void setTabTitle(TabLayout.Tab tab, int position){
        // Position 0 is titled nearest, and every other position favourites.
        if(position == 0){
            tab.setText(getString(R.string.nearest));
        } else {
            tab.setText(getString(R.string.favourites));
        }
    }

    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        // The keyboard's search action runs the search now and cancels the debounced one. Other
        // actions return false so the default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TransitUtils.hideKeyboard(this);
            handler.removeCallbacks(searchRunnable);
            search(view.getText().toString());
            return true;
        }
        return false;
    }

    private void onMapLongPress(LatLng latLng) {
        // Acts only on the nearest tab. It builds a Location from the pressed point with the
        // "location" provider name and loads stations around it, without changing currentLocation.
        if (viewPager.getCurrentItem() == 0) {
            Location loc = new Location("location");
            loc.setLatitude(latLng.latitude);
            loc.setLongitude(latLng.longitude);
            nearestCycles.loadNearbyCycles(loc, this);
        }
    }

    private void showSearchKeyboard() {
        // Runs from a post in toggleSearch, so the field is visible before it takes focus.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void applyTabFont() {
        try {
            // Assumes the first child is the strip that holds one ViewGroup per tab, and each
            // TextView inside gets the bold font. A failed cast or lookup is printed.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int countVg = vg.getChildCount();
            for (int j = 0; j < countVg; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int countVgTab = vgTab.getChildCount();
                for (int i = 0; i < countVgTab; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(
                                Typeface.createFromAsset(getAssets(), "fonts/mulish_bold.ttf"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMapAsync() {
        // When hide_map is set the map is never requested, so map stays null and refreshMarkers
        // does nothing.
        if(!prefs.getBoolean("hide_map", false)) {
            try {
                if(mapFragment != null) {
                    // The map arrives later in onMapReady.
                    mapFragment.getMapAsync(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class LocationProvidersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A change to location providers reloads only when the nearest tab is shown.
            if (viewPager.getCurrentItem() == 0) {
                loadNearbyCycles();
            }
        }
    }

    // Adapter
    private void setupPager(ViewPager2 viewPager) {
        SecondaryPagerAdapter adapter = new SecondaryPagerAdapter(this);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onLocationUpdatesStarted(boolean start) {
        super.onLocationUpdatesStarted(start);
        // Uses the saved tab index rather than the pager. If location is off it asks the helper to
        // prompt for settings, and loadNearbyCycles then returns false without polling.
        if (prefs.getInt("last_opened_santander_tab", 0) == 0) {
            if (!TransitUtils.isLocationEnabled(this)) {
                locationHelper.setActivity(this);
                locationHelper.requestLocationSettings(true);
            }
            loadNearbyCycles();
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        // Lets the nearest fragment update its location options. Nothing happens if it has not
        // registered yet.
        if (nearestCycles != null) {
            nearestCycles.updateLocationOptionsVisibility();
        }
    }

    public void expandAppBar() {
        try {
            AppBarLayout appBar = findViewById(R.id.app_bar);
            if (appBar != null) {
                // Expands with animation. Nothing happens if the layout has no app bar.
                appBar.setExpanded(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and does nothing when Play services or location is off. Otherwise it first
     * checks after 100 ms, then checks again every 2000 ms while currentLocation is still null.
     * Each call replaces any poll still pending, and polling ends when the activity is destroyed.
     */
    public boolean loadNearbyCycles() {
        if (isPlayServicesAvailable() && TransitUtils.isLocationEnabled(this)) {
            if (nearestCycles != null) {
                // Shows the loading state while waiting for a fix.
                nearestCycles.startLoading();
            }
            if (locationPoll != null) {
                handler.removeCallbacks(locationPoll);
            }
            locationPoll = new Runnable() {
                @Override
                public void run() {
                    // Check to see if the location has been acquired
                    if (currentLocation == null) {
                        handler.postDelayed(this, 2000); // wait 2 seconds
                    } else {
                        // Loading ends only once a fix exists, and the poll is not reposted after
                        // that.
                        nearestCycles.stopLoading();
                        nearestCycles.loadNearbyCycles(currentLocation, SantanderCyclesActivityV2.this);
                    }
                }
            };
            handler.postDelayed(locationPoll, 100);

            // True means a poll was scheduled, not that stations were loaded.
            return true;
        }
        return false;
    }

    public void planJourneyTo(SantanderCycle cycle) {
        // Needs location services on and a current fix. It passes start and end coordinates and
        // names to the map picker with no transition animation.
        if (TransitUtils.isLocationEnabled(this)) {
            if (currentLocation != null) {

                Intent i = new Intent(this, PickFromMapActivity.class);
                i.putExtra("start_location", new LatLng(currentLocation.getLatitude(),
                        currentLocation.getLongitude()));
                i.putExtra("start_address", "My Location");
                i.putExtra("end_location", new LatLng(cycle.lat, cycle.lon));
                i.putExtra("end_address", cycle.commonName);
                startActivity(i);
                overridePendingTransition(0, 0);
            } else {
                Snackbar.make(viewPager, R.string.finding_location, Snackbar.LENGTH_SHORT).show();
            }

        } else {
            Snackbar.make(viewPager, getString(R.string.location_services_error), Snackbar.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onDrawerItemClick(View v, int pos) {
        // Each drawer position opens its screen, and any position not listed is ignored.
        switch (pos) {
            case 1:
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityWithFlag(this, true);
                break;
            case 3:
                ManageSchedulersActivity.launch(this);
                break;
            case 9:
                startActivity(new Intent(this, MoreActivityVersion2.class));
                overridePendingTransition(0, 0);
                break;
            case 19:
                showEmptyReportDialog();
                break;
            case 2:
                // Sends the exit broadcast, whose action name comes from a string resource.
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                break;
            case 4:
                Intent intent = new Intent(this, JourneyPlannerActivityV2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case 16:
                startActivity(new Intent(this, OffersActivity.class));
                overridePendingTransition(0, 0);
                break;
            case 7:
                TrafficCamsLauncher.openTrafficCams(this);
                break;
            case 6:
                // In dual-pane mode the status screen opens inside the main activity, otherwise as
                // a separate activity.
                if (dualPane) {
                    TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                    MainActivityLauncher.openMainActivityWithStartup(this, true, true);
                } else {
                    Intent infoIntent = new Intent(this, StatusUpdateActivity.class);
                    infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(infoIntent);
                    overridePendingTransition(0, 0);
                }
                break;
            case 5:
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityClearTop(this, true, true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to request code 264 with RESULT_OK. It restarts location updates, refreshes
        // the nearest list, then loads again if location is now on.
        if (requestCode == 264 && resultCode == RESULT_OK) {
            startLocationUpdates(true);
            nearestCycles.refresh();
            if(TransitUtils.isLocationEnabled(this)){
                loadNearbyCycles();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen name is set before super.onCreate, and this screen is saved as the last one
        // shown so the app can return to it.
        setCurrentScreenName(SantanderCyclesActivityV2.class.getSimpleName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_santander_v2);

        TransitUtils.saveLastScreen(prefs, Constants.cyclesTag);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending search and location poll so none runs after destroy.
        handler.removeCallbacksAndMessages(null);
        if(mapFragment != null) {
            // The map fragment's lifecycle is forwarded by hand here and in onLowMemory, onPause
            // and onResume.
            mapFragment.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The style follows the night-mode setting. Markers are drawn now for any list that loaded
        // before the map was ready.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, AppSettings.isNmEnabled(this)
                ? R.raw.night_mode_style : R.raw.style_json));
        googleMap.setIndoorEnabled(false);
        map = googleMap;
        map.setOnMapLongClickListener(this::onMapLongPress);
        refreshMarkers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mapFragment != null) {
            mapFragment.onPause();
        }

        try {
            // Any exception from unregistering is only printed.
            unregisterReceiver(providerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // The map fragment is resumed before super.onResume runs.
        if(mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();

        IntentFilter filter = new IntentFilter();
        // Listens for location providers being switched on or off.
        filter.addAction("android.location.PROVIDERS_CHANGED");
        registerReceiver(providerReceiver, filter);

        // Refreshes the service message banner on every resume.
        showServiceBannerFor(serviceMessageContainer);
    }

    public void setFragment(int position, SantanderCyclesFragment fragment) {
        // Only the first registration at position 0 sets up the map and location tracking, and
        // later ones just swap the reference. Positions other than 0 and 1 are ignored.
        if (position == 0) {
            if (nearestCycles == null) {
                initMapFragment();
                loadMapAsync();
                resumeLocationTracking();
            }
            nearestCycles = fragment;
        } else if (position == 1) {
            favouriteCycles = fragment;
        }
    }

    public void selectTab(int index) {
        // An index with no tab is ignored.
        TabLayout.Tab tabAt = tabLayout.getTabAt(index);
        if(tabAt != null) {
            tabAt.select();
        }
    }

    public void toggleSearch() {
        // Hiding brings the search icon back. Showing hides the icon and posts the keyboard
        // request.
        boolean visible = searchLayout.getVisibility() == View.VISIBLE;
        if (visible) {
            searchLayout.setVisibility(View.GONE);
            findViewById(R.id.ivSearch).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivSearch).setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.post(this::showSearchKeyboard);
        }
    }

    public void refreshMarkers() {
        // Does nothing until the map is ready. Each run clears all markers and redraws them from
        // the shown tab's list.
        if (map != null) {
            map.clear();

            // Uses the hybrid map when the satellite setting is on, otherwise the normal map.
            if(prefs.getBoolean("show_satellite_map", false)){
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            cycles.clear();
            if (viewPager.getCurrentItem() == 0) {
                cycles.addAll(nearestCycles.getCycles());
            } else {
                if(favouriteCycles != null) {
                    cycles.addAll(favouriteCycles.getCycles());
                }
            }
            markerCycles.clear();
            for (SantanderCycle cycle : cycles) {
                // Entries flagged isAd get no marker and are left out of the bounds.
                if (!cycle.isAd) {
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(cycle.lat, cycle.lon))
                            .title(cycle.commonName)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_santander)));
                    markerCycles.put(marker, cycle);
                }
            }
            map.setInfoWindowAdapter(new SantanderInfoWindowAdapter(this, markerCycles));
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < cycles.size(); i++) {
                    SantanderCycle cycle = cycles.get(i);
                    if (!cycle.isAd) {
                        builder.include(new LatLng(cycle.lat, cycle.lon));
                    }
                }

                // The size check counts ad entries too. If every entry is an ad, no point is
                // included, build throws IllegalStateException, and the catch below prints it and
                // leaves the camera where it is.
                if (cycles.size() > 0) {
                    final LatLngBounds bounds = builder.build();
                    // Fits all stations with 70 px padding.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    // Once the fit finishes, it keeps that zoom, centres on the
                                    // bounds and tilts 45 degrees when the 3D setting is on,
                                    // otherwise 0.
                                    boolean is3dEnabled = prefs.getBoolean("3d_map", false);
                                    CameraPosition newCamPos = new CameraPosition.Builder(map.getCameraPosition())
                                            .target(bounds.getCenter())
                                            .tilt(is3dEnabled ? 45 : 0)
                                            .build();
                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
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
    }

    public void refreshIfCurrent(int index) {
        // Redraws only when the changed index is the tab being shown.
        if (index == viewPager.getCurrentItem()) {
            refreshMarkers();
        }
    }

    public Location getLastLocation() {
        // Null until a first location fix arrives.
        return currentLocation;
    }
}
