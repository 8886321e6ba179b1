/*
 * Finds Oyster top-up locations and shows them both as map markers and as rows in an expandable
 * list. A background task fetches results from the TfL API, either near the current location or
 * for a typed search query. When it finishes, it refills the shared locations list, notifies the
 * adapter and redraws the markers. The map and the first results can arrive in either order, so
 * both onMapReady and the task draw markers, and each one skips the work when the other side is
 * missing. A long press on the map replaces the current location and reloads the results around
 * that point.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrera.dortenex.models.OysterTopUpLocation;
import com.pelrera.dortenex.views.ExpandListView;

import app.ui.OysterTopUpAdapter;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OysterTopupLocationsActivity extends BaseMapConnection implements
  OnMapReadyCallback {

  private SupportMapFragment mapFragment;
  private GoogleMap         googleMap;
  private TextView          noInternetText;
  private LinearLayout      searchLayout;
  private EditText          searchField;
  /**
   * This is the same list instance that the adapter receives in setupViews, so it is changed in
   * place with clear and addAll; assigning a new list would leave the adapter showing the old one.
   * It stays null until setupViews runs.
   */
  private ArrayList<OysterTopUpLocation> locations;
  private OysterTopUpAdapter locationAdapter;
  private ProgressBar progressBar;
  /**
   * Kept so that onDestroy can cancel the polling runnable posted by loadLocationsWhenReady.
   */
  private Handler locationWaitHandler;

  /**
   * Removes every marker, adds one marker per location, and grows a bounds box around their
   * positions, then animates the camera so the box fits inside the map with a 70-pixel margin.
   */
  private void showLocationMarkers(ArrayList<OysterTopUpLocation> locations) {
    // Before onMapReady there is no map; onMapReady draws the markers then.
    if (googleMap == null) {
      return;
    }
    googleMap.clear();

    final LatLngBounds.Builder latLgnBounds = new LatLngBounds.Builder();

    for (OysterTopUpLocation location : locations) {
      LatLng latLng = new LatLng(location.lat, location.lng);

      final Marker marker = googleMap.addMarker(new MarkerOptions().position(
        latLng).snippet(location.address)
        .title(location.name).icon(BitmapDescriptorFactory.fromResource(R
            .drawable.oyster_stop_logo)));

      latLgnBounds.include(marker.getPosition());
    }

    // LatLngBounds.Builder.build throws IllegalStateException when no point has been included, so
    // an empty result only clears the map and leaves the camera where it is.
    if (locations.size() > 0) {

      int padding = 70; // offset from edges of the map in pixels
      CameraUpdate cu =
        CameraUpdateFactory.newLatLngBounds(latLgnBounds.build(), padding);

      // finally move the map
      googleMap.animateCamera(cu);
    }
  }

  private void updateNoInternetVisibility() {
    if (noInternetText != null) {
      if (!TransitUtils.isNetworkAvailable(this)) {
        noInternetText.setVisibility(View.VISIBLE);
      } else {
        noInternetText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Empties the list view while a new load is running, so stale rows are not shown; the old
   * markers stay on the map until showLocationMarkers replaces them.
   */
  private void clearLocations() {
    locations.clear();
    locationAdapter.notifyDataSetChanged();
  }

  /**
   * The task is static and holds the activity only through a WeakReference, so a running fetch
   * does not keep a finished activity alive; every callback checks get() again before touching
   * views.
   */
  private static class LoadTopUpLocationsTask extends
    AsyncTaskRunner<ArrayList<OysterTopUpLocation>> {

    private WeakReference<OysterTopupLocationsActivity> activityRef;
    private String query;
    /**
     * Set on the background thread and read in onPostExecute to choose between showing the results
     * and showing the network error toast.
     */
    private boolean noNetwork;

    LoadTopUpLocationsTask(WeakReference<OysterTopupLocationsActivity> ref) {
      activityRef = ref;
    }

    LoadTopUpLocationsTask(WeakReference<OysterTopupLocationsActivity> ref,
                           String query) {
      activityRef = ref;
      this.query = query;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (activityRef.get() != null) {
        activityRef.get().progressBar.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected ArrayList<OysterTopUpLocation> doInBackground() {
      if (activityRef.get() != null) {
        if (TransitUtils.isNetworkAvailable(activityRef.get())) {
          noNetwork = false;
          TflApi api = new TflApi();

          if (TextUtils.isEmpty(query)) {
            return api.getOysterTopUpLocations(BusApiUrls.oysterLocations(
              activityRef.get().currentLocation.getLatitude(),
              activityRef.get().currentLocation.getLongitude()));
          } else {
            return api.getOysterTopUpLocations(BusApiUrls.oysterSearch(query));
          }
        } else {
          noNetwork = true;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(ArrayList<OysterTopUpLocation> oysterTopUpLocations) {
      super.onPostExecute(oysterTopUpLocations);
      if (activityRef.get() != null) {

        activityRef.get().progressBar.setVisibility(View.GONE);

        activityRef.get().updateNoInternetVisibility();
        if (!noNetwork) {
          // An empty result still clears the list and the markers below, so the previous results
          // do not linger under the "none found" toast.
          if (oysterTopUpLocations.size() == 0) {
            Toast.makeText(activityRef.get(),
              R.string.err_no_top_up_location_found, Toast.LENGTH_SHORT).show();
          }

          activityRef.get().locations.clear();
          activityRef.get().locations.addAll(oysterTopUpLocations);
          activityRef.get().locationAdapter.notifyDataSetChanged();

          activityRef.get().showLocationMarkers(oysterTopUpLocations);

        } else {
          Toast.makeText(activityRef.get(),
            activityRef.get().getString(R.string.connection_error_network),
            Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  private void loadTopUpLocations() {
    new LoadTopUpLocationsTask(new WeakReference<>(this)).execute();
  }

  private void searchByQuery(final String query) {
    new LoadTopUpLocationsTask(new WeakReference<>(this), query).execute();
  }

  /**
   * With no location yet, and only when isPlayServicesAvailable is true, this polls on the main
   * looper every 1295 ms until currentLocation is set, then loads exactly once. Without Play
   * Services nothing loads until the user long-presses the map or searches.
   */
  private void loadLocationsWhenReady() {
    if (currentLocation == null) {
      if (isPlayServicesAvailable()) {
        //wait for current location to load
        final Handler handler = new Handler(Looper.getMainLooper());
        locationWaitHandler = handler;

        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (currentLocation == null) {
              // Waiting for the Location
              handler.postDelayed(this, 1295);
            } else {
              loadTopUpLocations();
            }
          }
        }, 1295);
      }
    } else {
      loadTopUpLocations();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_oyster_topup_locations);
    setCurrentScreenName(OysterTopupLocationsActivity.class.getSimpleName());
    initMapFragment();
    setupViews();
    // Only schedules the polling, so a location obtained by the tracking started on the next line
    // is still picked up by a later poll.
    loadLocationsWhenReady();
    resumeLocationTracking();
    logPage(getClass().getSimpleName());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (locationWaitHandler != null) {
      // Passing null removes every pending runnable, which stops the self-reposting poll from
      // loading into a destroyed activity.
      locationWaitHandler.removeCallbacksAndMessages(null);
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

  @Override
  public void onMapReady(GoogleMap gm) {

    if (gm != null) {
      gm.setIndoorEnabled(false);
      googleMap = gm;
      // A long press reloads the results around the pressed point; see onMapLongPress.
      gm.setOnMapLongClickListener(this::onMapLongPress);

      if (prefs.getBoolean("show_satellite_map", false)) {
        gm.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      } else {
        gm.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      }

      int style = AppSettings.isNmEnabled(this) ? R.raw.night_mode_style :
        R.raw.style_json;
      final MapStyleOptions mapStyleOptions =
        MapStyleOptions.loadRawResourceStyle(this, style);
      gm.setMapStyle(mapStyleOptions);

      // setMyLocationEnabled throws SecurityException without location permission, so it is only
      // called when either permission is granted.
      if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission
          .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        gm.setMyLocationEnabled(true);
      }

      gm.getUiSettings().setZoomControlsEnabled(true);
      if (locations != null && !locations.isEmpty()) {
        showLocationMarkers(locations);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_oyster_top_up_locations, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        break;

      case R.id.action_search:
        toggleSearchLayout(searchLayout);
        break;
    }

    // Returns false even for the items it handles above.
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
    // The map fragment is resumed before super.onResume here, while onPause forwards to it after
    // super.onPause.
    if (mapFragment != null) {
      mapFragment.onResume();
    }
    super.onResume();
  }

  private void initMapFragment() {
    if (mapFragment == null) {
      mapFragment = (SupportMapFragment) getSupportFragmentManager()
        .findFragmentById(R.id.map_oyster_top_up_locations);
    }
    if (mapFragment != null) {
      mapFragment.getMapAsync(this);
    }
  }

  /**
   * The local variable is true when the layout is currently visible, in which case it is hidden.
   * Otherwise the layout is shown and focusing the field plus opening the keyboard is posted, so
   * it runs after the field has become visible.
   */
  private void toggleSearchLayout(LinearLayout linearLayout) {
    boolean show = linearLayout.getVisibility() == View.VISIBLE;

    if (show) {
      linearLayout.setVisibility(View.GONE);
    } else {
      linearLayout.setVisibility(View.VISIBLE);
      searchField.post(this::showKeyboard);
    }
  }

  private void setupViews() {
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    final ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    noInternetText = findViewById(R.id.txtNoInternet);
    updateNoInternetVisibility();

    searchLayout = findViewById(R.id.llSearch);

    searchField = findViewById(R.id.editSearch);

    searchField.setOnEditorActionListener(this::onSearchEditorAction);

    final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
    final CoordinatorLayout.LayoutParams params =
      (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
    // A replacement behavior whose drag callback always refuses, so the user cannot drag the app
    // bar.
    final AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
    //Disable app bar scrolling
    behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
      @Override
      public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
        return false;
      }
    });
    params.setBehavior(behavior);

    CoordinatorLayout clMap = findViewById(R.id.clMap);
    // Posted so that it runs after layout; before that getHeight returns 0 and the offset would be
    // zero.
    appBarLayout.post(() -> scrollAppBarOffset(appBarLayout, behavior, clMap));

    ExpandListView expandListView = findViewById(R.id.expanList);
    // Created here, before the adapter, so the adapter is bound to this exact instance.
    locations = new ArrayList<>();

    locationAdapter =
      new OysterTopUpAdapter(prefs, this, locations);
    expandListView.setAdapter(locationAdapter);

    expandListView.setOnItemClickListener(this::onLocationItemClick);

    progressBar = findViewById(R.id.progressBar);

    // Tints the spinner a light grey.
    progressBar.getIndeterminateDrawable().setColorFilter(
      0xFFCCCCCC, PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * Feeds a fake vertical pre-scroll of half the app bar height to the behavior, which collapses
   * the bar partway; for example, a 200-pixel bar is pushed up by 100 pixels. The consumed array
   * is discarded, and the last argument 0 is the touch scroll type.
   */
  private static void scrollAppBarOffset(AppBarLayout appBarLayout,
                                         AppBarLayout.Behavior behavior,
                                         CoordinatorLayout clMap) {
    final int totalScroll = appBarLayout.getHeight() / 2;
    behavior.onNestedPreScroll(clMap, appBarLayout, null, 0, totalScroll,
      new int[]{0, 0}, 0);
  }

  /**
   * The row position indexes straight into locations, which is the list the adapter shows, and the
   * camera zooms to level 16 on that entry. Clicks do nothing until the map is ready.
   */
  private void onLocationItemClick(AdapterView<?> parent, View
    view, int position, long id) {
    if (googleMap == null) {
      return;
    }

    OysterTopUpLocation location = locations.get(position);

    LatLng latLng = new LatLng(location.lat, location.lng);

    googleMap.animateCamera(
      CameraUpdateFactory.newLatLngZoom(latLng, 16));
  }

  /**
   * Treats the pressed point as the current location, creating a Location with a fixed provider
   * name if none exists yet, and then runs the nearby search around it. The list is cleared first;
   * the markers are replaced when the results arrive.
   */
  private void onMapLongPress(LatLng latLng) {
    clearLocations();
    if (currentLocation == null) {
      currentLocation = new Location("My Location");
    }

    currentLocation.setLatitude(latLng.latitude);
    currentLocation.setLongitude(latLng.longitude);

    loadTopUpLocations();
  }

  /**
   * Reacts only to the keyboard's search action and returns true to consume it. An empty query
   * shows a hint toast and leaves the search layout open. The text is read before the field is
   * cleared, so the query passed to searchByQuery is kept.
   */
  private boolean onSearchEditorAction(TextView v, int actionId,
                                       KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      final String query = searchField.getText().toString();
      if (!TextUtils.isEmpty(query)) {
        toggleSearchLayout(searchLayout);
        searchField.setText("");
        hideKeyboard(searchField);
        clearLocations();
        searchByQuery(query);
      } else {
        Toast.makeText(this, R.string.val_oyster_search, Toast.LENGTH_SHORT)
          .show();
      }
      return true;
    }
    return false;
  }

  /**
   * The field is focused before showSoftInput because the input method manager shows the keyboard
   * only for a view that has focus.
   */
  private void showKeyboard() {
    searchField.requestFocus();
    final InputMethodManager imm =
      (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }
  }
}
