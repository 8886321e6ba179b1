package com.pelrera.dortenex;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.pelrera.dortenex.models.BusRouteSearch;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyAddress;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.TubeLine;

import app.ui.AddressAdapter;
import app.ui.TubeLineAdapter;
import app.ui.LocationListAdapter;
import app.ui.RouteSearchAdapter;

import app.db.RecentBusRouteTable;
import app.db.RecentSearchTable;
import app.db.StopHistoryStore;

import app.launchers.BusRouteLauncher;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.BusStopListType;
import app.dortenex.Constants;
import app.dortenex.TransitUtils;
import app.dortenex.Logger;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import androidx.preference.PreferenceManager;

import listeners.RemoveListener;
import listeners.RouteOptionListener;
import listeners.RouteSelectionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchActivity extends BaseMapConnection implements RouteOptionListener, RouteSelectionListener, RemoveListener {


    ProgressBar searchProgressBar;
    EditText searchEditText;

    Button btnMyLocation;
    ListView listBusStops;
    ListView listBusRoutes;
    ListView listPlaces;
    ListView listStops;

    View llMainPlaces, llMainBusRoutes, llMainBusStops, llMainStops;
    View llLoadBusStops, llLoadBusRoutes, llLoadStops;
    LinearLayout llParent;


    private AddressAdapter placesAdapter;
    LocationListAdapter busStopAdapter;
    RouteSearchAdapter busRouteAdapter;

    LatLng myLocation;
    private TubeLineAdapter stopAdapter;

    private final ArrayList<MyAddress> placesList = new ArrayList<>();
    /**
     * Each result type keeps two lists: the all* list holds every row, and the displayed* list is
     * the one bound to the adapter, holding the first 5 rows until "load more" is tapped.
     */
    ArrayList<LocationInfo> allBusStops = new ArrayList<>();
    ArrayList<LocationInfo> displayedBusStops = new ArrayList<>();
    ArrayList<BusRouteSearch> allBusRoutes = new ArrayList<>();
    ArrayList<BusRouteSearch> displayedBusRoutes = new ArrayList<>();

    ArrayList<TubeLine> allStops = new ArrayList<>();
    private final ArrayList<TubeLine> displayedStops = new ArrayList<>();


    private final StopHistoryStore busStopStore = new StopHistoryStore();
    private final RecentBusRouteTable busRouteStore = new RecentBusRouteTable();
    private final RecentSearchTable placeStore = new RecentSearchTable();
    private final Handler locationPollHandler = new Handler(Looper.getMainLooper());


    // Debounce search handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The text is read when the runnable runs, not when it is scheduled, so the search uses the
     * field as it stands after the delay.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Run the search
            performSearch(searchEditText.getText().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppSettings.isDarkTheme(this) ? R.style.SearchToolbar_Dark :
                R.style.SearchToolbar_Light);
        // The v2 layout also changes where selections go: they are returned to the caller as
        // results.
        setContentView(AppSettings.isV2Layout(this) ? R.layout.activity_search_v2 : R.layout.activity_search);
        setCurrentScreenName(SearchActivity.class.getSimpleName());

        resumeLocationTracking();


        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            setupViews();
            if (currentLocation != null) {
                // Shows the button after a 1295 ms delay when a location is already known at
                // creation.
                new Handler(Looper.getMainLooper()).postDelayed(SearchActivity.this::showMyLocationButton, 1295);
            } else {
                if (isPlayServicesAvailable()) {
                    // Poll until a location fix is available.
                    locationPollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reposts itself every 1295 ms for as long as currentLocation stays
                            // null, until the screen is destroyed; it is only started when Play
                            // Services are available.
                            if (currentLocation == null) {
                                locationPollHandler.postDelayed(this, 1295);
                            } else {
                                showMyLocationButton();
                            }
                        }
                    }, 1295);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        locationPollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sets up the views, their listeners and adapters, and shows the saved search history.
     */
    private void setupViews() {
        Toolbar toolBar = findViewById(R.id.toolBar);

        {
            TypedValue typedValue = new TypedValue();
            // Below Lollipop the attribute is not resolved, so typedValue keeps resourceId 0 and
            // data 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getApplicationContext().getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
            }

            if(!AppSettings.isDarkTheme(this)){
                toolBar.setBackgroundResource(R.drawable.bg_shadow2);
            }else {
                // A nonzero resourceId means colorPrimary resolved to a resource reference;
                // otherwise data holds the colour value itself.
                final int primaryColor = typedValue.resourceId != 0 ? typedValue.resourceId : typedValue.data;
                if (typedValue.resourceId != 0) {
                    toolBar.setBackgroundResource(primaryColor);
                } else {
                    toolBar.setBackgroundColor(primaryColor);
                }
            }
        }

        setSupportActionBar(toolBar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }


        btnMyLocation = findViewById(R.id.btnMyLocation);
        searchProgressBar = findViewById(R.id.searchProgressBar);
        searchProgressBar.setVisibility(View.GONE);
        listBusStops = findViewById(R.id.listBusStops);
        listBusRoutes = findViewById(R.id.listBusRoutes);
        listPlaces = findViewById(R.id.listPlaces);
        listStops = findViewById(R.id.listStops);
        llMainPlaces = findViewById(R.id.llMainPlaces);
        llMainPlaces.setVisibility(View.GONE);
        llMainBusRoutes = findViewById(R.id.llMainBusRoutes);
        llMainBusRoutes.setVisibility(View.GONE);
        llMainBusStops = findViewById(R.id.llMainBusStops);
        llMainBusStops.setVisibility(View.GONE);
        llMainStops = findViewById(R.id.llMainStops);
        llMainStops.setVisibility(View.GONE);
        llLoadBusStops = findViewById(R.id.llLoadBusStops);
        llLoadBusStops.setVisibility(View.GONE);
        llLoadBusRoutes = findViewById(R.id.llLoadBusRoutes);
        llLoadBusRoutes.setVisibility(View.GONE);
        llLoadStops = findViewById(R.id.llLoadStops);
        llLoadStops.setVisibility(View.GONE);

        Button btnBusStops = findViewById(R.id.btnBusStops);
        Button btnBusRoutes = findViewById(R.id.btnBusRoutes);
        Button btnPlaces = findViewById(R.id.btnPlaces);
        Button btnStops = findViewById(R.id.btnStops);

        llParent = findViewById(R.id.llParent);
        searchEditText = findViewById(R.id.editSearch);
        searchEditText.setOnEditorActionListener(this::onSearchEditorAction);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing starts a search only from the third character, while the keyboard search
                // action and the search icon can run one with two characters.
                if (s.length() > 2) {
                    scheduleSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.imgSearch).setOnClickListener(SearchActivity.this::onSearchIconClick);
        btnMyLocation.setOnClickListener(this::onMyLocationClick);
        listBusStops.setOnItemClickListener(this::onBusStopItemClick);
        listBusRoutes.setOnItemClickListener(this::onBusRouteItemClick);
        listPlaces.setOnItemClickListener(this::onPlaceItemClick);
        listStops.setOnItemClickListener(this::onStopItemClick);
        llLoadBusStops.setOnClickListener(this::loadMoreBusStops);
        llLoadStops.setOnClickListener(this::loadMoreStops);
        llLoadBusRoutes.setOnClickListener(this::loadMoreBusRoutes);
        btnBusStops.setOnClickListener(this::toggleBusStopsList);
        btnStops.setOnClickListener(this::toggleStopsList);
        btnBusRoutes.setOnClickListener(this::toggleBusRoutesList);
        btnPlaces.setOnClickListener(this::togglePlacesList);

        placesAdapter = new AddressAdapter(this, placesList, this);
        busStopAdapter = new LocationListAdapter(this, displayedBusStops, AppSettings.isV2Layout(this));
        busRouteAdapter = new RouteSearchAdapter(this, displayedBusRoutes);
        stopAdapter = new TubeLineAdapter(this, displayedStops);

        listBusRoutes.setAdapter(busRouteAdapter);
        listBusStops.setAdapter(busStopAdapter);
        listPlaces.setAdapter(placesAdapter);
        listStops.setAdapter(stopAdapter);
        // Delete and remove controls start on because the panels first show history rows.
        busStopAdapter.setDeleteMode(true);
        busRouteAdapter.setShowRemove(true);
        placesAdapter.setShowRemove(true);
        stopAdapter.setDeleteMode(true);

        // On open the panels show saved history, with remove controls turned on.
        displayedBusStops.addAll(busStopStore.getLocations(BusStopListType.BUS_STOP_SEARCH));
        displayedStops.addAll(busStopStore.getTubeLines(BusStopListType.TUBE_STOP_RECENT_SEARCHED));
        displayedBusRoutes.addAll(busRouteStore.readAll());

        showBusStops(displayedBusStops);
        showStops(displayedStops);
        showBusRoutes(displayedBusRoutes);
        // Places history comes from the store, a list other than placesList, as showPlaces
        // requires.
        showPlaces(placeStore.getAll());
    }

    /**
     * Returns true when the IME performed the search action.
     * Hides the keyboard and kicks off a search immediately, cancelling any pending debounce.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TransitUtils.hideKeyboard(SearchActivity.this);
            // Drops any pending debounced search so the same query does not run twice.
            mainHandler.removeCallbacks(searchRunnable);
            performSearch(v.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * Triggered when the user taps the search icon inside the search field.
     * Hides the keyboard and restarts the debounce timer.
     */
    private void onSearchIconClick(View v) {
        TransitUtils.hideKeyboard(SearchActivity.this);
        scheduleSearch();
    }

    /**
     * Toggles visibility of the bus-stops panel when the header button is tapped.
     */
    private void toggleBusStopsList(View v) {
        // Toggling does nothing while the panel has no rows.
        if (allBusStops.size() > 0) {
            final View llBusStops = findViewById(R.id.llBusStops);
            if (llBusStops.getVisibility() == View.VISIBLE) {
                llBusStops.setVisibility(View.GONE);
            } else {
                llBusStops.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles visibility of the stops panel when the header button is tapped.
     */
    private void toggleStopsList(View v) {
        if (allStops.size() > 0) {
            final View llStations = findViewById(R.id.llStops);
            if (llStations.getVisibility() == View.VISIBLE) {
                llStations.setVisibility(View.GONE);
            } else {
                llStations.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles visibility of the bus-routes panel when the header button is tapped.
     */
    private void toggleBusRoutesList(View v) {
        if (allBusRoutes.size() > 0) {
            final View llBusRoutes = findViewById(R.id.llBusRoutes);
            if (llBusRoutes.getVisibility() == View.VISIBLE) {
                llBusRoutes.setVisibility(View.GONE);
            } else {
                llBusRoutes.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles visibility of the places panel when the header button is tapped.
     */
    private void togglePlacesList(View v) {
        if (placesList.size() > 0) {
            final View llMainPlacesList = findViewById(R.id.llPlaces);
            if (llMainPlacesList.getVisibility() == View.VISIBLE) {
                llMainPlacesList.setVisibility(View.GONE);
            } else {
                llMainPlacesList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * "My Location" shortcut — returns the current location as an address
     * without an address line, or tells the user the location is still being found.
     */
    private void onMyLocationClick(View v) {
        if (myLocation != null) {
            final MyAddress address = new MyAddress();
            address.latitude = myLocation.latitude;
            address.longitude = myLocation.longitude;
            // The empty address line keeps this point out of place history in returnAddressResult.
            address.addressLine = "";
            returnAddressResult(address);
        } else {
            final View parent = btnMyLocation;
            final String message = getString(R.string.still_finding_location);

            Snackbar.make(parent, message, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Tapped a bus-stop row — handles the selected stop.
     */
    private void onBusStopItemClick(AdapterView v, View view, int position, long id) {
        // The position indexes displayedBusStops because that is the list the adapter was built
        // on.
        final LocationInfo selectedLocation = displayedBusStops.get(position);
        // TfL stops without a NaPTAN id are looked up first.
        if (TextUtils.isEmpty(selectedLocation.mNapTanId) && "tfl".equalsIgnoreCase(selectedLocation.src)) {
            final boolean isInternet = TransitUtils.isNetworkAvailable(SearchActivity.this);
            if (isInternet) {
                // Only the row is handed to the task; the stop is opened from onPostExecute with
                // the looked-up record.
                new LocationLoadTask(new WeakReference<>(SearchActivity.this), selectedLocation).execute();
            } else {
                final View parent = llParent;
                final String message = getString(R.string.connection_error_network);
                Snackbar.make(parent, message, Snackbar.LENGTH_SHORT)
                        .show();
            }
        } else {
            onBusStopSelected(selectedLocation);
        }
    }

    /**
     * Core handler for a confirmed bus-stop selection.
     * Persists the stop to history and opens BusStopActivity, or returns it to the caller
     * in dual-pane mode or with the v2 layout.
     */
    private void onBusStopSelected(LocationInfo selectedLocation) {
        busStopStore.addLocation(selectedLocation, BusStopListType.BUS_STOP_SEARCH);
        // The stop is written to both the search history and the recent list, the latter through a
        // separate StopHistoryStore instance.
        new StopHistoryStore().addLocation(selectedLocation, BusStopListType.BUS_STOP_RECENT);

        // In dual-pane mode or with the v2 layout the caller receives the stop as a result instead
        // of a new screen being opened.
        if (dualPane || AppSettings.isV2Layout(SearchActivity.this)) {
            Intent mIntent = new Intent();
            mIntent.putExtra("location_info", selectedLocation);
            mIntent.putExtra("search_type", "search_type_bus_stop");
            setResult(RESULT_OK, mIntent);
        } else {
            final Intent busStopIntent = new Intent(SearchActivity.this, BusStopActivity.class);
            busStopIntent.putExtra("sel_location_info", selectedLocation);
            busStopIntent.putExtra("is_n", false);
            startActivity(busStopIntent);
            // Turns off the transition animation for the newly started screen.
            overridePendingTransition(0, 0);
        }
        // Every branch finishes, so the search screen never stays on the back stack after a
        // selection.
        finish();
    }

    /**
     * Tapped a bus-route row — hides the keyboard and handles the selected route.
     */
    private void onBusRouteItemClick(AdapterView v, View view, int position, long id) {
        TransitUtils.hideKeyboard(SearchActivity.this);
        final BusRouteSearch selectedRoute = displayedBusRoutes.get(position);
        onBusRouteSelected(selectedRoute);
    }

    /**
     * Core handler for a confirmed bus-route selection.
     * Persists to history, then either returns the result to the caller (v2 layout)
     * or navigates directly to the route screen.
     */
    private void onBusRouteSelected(BusRouteSearch selectedRoute) {
        busRouteStore.save(selectedRoute);

        // Return result to the caller with the v2 layout; otherwise open the route.
        if (AppSettings.isV2Layout(this)) {
            final Intent mIntent = new Intent();
            mIntent.putExtra("bus_route_info", selectedRoute);
            mIntent.putExtra("search_type", "search_type_bus_route");
            setResult(RESULT_OK, mIntent);
        } else {
            BusRouteLauncher.openBusRoute(SearchActivity.this, selectedRoute.sRoute, selectedRoute.sRoute, selectedRoute.aid, selectedRoute.src);
        }
        finish();
    }

    /**
     * Tapped a place row — returns the address to the caller when a network is available.
     */
    private void onPlaceItemClick(AdapterView v, View view, int position, long id) {
        if (TransitUtils.isNetworkAvailable(SearchActivity.this)) {
            // Places rows are read from placesList, the list bound to placesAdapter.
            returnAddressResult(placesList.get(position));
        } else {
            final View parent = llParent;
            Snackbar.make(parent, R.string.connection_error_network, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Tapped a tube-stop row — handles the selected stop.
     */
    private void onStopItemClick(AdapterView v, View view, int position, long id) {
        onTubeStopSelected(displayedStops.get(position));
    }

    /**
     * Core handler for a confirmed tube/rail-stop selection.
     * Persists to history and opens TubeRailTimesActivity (or returns in dual-pane mode / with the v2 layout).
     */
    private void onTubeStopSelected(TubeLine selectedStop) {
        // The stop goes into both the recent list and the recent-searched list; only the latter is
        // shown and removed here.
        busStopStore.addTubeLine(selectedStop, BusStopListType.TUBE_STOP_RECENT);
        busStopStore.addTubeLine(selectedStop, BusStopListType.TUBE_STOP_RECENT_SEARCHED);

        if (dualPane || AppSettings.isV2Layout(SearchActivity.this)) {
            final Intent mIntent = new Intent();
            mIntent.putExtra("stops_info", selectedStop);
            mIntent.putExtra("search_type", "search_stop");
            setResult(RESULT_OK, mIntent);
        } else {
            TubeRailTimesActivity.launch(SearchActivity.this, selectedStop);
        }
        finish();
    }

    /**
     * Stores the current location, passes it to the places adapter and shows the
     * "My Location" button; hides the button when there is no location.
     */
    private void showMyLocationButton() {
        if (currentLocation != null) {
            // Copied into myLocation so the "My Location" button and the location-based search
            // URLs can use it.
            myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            placesAdapter.setUserLocation(myLocation);
            // Posted to the UI thread so the places list redraws with the new user location.
            runOnUiThread(() -> notifyPlacesChangedOnLocation());
            btnMyLocation.setVisibility(View.VISIBLE);
        } else {
            btnMyLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any pending debounce and schedules a new search after 3 seconds of
     * inactivity — avoids firing a request on every keystroke.
     */
    private void scheduleSearch() {
        // Only one search is pending at a time; keystrokes at 0 s and 2 s give a single search at
        // 5 s.
        mainHandler.removeCallbacks(searchRunnable);
        mainHandler.postDelayed(searchRunnable, 3000);
    }

    /**
     * Clears all result panels and starts a new async search task for queries
     * longer than one character. An empty query clears the bus-stop, bus-route and place results.
     */
    private void performSearch(String query) {
        // A one-character query does nothing, and results already shown stay on screen.
        if (query.length() > 1) {
            clearBusStops();
            clearStops();
            clearBusRoutes();
            clearPlaces();

            // The displayed lists were emptied just above, so these calls only hide the panels
            // until results arrive.
            showBusStops(displayedBusStops);
            showBusRoutes(displayedBusRoutes);
            showPlaces(placesList);
            showStops(displayedStops);

            // Remove and delete controls belong to history rows only; they go off once search
            // results replace the history, and setupViews turns them on.
            busStopAdapter.setDeleteMode(false);
            busRouteAdapter.setShowRemove(false);
            placesAdapter.setShowRemove(false);
            stopAdapter.setDeleteMode(false);

            new SearchTask(new WeakReference<>(SearchActivity.this), query).execute();
        } else if (query.length() == 0) {
            clearBusStops();
            clearBusRoutes();
            clearPlaces();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

            if (itemId == android.R.id.home) {
                hideKeyboard(searchEditText);
                finish();
            }

        // Returns true for every item, so no menu selection is passed on.
        return true;
    }

    /** Hands the selected address back to the caller and persists it to place history. */
    void returnAddressResult(MyAddress address) {
        // Addresses without an address line (e.g. "My Location") are not saved.
        if (!TextUtils.isEmpty(address.addressLine)) {
            placeStore.save(address);
        }

        final Intent mIntent = new Intent();
        mIntent.putExtra("my_address", address);
        mIntent.putExtra("search_type", "search_type_place");
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Populates the bus-routes panel with search results, showing at most 5 rows by default
     * and revealing a "load more" button when additional results exist.
     * Hides the panel entirely when the list is empty.
     */
    void showBusRoutes(ArrayList<BusRouteSearch> arrBusRoutes) {
        if (arrBusRoutes.size() > 0) {
            allBusRoutes.clear();
            allBusRoutes.addAll(arrBusRoutes);

            displayedBusRoutes.clear();
            // Caps the panel at 5 rows; for example, 12 routes show 5 plus the "load more" row,
            // and tapping it appends the other 7.
            if (allBusRoutes.size() > 5) {
                for (int i = 0; i < allBusRoutes.size(); i++) {
                    if (i >= 5) {
                        break;
                    }
                    displayedBusRoutes.add(allBusRoutes.get(i));
                }
                llLoadBusRoutes.setVisibility(View.VISIBLE);
            } else {
                displayedBusRoutes.addAll(allBusRoutes);
                llLoadBusRoutes.setVisibility(View.GONE);
            }

            busRouteAdapter.notifyDataSetChanged();
            llMainBusRoutes.setVisibility(View.VISIBLE);
        } else {
            clearBusRoutes();
        }
    }

    /**
     * Populates the bus-stops panel with search results, showing at most 5 rows by default
     * and revealing a "load more" button when additional results exist.
     * Hides the panel entirely when the list is empty.
     */
    void showBusStops(ArrayList<LocationInfo> arrLocationInfos) {
        if (arrLocationInfos.size() > 0) {
            // Copying into allBusStops before clearing displayedBusStops lets callers pass
            // displayedBusStops itself, as setupViews and onBusStopRemove do.
            allBusStops.clear();
            allBusStops.addAll(arrLocationInfos);
            displayedBusStops.clear();
            if (allBusStops.size() > 5) {
                for (int i = 0; i < allBusStops.size(); i++) {
                    if (i >= 5) {
                        break;
                    }
                    displayedBusStops.add(allBusStops.get(i));
                }
                llLoadBusStops.setVisibility(View.VISIBLE);
            } else {
                displayedBusStops.addAll(allBusStops);
                llLoadBusStops.setVisibility(View.GONE);
            }

            busStopAdapter.notifyDataSetChanged();
            llMainBusStops.setVisibility(View.VISIBLE);
        } else {
            clearBusStops();
        }
    }

    /**
     * Replaces the places list with new results and notifies the adapter on the UI thread.
     * Hides the panel when the list is empty.
     */
    void showPlaces(ArrayList<MyAddress> arrPlaces) {
        // arrPlaces must not be placesList itself while it holds items, because placesList is
        // cleared before the copy and would end up empty.
        if (arrPlaces.size() > 0) {
            placesList.clear();
            placesList.addAll(arrPlaces);
            // The notify is posted to the UI thread after the list copy.
            runOnUiThread(() -> notifyPlacesChangedOnAddresses());
            llMainPlaces.setVisibility(View.VISIBLE);
        } else {
            clearPlaces();
        }
    }

    /**
     * Shows the places panel with the current places list, or clears it when the list is empty.
     */
    private void refreshPlacesSection() {
        // Used after SearchTask has filled placesList in place, so only the adapter and panel
        // visibility need updating.
        if (placesList.size() > 0) {
            runOnUiThread(() -> notifyPlacesRefreshed());
            llMainPlaces.setVisibility(View.VISIBLE);
        } else {
            clearPlaces();
        }
    }

    /**
     * Populates the stops panel with search results, showing at most 5 rows by default
     * and revealing a "load more" button when additional results exist.
     * Hides the panel entirely when the list is empty.
     */
    void showStops(ArrayList<TubeLine> arrStops) {
        if (arrStops.size() > 0) {
            allStops.clear();
            allStops.addAll(arrStops);

            displayedStops.clear();
            if (allStops.size() > 5) {
                for (int i = 0; i < allStops.size(); i++) {
                    if (i >= 5) {
                        break;
                    }
                    displayedStops.add(allStops.get(i));
                }
                llLoadStops.setVisibility(View.VISIBLE);
            } else {
                displayedStops.addAll(allStops);
                llLoadStops.setVisibility(View.GONE);
            }

            stopAdapter.notifyDataSetChanged();
            llMainStops.setVisibility(View.VISIBLE);
        } else {
            clearStops();
        }
    }

    /** Clears the bus-stops data, resets the adapter, and hides the bus-stops panel and load-more button. */
    void clearBusStops() {
        allBusStops.clear();
        displayedBusStops.clear();
        busStopAdapter.notifyDataSetChanged();
        llLoadBusStops.setVisibility(View.GONE);
        llMainBusStops.setVisibility(View.GONE);
    }

    /** Clears the places data, resets its adapter on the UI thread, and hides the places panel. */
    void clearPlaces() {
        // The adapter is notified on the UI thread after the list is emptied.
        placesList.clear();
        runOnUiThread(() -> notifyPlacesChanged());
        llMainPlaces.setVisibility(View.GONE);
    }

    /** Clears the bus-routes data, resets the adapter, and hides the bus-routes panel and load-more button. */
    void clearBusRoutes() {
        allBusRoutes.clear();
        displayedBusRoutes.clear();
        busRouteAdapter.notifyDataSetChanged();
        llLoadBusRoutes.setVisibility(View.GONE);
        llMainBusRoutes.setVisibility(View.GONE);
    }

    /** Clears the stops data, resets the adapter, and hides the stops panel and load-more button. */
    void clearStops() {
        allStops.clear();
        displayedStops.clear();
        stopAdapter.notifyDataSetChanged();
        llLoadStops.setVisibility(View.GONE);
        llMainStops.setVisibility(View.GONE);
    }

    /** "Load more" tapped: appends all remaining bus stops and hides the button when done. */
    private void loadMoreBusStops(View v) {
        // Append only the items not shown yet.
        for (int i = displayedBusStops.size(); i < allBusStops.size(); i++) {
            displayedBusStops.add(allBusStops.get(i));
        }
        busStopAdapter.notifyDataSetChanged();
        // Hides "load more" once every row is shown.
        if (displayedBusStops.size() >= allBusStops.size()) {
            llLoadBusStops.setVisibility(View.GONE);
        }
    }

    /** "Load more" tapped: appends all remaining stops and hides the button when done. */
    private void loadMoreStops(View v) {
        for (int i = displayedStops.size(); i < allStops.size(); i++) {
            displayedStops.add(allStops.get(i));
        }
        stopAdapter.notifyDataSetChanged();
        if (displayedStops.size() >= allStops.size()) {
            llLoadStops.setVisibility(View.GONE);
        }
    }

    /** "Load more" tapped: appends all remaining bus routes and hides the button when done. */
    private void loadMoreBusRoutes(View v) {
        // Starts at the current displayed size, so a tap appends only rows not shown yet and never
        // duplicates.
        for (int i = displayedBusRoutes.size(); i < allBusRoutes.size(); i++) {
            displayedBusRoutes.add(allBusRoutes.get(i));
        }
        busRouteAdapter.notifyDataSetChanged();
        if (displayedBusRoutes.size() >= allBusRoutes.size()) {
            llLoadBusRoutes.setVisibility(View.GONE);
        }
    }

    /** Removes a tube stop from the list and from the search history, then refreshes the stops panel. */
    @Override
    public void onTubeLineRemove(int position, TubeLine data) {
        // Guard against an out-of-range position.
        if(position < displayedStops.size()) {
            displayedStops.remove(position);
        }
        // Only the recent-searched entry is removed; the same stop stays in the recent list.
        busStopStore.removeTubeLine(data, BusStopListType.TUBE_STOP_RECENT_SEARCHED);
        // The remaining displayed rows become the full list, and the panel hides when none are
        // left.
        showStops(displayedStops);
    }

    /** Removes a bus route from the list and from the history, then refreshes the bus-routes panel. */
    @Override
    public void onBusRouteRemove(int position, BusRouteSearch data) {
        if(position < displayedBusRoutes.size()) {
            displayedBusRoutes.remove(position);
        }
        // History rows are deleted by their stored _id, so a row with no saved id removes nothing
        // from the store.
        busRouteStore.deleteById(data._id);
        // The remaining displayed routes become the full list, and the panel hides when none are
        // left.
        showBusRoutes(displayedBusRoutes);
    }

    /** Removes a bus stop from the list and from the search history, then refreshes the bus-stops panel. */
    @Override
    public void onBusStopRemove(int position, LocationInfo data) {
        // Guard against an out-of-range position.
        if(position < displayedBusStops.size()) {
            displayedBusStops.remove(position);
        }
        // Bus-stop history is removed by location id and NaPTAN id together.
        busStopStore.removeLocation(data.mLocation_id, data.mNapTanId, BusStopListType.BUS_STOP_SEARCH);
        showBusStops(displayedBusStops);
    }

    /** Removes a place from the history and shows the saved places again. */
    @Override
    public void onPlaceRemove(int position, MyAddress data) {
        // Guard against an out-of-range position.
        if(position < placesList.size()) {
            placesList.remove(position);
        }
        // Place history is keyed by address line, so every saved place with the same line is
        // removed.
        placeStore.deleteByAddressLine(data.addressLine);
        // The panel is rebuilt from the store rather than from placesList.
        showPlaces(placeStore.getAll());
    }


    /** Notifies the places adapter after the user location was set. */
    private void notifyPlacesChangedOnLocation() {
        placesAdapter.notifyDataSetChanged();
    }

    /** Notifies the places adapter after the places list was replaced. */
    private void notifyPlacesChangedOnAddresses() {
        placesAdapter.notifyDataSetChanged();
    }

    /** Notifies the places adapter after the places list was cleared. */
    private void notifyPlacesChanged() {
        placesAdapter.notifyDataSetChanged();
    }

    /** Notifies the places adapter after search results were added to the places list. */
    private void notifyPlacesRefreshed() {
        placesAdapter.notifyDataSetChanged();
    }

    /**
     * Async task that searches bus stops, tube stops, places and bus routes for the query,
     * near the current location when one is known.
     * Results are shown on the UI thread when the task finishes.
     * The progress bar is shown during the search and hidden (with edit-text focus restored) on finish.
     */
    static class SearchTask extends AsyncTaskRunner<Void> {
        // WeakReference prevents leaking the Activity context across the async boundary.
        WeakReference<SearchActivity> activityRef;
        private final String query;
        ArrayList<LocationInfo> nearbyStops = new ArrayList<>();
        ArrayList<BusRouteSearch> busRoutes = new ArrayList<>();
        ArrayList<TubeLine> tubeLines = new ArrayList<>();
        ArrayList<MyAddress> places = new ArrayList<>();
        // The point the places and route searches are made near.
        LatLng searchCentre;


        SearchTask(WeakReference<SearchActivity> activityRef, String query) {
            this.activityRef = activityRef;
            this.query = query;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The result lists are emptied and the field is made unfocusable and unclickable while
            // the task runs; onPostExecute restores all three.
            if (activityRef.get() != null) {
                activityRef.get().displayedBusStops.clear();
                activityRef.get().displayedBusRoutes.clear();
                activityRef.get().placesList.clear();
                activityRef.get().displayedStops.clear();
                activityRef.get().searchProgressBar.setVisibility(View.VISIBLE);
                activityRef.get().searchEditText.setFocusable(false);
                activityRef.get().searchEditText.setFocusableInTouchMode(false);
                activityRef.get().searchEditText.setClickable(false);
            }
        }


        @Override
        protected Void doInBackground() {
            // All API calls are wrapped in try/catch so a network failure degrades gracefully
            // to empty result lists rather than crashing the search flow.
            try {
                // Work runs only while the activity is still reachable; every later access goes
                // through activityRef again.
                if (activityRef.get() != null) {
                    nearbyStops.clear();
                    tubeLines.clear();
                    Region region = AppSettings.getRegion(activityRef.get());
                    // Falls back to "tfl" for both ids when there is no region or it lists no
                    // agencies; otherwise the first agency's src and the region's getAgencies
                    // value are used.
                    String agencyId = "tfl";
                    String regionId = "tfl";
                    if (region != null) {
                        if(region.a != null && region.a.size() > 0) {
                            agencyId = region.a.get(0).src;
                            regionId = region.getAgencies();
                        }
                    }

                    try {
                        TflApi api = new TflApi();
                        // With a known location the stop search is location-based, otherwise it
                        // searches by text alone; agencyId and regionId go into either URL.
                        String url = activityRef.get().myLocation != null ? BusApiUrls.searchStopsNear(query, activityRef.get().myLocation.latitude, activityRef.get().myLocation.longitude, agencyId, regionId)
                                : BusApiUrls.searchStops(TransitUtils.urlEncode(query), agencyId, regionId);


                        long startTime = System.currentTimeMillis();
                        NearestAPIRes apiRes = api.getNearestLocations(activityRef.get(), url);
                        // A null response is treated as an empty result so the list copies below
                        // do not throw.
                        if (apiRes == null) {
                            apiRes = new NearestAPIRes();
                        }


                        nearbyStops.addAll(apiRes.arrLocationInfos);
                        tubeLines.addAll(apiRes.arrTubeLines);

                        // myLocation is read again here rather than cached, since the stop search
                        // above may have run without it.
                        searchCentre = activityRef.get().myLocation;
                        if (searchCentre == null) {
                            // Without a fix, the places lookup is centred on
                            // Constants.londonCenter; the value is kept in searchCentre, not in
                            // myLocation, so the route search below takes the location-based
                            // branch while My Location still waits for a fix.
                            searchCentre = Constants.londonCenter;
                        }
                        String placesUrl = BusApiUrls.hereAutosuggest(searchCentre.latitude, searchCentre.longitude, query, AppSettings.getPlacesQueryOption(activityRef.get()), AppSettings.getPlacesQueryFilter(activityRef.get()));

                        // Places go into a task field, as the other results do; onPostExecute
                        // moves them into the activity's placesList on the UI thread.
                        places.addAll(TflApi.getAddresses(activityRef.get(), placesUrl));

                        long endTime = System.currentTimeMillis();

                        // Logs whether any stop came back, the elapsed time between the two
                        // timestamps and the URL used.
                        activityRef.get().logEventWithLocation("Search Bus Stop in Search Screen",
                                apiRes.arrLocationInfos.size() > 0, BusApiUrls.elapsedSeconds(startTime, endTime),
                                url, activityRef.get().getClass().getSimpleName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The route search has its own try block, so a failure in the stop or place
                    // lookup still leaves the route search to run.
                    busRoutes.clear();
                    try {
                        TflApi api = new TflApi();
                        long startTime = System.currentTimeMillis();
                        String urlBusRoutes;
                        if (searchCentre != null) {
                            urlBusRoutes = BusApiUrls.searchRoutesNear(query, agencyId, searchCentre.latitude, searchCentre.longitude, regionId);
                        } else {
                            urlBusRoutes = BusApiUrls.searchRoutes(TransitUtils.urlEncode(query), agencyId, regionId);
                        }

                        Logger.debug("API", "Bus Route : " + urlBusRoutes);
                        busRoutes.addAll(api.searchBusRoutes(activityRef.get(), urlBusRoutes));


                        long endTime = System.currentTimeMillis();

                        activityRef.get().logEventWithLocation("Search Bus Route in Search Screen",
                                busRoutes.size() > 0, BusApiUrls.elapsedSeconds(startTime, endTime),
                                urlBusRoutes, activityRef.get().getClass().getSimpleName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (activityRef.get() != null) {
                // Only update the UI if the user hasn't cleared the query while the task ran.
                if (activityRef.get().searchEditText.getText().toString().length() > 0) {
                    activityRef.get().placesList.addAll(places);
                    activityRef.get().refreshPlacesSection();
                    activityRef.get().showBusStops(nearbyStops);
                    activityRef.get().showBusRoutes(busRoutes);
                    activityRef.get().showStops(tubeLines);
                } else {
                    // User cleared the query while the task was in-flight — wipe stale results.
                    activityRef.get().clearPlaces();
                    activityRef.get().clearBusStops();
                    activityRef.get().clearBusRoutes();
                    activityRef.get().clearStops();
                }
                // Progress bar and field state are restored in both branches, so the field becomes
                // usable again even after a cleared query.
                activityRef.get().searchProgressBar.setVisibility(View.GONE);
                activityRef.get().searchEditText.setFocusable(true);
                activityRef.get().searchEditText.setFocusableInTouchMode(true);
                activityRef.get().searchEditText.setClickable(true);
                activityRef.get().searchEditText.requestFocus();
            }
        }
    }


    /** Looks up a stop's full record and then opens it. */
    private static class LocationLoadTask extends AsyncTaskRunner<LocationInfo> {
        private final WeakReference<SearchActivity> activityRef;
        private LocationInfo location;

        LocationLoadTask(WeakReference<SearchActivity> activityRef, LocationInfo location) {
            this.activityRef = activityRef;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final View parent = activityRef.get().llParent;
            Snackbar.make(parent, R.string.loading, Snackbar.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected void onPostExecute(LocationInfo locationInfo) {
            super.onPostExecute(locationInfo);
            // Guard against the callback firing after the Activity has been destroyed.
            if (activityRef.get() != null) {
                // The looked-up record replaces the tapped row and is saved to history as it came
                // back.
                location = locationInfo;
                activityRef.get().onBusStopSelected(location);
            }
        }

        @Override
        protected LocationInfo doInBackground() {
            TflApi tflApi = new TflApi();
            // The full record is fetched by the row's location id and lookup id.
            return tflApi.getTflLocation(BusApiUrls.stopIdLookup(location.mLocation_id, location.a));
        }
    }

}
