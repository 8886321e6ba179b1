/*
 * Runs the main stops screen: four tabbed lists (nearest, favourites, recent and my routes) beside
 * a map pane, which on dual-pane layouts is replaced with stop, journey and status detail. A
 * location request leads to loadNearby, which starts NearestStopsLoader. The loader's result is
 * stored in nearestResponse, nearbyStops and nearbyTubeLines and pushed to page 0 and to the map.
 * A chosen stop goes through openStop, which first fetches stop details with StopInfoLoader when
 * needed. It then reaches openBusStop, which records the stop as recent and either starts a
 * separate screen or fills frame2 in dual pane. Pages are addressed by index throughout: 0–2 are
 * cast to NearestStopsFragment and 3 to MyBusesFragment. Edit mode is read back from the edit menu
 * item's title.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyAddress;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.TubeLine;

import app.ui.MainPagerAdapter2;

import app.db.StopHistoryStore;

import app.buslocation.map.RailJourneyFragment;
import app.buslocation.map.BusStopFragment;
import app.buslocation.map.NearestStopsFragment;
import app.buslocation.map.BusJourneyFragment;
import app.buslocation.map.MyBusesFragment;
import app.buslocation.map.BusLocationMapFragment;
import app.buslocation.map.TubeTimesFragment2;
import app.buslocation.map.StatusUpdatesFragment;

import listeners.DrawerItemListener;
import listeners.MapActivityListener;
import listeners.TimesActionListener;
import listeners.MapRefreshListener;
import listeners.RefreshListener;
import listeners.CountdownListener;
import listeners.LocationChangeListener;

import app.dortenex.AppSettings;
import app.dortenex.StopType;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;
import app.dortenex.Constants;
import app.dortenex.Logger;
import app.dortenex.AppBarStateListener;

import app.launchers.JourneyPlannerLauncher;
import app.launchers.SantanderCyclesLauncher;
import app.launchers.TrafficCamsLauncher;

import app.transit.TflApi;
import app.transit.BusApiUrls;

import com.google.android.play.core.review.ReviewManager;

import com.google.android.gms.tasks.Task;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the callback target for its own fragments and the drawer through the implemented
 * listener interfaces. Location state (currentLocation, pendingLocation, prefs, dualPane) comes
 * from BaseMapConnection, and this class both reads and overwrites it.
 */
public class MainActivityVersion3 extends BaseMapConnection implements RefreshListener, MapActivityListener, DrawerItemListener, TimesActionListener, MapRefreshListener, CountdownListener, LocationChangeListener {

    /**
     * Loads nearby stops for one location off the main thread and then updates the activity. The
     * activity is held through a WeakReference, and onPostExecute returns at once when the
     * activity has been collected, so a closed screen is neither kept in memory nor updated.
     */
    private static class NearestStopsLoader extends AsyncTaskRunner<NearestAPIRes> {
        private WeakReference<MainActivityVersion3> activityRef;
        /**
         * Starts as the activity's previous response and is returned unchanged when no fetch is
         * needed. onPostExecute may replace it with cached data.
         */
        private NearestAPIRes nearestResponse;
        private Location location;
        private boolean isManual;
        private boolean isSearch;
        private boolean animateMap;
        /**
         * Recorded in doInBackground and used in onPostExecute to log the request URL and its
         * elapsed time.
         */
        private long requestStartTime;
        private String requestUrl;

        NearestStopsLoader(WeakReference<MainActivityVersion3> ref, NearestAPIRes response, Location location, boolean isManual, boolean isSearch, boolean animateMap) {
            this.activityRef = ref;
            this.nearestResponse = response;
            this.location = location;
            this.isManual = isManual;
            this.isSearch = isSearch;
            this.animateMap = animateMap;
        }


        @Override
        protected NearestAPIRes doInBackground() {
            // The query flags are appended in a fixed order. A map tap (manual only) ends with
            // "&manual=1", and a place chosen in search (manual and search) ends with
            // "&manual=1&search=1".
            requestUrl = BusApiUrls.nearestStops(location.getLatitude(), location.getLongitude());
            if (isManual)
                requestUrl += "&manual=1";
            if (isSearch)
                requestUrl += "&search=1";

            requestStartTime = System.currentTimeMillis();

            TflApi api = new TflApi();

            // An automatic refresh that already has a response reuses it and makes no network
            // call. Callers that need fresh data set the activity's nearestResponse to null before
            // loading, as refreshLocation, refreshNearbyStops and onFavouriteChanged do.
            if (activityRef.get() != null && (nearestResponse == null || isManual || isSearch)) {
                // Load only when there is no previous response or on a manual / search request
                nearestResponse = api.getNearestCached(activityRef.get(), requestUrl);
            }
            return nearestResponse;
        }

        @Override
        protected void onPostExecute(NearestAPIRes nearestAPIRes) {
            super.onPostExecute(nearestAPIRes);
            if (activityRef.get() == null)
                return;
            try {
                activityRef.get().nearestResponse = nearestResponse;
                activityRef.get().nearbyStops = nearestResponse.arrLocationInfos;
                activityRef.get().nearbyTubeLines = nearestResponse.arrTubeLines;

                boolean isCachedDataWithError = false;
                // The cache is used only when the network is up but both lists came back null or
                // empty. With no network, the empty result is shown as it is, and the flag stays
                // false.
                if (TransitUtils.isNetworkAvailable(activityRef.get())
                        && (activityRef.get().nearbyStops == null || activityRef.get().nearbyStops.size() == 0)
                        && (activityRef.get().nearbyTubeLines == null || activityRef.get().nearbyTubeLines.size() == 0)) {
                    // We have network but no data found. Load from cache if it exists
                    nearestResponse = TflApi.parseNearestResponse(AppSettings.getCachedNearest(activityRef.get()));
                    activityRef.get().nearestResponse = nearestResponse;
                    activityRef.get().nearbyStops = nearestResponse.arrLocationInfos;
                    activityRef.get().nearbyTubeLines = nearestResponse.arrTubeLines;

                    isCachedDataWithError = true;
                }

                ((NearestStopsFragment) activityRef.get().pagerAdapter.getCachedFragment(0)).hideLoading();
                ((NearestStopsFragment) activityRef.get().pagerAdapter.getCachedFragment(0)).setStops(
                        activityRef.get().nearbyStops,
                        activityRef.get().nearbyTubeLines,
                        activityRef.get(), false, isCachedDataWithError, 0);

                // The flag set by the cache fallback is passed to setStops and also adds the
                // cannot-connect message, so the list shows stale data with a warning.
                if (isCachedDataWithError) {
                    ((NearestStopsFragment) activityRef.get().pagerAdapter.getCachedFragment(0)).showCannotConnect();
                }

                // The map is updated only while the Nearest tab is selected, so a background
                // reload does not replace favourite or recent markers on the map.
                if (activityRef.get().tabLayout.getSelectedTabPosition() == 0) {
                    if (activityRef.get().mapFragment != null)
                        activityRef.get().mapFragment.updateLocations(activityRef.get().nearbyStops,
                                activityRef.get().nearbyTubeLines, false, animateMap);
                }

                // Logged only when the response holds at least one bus stop or one tube line.
                if (nearestResponse != null && (nearestResponse.arrLocationInfos.size() > 0 || nearestResponse.arrTubeLines.size() > 0)) {
                    activityRef.get().logScreen("police_banner_shown");
                }

                // Show bus stop detail if in tablet mode and map is hidden
                if (activityRef.get().prefs.getBoolean("hide_map", false) && activityRef.get().dualPane && activityRef.get().nearbyStops.size() > 0) {
                    // In dual pane with the map hidden, the first nearby stop is opened into
                    // frame2 after 500 ms. This needs at least one stop, which the condition above
                    // checks.
                    new Handler(Looper.getMainLooper()).postDelayed(this::showBusStopFragment, 500);
                }
                // Show the tip for an alternative stop
                activityRef.get().scheduleAlternativeTip();

                // The logged success flag is true only when at least one bus stop came back; tube
                // lines alone count as false.
                long requestEndTime = System.currentTimeMillis();
                activityRef.get().logEventWithLocation("Nearest Stops", nearestResponse.arrLocationInfos.size() > 0,
                        BusApiUrls.elapsedSeconds(requestStartTime, requestEndTime), requestUrl,
                        activityRef.get().getClass().getSimpleName());
            } catch (Exception ex) {
                // Any exception thrown inside this update is printed and the remaining steps are
                // skipped.
                ex.printStackTrace();
            }
        }

        /**
         * Shows detail for nearbyStops.get(0). Alert banner fields come from the response or stay
         * empty strings. The back stack is cleared and frame2 replaced without adding an entry,
         * unlike openBusStopFragment, which adds one.
         */
        private void showBusStopFragment() {
            try {
                String publicAlertURL = "", publicAlertImage = "";
                if (nearestResponse != null) {
                    publicAlertURL = nearestResponse.mAlertBannerURL;
                    publicAlertImage = nearestResponse.mAlertBannerImage;
                }
                BusStopFragment fragment = BusStopFragment.newInstance(activityRef.get().nearbyStops.get(0),
                        publicAlertURL, publicAlertImage, activityRef.get().currentLocation,
                        activityRef.get().isFavouriteSelected(), false);
                FragmentManager manager = activityRef.get().getSupportFragmentManager();
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.frame2, fragment, "bus_stop_fragment");
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches full details for a stop that lacks them and then opens it through openBusStop. A
     * loading dialog is shown while the request runs.
     */
    private static class StopInfoLoader extends AsyncTaskRunner<LocationInfo> {
        private WeakReference<MainActivityVersion3> activityRef;
        private LocationInfo locationInfo;
        private Dialog progressDialog;
        private boolean isFromNearby;
        private boolean isFromSearch;

        StopInfoLoader(MainActivityVersion3 activity, LocationInfo locationInfo, boolean isFromNearby, boolean isFromSearch) {
            this.activityRef = new WeakReference<>(activity);
            this.locationInfo = locationInfo;
            this.isFromNearby = isFromNearby;
            this.isFromSearch = isFromSearch;
            // A placeholder dialog. onPreExecute replaces it with the one from showLoadingDialog
            // when the activity still exists.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            super.onPreExecute();
            try {
                if (activityRef.get() != null)
                    progressDialog = activityRef.get().showLoadingDialog(activityRef.get());
            } catch (Exception ignored) {

            }
        }

        @Override
        protected void onPostExecute(LocationInfo locationInfo) {
            try {
                if (activityRef.get() != null) {
                    this.locationInfo = locationInfo;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setOnDismissListener(this::onDialogDismissed);
                        activityRef.get().dismissDialogSafely(progressDialog);
                    } else
                        activityRef.get().openBusStop(this.locationInfo, isFromNearby, isFromSearch);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                progressDialog = null;
            }
        }

        /**
         * Opens the locationInfo field, which onPostExecute has already set to the fetched result
         * rather than the stop passed to the constructor.
         */
        private void onDialogDismissed(DialogInterface dialogInterface) {
            activityRef.get().openBusStop(locationInfo, isFromNearby, isFromSearch);
        }

        @Override
        protected LocationInfo doInBackground() {
            // The lookup URL is built from the stop's mLocation_id and its a field.
            return new TflApi().getTflLocation(BusApiUrls.stopIdLookup(locationInfo.mLocation_id, locationInfo.a));
        }
    }

    private AppCompatImageView addButton;
    private Snackbar snackbar;
    private MainPagerAdapter2 pagerAdapter;
    private BusLocationMapFragment mapFragment;
    private Menu optionsMenu;
    /**
     * Set from an intent or by onFavouriteChanged, and cleared by clearSelection once a stop is
     * opened. While set, requestLocation uses its coordinates in place of the device position, the
     * alternative-stop tip is scheduled, and onLocationChanged skips auto-reload.
     */
    public LocationInfo selectedLocation;
    public boolean selectedIsFavourite;
    private FrameLayout bannerFrame;
    private ConsentForm consentForm;

    private ConsentInformation consentInfo;
    /**
     * Start of the 7-second window in which requestLocation keeps polling for a device position
     * before it falls back to a saved one.
     */
    private long lastRequestTime;
    private LinearLayout serviceMessageContainer;
    public TabLayout tabLayout;
    private ViewPager viewPager;
    public NearestAPIRes nearestResponse;
    /**
     * Bus stops from the last nearest load. Page 0's selection handler and onPostExecute read
     * them, and an empty list triggers a new location refresh.
     */
    private ArrayList<LocationInfo> nearbyStops;
    private ArrayList<TubeLine> nearbyTubeLines;
    /**
     * Read by onCreate after handleIntent, so the intent extra can make the My Buses page (3) open
     * first instead of the last opened tab.
     */
    private boolean openMyBusesByDefault = false;
    /**
     * True after tab 3 has force-hidden the map. The next time tab 0, 1 or 2 is selected, the
     * map's visibility is restored from the hide_map preference, and then the flag is cleared.
     */
    private Boolean mapNeedsRestore = true;
    /**
     * Created and registered on the app bar only once, so repeated setMapHidden calls do not stack
     * duplicate listeners.
     */
    private AppBarStateListener appBarStateListener;


    /**
     * With the hide_map preference set, no map fragment is created and mapFragment stays null.
     * Every map update in this class therefore checks for null first.
     */
    private void loadMapFragment() {
        if (!prefs.getBoolean("hide_map", false)) {
            mapFragment = new BusLocationMapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frame2, mapFragment, "BUST_STATION_MAP_FRAGMENT").commit();
        }
    }

    private void setupPager(@NonNull ViewPager viewPager) {
        pagerAdapter = new MainPagerAdapter2(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The off-screen limit equals the page count, so all four pages are kept alive when they
        // leave the screen, and the index-based getCachedFragment lookups can find them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
    }

    private void showFindingLocation() {
        // Shows the finding-location message only when the current page is a NearestStopsFragment.
        Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment instanceof NearestStopsFragment)
            ((NearestStopsFragment) fragment).showLoadingMessage(getString(R.string.finding_location));
    }

    /**
     * In landscape outside multi-window, phones simply show or hide frame2. In portrait or
     * multi-window on phones, the app bar that holds the map is collapsed to zero height or
     * restored, and its dragging is disabled. Dual pane does nothing in either case. A
     * NullPointerException anywhere here is printed and ignored.
     */
    private void setMapHidden(boolean hide) {
        try {
            boolean isInMultiWindowMode = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                isInMultiWindowMode = isInMultiWindowMode();
            if ((getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) &&
                    !isInMultiWindowMode) {
                // In landscape show or hide the map pane on phones
                if (!dualPane)
                    findViewById(R.id.frame2).setVisibility(hide ? View.GONE : View.VISIBLE);
            } else {
                if (!dualPane) {
                    final AppBarLayout mAppBarLayout = findViewById(R.id.app_bar);
                    // When the app bar reaches the collapsed state, the map fragment's sheet state
                    // is set to 4.
                    if (appBarStateListener == null) {
                        appBarStateListener = new AppBarStateListener() {
                            @Override
                            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                                if (state == State.COLLAPSED) {
                                    if (mapFragment != null)
                                        mapFragment.setSheetState(4);
                                }
                            }
                        };
                        mAppBarLayout.addOnOffsetChangedListener(appBarStateListener);
                    }

                    // Disable dragging of the app bar
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
                    // A new Behavior is installed on every call, and its drag callback always
                    // refuses dragging, so the user cannot pull the map bar open by hand.
                    final AppBarLayout.Behavior mBehaviour = new AppBarLayout.Behavior();
                    mBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                        @Override
                        public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                            return false;
                        }
                    });
                    layoutParams.setBehavior(mBehaviour);

                    AppBarLayout appBarLayout = mAppBarLayout;
                    ViewGroup.MarginLayoutParams params;

                    if (hide) {
                        appBarLayout.setExpanded(false);
                        params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                        // Zero height removes the bar, and so the map, from the layout. The
                        // expanded state is set to false first.
                        params.height = 0;
                        appBarLayout.setLayoutParams(params);
                        mapFragment.setSheetState(4);
                    } else {
                        // Showing restores the height from the collapsing_toolbar_height dimension
                        // before expanding.
                        int mHeaderHeight = (int) getResources().getDimension(R.dimen.collapsing_toolbar_height);
                        appBarLayout.setExpanded(true);
                        params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                        params.height = mHeaderHeight;
                        appBarLayout.setLayoutParams(params);
                    }

                    if (!hide) {
                        final CoordinatorLayout coordinatorLayout = findViewById(R.id.clMain);
                        // Posted so that it runs after the new layout params take effect, because
                        // flingAppBar reads the bar's height.
                        mAppBarLayout.post(() -> flingAppBar(mAppBarLayout, mBehaviour, coordinatorLayout));
                    }
                }
            }
        } catch (NullPointerException nulls) {
            nulls.printStackTrace();
        }
    }

    /**
     * Does nothing unless a stop is selected. Otherwise the alternative-stop snackbar appears 4
     * seconds later.
     */
    private void scheduleAlternativeTip() {
        if (selectedLocation == null)
            return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed((Runnable) () -> {
            showAlternativeStopTip();
        }, 4000);
    }

    /**
     * Returns early without Play Services, or when location is off and no stop is selected.
     * Otherwise it posts a runnable that re-posts itself every 250 ms until a usable position
     * exists. If the 7-second window ends first, it falls back to the last saved location or fixed
     * default coordinates.
     */
    private void requestLocation() {
        if (!isPlayServicesAvailable())
            return;
        if (!TransitUtils.isLocationEnabled(this) && selectedLocation == null)
            return;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFindingLocation();
                // A selected stop's coordinates overwrite currentLocation on every pass, so the
                // selected stop wins over the device position.
                if (selectedLocation != null && !TextUtils.isEmpty(selectedLocation.mLatitude) && !TextUtils.isEmpty(selectedLocation.mLongitude)) {
                    // Prefer the selected location
                    currentLocation = new Location(selectedLocation.mLocation_name);
                    currentLocation.setLatitude(Double.parseDouble(selectedLocation.mLatitude));
                    currentLocation.setLongitude(Double.parseDouble(selectedLocation.mLongitude));
                }
                // lastRequestTime is set just after the first post, so the first pass runs about
                // 100 ms into the window. About 28 more passes at 250 ms fit before 7000 ms is
                // reached.
                if (System.currentTimeMillis() - lastRequestTime < 7000) {
                    if (currentLocation == null) {
                        handler.postDelayed(this, 250);
                    } else {
                        // A reading of exactly 0,0 is treated as no location. currentLocation is
                        // cleared and polling continues.
                        if (currentLocation.getLatitude() == 0 && currentLocation.getLongitude() == 0) {
                            currentLocation = null;
                            handler.postDelayed(this, 250);
                        } else {
                            // A usable position is loaded and saved only while tab 0 is selected.
                            // On other tabs the runnable ends without loading.
                            if (tabLayout != null && tabLayout.getSelectedTabPosition() == 0) {
                                pendingLocation = currentLocation;
                                MainActivityVersion3.this.loadNearby(pendingLocation, false, false, true);

                                // Save the last known location
                                AppSettings.saveLastLocation(prefs, currentLocation.getLatitude(), currentLocation.getLongitude());
                            }
                        }
                    }
                } else {
                    // After the window has passed, the saved or default location is loaded no
                    // matter which tab is selected.
                    Location location = AppSettings.getLastLocation(prefs);
                    if (location == null) {
                        location = new Location("London");
                        location.setLatitude(51.5285578);
                        location.setLongitude(-0.2420241);
                    }
                    loadNearby(location, false, false, true);
                }
            }
        }, 100);
        // This timestamp starts the window that the posted runnable measures against.
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Only the first matching extra is acted on, checked in this order: eInfo,
     * open_my_buses_as_default, st_up, then m_b with is_fav, then sel_location_info. The keys
     * sel_location_info, is_n and is_f_o_r are the same ones openBusStop writes.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("eInfo")) {
            onJourneySelected(null, null,
                    new ArrayList<>(),
                    intent.getParcelableExtra("li"));
        } else if (intent.hasExtra("open_my_buses_as_default")) {
            openMyBusesByDefault = intent.getBooleanExtra("open_my_buses_as_default", false);
        } else if (intent.hasExtra("st_up") && intent.getBooleanExtra("st_up", false)) {
            openStatusUpdate();
        } else if (intent.hasExtra("m_b") && intent.hasExtra("is_fav")) {
            selectedLocation = intent.getParcelableExtra("m_b");
            selectedIsFavourite = intent.getBooleanExtra("is_fav", false);
            onFavouriteChanged(selectedLocation, selectedIsFavourite);
        } else if (intent.hasExtra("sel_location_info")) {
            LocationInfo info = intent.getParcelableExtra("sel_location_info");
            if (info != null) {
                boolean isFromNearby = intent.getBooleanExtra("is_n", false);
                boolean isFromSearch = intent.getBooleanExtra("is_f_o_r", false);
                openStop(info, isFromNearby, isFromSearch);
            }
        }
    }

    /**
     * Asks the consent SDK for updated information, with the under-age tag set to false. The form
     * is loaded only when one is available. Update errors and exceptions are not acted on beyond
     * printing.
     */
    private void requestConsentInfo() {
        try {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            consentInfo = UserMessagingPlatform.getConsentInformation(this);
            consentInfo.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        String tag = logTag;
                        String formAvailable = consentInfo.isConsentFormAvailable() + "";
                        // The consent information state was updated.
                        if (consentInfo.isConsentFormAvailable()) {
                            loadConsentForm();
                        }
                    },
                    formError -> {
                        // Handle the error.
                        formError.getMessage();
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads only with a non-null location and an available network. The activity's current
     * nearestResponse is handed to the loader, so a non-manual, non-search call may reuse it.
     * Otherwise the current nearest page's loading indicator is hidden.
     */
    private void loadNearby(Location location, boolean isManual, boolean isSearch, boolean animateMap) {
        if (location != null && TflApi.isNetworkAvailable(this)) {
            WeakReference<MainActivityVersion3> ref = new WeakReference<MainActivityVersion3>(this);
            NearestStopsLoader loader = new NearestStopsLoader(ref, nearestResponse, location, isManual, isSearch, animateMap);
            loader.execute();

            //Show loading title
            dismissSnackbar(snackbar);
            snackbar = Snackbar.make(viewPager, getResources().getString(R.string.refreshing), Snackbar.LENGTH_SHORT);
            snackbar.show();

            // The service banner is refreshed for automatic loads only, not for map taps or search
            // results.
            if (!isManual)
                showServiceBannerFor(serviceMessageContainer);
        } else {
            Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
            if (fragment instanceof NearestStopsFragment)
                ((NearestStopsFragment) fragment).hideLoading();
        }
    }

    /**
     * Wires the toolbar, the update banner, the drawer, the buttons and the pager. The map's
     * visibility is set first from whether the last opened tab was 3. The page listener is
     * attached before the adapter and tabs are set up.
     */
    private void setupViews() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle("");
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.stops);

        // Service message and update banner
        serviceMessageContainer = findViewById(R.id.llServiceMessageContainer);
        final LinearLayout updateContainer = findViewById(R.id.llUpdate);
        updateContainer.setVisibility(AppSettings.isUpdateAvailable(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.imgCloseUpdateOption).setOnClickListener(v -> {
            dismissUpdateBanner(updateContainer, v);
        });
        findViewById(R.id.btnUpdate).setOnClickListener(this::openPlayStore);

        // Set Visibility according to user preference
        setMapHidden(TransitUtils.getLastOpenedTab(prefs) == 3);

        FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
            drawerFragment.setDrawerListener(this);
        }

        addButton = findViewById(R.id.imgAdd);
        addButton.setOnClickListener(this::onAddClicked);

        findViewById(R.id.imgSendReport).setOnClickListener(this::onSendReportClicked);

        viewPager = findViewById(R.id.viewpager);
        // Each page selection saves the tab index. It then configures the add button, the map
        // visibility and the page's filter mode, and refreshes that page's data. Last, it rebuilds
        // tab titles and the options menu.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int position) {
                // Saved on every switch. setMapHidden, onResume and onLocationUpdatesStarted read
                // this value back.
                TransitUtils.saveLastOpenedTab(prefs, position);
                switch (position) {
                    case 0:
                        //Nearest
                        setAddButtonVisibility(View.GONE);

                        // Restores the map from the preference only after tab 3 has hidden it.
                        // Afterwards the flag is cleared, so moving among tabs 0–2 does not touch
                        // the app bar again.
                        if (mapNeedsRestore) {
                            setMapHidden(prefs.getBoolean("hide_map", false));
                        }
                        mapNeedsRestore = false;
                        if (pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) != null) {
                            ((NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).setFilterMode(0);
                        }

                        // An empty or missing nearby list triggers a new location request instead
                        // of showing nothing.
                        if (nearbyStops == null || nearbyStops.size() <= 0) {
                            // Refresh location
                            refreshNearest();
                        }

                        // Needs fresh update on map UI
                        if (mapFragment != null) {
                            mapFragment.updateLocations(nearbyStops, nearbyTubeLines, false, true);
                        }

                        // Remove all child fragments
                        if (dualPane) {
                            // In dual pane, returning to Nearest clears any stop, journey or
                            // status detail so that frame2 shows the map again.
                            if (!(getSupportFragmentManager().findFragmentById(R.id.frame2) instanceof BusLocationMapFragment)) {
                                try {
                                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        break;
                    case 1:
                        // Favourites
                        setAddButtonVisibility(View.GONE);
                        if (mapNeedsRestore) {
                            setMapHidden(prefs.getBoolean("hide_map", false));
                        }
                        mapNeedsRestore = false;

                        // Filter mode 1 marks the shared list page as favourites before
                        // refreshFavourites reloads it from local storage.
                        if (pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) != null) {
                            ((NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).setFilterMode(1);
                        }
                        // Refresh on change
                        refreshFavourites();
                        break;
                    case 2:
                        // Recent Tab Selected
                        setAddButtonVisibility(View.GONE);
                        if (mapNeedsRestore) {
                            setMapHidden(prefs.getBoolean("hide_map", false));
                        }
                        mapNeedsRestore = false;

                        if (pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) != null) {
                            ((NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).setFilterMode(2);
                        }
                        refreshRecent();
                        break;
                    // Setting the flag makes the next other tab restore the map, and the map is
                    // hidden while My Buses is shown.
                    case 3:
                        // My Buses Tab Selected
                        mapNeedsRestore = true;
                        setMapHidden(true);

                        // Update action bar UI with correct state of adapter if we are in edit mode or not
                        if (pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) != null && bannerFrame != null) {
                            ((MyBusesFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).setShowAll(isEditMode());
                        }
                        break;
                }
                // invalidateOptionsMenu makes onPrepareOptionsMenu recompute which menu items each
                // page shows.
                setupTabTitles();
                invalidateOptionsMenu();
            }
        });

        // Tab 3's show-all sync in the page listener only runs once this has been found.
        bannerFrame = findViewById(R.id.flBanner);

        ImageView imgClose = findViewById(R.id.imgClose);
        // The close icon opens the safety alert choice dialog instead of closing anything
        // directly.
        imgClose.setOnClickListener(this::showSafetyAlert);

        setupPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager recreates the tabs, so the custom title views are applied afterwards.
        tabLayout.setupWithViewPager(viewPager);
        setupTabTitles();
    }

    /**
     * Feeds the behavior a nested pre-scroll whose dy is half the bar's height; a 400 px bar gets
     * dy 200.
     */
    private static void flingAppBar(final AppBarLayout mAppBarLayout, final AppBarLayout.Behavior mBehaviour, final CoordinatorLayout coordinatorLayout) {
        mBehaviour.onNestedPreScroll(coordinatorLayout, mAppBarLayout, null, 0, (mAppBarLayout.getHeight()) / 2, new int[]{0, 0}, 0);
    }

    /**
     * Phones start a separate rail journey screen. Dual pane shows the fragment in frame2 after
     * 500 ms.
     */
    private void openRailJourney(final RailDepartures departures, final RailStop stop) {
        if (!dualPane)
            RailJourneyActivity.start(this, departures, stop);
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> openRailDeparturesFragment(departures, stop), 500);
        }
    }

    /**
     * The stop is written to history as recent before it is opened, so the Recent tab lists it
     * next time. Phones start BusStopActivity and clear the selection here. Dual pane clears it
     * later, in openBusStopFragment.
     */
    private void openBusStop(LocationInfo li, boolean isFromNearby, boolean isFromSearch) {

        dismissSnackbar(snackbar);
        // Save stop in local db as recent stop
        StopHistoryStore historyStore = new StopHistoryStore();
        historyStore.addLocation(li, StopType.BUS_STOP_RECENT);

        if (!dualPane) {

            // Uses the same extra keys that handleIntent reads, so this intent could also be
            // handled by the same key checks.
            Intent intent = new Intent(MainActivityVersion3.this, BusStopActivity.class);
            intent.putExtra("sel_location_info", li);
            intent.putExtra("is_n", isFromNearby);
            intent.putExtra("is_f_o_r", isFromSearch);
            intent.putExtra("is_fav", isFavouriteSelected());
            startActivity(intent);
            overridePendingTransition(0, 0);
            clearSelection();
        } else {
            // Show the fragment after a short delay in split view
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> openBusStopFragment(li, isFromSearch), 500);
        }
    }

    /**
     * Records the tube stop as recent. Phones then start a separate times screen, while dual pane
     * shows the fragment in frame2 after 500 ms.
     */
    private void openTubeStop(TubeLine stop) {
        // Save stop in local db as recent stop
        StopHistoryStore historyStore = new StopHistoryStore();
        historyStore.addTubeLine(stop, StopType.TUBE_STOP_RECENT);

        if (!dualPane) {
            TubeRailTimesActivity.launch(this, stop);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            // Show the fragment after a short delay in split view
            handler.postDelayed(() -> openTubeStopFragment(stop), 500);
        }
    }

    /**
     * Saves the hidden state first so that isUpdateAvailable's banner stays hidden on later
     * launches.
     */
    private void dismissUpdateBanner(LinearLayout updateContainer, View v) {
        AppSettings.hideUpdateBanner(this);
        updateContainer.setVisibility(View.GONE);
    }

    /**
     * Tries the store app's market scheme first. When no app can handle it, it opens the web
     * listing for the same package.
     */
    private void openPlayStore(View view) {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * which is the list position: 1 is the second entry, hide forever, which is saved to
     * hide_safety_alert. Choosing 0, hide for session, saves nothing.
     */
    private void onSafetyAlertChoice(DialogInterface dialog, int which) {
        if (which == 1) {
            // Hide forever
            prefs.edit().putBoolean("hide_safety_alert", true).apply();
            dismissSnackbar(snackbar);
            snackbar = Snackbar.make(viewPager, R.string.safety_re_activate, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    private void showSafetyAlert(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.safety_alert));

        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.hide_for_session));
        list.add(getString(R.string.hide_forever));

        // Entries are added in this order, so their positions match the which values that
        // onSafetyAlertChoice checks.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1);
        adapter.addAll(list);

        builder.setAdapter(adapter, (dialog, which) -> onSafetyAlertChoice(dialog, which));
        builder.show();
    }

    /**
     * The choice is saved as the preference value true. Only a My Buses page is reloaded.
     */
    private void selectOldTimes(RadioButton rbOptionNewTimes, RadioButton rbOptionOldTimes, Dialog dialog, View v) {
        rbOptionNewTimes.setChecked(false);
        rbOptionOldTimes.setChecked(true);
        dialog.dismiss();
        // The choice is saved before reload, so refreshRoutes reads the new value. Only a My Buses
        // page is reloaded.
        prefs.edit().putBoolean("old_times_view", true).apply();
        Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment instanceof MyBusesFragment)
            ((MyBusesFragment) fragment).refreshRoutes();
    }

    /**
     * Mirror of selectOldTimes: it saves false and reloads only a My Buses page.
     */
    private void selectNewTimes(RadioButton rbOptionNewTimes, RadioButton rbOptionOldTimes, Dialog dialog, View v) {
        rbOptionNewTimes.setChecked(true);
        rbOptionOldTimes.setChecked(false);
        dialog.dismiss();
        prefs.edit().putBoolean("old_times_view", false).apply();
        Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment instanceof MyBusesFragment)
            ((MyBusesFragment) fragment).refreshRoutes();
    }

    /**
     * Clears frame2's back stack and then adds status updates as a single new entry, so back
     * removes them in one step.
     */
    private void showStatusUpdate() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            StatusUpdatesFragment fragment = new StatusUpdatesFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, fragment);
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*****
     * To select particular index of a tab.
     *****/
    private void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Runs only when both AppSettings checks allow it. The request, launch and completion steps
     * are chained through onReviewInfoReady, launchReview and onReviewCompleted.
     */
    private void requestInAppReview() {
        if (AppSettings.shouldRequestReview(this) && AppSettings.canRequestReview(this)) {
            final ReviewManager manager = ReviewManagerFactory.create(this);
            manager.requestReviewFlow().addOnCompleteListener(task -> onReviewInfoReady(manager, task));
        }
    }

    /**
     * A failed request ends the chain quietly, without launching a review or marking one as shown.
     */
    private void onReviewInfoReady(final ReviewManager manager, Task reviewInfoReviewTask) {
        if (reviewInfoReviewTask.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) reviewInfoReviewTask.getResult();
            launchReview(manager, reviewInfo);
        }
    }

    /**
     * An indefinite snackbar that stays until its OK action dismisses it, and it replaces any
     * snackbar already on screen.
     */
    private void showAlternativeStopTip() {
        dismissSnackbar(snackbar);
        snackbar = Snackbar.make(viewPager, R.string.tip_alternative_stop, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok, this::onSnackbarAction);
        TransitUtils.styleSnackbarAction(this, snackbar);
        snackbar.show();
    }

    private void onOffersClicked(View v) {
        startActivity(new Intent(MainActivityVersion3.this, OffersActivity.class));
        overridePendingTransition(0, 0);
    }

    /**
     * Shown for a long duration. Its action opens the offers screen, and any earlier snackbar is
     * dismissed first.
     */
    private void showOffersSnackbar() {
        dismissSnackbar(snackbar);
        snackbar = Snackbar.make(viewPager, "We've found new offers for you!", Snackbar.LENGTH_LONG);
        snackbar.setAction("Show Me", this::onOffersClicked);
        TransitUtils.styleSnackbarAction(this, snackbar);
        snackbar.show();
    }

    /**
     * Unlike the bus and tube stop fragments, this keeps earlier back stack entries and only adds
     * one on top.
     */
    private void openRailDeparturesFragment(RailDepartures departures, RailStop stop) {
        try {
            Fragment newFragment = RailJourneyFragment.newInstance(departures, stop);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, newFragment);
            transaction.commit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Alert banner fields come from nearestResponse, or are empty strings when there is none.
     */
    private void openBusStopFragment(LocationInfo li, boolean isFromSearch) {
        try {
            String publicAlertURL = "", publicAlertImage = "";
            if (nearestResponse != null) {
                publicAlertURL = nearestResponse.mAlertBannerURL;
                publicAlertImage = nearestResponse.mAlertBannerImage;
            }
            Fragment newFragment = BusStopFragment.newInstance(li, publicAlertURL, publicAlertImage, currentLocation,
                    isFavouriteSelected(), isFromSearch);
            FragmentManager manager = getSupportFragmentManager();
            // Clear the back stack
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = manager.beginTransaction();
            // The stack was emptied just before this, so one back press removes this stop and
            // shows what frame2 held underneath.
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, newFragment, "bus_stop_fragment");
            transaction.commit();
            // Clearing here means onFavouriteChanged's selection is used once. The report button
            // is then hidden while the stop detail is shown.
            clearSelection();
            findViewById(R.id.imgSendReport).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the back stack and adds the tube times fragment for the current location as one new
     * entry.
     */
    private void openTubeStopFragment(TubeLine stop) {
        try {
            Fragment newFragment = TubeTimesFragment2.newInstance(currentLocation, stop);
            FragmentManager manager = getSupportFragmentManager();
            // Clear the back stack
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, newFragment);
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * onReviewCompleted marks the review as shown whatever the result of the flow.
     */
    private void launchReview(ReviewManager manager, ReviewInfo reviewInfo) {
        Task flow = manager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(task -> onReviewCompleted(task));
    }

    /**
     * A stop with an empty mNapTanId from the "tfl" source is missing details, so StopInfoLoader
     * fetches them first. Without a network, only an error snackbar is shown. Any other stop opens
     * at once.
     */
    private void openStop(final LocationInfo li, final boolean isFromNearby, final boolean isFromSearch) {
        if (TextUtils.isEmpty(li.mNapTanId) && "tfl".equalsIgnoreCase(li.src)) {
            // We don't have stop info. Fetch from server
            if (TransitUtils.isNetworkAvailable(this)) {
                StopInfoLoader stopInfoLoader = new StopInfoLoader(this, li, isFromNearby, isFromSearch);
                stopInfoLoader.execute();
            } else {
                dismissSnackbar(snackbar);
                snackbar = Snackbar.make(viewPager, getString(R.string.connection_error_network), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        } else {
            openBusStop(li, isFromNearby, isFromSearch);
        }
    }

    private void openMoreActivity() {
        startActivity(new Intent(MainActivityVersion3.this, MoreActivityVersion2.class));
        overridePendingTransition(0, 0);
    }

    private void openOffersActivity() {
        startActivity(new Intent(MainActivityVersion3.this, OffersActivity.class));
        overridePendingTransition(0, 0);
    }

    /**
     * Phones start a separate status screen. Dual pane shows the fragment in frame2 after 500 ms.
     */
    private void openStatusUpdate() {
        if (!dualPane) {
            startActivity(new Intent(this, StatusUpdateActivity.class));
            overridePendingTransition(0, 0);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::showStatusUpdate, 500);
        }
    }

    /**
     * Reads favourite bus and tube stops from local storage and puts them on the current page and
     * on the map. A missing page or map is skipped.
     */
    private void refreshFavourites() {
        StopHistoryStore historyStore = new StopHistoryStore();
        ArrayList<LocationInfo> favStops = historyStore.getLocations(StopType.BUS_STOP_FAV);
        ArrayList<TubeLine> tubeStops = historyStore.getTubeLines(StopType.TUBE_STOP_FAV);

        final NearestStopsFragment fragment = (NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            // Mode 1 marks these as favourites. The casting assumes the current page is one of the
            // list pages.
            fragment.setStops(favStops, tubeStops, this, false, false, 1);
        }

        if (mapFragment != null) {
            mapFragment.updateLocations(favStops, tubeStops, false, true);
        }

        if (fragment != null) {
            fragment.hideLoading();
        }
    }

    /**
     * Requests a location only when fine or coarse permission has been granted. Without either,
     * nothing happens.
     */
    private void refreshNearest() {
        Logger.debug("Location", "Refreshing Nearest Fragment");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivityVersion3.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }

    /**
     * Like refreshFavourites, but with recent stops and mode 2. The current edit mode is passed
     * on, so an open edit state survives a refresh.
     */
    private void refreshRecent() {
        StopHistoryStore historyStore = new StopHistoryStore();
        ArrayList<LocationInfo> recentStops = historyStore.getLocations(StopType.BUS_STOP_RECENT);
        ArrayList<TubeLine> tubeStops = historyStore.getTubeLines(StopType.TUBE_STOP_RECENT);

        NearestStopsFragment fragment = (NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.setStops(recentStops, tubeStops, this, isEditMode(), false, 2);
        }

        // Update the map
        if (mapFragment != null)
            mapFragment.updateLocations(recentStops, tubeStops, false, true);

        if (fragment != null) {
            fragment.hideLoading();
        }
    }

    /**
     * Called after a stop has been opened, so later location requests and tips stop using that
     * stop.
     */
    private void clearSelection() {
        // Clear selection
        selectedIsFavourite = false;
        selectedLocation = null;
    }

    /**
     * Without location permission it starts tracking, which lets the base class ask for it. With
     * location services on, it resets the request window, the response and both locations, so the
     * loader refetches and requestLocation waits for a new reading. It then selects Nearest and
     * resumes tracking. With location off, onLocationUpdatesStarted(true) shows the enable prompt.
     */
    public void refreshLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            startLocationTracking(true);
        } else {
            if (TransitUtils.isLocationEnabled(this)) {
                lastRequestTime = System.currentTimeMillis();
                nearestResponse = null;
                currentLocation = null;
                pendingLocation = null;
                selectTabLater(0);
                resumeLocationTracking();
            } else {
                onLocationUpdatesStarted(true);
            }
        }
    }

    /**
     * Only updates the map; the list pages are not touched, and nothing happens without a map
     * fragment.
     */
    public void updateStops(ArrayList<LocationInfo> favouriteStops, ArrayList<TubeLine> tubeStops, boolean animateCamera) {
        if (mapFragment != null)
            mapFragment.updateLocations(favouriteStops, tubeStops, false, animateCamera);
    }

    /**
     * Rebuilds four custom title views for pages 0–3. The old custom view is removed first so the
     * new one takes its place.
     */
    public void setupTabTitles() {
        for (int i = 0; i < 4; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_textview, null);
            String title = "";
            switch (i) {
                case 0:
                    title = getString(R.string.nearest);
                    break;
                case 1:
                    title = getString(R.string.favourites);
                    break;
                case 2:
                    title = getString(R.string.recent);
                    break;
                case 3:
                    title = getString(R.string.my_routes);
                    break;
            }
            textView.setText(title);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(null);
                tab.setCustomView(textView);
            }
        }
    }

    /**
     * Only when AppSettings reports new offers does the offers snackbar appear, 15 seconds later.
     */
    public void scheduleOffersPrompt() {
        if (AppSettings.hasNewOffers(this))
            new Handler(Looper.getMainLooper()).postDelayed(this::showOffersSnackbar, 15000);
    }

    /**
     * Edit mode is read from the edit menu item's title, which onOptionsItemSelected and
     * updateEditOption set. Before the menu exists it is false.
     */
    public boolean isEditMode() {
        return optionsMenu != null && optionsMenu.findItem(R.id.action_edit).getTitle().toString().equalsIgnoreCase(getString(R.string.done));
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        Logger.debug("Location", "onLocationChanged : location , " + location.getLatitude() + ", " + location.getLongitude());
        // Reloads only after moving more than 250 m from the last loaded position, while Nearest
        // is showing and no stop is selected. For example, a new reading 300 m away reloads the
        // list, and one 200 m away does nothing.
        if (pendingLocation != null && location.distanceTo(pendingLocation) > 250) {
            if (viewPager.getCurrentItem() == 0) {
                if (selectedLocation == null) {
                    // Refresh location after moving
                    Fragment currentFragment = pagerAdapter.getCachedFragment(0);
                    if (currentFragment != null)
                        ((NearestStopsFragment) currentFragment).reloadMainScreen();
                }
            }
        }
    }

    @Override
    public void onLocationUpdatesStarted(boolean ignoreDistance) {
        super.onLocationUpdatesStarted(ignoreDistance);
        // With location services off, the prompt to turn them on is shown when ignoreDistance is
        // set or the nearest page is showing. refreshLocation passes true.
        if (!TransitUtils.isLocationEnabled(this)) {
            if (pagerAdapter != null) {
                NearestStopsFragment fragment = (NearestStopsFragment) pagerAdapter.getCachedFragment(0);
                if (fragment != null)
                    fragment.setLocationTracking(ignoreDistance ||
                            viewPager.getCurrentItem() == 0);
            }
            showServiceBannerFor(serviceMessageContainer);
        } else if (TransitUtils.getLastOpenedTab(prefs) == 0) {
            if (currentLocation == null) {
                requestLocation();
            } else if (pendingLocation == null) {
                requestLocation();
            } else if (currentLocation.distanceTo(pendingLocation) > 250) {
                requestLocation();
            } else {
                showServiceBannerFor(serviceMessageContainer);
            }
        } else
            showServiceBannerFor(serviceMessageContainer);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        if (pagerAdapter != null && pagerAdapter.getCachedFragment(0) != null) {
            ((NearestStopsFragment) pagerAdapter.getCachedFragment(0)).showOptions();
        }
        showServiceBannerFor(serviceMessageContainer);
    }

    @Override
    public void onTubeStopSelected(boolean isRecent, int position, TubeLine stop) {
        // Reports the stop as an addrecent event, with an empty code and a rail or tube type taken
        // from isRailStop, and then opens it.
        String action = "addrecent";
        String berstCode = "";
        String naptanID = stop.id;
        String stopName = stop.name;
        String stopType = stop.isRailStop() ? "Railstop" : "Tubestop";
        long lastAccessedAt = stop.lastAccessedAt;
        double lat = stop.lat;
        double lng = stop.lng;
        reportLocationEvent(action, berstCode, naptanID, stopName, stopType, lastAccessedAt, lat, lng);
        openTubeStopFlow(stop);
    }

    /**
     * Phones start a separate journey screen. Dual pane replaces frame2 with the journey fragment
     * as a new back stack entry, and passes the current location when there is one.
     */
    @Override
    public void onJourneySelected(AllRoutes routes,
                                  RouteLine selectedMatchedLine, ArrayList<String> allLineNames,
                                  LocationInfo locationInfo) {
        if (!dualPane)
            BusJourneyActivity.start(this, routes, selectedMatchedLine, allLineNames, locationInfo);
        else {
            BusJourneyFragment fragment =
                    BusJourneyFragment.newInstance(routes,
                            selectedMatchedLine, allLineNames, locationInfo);
            if (currentLocation != null)
                fragment.setCurrentLocation(currentLocation);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frame2, fragment,
                    "journey_fragment").commit();
        }
    }

    @Override
    public void onNavigationItemClicked(View view, int id) {
        switch (id) {
            case 1:
                // Nearest tab
                selectTabLater(0);
                break;
            case 2:
                // Exit
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                break;
            case 3:
                // Manage Schedulers
                ManageSchedulersActivity.launch(this);
                break;
            case 4:
                openHomeScreen();
                break;
            case 5:
                // My routes tab
                selectTabLater(3);
                break;
            case 6:
                // Status Updates
                openStatusUpdate();
                break;
            case 7:
                // Traffic Cams
                openHelpScreen();
                break;
            case 8:
                // Cycles
                openSettingsScreen();
                break;
            case 9:
                // More
                openMoreActivity();
                break;
            case 16:
                // Offers
                openOffersActivity();
                break;
            case 19:
                // Send report
                showEmptyReportDialog();
                break;
        }
    }

    @Override
    public void onMapLatLngSelected(LatLng latLng, boolean animate) {
        if (tabLayout.getSelectedTabPosition() != 0) {
            selectTabLater(0);
        }
        Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        if (fragment instanceof NearestStopsFragment)
            ((NearestStopsFragment) fragment).showLoadingMessage(getString(R.string.loading_stops));

        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        loadNearby(location, true, false, animate);
    }

    @Override
    public void onFavouriteChanged(LocationInfo locationInfo, boolean isFavourite) {
        // Only dual pane reacts. Clearing nearestResponse makes the next load fetch again, and
        // requestLocation then prefers the selected stop's coordinates.
        if (dualPane) {
            selectedLocation = locationInfo;
            selectedIsFavourite = isFavourite;
            // Load the stops for the new location
            nearestResponse = null;

            // Select first tab for loading new location
            if (tabLayout.getSelectedTabPosition() != 0) {
                selectTabLater(0);
            }
            // refresh location
            requestLocation();
        }
    }

    /**
     * Reopens any of the four other screens last used, and ends this one unless status updates
     * are shown inside it in dual pane. Otherwise location
     * tracking resumes here.
     */
    public void openLastScreen() {
        // Tags are compared ignoring case. Any value that matches none of the four tags keeps this
        // screen open and resumes tracking.
        String screen = TransitUtils.getLastScreenViewed(prefs);
        if (screen.equalsIgnoreCase(Constants.journeyPlannerTag)) {
            openHomeScreen();
            finish();
        } else if (screen.equalsIgnoreCase(Constants.statusUpdateTag)) {
            openStatusUpdate();
            if (!dualPane)
                finish();
        } else if (screen.equalsIgnoreCase(Constants.trafficCamsTag)) {
            openHelpScreen();
            finish();
        } else if (screen.equalsIgnoreCase(Constants.cyclesTag)) {
            openSettingsScreen();
            finish();
        } else
            resumeLocationTracking();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the search screen started by openSearch. search_type picks a place, a bus
        // stop or a tube stop.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String searchType = data.getStringExtra("search_type");
            if (searchType != null && searchType.equalsIgnoreCase("search_type_place")) {
                MyAddress myAddress = data.getParcelableExtra("my_address");
                if (myAddress != null) {
                    Location location = new Location("");
                    location.setLatitude(myAddress.latitude);
                    location.setLongitude(myAddress.longitude);

                    // Switches to Nearest and loads around the chosen place as both manual and
                    // search, which adds both flags to the request.
                    viewPager.setCurrentItem(0, true);
                    loadNearby(location, true, true, true);
                }
            } else if (searchType != null && searchType.equalsIgnoreCase("search_type_bus_stop")) {
                LocationInfo li = data.getParcelableExtra("location_info");
                if (li != null)
                    onBusStopSelected(false, false, -1, li);
            } else if (searchType != null && searchType.equalsIgnoreCase("search_stop")) {
                TubeLine stop = data.getParcelableExtra("stops_info");
                if (stop != null) onTubeStopSelected(false, -1, stop);
            }
        } else if (requestCode == 264) {
            if (resultCode == RESULT_OK) {
                startLocationUpdates(true);
                if (pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) instanceof NearestStopsFragment) {
                    requestLocation();
                }
            } else {
                setMapHidden(prefs.getBoolean("hide_map", false));
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v3);
        setCurrentScreenName(MainActivityVersion3.class.getSimpleName());
        // Must be set before openLastScreen, loadMapFragment and setupViews, since they all branch
        // on dualPane.
        dualPane = getResources().getBoolean(R.bool.isDualPane);

        // Load last opened screen
        openLastScreen();

        // openLastScreen runs before this save because it reads the same stored value. If the save
        // came first, the main tag would overwrite the screen it needs to reopen.
        TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);

        loadMapFragment();
        setupViews();
        // Handled after setupViews, since the intent may need tabLayout and viewPager, and before
        // tab selection, so openMyBusesByDefault is already set.
        handleIntent(getIntent());
        logPage(getClass().getSimpleName());

        int selectedTabPosition = 0;
        if (openMyBusesByDefault) {
            selectedTabPosition = 3;
        } else {
            // Now select last opened tab from preference
            selectedTabPosition = TransitUtils.getLastOpenedTab(prefs);
        }
        // The tab change is posted. It then fires onPageSelected, which loads data for that page.
        selectTabLater(selectedTabPosition);

        // Enable InApp Rating Feature
        requestInAppReview();

        // Check for consent
        requestConsentInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that isEditMode can read the edit item's title later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // Add My Bus
                startActivity(new Intent(this, AddMyBusesActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.action_edit:
                // Pages 2 and 3 toggle their own show-all state and flip the item between edit and
                // done. That title is also the edit-mode state. Page 1 opens the favourites editor
                // instead.
                if (viewPager.getCurrentItem() == 2 || viewPager.getCurrentItem() == 3) {
                    if (viewPager.getCurrentItem() == 2) {
                        // Delegate edit call to fragment
                        ((NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).toggleShowAll(viewPager.getCurrentItem());
                    } else {
                        ((MyBusesFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).toggleShowAll();
                    }

                    if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.edit))) {
                        // User wants to edit
                        item.setTitle(getString(R.string.done));
                        // Update Icon
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_done_white));
                    } else {
                        // User clicked done
                        item.setTitle(getString(R.string.edit));
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mode_edit_white));
                    }
                } else if (viewPager.getCurrentItem() == 1) {
                    startActivity(new Intent(MainActivityVersion3.this, EditFavouritesActivity.class));
                    overridePendingTransition(0, 0);
                }
                break;
            case R.id.action_refresh:
                // Refresh location
                refreshLocation();
                break;
            case R.id.action_settings:
                /*
                 * Show Popup to select between old-times and new times
                 */
                final Dialog tabDialog = new Dialog(MainActivityVersion3.this);
                // The dialog cannot be closed by touching outside, so it closes only through
                // Cancel or by picking an option.
                tabDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                tabDialog.setCanceledOnTouchOutside(false);
                tabDialog.setContentView(R.layout.popup_new_old_times);

                // Set up options views and inflate
                final RadioButton rbOptionNewTimes = tabDialog.findViewById(R.id.rbOptionNewTimes);
                final RadioButton rbOptionOldTimes = tabDialog.findViewById(R.id.rbOptionOldTimes);

                // Set the saved state of view
                if (prefs.getBoolean("old_times_view", false))
                    rbOptionOldTimes.setChecked(true);
                else
                    rbOptionNewTimes.setChecked(true);

                // Each option row calls selectNewTimes or selectOldTimes, which update both radio
                // buttons, save the choice and reload My Buses.
                tabDialog.findViewById(R.id.btnCancel).setOnClickListener(v -> closeDialog(tabDialog, v));
                ((LinearLayout) tabDialog.findViewById(R.id.llOptionNewTimes)).setOnClickListener(v ->
                        selectNewTimes(rbOptionNewTimes, rbOptionOldTimes, tabDialog, v));
                ((LinearLayout) tabDialog.findViewById(R.id.llOptionOldTimes)).setOnClickListener(v ->
                        selectOldTimes(rbOptionNewTimes, rbOptionOldTimes, tabDialog, v));
                tabDialog.show();
                break;
            case R.id.action_search:
                openSearch();
                break;
        }
        // Returns false even after handling an item.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Settings and add are shown only on page 3. The edit item's visibility and title are
        // derived from the current page.
        MenuItem editMenuItem = menu.findItem(R.id.action_edit);
        if (editMenuItem != null) {
            updateEditOption(editMenuItem);
        }
        MenuItem settingsMenuItem = menu.findItem(R.id.action_settings);
        if (settingsMenuItem != null) {
            settingsMenuItem.setVisible(viewPager.getCurrentItem() == 3);
        }
        MenuItem addMenuItem = menu.findItem(R.id.action_add);
        if (addMenuItem != null) {
            addMenuItem.setVisible(viewPager.getCurrentItem() == 3);
        }

        return true;
    }

    private void updateEditOption(MenuItem item) {
        // Visible on pages 1–3. The title and icon follow the page fragment's actual state:
        // expanded for page 2, show-all for page 3.
        if (item == null) return;

        item.setVisible(viewPager != null && (viewPager.getCurrentItem() == 1 ||
                viewPager.getCurrentItem() == 2 || viewPager.getCurrentItem() == 3));
        boolean isAlreadyEditing = false;
        if (viewPager != null && pagerAdapter != null &&
                viewPager.getCurrentItem() == 2 && pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) != null) {
            isAlreadyEditing = ((NearestStopsFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).isExpanded();
        } else if (viewPager != null && pagerAdapter != null &&
                viewPager.getCurrentItem() == 3 && pagerAdapter.getCachedFragment(viewPager.getCurrentItem()) != null) {
            isAlreadyEditing = ((MyBusesFragment) pagerAdapter.getCachedFragment(viewPager.getCurrentItem())).isShowingAll();
        }
        if (isAlreadyEditing) {
            item.setTitle(R.string.done);
            item.setIcon(R.drawable.ic_done_white);
        } else {
            item.setTitle(R.string.edit);
            item.setIcon(R.drawable.ic_mode_edit_white);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the pair that onSaveInstanceState writes under the same keys.
        nearestResponse = savedInstanceState.getParcelable("nearest_data");
        currentLocation = savedInstanceState.getParcelable("location");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads data for the selected tab, then syncs the map with the last opened tab and
        // preference. Tab 3 refreshes nothing here.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                if (TransitUtils.isLocationEnabled(this)) {
                    // Location enabled in settings
                    resumeLocationTracking();
                }
                break;
            case 1:
                refreshFavourites();
                break;
            case 2:
                refreshRecent();
                break;
        }
        // Synchronize Map visibility
        setMapHidden((TransitUtils.getLastOpenedTab(prefs) == 3
                || prefs.getBoolean("hide_map", false)));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        // The last response and location are saved so a recreated screen can reuse them without an
        // immediate refetch.
        savedInstanceState.putParcelable("nearest_data", nearestResponse);
        savedInstanceState.putParcelable("location", currentLocation);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void openSearch() {
        // Request code 1 is what onActivityResult uses to recognise the search result.
        startActivityForResult(new Intent(MainActivityVersion3.this, SearchActivity.class), 1);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNearestRefreshRequested() {
        // Acts only in dual pane while My Buses is showing, by reloading its routes.
        if (dualPane) {
            if (viewPager.getCurrentItem() == 3) {
                ((MyBusesFragment) pagerAdapter.getCachedFragment(3)).refreshRoutes();
            }
        }
    }

    @Override
    public void onBusStopSelected(boolean isFromFavourite, boolean isFromSearch, int position,
                                  LocationInfo li) {
        // The recent-stop event is reported only when latitude, longitude and name are all
        // present. The stop is opened either way.
        if (!TextUtils.isEmpty(li.mLatitude) && !TextUtils.isEmpty(li.mLongitude) &&
                !TextUtils.isEmpty(li.mLocation_name)) {
            String action = "addrecent";
            String berstCode = li.mLocation_id;
            String naptanID = li.mNapTanId;
            String stopName = li.mLocation_name;
            String stopType = "Busstop";
            long lastAccessedAt = li.mLastAccessedAt;
            double lat = Double.parseDouble(li.mLatitude);
            double lng = Double.parseDouble(li.mLongitude);
            reportLocationEvent(action, berstCode, naptanID, stopName, stopType, lastAccessedAt, lat, lng);
        }
        // isFromFavourite is passed on in openStop's isFromNearby position.
        openStop(li, isFromFavourite, isFromSearch);
    }

    public void refreshNearbyStops() {
        // With location off, only a snackbar asking to enable it is shown. Clearing
        // nearestResponse forces the next nearest load to fetch again.
        if (TransitUtils.isLocationEnabled(this)) {
            // Location enabled in settings
            nearestResponse = null;

            if (!dualPane) {
                // Improve UX by auto selecting nearest tab
                if (tabLayout.getSelectedTabPosition() != 0) {
                    selectTabLater(0);
                }
                refreshNearest();
            } else {
                // In dual pane the action depends on what frame2 shows. A map reloads nearest
                // stops, a bus stop reloads its times, a journey refreshes its map, and anything
                // else is left alone.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame2);

                if (fragment instanceof BusLocationMapFragment) {
                    // Improve UX by auto selecting nearest tab
                    if (tabLayout.getSelectedTabPosition() != 0) {
                        selectTabLater(0);
                    }
                    refreshNearest();

                } else if (fragment instanceof BusStopFragment) {
                    // Re-display stop info
                    ((BusStopFragment) fragment).reloadTimes(true);
                } else if (fragment instanceof BusJourneyFragment) {
                    // Re-display journey map
                    ((BusJourneyFragment) fragment).refreshMap();
                }
            }

        } else {
            dismissSnackbar(snackbar);
            snackbar = Snackbar.make(viewPager, getString(R.string.enable_location_service), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * Works on the snackbar passed in, which at every call here is the snackbar field, and skips
     * null.
     */
    private void dismissSnackbar(Snackbar snackbar) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private void onAddClicked(View v) {
        AddMyBusesActivity.startWithReveal(this, v);
    }

    private void onSendReportClicked(View view) {
        showEmptyReportDialog();
    }

    private void onReviewCompleted(Task task) {
        AppSettings.markReviewShown(this);
    }

    private static void closeDialog(Dialog tabDialog, View v) {
        tabDialog.dismiss();
    }

    /**
     * The action always dismisses the snackbar field, which is the one showAlternativeStopTip just
     * set.
     */
    private void onSnackbarAction(View v) {
        snackbar.dismiss();
    }

    /**
     * True only while a stop is selected and it was marked as a favourite.
     */
    private boolean isFavouriteSelected() {
        return selectedLocation != null && selectedIsFavourite;
    }

    private void openHomeScreen() {
        JourneyPlannerLauncher.openJourneyPlanner(this);
    }

    private void openRailJourneyFlow(RailDepartures departures, RailStop stop) {
        openRailJourney(departures, stop);
    }

    private void openSettingsScreen() {
        SantanderCyclesLauncher.openSantanderCycles(this);
    }

    private void openHelpScreen() {
        TrafficCamsLauncher.openTrafficCams(this);
    }

    private void openTubeStopFlow(TubeLine stop) {
        openTubeStop(stop);
    }

    public void setAddButtonVisibility(int visibility) {
        addButton.setVisibility(visibility);
    }

    /**
     * Returns 0 before the pager exists.
     */
    public int getCurrentTabIndex() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    /**
     * Shows the report button only when AppSettings enables reports.
     */
    public void updateReportButton() {
        findViewById(R.id.imgSendReport).setVisibility(AppSettings.isReportEnabled(this) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRailStopSelected(RailDepartures departures, RailStop stop) {
        openRailJourneyFlow(departures, stop);
    }

    /**
     * Loads the consent form and keeps it in consentForm. It shows the form only when the status
     * is 2, and reloads it after every dismissal, so it keeps appearing while that status holds.
     * Load failures are ignored.
     */
    public void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm cForm) {
                        consentForm = cForm;
                        // 2: consent is required
                        if (consentInfo.getConsentStatus() == 2) {
                            cForm.show(
                                    MainActivityVersion3.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError) {
                                            // Handle dismissal by reloading form.
                                            loadConsentForm();
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                });

    }

    @Override
    public void onTimerElapsed(long millis) {

    }

    @Override
    public void onEventSelected(EventInfo eventInfo) {

    }

    /**
     * Posting onto the tab layout delays the selection until the current main-thread work has
     * finished, as in onCreate or a page listener. Index values outside 0–3 select nothing.
     */
    public void selectTabLater(final int position) {
        tabLayout.post(() -> selectTab(position));
    }


}
