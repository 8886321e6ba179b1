/*
 * Shows Oyster top-up locations in a list and, unless the "hide_map" preference is set, as markers
 * on a Google map. On creation it waits for a location fix, then runs a background task that
 * fetches locations near currentLocation. A query typed into the toolbar edit text or the menu
 * SearchView runs the same task with that query instead. Results refill the shared locations list
 * behind the adapter, and addMarkers mirrors them on the map once onMapReady has stored googleMap.
 * A long press on the map moves currentLocation to that point and reloads, and map fragment
 * lifecycle calls are forwarded by hand.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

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
import com.google.android.material.appbar.AppBarLayout;
import com.pelrera.dortenex.models.OysterTopUpLocation;
import com.pelrera.dortenex.views.ExpandListView;

import app.dortenex.AppBarStateListener;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.OysterTopUpAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements OnMapReadyCallback so initMapFragment can pass this activity straight to getMapAsync.
 */
public class OysterTopupLocationsActivityV2 extends BaseMapConnection implements OnMapReadyCallback {
    /**
     * Passed to the adapter when it is created. The code here only clears and refills this list in
     * place, then calls notifyDataSetChanged, and the item click handler indexes into it by list
     * position.
     */
    private ArrayList<OysterTopUpLocation> locations;
    private OysterTopUpAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Stays null until onMapReady runs, so addMarkers and the item click handler both check it
     * before touching the map.
     */
    private GoogleMap googleMap;
    /**
     * Kept so onDestroy can remove the location polling runnable if it is still pending.
     */
    private Handler locationHandler;
    private SupportMapFragment mapFragment;
    private EditText searchEditText;
    private AppCompatImageView closeIcon;
    private AppCompatImageView searchIcon;
    private SearchView searchView;
    private TextView noInternetText;

    private Toolbar toolbar;
    private AppBarLayout appBar;
    private View statusBarView;

    /**
     * Does nothing when the map is hidden or not ready yet. Otherwise it clears every existing
     * marker, so each call replaces the whole set, and collects each new marker position into a
     * bounds builder.
     */
    private void addMarkers(ArrayList<OysterTopUpLocation> locations) {
        if (!prefs.getBoolean("hide_map", false) && googleMap != null) {
            googleMap.clear();
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (OysterTopUpLocation location : locations) {
                Marker m = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.lat, location.lng))
                        .snippet(location.address)
                        .title(location.name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.oyster_stop_logo)));
                builder.include(m.getPosition());
            }

            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // so an empty result clears the markers but leaves the camera where it is. With two
            // locations, the camera animates to the box holding both, inset by 70 pixels.
            if (locations.size() > 0) {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 70);
                googleMap.animateCamera(update);
            }
        }
    }

    /**
     * Re-checks the network on every call, so the banner follows the state at the moment of the
     * last check.
     */
    private void updateNoInternetVisibility() {
        if (this.noInternetText != null) {
            if (!TransitUtils.isNetworkAvailable(this)) {
                this.noInternetText.setVisibility(View.VISIBLE);
            } else {
                this.noInternetText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties the list before a new load so old rows are gone while the request is running.
     */
    private void clearLocations() {
        locations.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the activity only through a WeakReference, and every callback first checks get(), so a
     * closed activity is left alone when the request finishes. The one-argument constructor leaves
     * query null and loads nearby locations, while the two-argument one searches by text.
     */
    private static class TopUpLocationsTask extends AsyncTaskRunner<ArrayList<OysterTopUpLocation>> {
        private final WeakReference<OysterTopupLocationsActivityV2> activityRef;
        private String query;
        /**
         * Set in doInBackground and read in onPostExecute to choose between the error toast and
         * showing results.
         */
        private boolean networkError;

        TopUpLocationsTask(WeakReference<OysterTopupLocationsActivityV2> activityRef) {
            this.activityRef = activityRef;
        }

        TopUpLocationsTask(WeakReference<OysterTopupLocationsActivityV2> activityRef, String text) {
            this.activityRef = activityRef;
            this.query = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * TextUtils.isEmpty treats null as empty, so a task without a query takes the nearby path,
         * which reads currentLocation. Callers start that path only after currentLocation is
         * non-null. Returns null when the activity is gone or there is no network.
         */
        @Override
        protected ArrayList<OysterTopUpLocation> doInBackground() {
            if (activityRef.get() != null) {
                if (TransitUtils.isNetworkAvailable(activityRef.get())) {
                    networkError = false;
                    TflApi transitApi = new TflApi();
                    ArrayList<OysterTopUpLocation> locations;
                    if (TextUtils.isEmpty(query)) {
                        locations = transitApi.getOysterTopUpLocations(BusApiUrls.oysterLocations(activityRef.get().currentLocation.getLatitude(), activityRef.get().currentLocation.getLongitude()));
                    } else {
                        locations = transitApi.getOysterTopUpLocations(BusApiUrls.oysterSearch(query));
                    }
                    return locations;
                } else {
                    networkError = true;
                }
            }

            return null;
        }

        /**
         * Hides the spinner and refreshes the offline banner first. On a network error only a
         * toast is shown and the list keeps its contents. Otherwise an empty result still replaces
         * the list, so list and markers are cleared and a toast explains it.
         */
        @Override
        protected void onPostExecute(ArrayList<OysterTopUpLocation> oysterTopUpLocations) {
            super.onPostExecute(oysterTopUpLocations);
            if (activityRef.get() != null) {
                activityRef.get().progressBar.setVisibility(View.GONE);
                activityRef.get().updateNoInternetVisibility();
                if (!networkError) {
                    if (oysterTopUpLocations.size() == 0) {
                        Toast.makeText(activityRef.get(), R.string.err_no_top_up_location_found, Toast.LENGTH_SHORT).show();
                    }
                    activityRef.get().locations.clear();
                    activityRef.get().locations.addAll(oysterTopUpLocations);
                    activityRef.get().adapter.notifyDataSetChanged();
                    //add markers
                    activityRef.get().addMarkers(oysterTopUpLocations);
                } else {
                    Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.connection_error_network), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * A true argument collapses the app bar and shows the toolbar and status bar view, and false
     * expands the bar and hides them. initViews passes the hide_map preference, so a hidden map
     * starts with the bar collapsed.
     */
    private void setAppBarExpanded(boolean collapsed) {
        try {
            // Keeps the toolbar in step with later offset changes: only a fully COLLAPSED state
            // shows it, and any other state hides it.
            appBar.addOnOffsetChangedListener(new AppBarStateListener() {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {
                    if (state == State.COLLAPSED) {
                        statusBarView.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        statusBarView.setVisibility(View.GONE);
                        toolbar.setVisibility(View.GONE);
                    }
                }
            });

            // The cast requires app_bar's parent to be a CoordinatorLayout.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // canDrag returning false stops the user from dragging the app bar open or shut
            // directly.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);

            // The starting visibility is set here because the listener only reports later state
            // changes.
            if (collapsed) {
                appBar.setExpanded(false);
                statusBarView.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                appBar.setExpanded(true);
                statusBarView.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads at once when a fix already exists. Without a fix, polling starts only when Play
     * Services is available; otherwise nothing loads until a long press or a search.
     */
    private void waitForLocationThenLoad() {
        if (currentLocation == null) {
            if (isPlayServicesAvailable()) {
                // Poll until a location fix is available, then load nearby locations
                Handler handler = new Handler(Looper.getMainLooper());
                locationHandler = handler;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentLocation == null) {
                            // Re-posts this same runnable so the check repeats every 1295 ms until
                            // a fix appears. onDestroy cancels it through locationHandler.
                            handler.postDelayed(this, 1295);
                        } else {
                            loadNearbyLocations();
                        }
                    }
                }, 1295);
            }
        } else {
            loadNearbyLocations();
        }
    }

    /**
     * Acts only when the SearchView is expanded. It resets both query inputs, hides the keyboard
     * and brings back the search icon. It reads searchView, which is assigned only in
     * onCreateOptionsMenu.
     */
    private void collapseSearch() {
        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchEditText.setText("");
            hideKeyboard(searchEditText);
            searchEditText.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            closeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: locations and the adapter are created before initMapFragment, so onMapReady
     * always finds a list to draw. The progress bar is ready before onCreate starts any load task.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        statusBarView = findViewById(R.id.vStatusBar);
        appBar = findViewById(R.id.app_bar);
        setAppBarExpanded(prefs.getBoolean("hide_map", false));

        noInternetText = findViewById(R.id.txtNoInternet);
        updateNoInternetVisibility();

        closeIcon = findViewById(R.id.ivClose);
        searchIcon = findViewById(R.id.ivSearch);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch();
            }
        });

        searchEditText = findViewById(R.id.editSearch);
        // Only the search IME action is handled. Empty text shows a validation toast but still
        // consumes the action. Otherwise the field is cleared, the search UI is closed, and the
        // list is emptied before the search starts.
        searchEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            boolean handled = false;

            if (i == EditorInfo.IME_ACTION_SEARCH) {
                String text = searchEditText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    searchEditText.setText("");
                    hideKeyboard(searchEditText);
                    toggleSearch();
                    clearLocations();
                    searchLocations(text);
                } else {
                    Toast.makeText(OysterTopupLocationsActivityV2.this, R.string.val_oyster_search, Toast.LENGTH_SHORT).show();
                }
                handled = true;
            }
            return handled;
        });

        ListView listView = findViewById(R.id.expanList);
        locations = new ArrayList<>();
        adapter = new OysterTopUpAdapter(prefs, this, locations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The clicked position is used directly as an index into locations, and the camera
            // zooms to level 16 on that point.
            OysterTopUpLocation location = locations.get(i);
            LatLng coordinate = new LatLng(location.lat, location.lng);
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 16));
            }
        });

        progressBar = findViewById(R.id.progressBar);
        // Tints the indeterminate spinner light grey; SRC_ATOP keeps the drawable's shape and
        // replaces its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_ATOP);

        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());
        closeIcon.setOnClickListener(this::onSearchClearClick);
        initMapFragment();
    }

    /**
     * The first tap on the close icon clears any text; a tap on an already empty field hides it
     * and shows the search icon again.
     */
    private void onSearchClearClick(View view) {
        if (!TextUtils.isEmpty(searchEditText.getText())) {
            searchEditText.setText("");
        } else {
            searchEditText.setVisibility(View.GONE);
            searchIcon.setVisibility(View.VISIBLE);
            closeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a Location when no fix exists yet, then moves it to the pressed point. Nearby
     * results are then fetched around the pressed point, not the device position.
     */
    private void onMapLongClick(LatLng latLng) {
        clearLocations();
        if (currentLocation == null) {
            currentLocation = new Location("My Location");
        }
        currentLocation.setLatitude(latLng.latitude);
        currentLocation.setLongitude(latLng.longitude);

        loadNearbyLocations();
    }

    private void loadNearbyLocations() {
        new TopUpLocationsTask(new WeakReference<>(this)).execute();
    }

    private void searchLocations(String query) {
        new TopUpLocationsTask(new WeakReference<>(this), query).execute();
    }

    /**
     * Focus is requested first so the soft keyboard opens for the search field.
     */
    private void showKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Skipped entirely when the map is hidden, and googleMap then stays null. The fragment is
     * created only once, with a fixed starting camera at zoom 13.
     */
    private void initMapFragment() {
        if (!prefs.getBoolean("hide_map", false)) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (mapFragment == null) {
                    CameraPosition startCam = new CameraPosition.Builder().target(new LatLng(51.50853, -0.12574)).zoom(13.0f).build();
                    GoogleMapOptions opts = new GoogleMapOptions().camera(startCam);
                    mapFragment = SupportMapFragment.newInstance(opts);

                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.map_oyster_top_up_locations, mapFragment)
                            .commit();

                    // Runs the commit at once so the fragment is attached before getMapAsync is
                    // called; onMapReady arrives later.
                    fragmentManager.executePendingTransactions();
                }

                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the search icon's visibility as the open or closed state. Opening hides the title,
     * shows the field and close icon and collapses the menu SearchView. Closing restores the title
     * and icon.
     */
    private void toggleSearch() {
        boolean visible = searchIcon.getVisibility() == View.VISIBLE;
        if (visible) {
            toolbar.setTitle("");
            searchIcon.setVisibility(View.GONE);
            searchEditText.setVisibility(View.VISIBLE);
            closeIcon.setVisibility(View.VISIBLE);
            collapseSearch();
            OysterTopupLocationsActivityV2 activity = this;
            // Posted so the keyboard request runs after the field has become visible.
            searchEditText.post(activity::showKeyboard);
        } else {
            toolbar.setTitle(getString(R.string.top_up));
            searchIcon.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.GONE);
            closeIcon.setVisibility(View.GONE);
            collapseSearch();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen name is set before super.onCreate.
        setCurrentScreenName(OysterTopupLocationsActivityV2.class.getSimpleName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oyster_topup_locations_v2);

        // Views come first because the load started next writes to progressBar, locations and
        // adapter.
        initViews();
        waitForLocationThenLoad();

        resumeLocationTracking();
        logPage(getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources must contain action_search with a SearchView action view, since the
        // cast and the listener setup below rely on it.
        getMenuInflater().inflate(AppSettings.isNewAppLayout(this) ? R.menu.menu_oyster_top_up_locations_v2 : R.menu.menu_oyster_top_up_locations, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_top_up_location));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Copies each change of the menu query into the toolbar edit text.
                searchEditText.setText(query);
                return false;
            }

            // A non-empty query closes both search UIs, empties the list and starts the search.
            // Returning false lets the SearchView finish its own submit handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query)) {
                    toggleSearch();
                    collapseSearch();
                    clearLocations();
                    searchLocations(query);
                } else {
                    Toast.makeText(OysterTopupLocationsActivityV2.this, R.string.val_oyster_search, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        });
        return true;
    }

    /**
     * Removing the callbacks stops the polling runnable from firing after the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationHandler != null) {
            locationHandler.removeCallbacksAndMessages(null);
        }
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
     * Stores the map, wires long press to reload around that point, and picks hybrid or normal
     * type from show_satellite_map and the night or default style. Results that arrived before the
     * map was ready get their markers drawn here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setIndoorEnabled(false);
            this.googleMap = googleMap;
            googleMap.setOnMapLongClickListener(this::onMapLongClick);
            if (prefs.getBoolean("show_satellite_map", false)) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, AppSettings.isNmEnabled(this) ? R.raw.night_mode_style : R.raw.style_json));
            // setMyLocationEnabled throws SecurityException without permission, so the my-location
            // layer is turned on only when fine or coarse location is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            if (locations != null && !locations.isEmpty()) addMarkers(locations);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            toggleSearch();
        } else if (id == android.R.id.home) {
            finish();
        }

        // Returns false even for items it has handled.
        return false;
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
        // The map fragment is resumed before super.onResume.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }
}
