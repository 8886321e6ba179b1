/*
 * Main screen of the app: it hosts a bottom navigation that swaps between a tabbed stops fragment
 * (tag "1") and a My Buses fragment (tag "2") in frContainer. It also manages a map fragment in
 * frame2 and pushes stop, tube, journey and route fragments either into frContainer or, when
 * dualPane is set, into frame2. At startup, onCreate runs handleLaunchAction, which goes through
 * the consent flow or reopens the last screen and then reaches resumeLocationTracking. Location
 * callbacks lead to requestNearestStops, which polls for a usable fix and then hands it to
 * NearestStopsLoadTask. That task fills the shared fields nearestData, locationInfos and tubeLines
 * and passes them to the nearby list and the map. Child fragments must register their list
 * controllers through the set...Fragment setters before results can reach them.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.BusRouteSearch;
import com.pelrera.dortenex.models.BusRoutes;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyAddress;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.models.VehicleLocation;

import app.ui.RouteLineAdapter;
import app.ui.RouteListAdapter;

import app.db.StopHistoryStore;

import app.buslocation.map.BusJourneyFragment;
import app.buslocation.map.StopListFragment;
import app.buslocation.map.BusLocationMapFragment;
import app.buslocation.map.BusMapFragment;
import app.buslocation.map.BusRouteFragment;
import app.buslocation.map.BusStopFragment;
import app.buslocation.map.DorteNexFragment;
import app.buslocation.map.MyBusesFragment;
import app.buslocation.map.NearbyStopsFragment;
import app.buslocation.map.RailJourneyFragment;
import app.buslocation.map.StatusUpdatesFragment;
import app.buslocation.map.TabbedStopsFragment;
import app.buslocation.map.TubeTimesFragment;

import app.launchers.JourneyPlannerLauncher;
import app.launchers.SantanderCyclesLauncher;
import app.launchers.TrafficCamsLauncher;

import app.dortenex.AppBarStateListener;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Constants;
import app.dortenex.Logger;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import listeners.CountdownListener;
import listeners.DrawerItemListener;
import listeners.LocationChangeListener;
import listeners.MapActivityListener;
import listeners.MapRefreshListener;
import listeners.RefreshListener;
import listeners.TimesActionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragments, the drawer and the location base class call back into the activity through these
 * listener interfaces. Most callbacks end in a fragment transaction or a header/map layout update
 * handled below.
 */
public class MainActivityVersion4 extends BaseMapConnection implements
        MapRefreshListener, MapActivityListener, DrawerItemListener, TimesActionListener, RefreshListener, CountdownListener, LocationChangeListener {

    /**
     * Timestamp that the polling runnable in requestNearestStops compares against a 7000 ms
     * window. It is set each time a request is scheduled and also in refreshLocation.
     */
    private long lastLocationRequestTime;
    /**
     * Last nearest-stops response. NearestStopsLoadTask reuses it without a network call unless it
     * is null or the request is manual or a search. refreshLocation and onLocationSelected null it
     * to force a fetch, and it survives recreation through
     * onSaveInstanceState/onRestoreInstanceState.
     */
    public NearestAPIRes nearestData;
    /**
     * Written by NearestStopsLoadTask.onPostExecute. onPagerPageSelected reads it for tab 0 and
     * only triggers a new fetch when it is null or empty.
     */
    private ArrayList<LocationInfo> locationInfos;
    private ArrayList<TubeLine> tubeLines;
    private Toolbar toolbar;
    /**
     * Captured in onCreateOptionsMenu and null before that, which is why setActionItemsVisible and
     * isEditMode check it first.
     */
    private Menu optionsMenu;
    private AppCompatImageView menuButton;
    private TextView spiText, titleText, subtitleText;
    private AppCompatImageView directionImage, streetViewImage, favouriteImage, searchImage, tflMapImage, addButton, sendReportImage;
    private CardView tellTflCard;
    private BottomNavigationView bottomNavigation;
    private boolean openMyBusesAsDefault = false;

    private ConsentInformation consentInformation;
    private com.google.android.ump.ConsentForm consentForm;
    /**
     * Used only by showStopDetails to pick the star icon. Other methods create their own
     * StopHistoryStore instances.
     */
    private final StopHistoryStore favouritesStore = new StopHistoryStore();
    /**
     * Default instance shown by showMyRoutes under tag "2". setMyRoutesFragment may replace it, so
     * callers null-check before syncWithWearable or refreshRoutes.
     */
    @Nullable
    private MyBusesFragment myRoutesFragment = new MyBusesFragment();
    /**
     * Shown under tag "1" from onCreate. currentFragment always holds whichever of the two
     * bottom-navigation fragments showFragment last displayed, so that it can be hidden on the
     * next switch.
     */
    final Fragment stopsFragment = new TabbedStopsFragment();
    Fragment currentFragment = stopsFragment;
    final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Tabs 0 to 2 call updateMapLayout only on the first page selection after launch. Later
     * selections leave the layout alone.
     */
    private Boolean firstLoad = true;
    /**
     * Set when a stop is chosen elsewhere. requestNearestStops uses its coordinates in place of
     * the GPS fix, and openBusStop reads the flag through isFavouriteSelected before
     * clearSelection resets both fields.
     */
    public boolean selectedIsFavourite;

    public LocationInfo selectedLocation;
    private View statusBarView;
    private ActivityResultLauncher<Intent> activityLauncher;
    private LinearLayout serviceMessageLayout;
    private LinearLayoutCompat routeTimesLayout;
    private FrameLayout contentFrame;
    /**
     * Created only by showStationMap when "hide_map" is false, so it stays null when the map is
     * hidden. Most callers null-check it. Others reach it inside try blocks that catch the
     * resulting exception.
     */
    private BusMapFragment stationMapFragment;
    /**
     * The three list controllers stay null until the tabbed stops fragment registers them through
     * setRecentFragment, setFavouritesFragment and setNearbyFragment.
     */
    @Nullable
    private NearbyStopsFragment recentController;
    @Nullable
    private NearbyStopsFragment favouriteController;
    @Nullable
    private NearbyStopsFragment nearbyController;
    /**
     * Created lazily once in updateMapLayout, so repeated layout updates do not add more offset
     * listeners to the app bar.
     */
    private AppBarStateListener appBarStateListener;

    /**
     * Restores the route filter label to the "all" text, the same text onRouteSelectionReset
     * writes.
     */
    public void resetAllLabel() {
        TextView allText = findViewById(R.id.tvAll);
        allText.setText(R.string.all);
    }


    @Override
    public void onRailStopSelected(RailDepartures railDepartures, RailStop stop) {
        openRailStopDepartures(railDepartures, stop);
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {

    }

    /**
     * Opens the detail screen for a tapped status event through the activity's static starter.
     */
    @Override
    public void onTimesEventClick(EventInfo eventInfo) {
        StatusUpdateDetailsActivityV2.startWithEvent(this, eventInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void noOp() {
    }

    /**
     * Failure of the consent info update is only logged. No location tracking is resumed on this
     * path.
     */
    private void onConsentError(FormError formError) {
        Logger.debug(logTag, formError.getMessage());
    }

    /**
     * Success callback of requestConsentInfoUpdate. When a form is available it is loaded and
     * shown. Otherwise the "pp_dialog_shown_ump" flag is stored and location tracking resumes
     * straight away.
     */
    private void handleConsent() {
        if (consentInformation.isConsentFormAvailable())
            requestConsentForm();
        else {
            prefs.edit().putBoolean("pp_dialog_shown_ump", true).apply();
            resumeLocationTracking();
        }
    }


    /**
     * Loads the consent form asynchronously. onConsentFormLoaded shows it while the consent status
     * equals 2, and each dismissal calls back here to load it again. The cycle ends only when a
     * freshly loaded form finds a status other than 2, which then stores the flag and resumes
     * tracking.
     */
    public void requestConsentForm() {
        MainActivityVersion4 that = this;
        com.google.android.ump.UserMessagingPlatform.loadConsentForm(
                this,
                that::onConsentFormLoaded,
                that::logConsentError
        );

    }

    /**
     * The loaded form is kept in a field so that show() can be called on it. It is shown only when
     * the status equals 2; any other status ends the consent flow.
     */
    private void onConsentFormLoaded(com.google.android.ump.ConsentForm consentForm) {
        this.consentForm = consentForm;

        if (this.consentInformation.getConsentStatus() == 2) {
            MainActivityVersion4 that = this;
            this.consentForm.show(this, that::onConsentFormDismissed);
        } else {
            prefs.edit().putBoolean("pp_dialog_shown_ump", true).apply();
            resumeLocationTracking();
        }
    }

    private void onConsentFormDismissed(FormError formError) {
        requestConsentForm();
    }

    private void logConsentError(FormError formError) {
        Logger.debug(logTag, formError.getMessage());
    }

    /**
     * Runs only for premium users whose reward has expired. The chain is requestReviewFlow, then
     * launchReviewFlow, then markRewardTime. If the first request fails, nothing is marked and the
     * next launch tries again.
     */
    private void requestAppReview() {
        if (AppSettings.isPremiumUser(this) && AppSettings.isRewardExpired(this)) {
            com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(this);
            MainActivityVersion4 that = this;
            manager.requestReviewFlow().addOnCompleteListener(task -> that.onReviewFlowComplete(manager, task));
        }
    }

    /**
     * A ReviewInfo is only available from a successful task, so a failed request stops the chain
     * here.
     */
    private void onReviewFlowComplete(com.google.android.play.core.review.ReviewManager manager, com.google.android.gms.tasks.Task task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            launchReviewFlow(manager, reviewInfo);
        }
    }

    private void launchReviewFlow(com.google.android.play.core.review.ReviewManager manager, ReviewInfo info) {
        MainActivityVersion4 that = this;
        manager.launchReviewFlow(this, info)
                .addOnCompleteListener(that::onReviewResult);
    }

    /**
     * The reward time is marked whenever the launch task completes. The task result is not
     * inspected, so a failed launch also counts.
     */
    private void onReviewResult(com.google.android.gms.tasks.Task task) {
        AppSettings.markRewardTime(this);
    }

    /**
     * Must run during onCreate, because AndroidX only allows activity result launchers to be
     * registered before the activity reaches STARTED. openSearch depends on the launcher being
     * set.
     */
    private void registerResultLauncher() {
        MainActivityVersion4 that = this;
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), that::onSearchResult);
    }

    /**
     * The extras are tested in a fixed order and only the first match acts. For example, an intent
     * carrying both "st_up" and "m_b" opens status only if it has no "eInfo" or
     * "open_my_buses_as_default". When "eInfo" is present, the journey is opened with the separate
     * "li" extra and no routes.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("eInfo")) {
            LocationInfo li = intent.getParcelableExtra("li");
            openJourney(null, null, new ArrayList<>(), li);
        } else if (intent.hasExtra("open_my_buses_as_default")) {
            this.openMyBusesAsDefault = intent.getBooleanExtra("open_my_buses_as_default", false);
        } else if (intent.hasExtra("st_up") && intent.getBooleanExtra("st_up", false)) {
            openStatus();
        } else if (intent.hasExtra("m_b") && intent.hasExtra("is_fav")) {
            this.selectedLocation = intent.getParcelableExtra("m_b");
            this.selectedIsFavourite = intent.getBooleanExtra("is_fav", false);
            onLocationSelected(selectedLocation, selectedIsFavourite);
        } else if (intent.hasExtra("sel_location_info")) {
            LocationInfo li = intent.getParcelableExtra("sel_location_info");
            if (li != null) {
                openStopInfo(li, intent.getBooleanExtra("is_f_o_r", false));
            }
        }
    }

    /**
     * Binds header, bottom-bar and banner views and wires their click handlers. It must run after
     * setContentView and showStationMap, because updateMapLayout called here can touch
     * stationMapFragment.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView titleView = findViewById(R.id.txtTitle);
        titleView.setText(getString(R.string.stops));
        sendReportImage = findViewById(R.id.imgSendReport);
        searchImage = findViewById(R.id.ivSearch);
        tflMapImage = findViewById(R.id.ivTflMap);
        menuButton = findViewById(R.id.ivMenu);
        bottomNavigation = findViewById(R.id.bottomView);
        statusBarView = findViewById(R.id.vStatusBar);
        // The spacer view is sized to the system status bar height so that content below it starts
        // under the bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TransitUtils.getStatusBarHeight(this));
        statusBarView.setLayoutParams(layoutParams);
        AppCompatImageView location = findViewById(R.id.ivLocation);
        location.setOnClickListener(this::onLocateClicked);

        tellTflCard = findViewById(R.id.cvTellTfL);
        spiText = findViewById(R.id._location_spi);
        titleText = findViewById(R.id.txt_loc_title);
        subtitleText = findViewById(R.id.txt_loc_subtitle);
        directionImage = findViewById(R.id.btn_getdirection);
        favouriteImage = findViewById(R.id.btn_favourite);
        streetViewImage = findViewById(R.id.btn_street_view);

        contentFrame = findViewById(R.id.frContainer);
        serviceMessageLayout = findViewById(R.id.llServiceMessageContainer);
        CardView cardView = findViewById(R.id.cvNewUIMessage);
        TextView textView = findViewById(R.id.tvSwitch);
        ImageView imageView = findViewById(R.id.imgCloseNewUI);
        imageView.setOnClickListener(view -> hideNewUiMessage(cardView, view));

        // The new-UI card is hidden after 15 seconds whether or not it was made visible.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> hideCard(cardView), 15000);

        // The card shows only on the first launch where isAppOpen is false. The flag is set at
        // once, so later launches hide it.
        if (!AppSettings.isAppOpen(this)) {
            AppSettings.setAppOpen(this, true);
            cardView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(view -> onFeedbackBannerClicked(cardView, view));
        } else {
            cardView.setVisibility(View.GONE);
        }

        LinearLayout updateLayout = findViewById(R.id.llUpdate);
        updateLayout.setVisibility(AppSettings.shouldShowUpdatePrompt(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.imgCloseUpdateOption).setOnClickListener(v -> onDismissUpdateBanner(updateLayout, v));
        findViewById(R.id.btnUpdate).setOnClickListener(this::openPlayStore);


        // A last opened tab of 3, the My Buses tab, starts with the map collapsed.
        boolean isHideMap = TransitUtils.getLastOpenedTab(prefs) == 3;
        updateMapLayout(isHideMap);

        final FragmentDrawer drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setup(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), findViewById(R.id.toolbar));
            drawerFragment.setListener(this);
        }
        // When no pager can be found, the stops tabs are not in the container, so the button acts
        // as back. Otherwise it toggles the drawer if one was found.
        menuButton.setOnClickListener(view -> onMenuButtonClicked(drawerFragment, view));

        searchImage.setOnClickListener(v -> onSearchClicked(v));
        tflMapImage.setOnClickListener(view -> onTubeMapClicked(view));

        findViewById(R.id.ivSettings).setOnClickListener(view -> onSettingsClicked(view));

        TextView allTextView = findViewById(R.id.tvAll);
        allTextView.setOnClickListener(view -> onShowAllClicked(allTextView, view));

        addButton = findViewById(R.id.imgAdd);
        addButton.setOnClickListener(view -> onAddClicked(view));
        sendReportImage.setOnClickListener(this::onReportClicked);
        ImageView close = findViewById(R.id.imgClose);
        close.setOnClickListener(this::showSafetyAlertDialog);
        routeTimesLayout = findViewById(R.id.llBusTime);
        bottomNavigation = findViewById(R.id.bottomView);
        bottomNavigation.setOnItemSelectedListener(item -> onNavItemSelected(item));
    }

    private void openRecentTube(TubeLine tubeLine) {
        openTubeStop(tubeLine);
    }

    private void openRailStopDepartures(RailDepartures departures, RailStop stop) {
        openRailDepartures(departures, stop);
    }

    private void onFeedbackBannerClicked(CardView cardView, View view) {
        cardView.setVisibility(View.GONE);
        openMoreActivity(true);
    }

    private void onDismissUpdateBanner(LinearLayout updateLayout, View view) {
        AppSettings.saveAdUpdateTime(this);
        updateLayout.setVisibility(View.GONE);
    }

    /**
     * The market: scheme is tried first. When no installed app handles it, startActivity throws
     * ActivityNotFoundException and the web store address is opened instead.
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
     * A null pager means a pushed fragment has replaced the tabbed stops fragment, which matches
     * setBackButton(false) showing the back icon.
     */
    private void onMenuButtonClicked(FragmentDrawer drawerFragment2, View view) {
        if (getPager() == null) {
            onBackPressed();
        } else {
            if (drawerFragment2 != null) {
                drawerFragment2.toggleDrawer();
            }
        }
    }

    private static void hideCard(CardView cardView) {
        cardView.setVisibility(View.GONE);
    }

    private static void hideNewUiMessage(CardView cardView, View view) {
        cardView.setVisibility(View.GONE);
    }

    /**
     * Stops from the "tfl" source that lack mNapTanId need a lookup first. LocationStopLoadTask
     * fetches the full record, shows a progress dialog and then calls openBusStop. Without a
     * network this path does nothing. All other stops open directly.
     */
    private void openStopInfo(LocationInfo locationInfo, boolean isFavOrRecent) {
        if (TextUtils.isEmpty(locationInfo.mNapTanId) && "tfl".equalsIgnoreCase(locationInfo.src)) {
            if (TransitUtils.isNetworkAvailable(this)) {
                LocationStopLoadTask stopLoadTask = new LocationStopLoadTask(this, locationInfo, isFavOrRecent);
                stopLoadTask.executeInParallel();
            }
        } else {
            openBusStop(locationInfo, isFavOrRecent);
        }
    }

    private void onLocateClicked(View view) {
        if (stationMapFragment != null) {
            stationMapFragment.centerOnUser();
        }
    }

    /**
     * In portrait or multi-window mode the map sits in the collapsing app bar, except in dual pane
     * mode, where the method returns early. Hiding collapses the bar to height 0. Showing sets it
     * to 75 percent of clMain, for example 1600 px gives 1200 px; before clMain is laid out its
     * height is 0. In landscape single pane mode, frame2 is shown or hidden instead. Landscape
     * dual pane mode changes nothing.
     */
    private void updateMapLayout(boolean isHideMap) {
        try {
            boolean isInMultiWindow = false;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isInMultiWindow = isInMultiWindowMode();
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || isInMultiWindow) {
                if (dualPane)
                    return;
                AppBarLayout appBarLayout = findViewById(R.id.app_bar);
                if (appBarStateListener == null) {
                    // Only the collapsed state is handled: the map label is hidden. Expanding the
                    // bar does not restore the label here.
                    appBarStateListener = new AppBarStateListener() {
                        @Override
                        public void onStateChanged(AppBarLayout appBarLayout, State state) {
                            if (state == State.COLLAPSED && stationMapFragment != null) {
                                stationMapFragment.setLabelVisibility(View.INVISIBLE);
                            }
                        }
                    };
                    appBarLayout.addOnOffsetChangedListener(appBarStateListener);
                }
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                // canDrag returning false stops the app bar from being dragged open or shut by
                // touch, so only setExpanded and the height changes below move it.
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                params.setBehavior(behavior);

                CoordinatorLayout clMain = findViewById(R.id.clMain);
                if (isHideMap) {
                    appBarLayout.setExpanded(false);
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                    layoutParams.height = 0;
                    appBarLayout.setLayoutParams(layoutParams);
                    // With "hide_map" set, stationMapFragment is null here, so this call throws.
                    // The NullPointerException catch below absorbs it after the bar has already
                    // been collapsed.
                    stationMapFragment.setLabelVisibility(View.INVISIBLE);
                } else {
                    appBarLayout.setExpanded(true);
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                    layoutParams.height = (int) (clMain.getHeight() * 0.75d);
                    appBarLayout.setLayoutParams(layoutParams);
                }
            } else {
                if (!dualPane) {
                    findViewById(R.id.frame2).setVisibility(isHideMap ? View.GONE : View.VISIBLE);
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    /**
     * The flag tells the More screen whether it was opened from the new-UI banner (true) or from
     * the menu (false). The zero transition suppresses the animation.
     */
    private void openMoreActivity(boolean isNewUI) {
        Intent intent = new Intent(this, MoreActivityVersion2.class);
        intent.putExtra("openNewUI", isNewUI);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }


    private void openTubeRailMap() {
        Intent intent = new Intent(this, TubeRailMapActivity.class);
        startActivity(intent);
    }

    /**
     * showFragment commits synchronously, so the title and menu visibility checks that follow
     * already find the tag "2" fragment visible and use their My Buses branch.
     */
    private void showMyRoutes() {
        TextView headerTitle = findViewById(R.id.txtTitle);
        headerTitle.setText(getString(R.string.my_routes));
        showFragment(myRoutesFragment, "2", 1);
        updateMapLayout(true);
        updateTitleVisibility(true);
        updateMenuButtons(false);
        setActionItemsVisible(false);
        setAddButtonVisibility(View.VISIBLE);
    }

    private void openOffers() {
        Intent intent = new Intent(this, OffersActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * In single pane mode the status screen is a separate activity. In dual pane mode
     * showPlaceholderPanel is posted with a 500 ms delay and puts the status list into frame2.
     */
    private void openStatus() {
        if (!dualPane) {
            Intent intent = new Intent(this, StatusUpdateActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(this::showPlaceholderPanel, 500);
        }
    }

    private void openHelp() {
        SantanderCyclesLauncher.openSantanderCycles(this);

    }

    private void openJourneyPlanner() {
        JourneyPlannerLauncher.openJourneyPlanner(this);
    }


    private void openNetworkStatus() {
        TrafficCamsLauncher.openTrafficCams(this);
    }

    /**
     * The status bar spacer always follows the argument. The toolbar follows it only while the
     * stops fragment is visible. It is forced visible for My Buses and hidden for anything else,
     * such as a pushed stop fragment.
     */
    private void updateTitleVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("1");
        Fragment myBusesFragment = getSupportFragmentManager().findFragmentByTag("2");
        if (fragment instanceof TabbedStopsFragment && fragment.isVisible()) {
            statusBarView.setVisibility(visibility);
            toolbar.setVisibility(visibility);
        } else if (myBusesFragment instanceof MyBusesFragment && myBusesFragment.isVisible()) {
            statusBarView.setVisibility(visibility);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            statusBarView.setVisibility(visibility);
            toolbar.setVisibility(View.GONE);
        }
    }


    private void updateSendReportVisibility() {
        if (sendReportImage != null) {
            sendReportImage.setVisibility(AppSettings.isReportIconShown(this) ? View.VISIBLE : View.GONE);
        }
    }


    private void onReportClicked(View view) {
        showEmptyReportDialog();
    }

    /**
     * The argument affects only the stops fragment case. My Buses keeps menu and search visible,
     * and any other content shows menu and tube map but hides search and locate.
     */
    private void updateMenuButtons(boolean isShown) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentBusStop = fragmentManager.findFragmentByTag("1");
        Fragment fragmentMyBuses = fragmentManager.findFragmentByTag("2");
        if (fragmentBusStop instanceof TabbedStopsFragment && fragmentBusStop.isVisible()) {
            int visibility = isShown ? View.VISIBLE : View.GONE;
            menuButton.setVisibility(visibility);
            searchImage.setVisibility(visibility);
            tflMapImage.setVisibility(visibility);
            findViewById(R.id.ivLocation).setVisibility(visibility);
        } else if (fragmentMyBuses instanceof MyBusesFragment && fragmentMyBuses.isVisible()) {
            menuButton.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.VISIBLE);
            tflMapImage.setVisibility(View.GONE);
            findViewById(R.id.ivLocation).setVisibility(View.GONE);
        } else {
            menuButton.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.GONE);
            tflMapImage.setVisibility(View.VISIBLE);
            findViewById(R.id.ivLocation).setVisibility(View.GONE);
        }
    }


    public void setAddButtonVisibility(int visibility) {
        addButton.setVisibility(visibility);
    }

    /**
     * Non-premium users only. On success, handleConsent continues the consent flow. Any exception
     * while building or requesting is printed and the flow stops, leaving location tracking
     * unstarted.
     */
    private void requestConsentInfo() {
        try {
            if (!AppSettings.isPremiumUser(this)) {
                com.google.android.ump.ConsentRequestParameters params = new com.google.android.ump.ConsentRequestParameters
                        .Builder()
                        .build();

                consentInformation = com.google.android.ump.UserMessagingPlatform.getConsentInformation(this);
                MainActivityVersion4 that = this;

                consentInformation.requestConsentInfoUpdate(
                        this,
                        params,
                        that::handleConsent,
                        that::onConsentError
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Non-premium users always go through consent and stay on this screen. Premium users reopen
     * the last screen they viewed and finish this activity. Status does not finish in dual pane
     * mode because it is then shown inside frame2. Any other last screen resumes location
     * tracking. onCreate saves the main screen tag only after this call, so the value read here is
     * the previous screen.
     */
    public void handleLaunchAction() {
        String action = TransitUtils.getLastScreenViewed(prefs);
        if (!AppSettings.isPremiumUser(this)) {
            requestConsentInfo();
        } else {
            if (action.equalsIgnoreCase(Constants.journeyPlannerTag)) {
                openJourneyPlanner();
                finish();
            } else if (action.equalsIgnoreCase(Constants.statusUpdateTag)) {
                openStatus();
                if (!dualPane)
                    finish();
            } else if (action.equalsIgnoreCase(Constants.trafficCamsTag)) {
                openNetworkStatus();
                finish();
            } else if (action.equalsIgnoreCase(Constants.cyclesTag)) {
                openHelp();
                finish();
            } else {
                resumeLocationTracking();
            }
        }
    }

    private void onSearchClicked(View view) {
        openSearch();
    }

    private void onTubeMapClicked(View view) {
        openTubeRailMap();
    }

    private void onSettingsClicked(View v) {
        showSettingsDialog();
    }

    /**
     * The result comes back through activityLauncher to onSearchResult.
     */
    public void openSearch() {
        Intent searchIntent = new Intent(this, SearchActivity.class);
        activityLauncher.launch(searchIntent);
        overridePendingTransition(0, 0);
    }

    private void onAddClicked(View view) {
        AddMyBusesActivity.startWithReveal(this, view);
    }

    private void onShowAllClicked(TextView allTextView, View v) {
        showRouteSelectionDialog(allTextView);
    }

    /**
     * Index 1 is the second list item, "hide forever", which is persisted. Index 0, "hide for
     * session", stores nothing.
     */
    private void onSafetyAlertChoice(DialogInterface dialog, int which) {
        if (which == 1) {
            prefs.edit().putBoolean("hide_safety_alert", true).apply();
        }
    }

    public void setActionItemsVisible(boolean visible) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setVisible(visible);
            optionsMenu.findItem(R.id.action_settings).setVisible(visible);
            optionsMenu.findItem(R.id.action_refresh).setVisible(visible);
        }
    }

    /**
     * The event is tagged "Railstop" or "Tubestop" according to isRailStop before the tube stop
     * fragment replaces the container.
     */
    @Override
    public void onTubeLineSelected(boolean isFavourite, final int position, TubeLine tubeLine) {
        setAddButtonVisibility(View.GONE);
        updateMapLayout(prefs.getBoolean("hide_map", false));
        updateTitleVisibility(false);
        reportLocationEvent("addrecent", "", tubeLine.id, tubeLine.name, tubeLine.isRailStop() ? "Railstop" : "Tubestop", tubeLine.lastAccessedAt, tubeLine.lat, tubeLine.lng);
        openRecentTube(tubeLine);
    }

    @Override
    public void onLocationInfo(boolean isEdit, boolean isFavScreen, int position, LocationInfo locationInfo) {
        setAddButtonVisibility(View.GONE);
        updateMapLayout(prefs.getBoolean("hide_map", false));
        updateTitleVisibility(false);
        // The log call parses both coordinates, and Double.parseDouble throws on an empty string,
        // so logging is skipped unless latitude, longitude and name are all present. The stop
        // still opens either way.
        if (!TextUtils.isEmpty(locationInfo.mLatitude) && !TextUtils.isEmpty(locationInfo.mLongitude) && !TextUtils.isEmpty(locationInfo.mLocation_name)) {
            reportLocationEvent("addrecent", locationInfo.mLocation_id, locationInfo.mNapTanId, locationInfo.mLocation_name, "Busstop", locationInfo.mLastAccessedAt, Double.parseDouble(locationInfo.mLatitude), Double.parseDouble(locationInfo.mLongitude));
        }
        openStopInfo(locationInfo, isFavScreen);
    }

    public void selectRouteOnMap(RouteLine selectedRoute) {
        if (stationMapFragment != null) {
            stationMapFragment.drawRoute(selectedRoute);
        }
    }

    /**
     * Returns 0 when the stops pager is not in the container, so callers cannot tell "no pager"
     * from "first tab".
     */
    public int currentPagerPosition() {
        int itemPosition = 0;
        ViewPager2 pager = getPager();
        if (pager != null)
            itemPosition = pager.getCurrentItem();
        return itemPosition;
    }

    /**
     * Drawer option ids are mapped to actions. Setting the bottom navigation item fires
     * onNavItemSelected, so option 5 reaches showMyRoutes that way. Ids without a case, such as 10
     * to 15, 17 and 18, do nothing.
     */
    @Override
    public void onMenuOptionSelected(View targetView, int optionId) {
        switch (optionId) {
            case 1:
                bottomNavigation.setSelectedItemId(R.id.menuBusStops);
                TabbedStopsFragment.selectTab(this, R.id.frContainer, 0);
                break;
            case 2:
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                break;
            case 3:
                ManageSchedulersActivity.launch(this);
                break;
            case 4:
                JourneyPlannerLauncher.openJourneyPlanner(this);
                break;
            case 5:
                bottomNavigation.setSelectedItemId(R.id.menuMyRoutes);
                break;
            case 6:
                openStatus();
                break;
            case 7:
                openNetworkStatus();
                break;
            case 8:
                openHelp();
                break;
            case 9: // More
                openMoreActivity(false);
                break;
            case 16:
                openOffers();
                break;
            case 19:
                showEmptyReportDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the nearby tab if needed, shows a loading message and loads stops around the
     * pressed point. The Location has an empty provider name. isManualRequest is true, so the task
     * always fetches and no service banner is shown.
     */
    @Override
    public void onMapLongPress(LatLng latLng, boolean showBanners) {
        TabLayout tabLayout = getTabLayout();
        if (tabLayout != null) {
            if (tabLayout.getSelectedTabPosition() != 0) {
                bottomNavigation.setSelectedItemId(R.id.menuBusStops);
                TabbedStopsFragment.selectTab(this, R.id.frContainer, 0);
            }
        }
        if (nearbyController != null) {
            nearbyController.showError(getString(R.string.loading_stops));
        }
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        loadNearestStops(location, true, false, showBanners);
    }

    /**
     * Acts only in dual pane mode. nearestData is cleared so the load task fetches again, and
     * requestNearestStops then uses the selected stop's coordinates in place of the device fix.
     */
    @Override
    public void onLocationSelected(LocationInfo locationInfo, boolean isFav) {
        if (dualPane) {
            this.selectedLocation = locationInfo;
            this.selectedIsFavourite = isFav;
            this.nearestData = null;

            TabLayout tabLayout = getTabLayout();
            if (tabLayout != null) {
                if (tabLayout.getSelectedTabPosition() != 0) {
                    bottomNavigation.setSelectedItemId(R.id.menuBusStops);
                    TabbedStopsFragment.selectTab(this, R.id.frContainer, 0);
                }
            }
            requestNearestStops();
        }
    }

    /**
     * Single pane mode pushes a StopListFragment into frContainer under "journey_fragment" and
     * switches the header to the back-button layout. Dual pane mode pushes a BusJourneyFragment
     * into frame2. The current fix is passed along only when one exists.
     */
    @Override
    public void openJourney(AllRoutes allRoutes, RouteLine routeLine, ArrayList<String> stopIds, LocationInfo locationInfo) {
        if (!dualPane) {
            StopListFragment journeyFragment = StopListFragment.newInstance(allRoutes, routeLine, stopIds, locationInfo);
            Location location = currentLocation;
            if (location != null) {
                journeyFragment.setLocation(location);
            }
            getSupportFragmentManager().beginTransaction().addToBackStack("journey_fragment").replace(R.id.frContainer, journeyFragment, "journey_fragment").commit();
            routeTimesLayout.setVisibility(View.GONE);
            updateMapLayout(prefs.getBoolean("hide_map", false));
            showMapOnlyLayout();
        } else {
            BusJourneyFragment journeyFragment = BusJourneyFragment.newInstance(allRoutes, routeLine, stopIds, locationInfo);
            Location location = currentLocation;
            if (location != null) {
                journeyFragment.setCurrentLocation(location);
            }
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.frame2, journeyFragment, "journey_fragment").commit();
        }
    }

    private boolean isFavouriteSelected() {
        return selectedLocation != null && selectedIsFavourite;
    }

    /**
     * Edit mode is read from the edit item's title: it is on while the title equals the "done"
     * string that onOptionsItemSelected sets.
     */
    public boolean isEditMode() {
        boolean isEditMode = false;
        if (optionsMenu != null) {
            MenuItem editItem = optionsMenu.findItem(R.id.action_edit);
            String s1 = editItem.getTitle().toString();
            isEditMode = s1.equalsIgnoreCase(getString(R.string.done));
        }
        return isEditMode;
    }

    /**
     * The whole back stack is popped first, including entries pushed into frContainer. The status
     * list then replaces frame2 as a new back stack entry.
     */
    private void showPlaceholderPanel() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            StatusUpdatesFragment fragment = new StatusUpdatesFragment();
            FragmentTransaction t = fm.beginTransaction();
            t.addToBackStack(null);
            t.replace(R.id.frame2, fragment);
            t.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The route fragment replaces the container under back stack name "b_r_d", so back returns to
     * the previous content.
     */
    private void showBusRouteDetail(BusRouteSearch busRouteSearch) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        BusRouteFragment fragment = BusRouteFragment.newInstance(busRouteSearch.sRoute, busRouteSearch.sRoute, busRouteSearch.aid, busRouteSearch.src);
        ft.replace(R.id.frContainer, fragment).addToBackStack("b_r_d").commit();
    }

    /**
     * A result with no data intent is ignored before its code is checked. Only RESULT_OK results
     * are dispatched, by the "search_type" extra. A place result moves to the stops tab and loads
     * around the address as a manual search request, but only while the pager exists. Stop and
     * route results reuse the same handlers as list taps.
     */
    private void onSearchResult(ActivityResult result) {
        if (result.getData() == null) {
            return;
        }
        if (result.getResultCode() == RESULT_OK) {
            String searchType = result.getData().getStringExtra("search_type");
            if (searchType != null && searchType.equalsIgnoreCase("search_type_place")) {
                MyAddress address = result.getData().getParcelableExtra("my_address");
                if (address != null) {
                    ViewPager2 pager = getPager();
                    if (pager != null) {
                        Location location = new Location("");
                        location.setLatitude(address.latitude);
                        location.setLongitude(address.longitude);
                        bottomNavigation.setSelectedItemId(R.id.menuBusStops);
                        pager.setCurrentItem(0, true);
                        loadNearestStops(location, true, true, true);
                    }
                }
            } else if (searchType != null && searchType.equalsIgnoreCase("search_type_bus_stop")) {
                LocationInfo locationInfo = result.getData().getParcelableExtra("location_info");
                if (locationInfo != null) {
                    onLocationInfo(false, false, -1, locationInfo);
                }
            } else if (searchType != null && searchType.equalsIgnoreCase("search_stop")) {
                TubeLine tubeLine = result.getData().getParcelableExtra("stops_info");
                if (tubeLine != null) {
                    onTubeLineSelected(false, -1, tubeLine);
                }
            } else if (searchType != null && searchType.equalsIgnoreCase("search_type_bus_route")) {
                BusRouteSearch busRouteSearch = result.getData().getParcelableExtra("bus_route_info");
                if (busRouteSearch != null) {
                    showBusRouteDetail(busRouteSearch);
                }
            }
        }
    }

    /**
     * Restores the stops header after a pushed stop closes. The map's routes and markers are
     * cleared. The three buttons are shown through post() so the change runs after pending view
     * work, and the menu button returns to its menu icon.
     */
    public void showStopsMapMode() {
        toolbar.setVisibility(View.GONE);
        tellTflCard.setVisibility(View.GONE);
        setActionItemsVisible(true);

        showRouteTimes();
        if (stationMapFragment != null) {
            stationMapFragment.clearMap();
            stationMapFragment.resetRoutes();

        }
        searchImage.post(this::showSearchButton);
        tflMapImage.post(this::showTflMapButton);
        findViewById(R.id.ivLocation).post(this::showLocateButton);
        setBackButton(true);
        routeTimesLayout.setVisibility(View.GONE);
    }

    public void setAllRoutes(AllRoutes allRoutes, LocationInfo locationInfo) {
        if (stationMapFragment != null) {
            stationMapFragment.setRouteData(allRoutes, locationInfo);
        }
    }

    public void showLocationStop(LocationInfo locationInfo) {
        updateMapLayout(prefs.getBoolean("hide_map", false));
        showStopDetails(locationInfo.toCombinedStops());
        tellTflCard.setVisibility(View.GONE);
        routeTimesLayout.setVisibility(View.VISIBLE);
        setActionItemsVisible(false);
        updateTitleVisibility(false);
    }

    public void setRouteList(AllRoutes allRoutes, boolean fromTubeStation, ArrayList<BusStop> busStops) {
        if (stationMapFragment != null) {
            stationMapFragment.showBusStops(allRoutes, fromTubeStation, busStops);
        }
    }

    private void showRouteTimes() {
        routeTimesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception from the lookup is printed and null is returned. Callers treat null as "the
     * tabbed stops fragment is not in frContainer".
     */
    @Nullable
    public TabLayout getTabLayout() {
        TabLayout tabLayout = null;
        try {
            tabLayout = TabbedStopsFragment.getTabLayout(this, R.id.frContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tabLayout;
    }

    @Nullable
    public ViewPager2 getPager() {
        ViewPager2 pager = null;
        try {
            pager = TabbedStopsFragment.getViewPager(this, R.id.frContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pager;
    }

    /**
     * Header setup for a tube or rail stop. Unlike showLocationStop, it does not touch the map
     * layout or the route times row.
     */
    public void showTubeStop(TubeLine tubeLine) {
        tellTflCard.setVisibility(View.GONE);
        showStopDetails(tubeLine.toCombinedStops());
        setActionItemsVisible(false);
        updateTitleVisibility(false);
    }

    public void setVehicles(WeakReference<StopListFragment> busJourneyFragment, ArrayList<VehicleLocation> arrVehicles) {
        if (stationMapFragment != null) {
            stationMapFragment.showVehicles(busJourneyFragment, arrVehicles);
        }
    }

    public void setTubeEvents(TubeLine tubeLine, ArrayList<CombinedEventInfo> arrTubeEvents) {
        if (stationMapFragment != null) {
            stationMapFragment.showTubeLine(currentLocation, tubeLine, arrTubeEvents);
        }
    }

    public void setFavouriteStops(ArrayList<LocationInfo> favouriteStops) {
        if (stationMapFragment != null) {
            stationMapFragment.showLocations(favouriteStops);
        }
    }

    public void hideStopHeader() {
        tellTflCard.setVisibility(View.GONE);
        routeTimesLayout.setVisibility(View.GONE);
        searchImage.setVisibility(View.GONE);
        tflMapImage.setVisibility(View.VISIBLE);
        findViewById(R.id.ivLocation).setVisibility(View.GONE);
        setActionItemsVisible(false);
        updateTitleVisibility(false);
        setBackButton(false);
    }

    /**
     * True shows the menu icon with no padding and the "more" description. False shows the back
     * icon with 12 dp padding and the "back" description. Re-setting the same layout params asks
     * for a new layout pass.
     */
    private void setBackButton(Boolean isBackButton) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuButton.getLayoutParams();
        if (isBackButton) {
            menuButton.setImageResource(R.drawable.ic_menu_new);
            menuButton.setPadding(0, 0, 0, 0);
            menuButton.setContentDescription(getString(R.string.more));
        } else {
            int padding = (int) TransitUtils.dpToPxFloat(this, 12);
            menuButton.setPadding(padding, padding, padding, padding);
            menuButton.setImageResource(R.drawable.ic_back_new);
            menuButton.setContentDescription(getString(R.string.back));
        }
        menuButton.setLayoutParams(layoutParams);
    }

    /**
     * Returns without a dialog when frContainer is empty. A fragment that is not a
     * DorteNexFragment makes the cast throw, which the catch absorbs. Routes are made unique by
     * lineId, ignoring case: two map entries with lineId "12" produce one chip. They are shown in
     * a four-column grid.
     */
    private void showRouteSelectionDialog(final TextView allTextView) {

        try {
            DorteNexFragment fragment = (DorteNexFragment) getSupportFragmentManager().findFragmentById(R.id.frContainer);
            if (fragment == null) {
                return;
            }
            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.layout_pop_up_route_selection);
            ArrayList<RouteLine> uniqueRouteList = new ArrayList<>();
            HashMap<String, RouteLine> routeHashMap = stationMapFragment.getRoutesById();
            if (routeHashMap != null) {
                for (Map.Entry<String, RouteLine> item : routeHashMap.entrySet()) {
                    boolean isExist = false;
                    for (int i = 0; i < uniqueRouteList.size(); i++) {
                        if (uniqueRouteList.get(i).lineId.equalsIgnoreCase(item.getValue().lineId)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        uniqueRouteList.add(item.getValue());
                    }

                }
            }
            RecyclerView recyclerView = dialog.findViewById(R.id.rvSelRoutes);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            final RouteLineAdapter adapter = new RouteLineAdapter(this, uniqueRouteList);
            adapter.setClickListener(view -> onRouteFilterToggled(recyclerView, adapter, view));
            recyclerView.setAdapter(adapter);

            Button btnOk = dialog.findViewById(R.id.btnDone);
            btnOk.setOnClickListener(v -> onRouteSelectionDone(dialog, adapter, allTextView, v));
            Button btnCancel = dialog.findViewById(R.id.btnReset);
            btnCancel.setOnClickListener(v -> onRouteSelectionReset(dialog, adapter, allTextView, v));
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view that is no longer
     * bound, and that value is handed to toggleSelection as is.
     */
    private static void onRouteFilterToggled(RecyclerView recyclerView, RouteLineAdapter adapter, View v) {
        int position = recyclerView.getChildAdapterPosition(v);
        adapter.toggleSelection(position);
    }

    /**
     * The map applies the chosen line ids, and the label shows the map's description of the
     * selection in upper case.
     */
    private void onRouteSelectionDone(Dialog dialog, RouteLineAdapter adapter, TextView allTextView, View v) {
        dialog.dismiss();
        stationMapFragment.onRoutesSelected(adapter.getSelectedLineIds());
        allTextView.setText(stationMapFragment.getSelectedRouteLabel().toUpperCase(Locale.ROOT));
    }

    /**
     * Reset clears the map selection and then re-selects every line id in the dialog, so all
     * routes are shown again and the label returns to "all".
     */
    private void onRouteSelectionReset(Dialog dialog, RouteLineAdapter adapter, TextView allTextView, View v) {
        dialog.dismiss();
        stationMapFragment.clearRouteSelection();
        stationMapFragment.onRoutesSelected(adapter.getLineIds());
        allTextView.setText(R.string.all);
    }

    /**
     * Returns an empty list when the map is null or the call throws.
     */
    public ArrayList<RouteLine> getRouteLines() {
        ArrayList<RouteLine> routeLines = new ArrayList<>();
        try {
            routeLines = stationMapFragment.getSelectedRouteLines();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return routeLines;
    }

    public List<String> getRouteNames(String atco, String busRouteId) {
        List<String> routeNames = new ArrayList<>();
        try {
            routeNames = stationMapFragment.getSavedRoutes(atco, busRouteId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return routeNames;
    }

    /**
     * Exactly the entry at selectedPosition is marked and all others cleared. For example, -1
     * clears every entry.
     */
    private void selectRoute(int selectedPosition, ArrayList<BusRoutes> arrRoutes) {
        if (arrRoutes.size() > 0) {
            for (int i = 0; i < arrRoutes.size(); i++) {
                arrRoutes.get(i).run.isSelected = i == selectedPosition;
            }
        }
    }

    /**
     * Builds the route choice panel for a bus route screen. toggleRouteOptions shows and hides it.
     * Picking a row marks that route, hides the panel and tells the fragment which index to draw
     * and name.
     */
    public void showRouteOptions(final BusRouteFragment busRouteFragment, ArrayList<BusRoutes> arrRoutes) {
        LinearLayout routeOptions = findViewById(R.id.llRouteOptions);
        ImageView imgClose = routeOptions.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(view -> hideRouteOptions(routeOptions, view));

        RecyclerView recyclerView = findViewById(R.id.rvRoutes);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RouteListAdapter adapter = new RouteListAdapter(this);
        adapter.setRowClickListener(clickView -> onRouteRowSelected(recyclerView, arrRoutes, adapter, routeOptions, busRouteFragment, clickView));
        recyclerView.setAdapter(adapter);
        adapter.setRoutes(arrRoutes);
    }

    private static void hideRouteOptions(LinearLayout routeOptions, View view) {
        routeOptions.setVisibility(View.GONE);
    }

    public void toggleRouteOptions() {
        LinearLayout toDisplay = findViewById(R.id.llRouteOptions);
        toDisplay.setVisibility(toDisplay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void onRouteRowSelected(RecyclerView recyclerView, ArrayList<BusRoutes> arrRoutes, RouteListAdapter adapter, LinearLayout routeOptions, BusRouteFragment busRouteFragment, View clickView) {
        int position = recyclerView.getChildAdapterPosition(clickView);
        selectRoute(position, arrRoutes);
        adapter.setRoutes(arrRoutes);
        routeOptions.setVisibility(View.GONE);
        busRouteFragment.showRoute(arrRoutes, position);
        busRouteFragment.setRouteName(position);
    }

    /**
     * Fills the stop header. The indicator text and the "all" filter appear only for bus stops
     * whose info reports isTfL. An empty or literal "null" mSPI shows the no_spi text. The
     * directions button is hidden when either coordinate is exactly 0.0 or src is "nb". The star
     * reflects favouritesStore, looked up as a bus or tube favourite according to the stop kind.
     */
    public void showStopDetails(CombinedStops stop) {
        if (stop.isBusStop()) {
            LocationInfo info = stop.toLocationInfo();
            if (info.isTfL()) {
                findViewById(R.id.tvAll).setVisibility(View.VISIBLE);
                spiText.setVisibility(View.VISIBLE);
                int resId = TransitUtils.getBusStopIcon(stop.mHeading, AppSettings.isNewAppLayout(this), AppSettings.isNmEnabled(this));
                spiText.setBackgroundResource(resId);
                spiText.setPadding(0, 0, 0, 0);

                if ((TextUtils.isEmpty(stop.mSPI) || stop.mSPI.equalsIgnoreCase("null")))
                    spiText.setText(R.string.no_spi);
                else
                    spiText.setText(TransitUtils.getSpiText(stop.toLocationInfo()));
            } else {
                spiText.setText("");
                spiText.setVisibility(View.GONE);
                findViewById(R.id.tvAll).setVisibility(View.GONE);
            }

        } else {
            spiText.setVisibility(View.GONE);
            findViewById(R.id.tvAll).setVisibility(View.GONE);
        }
        titleText.setSelected(true);

        if (stop.isBusStop() && !TextUtils.isEmpty(TransitUtils.getLocationDisplayName(stop.toLocationInfo()))) {
            titleText.setText(TransitUtils.getLocationDisplayName(stop.toLocationInfo()));
        } else {
            TubeLine tubeLine = stop.toTubeLine();
            titleText.setText(tubeLine.name);
        }

        if (!TextUtils.isEmpty(stop.mSubtitle)) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(stop.mSubtitle);
            subtitleText.setSelected(true);
        } else {
            subtitleText.setVisibility(View.GONE);
            subtitleText.setText("");
        }

        directionImage.setVisibility(stop.lat == 0.0 || stop.lng == 0.0 ||
                (stop.src != null && stop.src.equalsIgnoreCase("nb")) ? View.GONE : View.VISIBLE);

        streetViewImage.setOnClickListener(view -> openStreetView(stop, view));
        directionImage.setOnClickListener(view -> onDirectionsClicked(view));

        boolean isFavourite = favouritesStore.isLocationSaved(stop.mLocation_id, stop.id, stop.isBusStop() ? StopType.BUS_STOP_FAV : StopType.TUBE_STOP_FAV);
        if (isFavourite) {
            favouriteImage.setImageResource(R.drawable.ic_star);
        } else {
            favouriteImage.setImageResource(R.drawable.ic_star_not_favourite);
        }
        favouriteImage.setOnClickListener(view -> onFavouriteClicked(view));

    }

    /**
     * Delegates to whichever stop fragment fills frContainer and passes the star view so that
     * fragment can change its icon. Any other fragment ignores the tap.
     */
    private void onFavouriteClicked(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frContainer);
        if (fragment instanceof DorteNexFragment) {
            DorteNexFragment dorteNexFragment = (DorteNexFragment) fragment;
            dorteNexFragment.onFavouriteClick(favouriteImage);
        } else if (fragment instanceof TubeTimesFragment) {
            TubeTimesFragment tubeTimesFragment = (TubeTimesFragment) fragment;
            tubeTimesFragment.onFavouriteClicked(favouriteImage);
        }
    }

    private void onDirectionsClicked(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frContainer);
        if (fragment instanceof DorteNexFragment) {
            DorteNexFragment dorteNexFragment = (DorteNexFragment) fragment;
            dorteNexFragment.onLocationClick();
        } else if (fragment instanceof TubeTimesFragment) {
            TubeTimesFragment tubeTimesFragment = (TubeTimesFragment) fragment;
            tubeTimesFragment.onDirectionsClicked();
        }
    }

    private void openStreetView(CombinedStops stop, View view) {
        StreetViewActivity.showConfirmDialog(this, stop.mSPI,
                stop.isBusStop() ? TransitUtils.getLocationDisplayName(stop.toLocationInfo()) : stop.name,
                stop.mSubtitle, new LatLng(stop.lat, stop.lng),
                DorteNexFragment.class.getSimpleName());
    }

    /**
     * With neither location permission, tracking is started through the permission path. With
     * location services on, the timestamp, cached response and both fixes are reset, so the next
     * poll waits for a fresh fix and the task fetches again. With services off,
     * onLocationUpdatesStarted(true) shows the location prompt.
     */
    public void refreshLocation() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            startLocationTracking(true);
        } else {
            if (TransitUtils.isLocationEnabled(this)) {
                lastLocationRequestTime = System.currentTimeMillis();
                nearestData = null;
                currentLocation = null;
                pendingLocation = null;
                TabbedStopsFragment.selectTab(this, R.id.frContainer, 0);
                resumeLocationTracking();
            } else {
                onLocationUpdatesStarted(true);
            }
        }
    }

    private void showLocateButton() {
        findViewById(R.id.ivLocation).setVisibility(View.VISIBLE);
    }

    private void showSearchButton() {
        searchImage.setVisibility(View.VISIBLE);
    }

    private void showTflMapButton() {
        tflMapImage.setVisibility(View.VISIBLE);
    }

    /**
     * Exceptions, including a null map, are printed and ignored.
     */
    public void resetMap() {
        try {
            stationMapFragment.clearRouteSelection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Falls back to the "all" string when the map is null or the call throws.
     */
    public String getSelectedRouteName() {
        String label = getString(R.string.all);
        try {
            label = stationMapFragment.getSelectedRouteLabel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return label;
    }

    /**
     * The report card shows for a null stop, a stop whose isTfL is true, or a region that has
     * agencies with help addresses. Its text is "report" only for isTfL stops and "feedback"
     * otherwise.
     */
    public void showStopFeedback(LocationInfo locationInfo) {
        updateMapLayout(prefs.getBoolean("hide_map", false));
        if (locationInfo == null || locationInfo.isTfL() || AppSettings.getSelectedRegion(this).getAgenciesWithStaffHelpURL().size() > 0
                || AppSettings.getSelectedRegion(this).getAgenciesWithHelpURL().size() > 0) {
            TextView txtFeedback = findViewById(R.id.txtTellTfL);
            txtFeedback.setText(locationInfo != null && locationInfo.isTfL() ? R.string.report : R.string.feedback);
            tellTflCard.setVisibility(View.VISIBLE);
            tellTflCard.setOnClickListener(view -> onStopReportClicked(view));
        } else {
            tellTflCard.setVisibility(View.GONE);
        }
        routeTimesLayout.setVisibility(View.GONE);
        setActionItemsVisible(false);
        updateTitleVisibility(false);
    }

    private void onStopReportClicked(View view) {
        StopListFragment journeyFragment = StopListFragment.findFragment(this, R.id.frContainer);
        if (journeyFragment != null) {
            journeyFragment.openStopReport(view);
        }
    }

    /**
     * The preference key depends on whether a stops screen opened the dialog. On the My Buses tab
     * (pager item 3) the change is pushed through syncWithWearable. Otherwise the stop screen in
     * the container reloads with the new layout.
     */
    private void onNewTimesSelected(RadioButton rbOldTimes, RadioButton rbNewTimes,
                                    Dialog dialog, boolean isStops, View view) {
        rbOldTimes.setChecked(false);
        rbNewTimes.setChecked(true);
        dialog.dismiss();
        prefs.edit().putBoolean(isStops ? "old_times_view" : "old_times_view_other", false).apply();
        ViewPager2 pager = getPager();
        if (myRoutesFragment != null && pager != null && pager.getCurrentItem() == 3) {
            myRoutesFragment.syncWithWearable();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frContainer);
            if (fragment instanceof DorteNexFragment) {
                DorteNexFragment fragment1 = (DorteNexFragment) fragment;
                fragment1.reload(false);
            } else if (fragment instanceof TubeTimesFragment) {
                TubeTimesFragment fragment1 = (TubeTimesFragment) fragment;
                fragment1.reloadTimes();
            }
        }
    }

    /**
     * Mirror of onNewTimesSelected that stores true. The two must write the same key for the same
     * isStops value or the radio state shown by showSettingsDialog will not match.
     */
    private void onOldTimesSelected(RadioButton rbNewTimes, RadioButton rbOldTimes,
                                    Dialog dialog, boolean isStops, View view) {
        rbNewTimes.setChecked(false);
        rbOldTimes.setChecked(true);
        dialog.dismiss();
        prefs.edit().putBoolean(isStops ? "old_times_view" : "old_times_view_other", true).apply();

        ViewPager2 pager = getPager();
        if (myRoutesFragment != null && pager != null && pager.getCurrentItem() == 3) {
            myRoutesFragment.syncWithWearable();
        } else {
            Fragment fragment1 = getSupportFragmentManager().findFragmentById(R.id.frContainer);
            if (fragment1 instanceof DorteNexFragment) {
                ((DorteNexFragment) fragment1).reload(false);
            } else if (fragment1 instanceof TubeTimesFragment) {
                ((TubeTimesFragment) fragment1).reloadTimes();
            }
        }
    }

    /**
     * isStops decides which preference the dialog reads and writes: "old_times_view" for stop
     * screens and "old_times_view_other" for everything else. Tapping outside does not close it;
     * only cancel or a choice does.
     */
    public void showSettingsDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frContainer);
        boolean isStops = (fragment instanceof DorteNexFragment || fragment instanceof BusStopFragment || fragment instanceof TabbedStopsFragment);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.popup_new_old_times);
        final RadioButton rbNewTimes = dialog.findViewById(R.id.rbOptionNewTimes);
        final RadioButton rbOldTimes = dialog.findViewById(R.id.rbOptionOldTimes);
        boolean isOldView = prefs.getBoolean(isStops ? "old_times_view" : "old_times_view_other", false);
        if (isOldView) {
            rbOldTimes.setChecked(true);
        } else {
            rbNewTimes.setChecked(true);
        }

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> dismissSettingsDialog(dialog, v));
        LinearLayout llNewTimes = dialog.findViewById(R.id.llOptionNewTimes);
        llNewTimes.setOnClickListener(v -> onNewTimesSelected(rbOldTimes, rbNewTimes, dialog, isStops, v));
        LinearLayout llOldTimes = dialog.findViewById(R.id.llOptionOldTimes);
        llOldTimes.setOnClickListener(v -> onOldTimesSelected(rbNewTimes, rbOldTimes, dialog, isStops, v));

        dialog.show();
    }

    private static void dismissSettingsDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The list order matters: onSafetyAlertChoice treats index 1 as "hide forever".
     */
    private void showSafetyAlertDialog(View v) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.safety_alert));
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.hide_for_session));
        items.add(getString(R.string.hide_forever));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1);
        adapter.addAll(items);

        builder.setAdapter(adapter, (dialog, which) -> onSafetyAlertChoice(dialog, which));

        builder.show();
    }

    /**
     * Returns null when the container is empty or holds a fragment other than DorteNexFragment,
     * whose ClassCastException is caught.
     */
    public LocationInfo getCurrentStopInfo() {
        try {
            DorteNexFragment fragment = (DorteNexFragment) getSupportFragmentManager().findFragmentById(R.id.frContainer);
            if (fragment == null) {
                return null;
            }
            return fragment.getLocationInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the tab so the next launch and onResume can restore the map layout. Tab 0 reuses
     * cached nearby results or refreshes them. Tabs 1 and 2 reload favourites and recents. Tab 3,
     * My Buses, hides the map. invalidateOptionsMenu then runs onPrepareOptionsMenu, which depends
     * on the new page.
     */
    public void onPagerPageSelected(int position) {
        ViewPager2 pager = getPager();
        if (pager != null) {
            TransitUtils.saveLastOpenedTab(prefs, position);
            switch (position) {
                case 0:
                    updateTitleVisibility(false);
                    setAddButtonVisibility(View.GONE);
                    if (firstLoad) {
                        updateMapLayout(prefs.getBoolean("hide_map", false));
                    }
                    firstLoad = false;

                    if (nearbyController != null) {
                        nearbyController.setListMode(0);
                    }

                    if (locationInfos != null && locationInfos.size() > 0) {
                        if (nearbyController != null) {
                            nearbyController.setStopData(locationInfos, tubeLines, this, false, false, 0);
                        }
                    } else {
                        refreshNearby();
                    }

                    if (stationMapFragment != null) {
                        stationMapFragment.updateData(locationInfos, tubeLines, false, true);
                    }

                    // In dual pane mode, returning to the nearby tab pops every pushed detail
                    // unless frame2 already holds a BusLocationMapFragment.
                    if (dualPane) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame2);
                        if (!(fragment instanceof BusLocationMapFragment)) {
                            try {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;
                case 1:
                    updateTitleVisibility(false);
                    setAddButtonVisibility(View.GONE);
                    if (firstLoad) {
                        updateMapLayout(prefs.getBoolean("hide_map", false));
                    }
                    firstLoad = false;
                    refreshFavourites();

                    break;
                case 2:
                    updateTitleVisibility(false);
                    setAddButtonVisibility(View.GONE);
                    if (firstLoad) {
                        updateMapLayout(prefs.getBoolean("hide_map", false));
                    }
                    firstLoad = false;
                    refreshRecent();
                    break;
                case 3: // My Buses
                    bottomNavigation.setSelectedItemId(R.id.menuMyRoutes);
                    updateTitleVisibility(true);
                    setActionItemsVisible(false);
                    setAddButtonVisibility(View.VISIBLE);
                    updateMapLayout(true);
                    break;

            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads favourites fresh from storage and gives the same lists to the list controller (list
     * index 1) and the map. The list is shown after the map has the data.
     */
    private void refreshFavourites() {
        StopHistoryStore favouritesStore = new StopHistoryStore();
        ArrayList<LocationInfo> arrFavLocations = favouritesStore.getLocations(StopType.BUS_STOP_FAV);
        ArrayList<TubeLine> arrFavTubeStops = favouritesStore.getTubeLines(StopType.TUBE_STOP_FAV);
        if (favouriteController != null) {
            favouriteController.setStopData(arrFavLocations, arrFavTubeStops, this, false, false, 1);
        }
        if (stationMapFragment != null) {
            stationMapFragment.updateData(arrFavLocations, arrFavTubeStops, false, true);
        }
        if (favouriteController != null) {
            favouriteController.showStopsList();
        }
    }

    /**
     * Same flow as refreshFavourites for recents (list index 2). It also passes the current edit
     * mode so the list opens in the matching mode.
     */
    private void refreshRecent() {
        StopHistoryStore historyStore = new StopHistoryStore();
        ArrayList<LocationInfo> arrRecentLocations = historyStore.getLocations(StopType.BUS_STOP_RECENT);
        ArrayList<TubeLine> arrRecentTubeStops = historyStore.getTubeLines(StopType.TUBE_STOP_RECENT);
        if (recentController != null) {
            recentController.setStopData(arrRecentLocations, arrRecentTubeStops, this, isEditMode(), false, 2);
        }
        if (stationMapFragment != null) {
            stationMapFragment.updateData(arrRecentLocations, arrRecentTubeStops, false, true);
        }
        if (recentController != null) {
            recentController.showStopsList();
        }
    }

    /**
     * Reloads the stop screen in frContainer. It does nothing when the container is empty, and a
     * non-DorteNexFragment throws a cast exception that is caught.
     */
    public void reloadStops() {
        try {
            DorteNexFragment stopInfoFragment = (DorteNexFragment) getSupportFragmentManager().findFragmentById(R.id.frContainer);
            if (stopInfoFragment == null) {
                return;
            }
            stopInfoFragment.loadData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs at least one of the two location permissions. Without either, nothing is requested.
     */
    private void refreshNearby() {
        Logger.debug("Location", "Refreshing Nearest Fragment");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestNearestStops();
        }
    }

    /**
     * Requires Play services and either location services on or a selected stop. An anonymous
     * Runnable is used so that "this" re-posts the same task. Each run shows "finding location"
     * and prefers the selected stop's coordinates. Within 7 s of the request it polls every 250 ms
     * while there is no fix or the fix is (0,0); a usable fix loads stops only if tab 0 is
     * selected, otherwise polling just stops. After 7 s it loads around the saved location or a
     * fixed fallback. For example, a fix at 1.2 s loads at once, and no fix loads the fallback on
     * the run at about 7.1 s.
     */
    private void requestNearestStops() {
        if (isPlayServicesAvailable()) {
            if (TransitUtils.isLocationEnabled(this) || selectedLocation != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFindingLocation();
                        if (selectedLocation != null && !TextUtils.isEmpty(selectedLocation.mLatitude) && !TextUtils.isEmpty(selectedLocation.mLongitude)) {
                            currentLocation = new Location(selectedLocation.mLocation_name);
                            currentLocation.setLatitude(Double.parseDouble(selectedLocation.mLatitude));
                            currentLocation.setLongitude(Double.parseDouble(selectedLocation.mLongitude));
                        }
                        if (System.currentTimeMillis() - lastLocationRequestTime < 7000L) {
                            TabLayout tabLayout = getTabLayout();
                            if (currentLocation == null) {
                                handler.postDelayed(this, 250);
                            } else if (currentLocation.getLatitude() == 0 && currentLocation.getLongitude() == 0) {
                                currentLocation = null;
                                handler.postDelayed(this, 250);
                            } else {
                                if (tabLayout != null) {
                                    if (tabLayout.getSelectedTabPosition() == 0) {
                                        pendingLocation = currentLocation;
                                        loadNearestStops(pendingLocation, false, false, true);
                                        AppSettings.saveLocation(prefs, currentLocation.getLatitude(), currentLocation.getLongitude());
                                    }
                                }
                            }

                        } else {
                            Location location = AppSettings.getSavedLocation(prefs);
                            if (location == null) {
                                location = new Location("London");
                                location.setLatitude(51.5285578);
                                location.setLongitude(-0.2420241);
                            }
                            loadNearestStops(location, false, false, true);
                        }
                    }
                }, 100);
                // The window starts when the run is scheduled, 100 ms before the first run.
                lastLocationRequestTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Needs a location and a network. The task gets the current nearestData to reuse. Automatic
     * requests also show the service banner; manual ones do not. Without a network, and only when
     * the pager exists, the nearby list is shown with whatever it already holds.
     */
    private void loadNearestStops(Location location, boolean isManualRequest, boolean isSearchRequest, boolean showBanners) {
        if (location != null && TflApi.isNetworkAvailable(this)) {
            new NearestStopsLoadTask(new WeakReference<>(this), nearestData, location, isManualRequest, isSearchRequest, showBanners).executeInParallel();
            if (!isManualRequest) {
                showServiceBannerFor(serviceMessageLayout);
            }
        } else if (getPager() != null) {
            if (nearbyController != null) {
                nearbyController.showStopsList();
            }
        }
    }

    private void showFindingLocation() {
        if (getPager() != null) {
            if (nearbyController != null) {
                nearbyController.showError(getString(R.string.finding_location));
            }
        }
    }

    private void clearSelection() {
        selectedIsFavourite = false;
        selectedLocation = null;
    }

    /**
     * The stop is recorded as recent before it opens. isFavouriteSelected is read before
     * clearSelection resets the selection, so the order of these calls matters. Any failure while
     * building or committing the fragment is printed and the header is left unchanged.
     */
    private void openBusStop(LocationInfo lastLocation, boolean isFromFavOrRecent) {
        StopHistoryStore historyStore = new StopHistoryStore();
        historyStore.addLocation(lastLocation, StopType.BUS_STOP_RECENT);
        try {
            DorteNexFragment fragment = DorteNexFragment.newInstance(lastLocation, currentLocation, isFavouriteSelected(), isFromFavOrRecent);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.addToBackStack("bus_stop_fragment");
            t.replace(R.id.frContainer, fragment, "bus_stop_fragment");
            t.commit();
            clearSelection();
            routeTimesLayout.setVisibility(View.VISIBLE);
            showMapOnlyLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same sequence as openBusStop for tube stops, under the same back stack name. The favourite
     * flag is not passed, and the header changes are made here instead of in showMapOnlyLayout.
     */
    private void openTubeStop(TubeLine tubeLine) {
        StopHistoryStore historyStore = new StopHistoryStore();
        historyStore.addTubeLine(tubeLine, StopType.TUBE_STOP_RECENT);
        TubeTimesFragment fragment = TubeTimesFragment.newInstance(currentLocation, tubeLine);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.addToBackStack("bus_stop_fragment");
        t.replace(R.id.frContainer, fragment, "bus_stop_fragment");
        t.commit();
        clearSelection();
        searchImage.setVisibility(View.GONE);
        tflMapImage.setVisibility(View.VISIBLE);
        findViewById(R.id.ivLocation).setVisibility(View.GONE);
        routeTimesLayout.setVisibility(View.VISIBLE);
        contentFrame.setVisibility(View.VISIBLE);
        sendReportImage.setVisibility(View.GONE);
        setBackButton(false);
    }

    /**
     * Single pane mode opens a separate departures activity. Dual pane mode pushes a
     * RailJourneyFragment into frame2 after a 500 ms delay.
     */
    private void openRailDepartures(RailDepartures railDepartures, RailStop railStop) {
        if (!dualPane) {
            RailJourneyActivity.start(this, railDepartures, railStop);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> openRailJourney(railDepartures, railStop), 500);
        }

    }

    private void openRailJourney(RailDepartures railDepartures, RailStop railStop) {
        try {
            RailJourneyFragment fragment = RailJourneyFragment.newInstance(railDepartures, railStop);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.addToBackStack(null);
            t.replace(R.id.frame2, fragment);
            t.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With location services off, the nearby list shows the location prompt; its argument is true
     * when permission exists or tab 0 is current. With services on and tab 0 last opened, a fresh
     * request starts when there is no fix, no pending fix, or the fix has moved more than 250 m
     * from the pending one. For example, 300 m triggers a request and 100 m only shows the banner.
     * The early returns skip the banner.
     */
    @Override
    public void onLocationUpdatesStarted(boolean hasLocationPermissions) {
        super.onLocationUpdatesStarted(hasLocationPermissions);

        if (!TransitUtils.isLocationEnabled(this)) {
            ViewPager2 pager = getPager();
            if (nearbyController != null && pager != null) {
                nearbyController.showLocationProgress(hasLocationPermissions || pager.getCurrentItem() == 0);
            }
            showServiceBannerFor(serviceMessageLayout);
        } else {
            if (TransitUtils.getLastOpenedTab(prefs) == 0) {
                if (currentLocation == null) {
                    requestNearestStops();
                    return;
                }
                if (pendingLocation == null || currentLocation.distanceTo(pendingLocation) > 250.0F) {
                    requestNearestStops();
                    return;
                }
            }
            showServiceBannerFor(serviceMessageLayout);
        }
    }

    /**
     * After the base class handles the denial, the nearby list shows its options view and the
     * service banner appears.
     */
    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        if (nearbyController != null) {
            nearbyController.showOptions();
        }
        showServiceBannerFor(serviceMessageLayout);

    }

    /**
     * Called by the tabbed stops fragment's children so that results can reach them. Until then,
     * updates meant for that list are dropped.
     */
    public void setNearbyFragment(NearbyStopsFragment controller) {
        this.nearbyController = controller;
    }

    public void setMyRoutesFragment(MyBusesFragment fragment) {
        this.myRoutesFragment = fragment;
    }

    public void setRecentFragment(NearbyStopsFragment controller) {
        this.recentController = controller;
    }

    public void setFavouritesFragment(NearbyStopsFragment controller) {
        this.favouriteController = controller;
    }

    /**
     * An added fragment is shown by hiding the current one. A new fragment is added under the tag,
     * hiding the current one first if it is a different, added fragment. commitNow makes isVisible
     * checks made right after this call reliable. menuIndex must match the fragment's position in
     * the bottom menu.
     */
    public void showFragment(Fragment fragment, String tag, int menuIndex) {
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction().hide(currentFragment).show(fragment).commitNow();
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentFragment != fragment && currentFragment.isAdded()) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.frContainer, fragment, tag).commitNow();
        }
        bottomNavigation.getMenu().getItem(menuIndex).setChecked(true);
        currentFragment = fragment;
    }


    /**
     * Returning true makes the tapped item selected. Status, journey planner and More open other
     * screens but still return true, so their item stays checked.
     */
    private boolean onNavItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuBusStops) {

            TextView headerTitle = findViewById(R.id.txtTitle);
            headerTitle.setText(getString(R.string.stops));

            showFragment(stopsFragment, "1", 0);
            updateTitleVisibility(false);
            setAddButtonVisibility(View.GONE);
            updateMapLayout(prefs.getBoolean("hide_map", false));
            updateMenuButtons(true);
            return true;
        }

        if (item.getItemId() == R.id.menuMyRoutes) {
            showMyRoutes();
            return true;
        }

        if (item.getItemId() == R.id.menuStatus) {
            openStatus();
            return true;
        }

        if (item.getItemId() == R.id.menuJourneyPlanner) {
            JourneyPlannerLauncher.openJourneyPlanner(this);
            return true;
        }

        if (item.getItemId() == R.id.menuMore) {
            openMoreActivity(false);
            return true;
        }
        return false;
    }


    /**
     * Looks up a full stop record off the main thread. Only a WeakReference to the activity is
     * kept, so a destroyed activity is skipped rather than held.
     */
    private static class LocationStopLoadTask extends AsyncTaskRunner<LocationInfo> {
        private final WeakReference<MainActivityVersion4> activityWeakReference;
        private LocationInfo locationInfo;
        private final boolean isFromFavOrRecent;
        private Dialog progressDialog;

        LocationStopLoadTask(MainActivityVersion4 activity, LocationInfo lastLocation, boolean isFromFavOrRecent) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.locationInfo = lastLocation;
            this.isFromFavOrRecent = isFromFavOrRecent;
            // Placeholder dialog. onPreExecute replaces it with the one the activity actually
            // shows.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            super.onPreExecute();
            try {
                if (activityWeakReference.get() != null) {
                    progressDialog = activityWeakReference.get().showLoadingDialog(activityWeakReference.get());
                }
            } catch (Exception ex) {
            }
        }

        /**
         * If the progress dialog is still showing, the stop opens from its dismiss listener, so
         * navigation happens only after the dialog is gone. Otherwise it opens at once. The dialog
         * reference is dropped in every case.
         */
        @Override
        protected void onPostExecute(LocationInfo locationInfo) {
            try {
                if (activityWeakReference.get() != null) {
                    this.locationInfo = locationInfo;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setOnDismissListener(this::onProgressDismissed);
                        activityWeakReference.get().dismissDialogSafely(progressDialog);
                    } else {
                        activityWeakReference.get().openBusStop(this.locationInfo, isFromFavOrRecent);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                progressDialog = null;
            }
        }

        /**
         * Runs after the dismissal that onPostExecute requested, using the record fetched in the
         * background.
         */
        private void onProgressDismissed(DialogInterface dialog) {
            activityWeakReference.get().openBusStop(locationInfo, isFromFavOrRecent);
        }

        @Override
        protected LocationInfo doInBackground() {
            TflApi service = new TflApi();
            return service.getTflLocation(BusApiUrls.stopIdLookup(locationInfo.mLocation_id, locationInfo.a));
        }
    }

    /**
     * Fetches stops near a location, or reuses the response passed in, and publishes the result
     * into the activity's shared fields, the nearby list and the map. Only a WeakReference to the
     * activity is held.
     */
    private static class NearestStopsLoadTask extends AsyncTaskRunner<NearestAPIRes> {
        private final WeakReference<MainActivityVersion4> activityWeakReference;
        private NearestAPIRes data;
        private final Location location;
        private final boolean isManualRequest;
        private final boolean isSearchRequest;
        private final boolean showBanners;

        private String getNearestURL;
        private long nearestRequestStartedAt;

        NearestStopsLoadTask(WeakReference<MainActivityVersion4> weakReference, NearestAPIRes data, Location location, boolean isManualRequest, boolean isSearchRequest, boolean showBanners) {
            this.activityWeakReference = weakReference;
            this.data = data;
            this.location = location;
            this.isManualRequest = isManualRequest;
            this.isSearchRequest = isSearchRequest;
            this.showBanners = showBanners;
        }

        /**
         * Uses the first nearby stop together with the response's banner address and image, or
         * empty strings when there is no response. The whole back stack is popped and the result
         * replaces frame2.
         */
        private void showAlertBanner() {
            try {
                String url = data != null ? data.mAlertBannerURL : "";
                String imgUrl = data != null ? data.mAlertBannerImage : "";
                BusStopFragment busStopFragment = BusStopFragment.newInstance(activityWeakReference.get().locationInfos.get(0), url, imgUrl, activityWeakReference.get().currentLocation, activityWeakReference.get().isFavouriteSelected(), false);
                FragmentManager fragmentManager = activityWeakReference.get().getSupportFragmentManager();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame2, busStopFragment, "bus_stop_fragment");
                transaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Manual and search flags are appended to the request address. For example, a map
         * long-press adds "&manual=1" and a place search adds both flags.
         */
        @Override
        protected NearestAPIRes doInBackground() {
            getNearestURL = BusApiUrls.nearestStops(location.getLatitude(), location.getLongitude());
            if (isManualRequest) {
                getNearestURL += "&manual=1";
            }

            if (isSearchRequest) {
                getNearestURL += "&search=1";
            }
            nearestRequestStartedAt = System.currentTimeMillis();
            TflApi service = new TflApi();

            if (activityWeakReference.get() != null) {
                // An automatic request with an existing response makes no network call and returns
                // that response unchanged.
                if (data == null || isManualRequest || isSearchRequest) {
                    data = service.getNearestCached(activityWeakReference.get(), getNearestURL);
                }
            }
            return data;
        }

        /**
         * Publishes the result to the activity. If the network is up but neither list has entries,
         * the saved last response is parsed instead and marked stale, and the list then shows its
         * cannot-connect state. The map is updated only while tab 0 is selected. If data is null,
         * the first dereference throws and the catch skips the rest.
         */
        @Override
        protected void onPostExecute(NearestAPIRes nearestAPIRes) {
            super.onPostExecute(nearestAPIRes);
            if (activityWeakReference.get() != null) {
                try {
                    activityWeakReference.get().nearestData = data;
                    activityWeakReference.get().locationInfos = data.arrLocationInfos;
                    activityWeakReference.get().tubeLines = data.arrTubeLines;

                    boolean isStale = false;

                    if (TransitUtils.isNetworkAvailable(activityWeakReference.get()) && (activityWeakReference.get().locationInfos == null || activityWeakReference.get().locationInfos.size() == 0) && (activityWeakReference.get().tubeLines == null || activityWeakReference.get().tubeLines.size() == 0)) {
                        String cachedResponse = AppSettings.getNearestResponse(activityWeakReference.get());
                        data = TflApi.parseNearestResponse(cachedResponse);
                        activityWeakReference.get().nearestData = data;
                        activityWeakReference.get().locationInfos = data.arrLocationInfos;
                        activityWeakReference.get().tubeLines = data.arrTubeLines;
                        isStale = true;
                    }

                    if (activityWeakReference.get() != null && activityWeakReference.get().nearbyController != null) {
                        activityWeakReference.get().nearbyController.showStopsList();
                        activityWeakReference.get().nearbyController.setStopData(activityWeakReference.get().locationInfos, activityWeakReference.get().tubeLines, activityWeakReference.get(), false, isStale, 0);
                        if (isStale) {
                            activityWeakReference.get().nearbyController.showCannotConnect();
                        }
                    }

                    TabLayout tabLayout = activityWeakReference.get().getTabLayout();
                    if (tabLayout != null) {
                        if (tabLayout.getSelectedTabPosition() == 0) {
                            if (activityWeakReference.get().stationMapFragment != null) {
                                activityWeakReference.get().stationMapFragment.updateData(activityWeakReference.get().locationInfos, activityWeakReference.get().tubeLines, false, showBanners);
                            }
                        }
                    }

                    if (data != null && (data.arrLocationInfos.size() > 0 || data.arrTubeLines.size() > 0)) {
                        activityWeakReference.get().logScreen("police_banner_shown");
                    }
                    // In dual pane mode with the map hidden, the banner stop fragment fills frame2
                    // half a second later, but only when there is at least one nearby stop.
                    if (activityWeakReference.get().prefs.getBoolean("hide_map", false) && activityWeakReference.get().dualPane && activityWeakReference.get().locationInfos.size() > 0) {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(this::showAlertBanner, 500);
                    }
                    activityWeakReference.get().noOp();

                    long nearestRequestFinishedAt = System.currentTimeMillis();

                    // The logged success value is whether any bus stops came back, along with the
                    // elapsed seconds between the request start and this point.
                    activityWeakReference.get().logEventWithLocation("Nearest Stops", data.arrLocationInfos.size() > 0, BusApiUrls.elapsedSeconds(nearestRequestStartedAt, nearestRequestFinishedAt), getNearestURL, activityWeakReference.get().getClass().getSimpleName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The order matters. dualPane is read before handleLaunchAction, which checks it. The last
     * screen is saved only after that read. showStationMap sets stationMapFragment before
     * initViews lays out the map. initViews binds bottomNavigation before showFragment checks a
     * menu item. Intent handling runs last, after the stops fragment is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCurrentScreenName(MainActivityVersion4.class.getSimpleName());
        super.onCreate(savedInstanceState);
        if (!TransitUtils.isLocationEnabled(this)) {
            DorteNex application = (DorteNex) getApplication();
            application.logWithoutLocation();
        } else {
            DorteNex application = (DorteNex) getApplication();
            application.scheduleLocLog();
        }
        setContentView(R.layout.activity_main_v4);
        registerResultLauncher();
        dualPane = getResources().getBoolean(R.bool.isDualPane);
        handleLaunchAction();
        TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
        showStationMap();
        initViews();
        showFragment(stopsFragment, "1", 0);
        handleIntent(getIntent());

        logPage(getClass().getSimpleName());
        requestAppReview();
        updateSendReportVisibility();
    }

    /**
     * Request code 264 is handled here. On success, location updates and a nearest-stops request
     * start, but only while the pager exists; otherwise the map layout is refreshed. Other request
     * codes reach the base class only when their result is RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 264) {
            if (resultCode == RESULT_OK) {
                if (getPager() != null) {
                    startLocationUpdates(true);
                    requestNearestStops();
                }
            } else {
                updateMapLayout(prefs.getBoolean("hide_map", false));
            }
        } else if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main_map, menu);
        return true;
    }

    /**
     * Edit on pager item 2 or 3 flips the item title between "edit" and "done", which is the state
     * isEditMode reads. Item 2 also switches the recents list mode. Item 1 opens the separate
     * favourites editor instead.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                showSettingsDialog();
                break;
            case R.id.action_search:
                openSearch();
                break;
            case R.id.action_refresh:
                refreshLocation();
                break;
            case R.id.action_edit:
                ViewPager2 pager = getPager();
                if (pager != null && (pager.getCurrentItem() == 2 || pager.getCurrentItem() == 3)) {
                    if (pager.getCurrentItem() == 2) {
                        if (recentController != null) {
                            recentController.toggleAndApplyMode(pager.getCurrentItem());
                        }
                    }
                    if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.edit))) {
                        item.setTitle(getString(R.string.done));
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_done_white));
                    } else {
                        item.setTitle(getString(R.string.edit));
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mode_edit_white));
                    }
                } else if (pager != null && pager.getCurrentItem() == 1) {
                    startActivity(new Intent(this, EditFavouritesActivity.class));
                    overridePendingTransition(0, 0);
                }
                break;
            case R.id.action_add:
                startActivity(new Intent(this, AddMyBusesActivity.class));
                overridePendingTransition(0, 0);
                break;
        }
        return false;
    }

    /**
     * The edit and add items are always hidden. The settings item is shown only on pager item 3
     * and is left unchanged when there is no pager.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ViewPager2 pager = getPager();
        menu.findItem(R.id.action_edit).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_settings);
        if (searchItem != null && pager != null) {
            if (pager.getCurrentItem() == 3) {
                searchItem.setVisible(true);
            } else {
                searchItem.setVisible(false);
            }
        }
        menu.findItem(R.id.action_add).setVisible(false);
        return true;
    }

    /**
     * The cached response and fix are restored before the base class runs, mirroring the keys
     * written in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        nearestData = savedInstanceState.getParcelable("nearest_data");
        currentLocation = savedInstanceState.getParcelable("location");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps the bottom navigation in step with the tab (3 selects My Buses) and refreshes that
     * tab's data. A failed tab lookup skips this part through the catch. The map ends hidden while
     * My Buses is visible; otherwise it is hidden when the last tab was 3 or "hide_map" is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (prefs.getBoolean("hide_map", false)) {
            updateTitleVisibility(true);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentMyBuses = fragmentManager.findFragmentByTag("2");
        if (fragmentMyBuses instanceof MyBusesFragment && fragmentMyBuses.isVisible()) {
            AppBarLayout appBarLayout = findViewById(R.id.app_bar);
            appBarLayout.setExpanded(false);
            if (stationMapFragment != null)
                stationMapFragment.setLabelVisibility(View.INVISIBLE);
            updateTitleVisibility(true);
        }
        try {
            int selectedTabPosition = TabbedStopsFragment.getTabLayout(this, R.id.frContainer).getSelectedTabPosition();
            if (bottomNavigation != null) {
                if (selectedTabPosition == 3) {
                    bottomNavigation.setSelectedItemId(R.id.menuMyRoutes);
                } else {
                    bottomNavigation.setSelectedItemId(R.id.menuBusStops);
                }
            }
            switch (selectedTabPosition) {
                case 0:
                    if (TransitUtils.isLocationEnabled(this)) {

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

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (fragmentMyBuses instanceof MyBusesFragment && fragmentMyBuses.isVisible()) {

            updateMapLayout(true);
        } else {
            updateMapLayout(TransitUtils.getLastOpenedTab(prefs) == 3 || prefs.getBoolean("hide_map", false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // The cached response and current fix are written under the keys onRestoreInstanceState
        // reads, so a recreated activity can reuse them.
        outState.putParcelable("nearest_data", nearestData);
        outState.putParcelable("location", currentLocation);
        super.onSaveInstanceState(outState);
    }

    /**
     * The map fragment is created only when "hide_map" is false. Otherwise stationMapFragment
     * stays null for the activity's lifetime.
     */
    private void showStationMap() {
        boolean hideMap = prefs.getBoolean("hide_map", false);
        if (!hideMap) {
            stationMapFragment = new BusMapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frame2, stationMapFragment, "BUST_STATION_MAP_FRAGMENT").commit();
        }

    }

    /**
     * Header for a pushed stop or journey: search and locate are hidden, the tube map button
     * stays, the content frame is visible and the menu button becomes a back button.
     */
    private void showMapOnlyLayout() {
        searchImage.setVisibility(View.GONE);
        tflMapImage.setVisibility(View.VISIBLE);
        findViewById(R.id.ivLocation).setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        sendReportImage.setVisibility(View.GONE);
        setBackButton(false);
    }

    /**
     * Reacts only while the tabbed stops fragment is visible on tab 0, a pending fix exists and no
     * stop is selected. A move of more than 250 m from the pending fix, for example 400 m,
     * switches the nearby list to its main map view.
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        Logger.debug("Location", "onLocationChanged : location , " + location.getLatitude() + ", " + location.getLongitude());

        Fragment fragmentBusStops = getSupportFragmentManager().findFragmentById(R.id.frContainer);
        if (fragmentBusStops instanceof TabbedStopsFragment && fragmentBusStops.isVisible()) {
            ViewPager2 pager = getPager();
            if (pendingLocation != null) {
                if (location.distanceTo(pendingLocation) > 250.0F) {
                    if (pager != null && pager.getCurrentItem() == 0) {
                        if (selectedLocation == null) {
                            if (nearbyController != null) {
                                nearbyController.showMainMap();
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * Only in dual pane mode, and only on pager item 3, My Buses: the routes list is refreshed.
     */
    @Override
    public void onMapRefresh() {
        if (dualPane) {
            ViewPager2 pager = getPager();
            if (pager != null && myRoutesFragment != null && pager.getCurrentItem() == 3) {
                myRoutesFragment.refreshRoutes();
            }
        }
    }
}
