/*
 * Shows one stop: its live and timetabled arrivals, disruption messages, a route grid, a map with
 * the stop pin and route lines, and an ad slot. onCreateView reads the arguments and preferences,
 * adds a child map fragment and binds the views, and onMapReady then draws the pin and zooms.
 * refreshEvents, run from onResume, the refresh timer and line selection, resets the list adapters
 * and queues TimeTableLoadTask and then RouteLoadTask on one background thread. Their results are
 * posted back to the UI thread, where the live lists are filtered and redrawn and the 41-second
 * refresh timer is restarted. A saved line selection, keyed by location id and NaPTAN id, is
 * shared by the event filter, the drawn route lines and the route title text.
 */
package app.buslocation.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.connection.BaseMapConnection;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.BusStopActivity;
import com.pelrera.dortenex.DorteNex;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StreetViewActivity;
import com.pelrera.dortenex.TimeTableActivityV2;
import com.pelrera.dortenex.models.AdProviderDetails;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.WFData;
import com.pelrera.dortenex.views.CircularProgressbar;

import app.dortenex.AdsHelper;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexLoader;
import app.dortenex.Logger;
import app.dortenex.NearestStopTask;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import app.db.LocationJsonExporter;
import app.db.SelectedRouteTable;
import app.db.StopHistoryStore;

import app.launchers.PickFromMapLauncher;

import app.transit.BusApiUrls;
import app.transit.StopPageUrls;
import app.transit.TflApi;

import app.ui.CombinedEventAdapter;
import app.ui.EventListAdapter;
import app.ui.MapInfoWindowAdapter;
import app.ui.RouteTimeTableAdapter;

import app.callbacks.ActivityCallback;
import listeners.CountdownListener;
import app.callbacks.DataListener;
import app.listeners.ItemClickListener2;

import androidx.preference.PreferenceManager;

import app.ads.AdStyle;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class BusStopFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Read from the isDualPane resource in onCreateView. When true, the app bar gets the
     * non-draggable setup, the banner stays hidden and delete pops the back stack instead of
     * finishing the activity.
     */
    public boolean isDualPane3 = false;
    /**
     * Live times after the line filter, shown by the old times view. The field is replaced by new
     * lists in readArguments, onCreateView and updateEvents, so an adapter is only bound to
     * whichever list was current when it was built.
     */
    ArrayList<EventInfo> liveEvents = new ArrayList<>();
    /**
     * Routes
     */
    private ArrayList<RouteLine> routeLines;
    /**
     * Null until onMapReady runs. Package-private so that the camera callbacks in this package can
     * read the current camera.
     */
    GoogleMap googleMap;
    private String bannerImageUrl, bannerUrl;
    private LocationInfo locationInfo;
    private boolean showTimes;
    private boolean isFromRouteFavourite;
    private Location currentLocation;
    private LinearLayout noDataLayout, timeTableLayout, timeTabledLayout, noBusesLayout, disMsgsLayout, alternativesLayout, showAllLayout;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView eventsList, timeTabledList, timeTableRoutesList;
    private TextView noBusesMessage, noBusesTitle, lastRefreshText, serviceMessageText, noInternetText;
    /**
     * Created at the end of setupViews. Its finish triggers reloadTimes, and updateEvents restarts
     * it each time live times arrive.
     */
    private RefreshCountdownTimer refreshTimer;
    private ImageView favouriteButton, bannerImage;
    private FrameLayout bannerLayout;
    private FrameLayout adContainer;
    /**
     * Replaced on each successful load. updateEvents joins these into the marquee text, and
     * toggleDisruptions builds the expanded list from them.
     */
    private final ArrayList<DisruptionV2> disruptions = new ArrayList<>();
    /**
     * Timetabled rows for the old view. timeTabledCombined below holds the same data for the
     * combined view, and both are replaced together in onDataLoaded.
     */
    private final  ArrayList<EventInfo> timeTabledEvents = new ArrayList<>();
    private final  ArrayList<CombinedEventInfo> timeTabledCombined = new ArrayList<>();
    /**
     * All live times before the selected line filter is applied
     */
    private final  ArrayList<EventInfo> allLiveEvents = new ArrayList<>();
    /**
     * Combined-view counterpart of liveEvents, filled by filterEvents from allLiveCombined.
     */
    private ArrayList<CombinedEventInfo> liveCombined = new ArrayList<>();
    private final ArrayList<CombinedEventInfo> allLiveCombined = new ArrayList<>();
    private DataListener dataListener;
    /**
     * Chooses EventListAdapter over CombinedEventAdapter. It is read from the old_times_view
     * preference on create and again on every reloadTimes.
     */
    private boolean oldTimesView;
    private LocationJsonExporter wearableDataProvider;
    private ItemClickListener2 itemClickListener;
    /**
     * Keyed by RouteLine.getTag(). It holds every known line, drawn or not, and is null until
     * loadRouteLines first runs, which is why getRouteMap can return null.
     */
    private HashMap<String, RouteLine> selectedRoutes;
    /**
     * Drawn overlays. routeMarkers holds the three label markers per drawn line. Both are created
     * together in loadRouteLines and emptied together in clearMapOverlays.
     */
    private HashMap<RouteLine, Polyline> routePolylines;
    private HashMap<Marker, RouteLine> routeMarkers;
    private Snackbar favSnackbar;
    /**
     * Backs the route grid through routesAdapter. readArguments seeds it with bare route ids, and
     * a non-empty list stops updateTimeTable from fetching.
     */
    private final ArrayList<Route> routes = new ArrayList<>();
    private StopHistoryStore favouritesStore;
    /**
     * Written on the background thread by RouteLoadTask and handed to onEventSelected when a row
     * is tapped.
     */
    private AllRoutes allRoutes;
    private RouteTimeTableAdapter routesAdapter;
    private ActivityCallback activityCallback;
    /**
     * A single thread runs the queued tasks one at a time in submission order, so each time load
     * finishes before the route load queued after it starts. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stores the user's chosen line ids per stop. The filter, the map overlays and the title text
     * all read it.
     */
    private SelectedRouteTable lineFilter;
    /**
     * Default shared preferences, assigned in onCreateView before anything else reads it.
     */
    private SharedPreferences prefs4;
    private SupportMapFragment mapFragment;
    private CircularProgressbar refreshProgress;

    /**
     * Dismisses any popup open on the current list adapter, so it does not outlive the rows the
     * timed reload is about to replace.
     */
    private void refreshAdapter() {
        final RecyclerView.Adapter eventsListAdapter = eventsList.getAdapter();
        if (eventsListAdapter != null) {
            if (eventsListAdapter instanceof CombinedEventAdapter) {
                ((CombinedEventAdapter) eventsListAdapter).dismissPopup();
            } else if (eventsListAdapter instanceof EventListAdapter) {
                ((EventListAdapter) eventsListAdapter).dismissPopup();
            }
        }
    }

    /**
     * Creates the child map fragment once, centred on the stop at zoom 13.
     */
    private void addMapFragment() {
        FragmentManager childFragManager = getChildFragmentManager();
        if (mapFragment == null) {
            // The defaults are written into locationInfo itself, so later coordinate checks in
            // this fragment see these values as set.
            if (TextUtils.isEmpty(locationInfo.mLatitude) || TextUtils.isEmpty(locationInfo.mLongitude)) {
                //London map default
                locationInfo.mLatitude = "51.5285578";
                locationInfo.mLongitude = "-0.2420243";
            }
            final CameraPosition mainMapCameraPos = new CameraPosition.Builder()
                    .target(new LatLng(Double.parseDouble(locationInfo.mLatitude),
                            Double.parseDouble(locationInfo.mLongitude)))
                    .zoom(13).build();
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(mainMapCameraPos));
            childFragManager.beginTransaction().replace(R.id.map_dortenex, mapFragment).commit();
            // Running the transaction now attaches the map fragment before onCreateView calls
            // getMapAsync on it.
            childFragManager.executePendingTransactions();
        }
    }

    /**
     * Binds all views and click handlers. locationInfo and prefs4 must already be set, which
     * onCreateView does through readArguments and the default preferences.
     */
    private void setupViews(final View rootView) {
        lineFilter = new SelectedRouteTable();
        adContainer = rootView.findViewById(R.id.flAd300x250);

        final ImageView imgSendReport = rootView.findViewById(R.id.imgSendReport);
        imgSendReport.setVisibility(AppSettings.isReportIconShown(context) ? View.VISIBLE : View.GONE);
        imgSendReport.setOnClickListener(this::openReport);
        ((TextView) rootView.findViewById(R.id.txtLiveTimes)).setText(locationInfo.isMbt() ? R.string.arrival_times : R.string.live_times);
        alternativesLayout = rootView.findViewById(R.id.llAlternatives);
        rootView.findViewById(R.id.llNearby).setOnClickListener(this::onNearbyClicked);
        rootView.findViewById(R.id.llDelete).setOnClickListener(this::onDeleteClicked);
        swipeRefresh = rootView.findViewById(R.id.srlRefresh);

        swipeRefresh.setColorSchemeResources(R.color.red_light);
        // Pricing stops have no pull-to-refresh. refreshTimes also ignores them, in case the
        // listener fires.
        if (locationInfo.isPricingAPI()) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }
        swipeRefresh.setOnRefreshListener(this::refreshTimes);

        try {
            final boolean hideMap = prefs4.getBoolean("hide_map", false);
            // In portrait or dual pane, the map sits in a non-draggable app bar. It is
            // half-collapsed when shown, or given zero height when the map is hidden. In landscape
            // single pane, the separate map container is shown or hidden instead.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    || isDualPane3) {
                final AppBarLayout appBarLayout = rootView.findViewById(R.id.app_bar);
                CoordinatorLayout.LayoutParams params =
                        (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                params.setBehavior(behavior);
                if (!hideMap) {
                    final CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.clMain);
                    // Posted to the view's queue so that it runs after layout, when getHeight
                    // returns the measured height used by collapseAppBar.
                    appBarLayout.post(() -> collapseAppBar(appBarLayout, behavior, coordinatorLayout));
                }

                if (hideMap) {
                    appBarLayout.setExpanded(false);
                    params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                    params.height = 0;
                    appBarLayout.setLayoutParams(params);
                }
            } else {
                rootView.findViewById(R.id.clMap).setVisibility(hideMap ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        rootView.findViewById(R.id.btn_street_view).setOnClickListener(this::openStreetView);
        noDataLayout = rootView.findViewById(R.id.llNoData);
        ((TextView) rootView.findViewById(R.id.txtNoDataMsg)).setText(R.string.no_data_tt_msg);
        loadingBar = rootView.findViewById(R.id.pbTTLoading);
        rootView.findViewById(R.id.llTapToRetry).setOnClickListener(this::onRetryClicked);

        timeTabledLayout = rootView.findViewById(R.id.llTimeTabledArrivals);
        timeTabledList = rootView.findViewById(R.id.rvTimeTabledArrivals);
        timeTabledList.setNestedScrollingEnabled(false);
        timeTabledList.setLayoutManager(new LinearLayoutManager(getContext()));

        timeTableLayout = rootView.findViewById(R.id.llTimeTable);
        timeTableRoutesList = rootView.findViewById(R.id.rvTimeTableRoutes);
        timeTableRoutesList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        routesAdapter = new RouteTimeTableAdapter(getContext(), routes, AppSettings.isNewAppLayout(context));
        routesAdapter.setClickListener(this::openRouteTimetable);
        timeTableRoutesList.setAdapter(routesAdapter);

        noBusesTitle = rootView.findViewById(R.id.txtNoBusesTitle);
        noBusesMessage = rootView.findViewById(R.id.txtNoBusesMsg);


        noBusesLayout = rootView.findViewById(R.id.llNoBuses);
        noBusesLayout.setOnClickListener(this::openStopWebsite);
        rootView.findViewById(R.id.llDis).setOnClickListener(this::toggleDisruptions);

        disMsgsLayout = rootView.findViewById(R.id.llDisMsgs);

        favouritesStore = new StopHistoryStore();
        favouriteButton = rootView.findViewById(R.id.btn_favourite);
        final int visibility;
        ImageView getDirectionButton = rootView.findViewById(R.id.btn_getdirection);
        // Directions need stop coordinates and are not offered for stops whose source is "nb".
        if (TextUtils.isEmpty(locationInfo.mLatitude) || TextUtils.isEmpty(locationInfo.mLongitude)
                || (locationInfo.src != null && locationInfo.src.equalsIgnoreCase("nb"))) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        getDirectionButton.setVisibility(visibility);


        if (favouriteButton != null) {
            // The icon reflects the saved favourite state at bind time. toggleFavourite keeps it
            // in step afterwards.
            if (favouritesStore.isLocationSaved(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV)) {
                favouriteButton.setImageResource(R.drawable.ic_action_important);
            } else {
                favouriteButton.setImageResource(R.drawable.ic_action_not_important);
            }

            favouriteButton.setOnClickListener(this::onFavouriteClicked);
        }
        getDirectionButton.setOnClickListener(this::onGetDirectionsClicked);

        final TextView subTitle = rootView.findViewById(R.id.txt_loc_subtitle);
        if (!TextUtils.isEmpty(locationInfo.mSubtitle)) {
            subTitle.setText(locationInfo.mSubtitle);
            subTitle.setSelected(true);
        }

        final TextView title = rootView.findViewById(R.id.txt_loc_title);
        title.setSelected(true);
        if (!TextUtils.isEmpty(TransitUtils.getLocationDisplayName(locationInfo))) {
            title.setText(TransitUtils.getLocationDisplayName(locationInfo));
        }

        final TextView spiText = rootView.findViewById(R.id._location_spi);
        // With a real SPI the badge shows its text. A non-TfL source without an SPI hides the
        // badge, and any remaining case shows the plain TfL circle with no text set here.
        if (!TextUtils.isEmpty(locationInfo.mSPI) && !locationInfo.mSPI.equalsIgnoreCase("null")) {
            spiText.setText(TransitUtils.getSpiText(locationInfo));
            spiText.setBackgroundResource(AppSettings.isNmEnabled(getContext()) ? R.drawable.white_round_stop_night_mode : R.drawable.white_round_stop);
            spiText.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(locationInfo.src) && !locationInfo.src.equalsIgnoreCase("tfl")) {
            spiText.setVisibility(View.GONE);
        } else {
            spiText.setBackgroundResource(R.drawable.whitecircle_tfl);
            spiText.setVisibility(View.VISIBLE);
        }

        refreshProgress = rootView.findViewById(R.id.last_refresh_progresh_bar);
        lastRefreshText = rootView.findViewById(R.id.txt_last_refresh);
        serviceMessageText = rootView.findViewById(R.id.txt_serviceMessage);
        noInternetText = rootView.findViewById(R.id.txtNoInternet);
        // Called here so the offline notice is correct before the first load. updateEvents calls
        // it again after each load.
        updateNoInternetVisibility();
        showAllLayout = rootView.findViewById(R.id.llShowAll);
        showAllLayout.setOnClickListener(this::showAllTimes);
        eventsList = rootView.findViewById(R.id.elvList);
        eventsList.setNestedScrollingEnabled(false);
        itemClickListener = this::onItemClicked;

        bannerLayout = rootView.findViewById(R.id.flBanner);
        bannerLayout.setOnClickListener(this::openPoliceBanner);
        bannerImage = rootView.findViewById(R.id.imgBanner);
        final ImageView imgClose = rootView.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(this::showSafetyAlertDialog);
        // 41000 ms total with a tick every 1000 ms. The activity gets about 41 tick callbacks and
        // then onFinish triggers a reload.
        refreshTimer = new RefreshCountdownTimer(41000, 1000);
    }

    private void loadMapAsync() {
        try {
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True when at least 125dp of the screen remain below the top of the ad container
    private boolean isMapVisible() {
        // location[1] is the ad container's top edge in window pixels. For example, on a 2000 px
        // screen at density 3, 125dp is 375 px, so a top of 1700 leaves 300 px and gives false.
        // loadBanner uses false to pass the ads to the activity instead.
        int location[] = new int[2];
        adContainer.getLocationInWindow(location);
        Logger.debug("locationPX", "location px window : " + location[1]);
        if (getActivity() == null || getContext() == null) return false;
        if (Build.VERSION.SDK_INT > 29) {
            return TransitUtils.getScreenHeight(getActivity()) - location[1] >= TransitUtils.dpToPxFloat(getContext(), 125);
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            return displaymetrics.heightPixels - location[1] >= TransitUtils.dpToPxFloat(getContext(), 125);
        }
    }

    /**
     * Offers alternatives only when a TfL stop opened from a route favourite gets a successful
     * lookup with zero locations. A null response or any other case shows the no-buses message.
     */
    private void handleTimeTableResult(NearestAPIRes nearestAPIRes) {
        if (isAdded()) {
            if (nearestAPIRes != null && nearestAPIRes.arrLocationInfos.size() == 0 && !nearestAPIRes.isError && isFromRouteFavourite && "tfl".equalsIgnoreCase(locationInfo.src)) {
                showNoBusesAlternatives();
            } else {
                showNoBusesMessage();
            }
        }
    }

    /**
     * Retries only the route grid, not the live times.
     */
    private void onRetryClicked(View view) {
        noDataLayout.setVisibility(View.GONE);
        updateTimeTable(locationInfo.mNapTanId);
    }

    /**
     * The tapped cell's adapter position picks the route. The stop's id, name, SPI and subtitle
     * travel with it to the timetable screen.
     */
    private void openRouteTimetable(View view) {
        int pos = timeTableRoutesList.getChildAdapterPosition(view);
        Route route = routesAdapter.getRoute(pos);
        Intent i = new Intent(getContext(), TimeTableActivityV2.class);
        i.putExtra("route", route);
        i.putExtra("nap_tan_id", locationInfo.mNapTanId);
        i.putExtra("location", TransitUtils.getLocationDisplayName(locationInfo));
        i.putExtra("spi", locationInfo.mSPI);
        i.putExtra("sub_title", locationInfo.mSubtitle);
        startActivity(i);
    }

    private void openStopWebsite(View view) {
        if (getActivity() == null) return;
        // Only TfL stops, or stops with no source, open a stop page. Taps on other sources are
        // ignored.
        if (!TextUtils.isEmpty(locationInfo.src) && !locationInfo.src.equalsIgnoreCase("tfl")) {
            return;
        }
        String url = StopPageUrls.stopPageUrl(locationInfo.mNapTanId, locationInfo.mLocation_name);
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Switches between the one-line scrolling summary and a full list. The list is rebuilt from
     * disruptions each time it is expanded. Messages of type "Information" get the info icon, and
     * every other type gets the announcement icon.
     */
    private void toggleDisruptions(View view) {
        if (serviceMessageText.getVisibility() == View.VISIBLE) {
            serviceMessageText.setVisibility(View.GONE);
            disMsgsLayout.setVisibility(View.VISIBLE);
            disMsgsLayout.removeAllViews();
            for (int i = 0; i < disruptions.size(); i++) {
                final DisruptionV2 disruption = disruptions.get(i);
                final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_dis_msg, disMsgsLayout, false);
                ((TextView) itemView.findViewById(R.id.txtDisMsg)).setText(TransitUtils.getCrowdingPrefix(disruption) + disruption.description);
                ImageView imgDis = itemView.findViewById(R.id.imgDis);
                if (disruption.type.equalsIgnoreCase("Information")) {
                    imgDis.setImageResource(R.drawable.ic_info);
                } else {
                    imgDis.setImageResource(R.drawable.ic_mike);
                }
                disMsgsLayout.addView(itemView);
            }

        } else {
            serviceMessageText.setVisibility(View.VISIBLE);
            disMsgsLayout.removeAllViews();
            disMsgsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the saved selection for this stop, so the refetch shows every line. The row hides
     * itself, and filterEvents shows it again only if a later filter drops rows.
     */
    private void showAllTimes(View view) {
        if (getActivity() instanceof BusStopActivity) {
            ((BusStopActivity) getActivity()).resetRouteTitle();
        }
        view.setVisibility(View.GONE);
        clearLineSelection();
        refreshEvents();
    }

    private void openPoliceBanner(View view) {
        if (getActivity() != null) {
            showMessage("police_banner_clicked");
            final Intent intent = new Intent(getActivity(), BrowserActivity.class);
            intent.putExtra("url", bannerUrl);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    private void onSafetyAlertChoice(DialogInterface dialogInterface, int which) {
        // Index 1 is the second item, "hide forever", and is persisted in hide_safety_alert, which
        // updateEvents checks. Index 0 only hides the banner until the next updateEvents shows it
        // again.
        if (which == 1) {
            prefs4.edit().putBoolean("hide_safety_alert", true).apply();
            Snackbar snackbar = Snackbar.make(timeTableLayout, R.string.safety_re_activate, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
        bannerLayout.setVisibility(View.GONE);
    }

    private void showSafetyAlertDialog(View view) {
        if (getActivity() == null || !isAdded())
            return;
        CharSequence[] items = {getString(R.string.hide_for_session), getString(R.string.hide_forever)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.safety_alert));
        builder.setItems(items, this::onSafetyAlertChoice);
        builder.show();
    }

    private void openReport(View view) {
        if (getActivity() instanceof BaseMapConnection) {
            ((BaseMapConnection) getActivity()).showReportDialog(locationInfo.mLocation_name, "", "", locationInfo.src, locationInfo.mLocation_id, locationInfo.mNapTanId);
        }
    }

    /**
     * The listener is told the current favourite state before the stop is removed. isFavourite
     * reads the store, so reversing the order would always report false.
     */
    private void onNearbyClicked(View view) {
        if (isAdded() && getActivity() != null) {
            dataListener.onFavouriteChanged(locationInfo, isFavourite());
            removeStopFromStores();
        }
    }

    private void onDeleteClicked(View view) {
        if (isAdded() && getActivity() != null) {
            removeStopFromStores();
            if (isDualPane3) {
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * A no-op for pricing stops. The spinner is set through a post and is cleared by onDataLoaded
     * or by a failed refreshEvents.
     */
    private void refreshTimes() {
        if (!locationInfo.isPricingAPI()) {
            setRefreshingLater(true);
            refreshEvents();
        }
    }


    /**
     * Feeds the behaviour a nested pre-scroll of half the bar's height. For example, a 600 px bar
     * is scrolled up by 300 px, leaving half of the map visible. Any exception leaves the bar as
     * it was.
     */
    private static void collapseAppBar(AppBarLayout appBarLayout, AppBarLayout.Behavior behavior, CoordinatorLayout coordinatorLayout) {
        try {
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stop coordinates directly. addMapFragment has already written defaults when they
     * were missing.
     */
    private void openStreetView(View view) {
        StreetViewActivity.showConfirmDialog(context, locationInfo.mSPI,
                TransitUtils.getLocationDisplayName(locationInfo),
                locationInfo.mSubtitle,
                new LatLng(Double.parseDouble(locationInfo.mLatitude),
                Double.parseDouble(locationInfo.mLongitude)),
                BusStopFragment.class.getSimpleName());
    }

    /**
     * Wraps the native ad in the medium template with a white background and replaces whatever the
     * ad container held. Failures are sent to Crashlytics rather than thrown.
     */
    private void showNativeAd(NativeAd nativeAd) {
        try {
            if (isAdded() && getActivity() != null) {
                final View nativeAdLayout =
                        getLayoutInflater().inflate(R.layout.gnt_medium_template_view, null);
                final FrameLayout frameLayout = nativeAdLayout.findViewById(R.id.native_ad_view);
                final ColorDrawable backgroundColor =
                        new ColorDrawable(ContextCompat.getColor(context, R.color.white));
                final AdStyle styles = new AdStyle.AdStyleBuilder().withBackground(backgroundColor)
                        .build();
                final TemplateView template = frameLayout.findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.addView(frameLayout);
                }
            }
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showAdManagerAd(AdManagerAdView adManagerAd) {
        try {
            if (isAdded() && getActivity() != null) {
                // A view can have only one parent, so the ad view is detached from any earlier
                // container before it is added here.
                if (adManagerAd.getParent() != null) {
                    ((ViewGroup) adManagerAd.getParent()).removeView(adManagerAd);
                }
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.addView(adManagerAd);
                }
            }
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stays up until the user taps OK or toggleFavourite dismisses it.
     */
    private void showFavouriteTooltip() {
        favSnackbar = Snackbar.make(timeTableLayout, R.string.tooltip_add_fav, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, this::dismissFavSnackbar);
        TransitUtils.styleSnackbarAction(getContext(), favSnackbar);
        favSnackbar.show();
    }

    /**
     * Chooses one of 24 pin images for the stop's heading. Each covers 15 degrees centred on its
     * angle: heading 100 falls in the 98 to 112 band and gets the 105 pin, and 353 to 7 wraps to
     * the 0 pin. A missing or non-numeric heading becomes -1, which also selects the 0 pin.
     */
    private void addStopMarker(LatLng position) {

        int heading;
        int rId;
        try {
            heading = Integer.parseInt(locationInfo.mHeading);
        } catch (NumberFormatException ex) {
            heading = -1;
        }
        if (heading >= 353 || heading <= 7) {
            rId = R.drawable.pin_0;
        } else if (heading <= 22) {
            rId = R.drawable.pin_15;
        } else if (heading <= 37) {
            rId = R.drawable.pin_30;
        } else if (heading <= 52) {
            rId = R.drawable.pin_45;
        } else if (heading <= 67) {
            rId = R.drawable.pin_60;
        } else if (heading <= 82) {
            rId = R.drawable.pin_75;
        } else if (heading <= 97) {
            rId = R.drawable.pin_90;
        } else if (heading <= 112) {
            rId = R.drawable.pin_105;
        } else if (heading <= 127) {
            rId = R.drawable.pin_120;
        } else if (heading <= 142) {
            rId = R.drawable.pin_135;
        } else if (heading <= 157) {
            rId = R.drawable.pin_150;
        } else if (heading <= 172) {
            rId = R.drawable.pin_165;
        } else if (heading <= 187) {
            rId = R.drawable.pin_180;
        } else if (heading <= 202) {
            rId = R.drawable.pin_195;
        } else if (heading <= 217) {
            rId = R.drawable.pin_210;
        } else if (heading <= 232) {
            rId = R.drawable.pin_225;
        } else if (heading <= 247) {
            rId = R.drawable.pin_240;
        } else if (heading <= 262) {
            rId = R.drawable.pin_255;
        } else if (heading <= 277) {
            rId = R.drawable.pin_270;
        } else if (heading <= 292) {
            rId = R.drawable.pin_285;
        } else if (heading <= 307) {
            rId = R.drawable.pin_300;
        } else if (heading <= 322) {
            rId = R.drawable.pin_315;
        } else if (heading <= 337) {
            rId = R.drawable.pin_330;
        } else {
            rId = R.drawable.pin_345;
        }

        Marker marker;
        // With a real SPI, the pin and the SPI text are rendered into one bitmap from a layout.
        // Otherwise the bare pin drawable is used.
        if (getContext() != null && !TextUtils.isEmpty(locationInfo.mSPI) && !locationInfo.mSPI.equalsIgnoreCase("null")) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View markerLayout = inflater.inflate(R.layout.custom_marker_layout, null);
            ((TextView)markerLayout.findViewById(R.id.txtSPI)).setText(TransitUtils.getSpiText(locationInfo));
            ((ImageView)markerLayout.findViewById(R.id.imgMarker)).setImageResource(rId);
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(TransitUtils.getLocationDisplayName(locationInfo))
                    .snippet(locationInfo.mSubtitle)
                    .icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(getContext(), markerLayout))));
        } else {
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(TransitUtils.getLocationDisplayName(locationInfo))
                    .snippet(locationInfo.mSubtitle)
                    .icon(BitmapDescriptorFactory.fromResource(rId)));
        }

        // The info window adapter knows only this stop marker, and setting it replaces any adapter
        // set earlier on this map.
        final HashMap<Marker, Object> markerMap = new HashMap<>();
        markerMap.put(marker, locationInfo);
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getActivity(), markerMap, false));
    }

    /**
     * Without a known user position the camera flies straight to the stop. With one, it fits both
     * points and faces along the bearing from the user to the stop. Any exception on that path
     * falls back to the direct move.
     */
    private void zoomToStop(LatLng position) {
        try {
            if (currentLocation == null) {
                moveCameraTo(position);
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                builder.include(position);
                Location tmpLoc = new Location("");
                tmpLoc.setLatitude(position.latitude);
                tmpLoc.setLongitude(position.longitude);
                float bearing = currentLocation.bearingTo(tmpLoc);
                // getDimension returns pixels, which is the unit the map padding expects, so 50dp
                // at density 3 becomes a padding of 150.
                int padding = (int) getResources().getDimension(R.dimen.map_bound_padding);
                // Starts a three-step chain: fit the bounds, then BoundsCameraCallback turns to
                // the bearing and tilt, then CameraFinishCallback calls animateCameraBearing.
                animateToBounds(builder.build(), padding, bearing, prefs4.getBoolean("3d_map", false));
            }
        } catch (Exception e) {
            moveCameraTo(position);
        }
    }


    private void setRefreshing(boolean value) {
        swipeRefresh.setRefreshing(value);
    }

    /**
     * View.post may be called from any thread and runs the change on the UI thread after pending
     * layout work, so callers do not need to be on the UI thread.
     */
    private void setRefreshingLater(boolean value) {
        swipeRefresh.post(() -> setRefreshing(value));
    }

    private void onFavouriteClicked(View view) {
        toggleFavourite();
    }

    /**
     * Clicking the favourite button runs toggleFavourite again, which re-adds the stop that was
     * just removed.
     */
    private void undoFavourite(View view) {
        favouriteButton.performClick();
    }

    private boolean isFavourite() {
        return favouritesStore.isLocationSaved(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);
    }

    /**
     * The store is recreated so the check reads the current saved state. Removing shows an undo
     * snackbar. Adding reports an "addfavourite" event with the coordinates when they exist. Both
     * paths then push the full favourites list to connected wearables on a separate thread.
     */
    private void toggleFavourite() {
        dismissFavSnackbarIfShown();
        favouritesStore = new StopHistoryStore();
        if (favouritesStore.isLocationSaved(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV)) {
            Snackbar snackbar = Snackbar.make(timeTableLayout, getResources().getString(R.string.favourites_removed), Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, this::undoFavourite);
            TransitUtils.styleSnackbarAction(getContext(), snackbar);
            snackbar.show();
            favouritesStore.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);
            if (favouriteButton != null) {
                favouriteButton.setImageResource(R.drawable.ic_action_not_important);
            }
        } else {
            favouritesStore.addLocation(locationInfo, StopType.BUS_STOP_FAV);
            if (favouriteButton != null) {
                favouriteButton.setImageResource(R.drawable.ic_action_important);
            }

            if (isAdded() && getActivity() != null && !TextUtils.isEmpty(locationInfo.mLatitude)
                    && !TextUtils.isEmpty(locationInfo.mLongitude)) {
                ((BaseMapConnection) getActivity()).reportLocationEvent("addfavourite", locationInfo.mLocation_id,
                        locationInfo.mNapTanId, locationInfo.mLocation_name, "Busstop", locationInfo.mLastAccessedAt,
                        Double.parseDouble(locationInfo.mLatitude), Double.parseDouble(locationInfo.mLongitude));
            }
        }
        new FavouriteSyncThread().start();

    }

    private void loadBanner() {
        // Premium users, or a detached fragment, get no in-page ad slot.
        if (AppSettings.isPremiumUser(context) || getActivity() == null || !isAdded()) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            return;
        }
        ArrayList<AdProviderDetails> bannerAdUnit = AppSettings.getAdProviders(getContext(),
                WFData.WFDataType.MPU_BANNER);
        // Only the first configured provider is used. Its bn field picks a native or ad manager
        // loader when it is 1, and a plain banner view otherwise.
        if (bannerAdUnit.size() > 0) {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }

            // True here means too little room is left below the slot. In that case the activity
            // loads its own ads and the slot is hidden.
            boolean isMapVisible = adContainer == null ? false : !isMapVisible();
            if (isMapVisible) {
                if (getActivity() != null && getActivity() instanceof BaseMapConnection) {
                    ((BaseMapConnection) getActivity()).loadAds(true);
                }
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
            } else {
                if (bannerAdUnit.get(0).bn == 1) {
                    AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context,
                            bannerAdUnit.get(0).adu);
                    AdLoader adLoader =
                            adLoaderBuilder
                                    .forNativeAd(
                                            this::showNativeAd)
                                    .forAdManagerAdView(
                                            this::showAdManagerAd,
                                            AdSize.MEDIUM_RECTANGLE)
                                    .withAdListener(
                                            new AdListener() {
                                                @Override
                                                public void onAdFailedToLoad(
                                                        @NonNull final LoadAdError adError) {
                                                    if (isAdded() && getActivity() != null) {
                                                        if (adContainer != null) {
                                                            adContainer.setVisibility(View.GONE);
                                                        }
                                                        if (getActivity() != null && getActivity() instanceof BaseMapConnection) {
                                                            ((BaseMapConnection) getActivity()).loadAds(true);
                                                        }
                                                    }
                                                }
                                            })
                                    .withAdManagerAdViewOptions(
                                            new AdManagerAdViewOptions.Builder().build())
                                    .build();

                    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

                    try {
                        // kv is a flat JSON object, and each key is sent as custom targeting with
                        // its string value. For example, {"zone":"a"} adds targeting zone=a. A
                        // malformed string is logged and the request goes out without targeting.
                        if (!TextUtils.isEmpty(bannerAdUnit.get(0).kv)) {
                            JSONObject kvObject = new JSONObject(bannerAdUnit.get(0).kv);
                            Iterator<String> keys = kvObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                builder.addCustomTargeting(key, kvObject.getString(key));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adLoader.loadAd(builder.build());
                } else {
                    // Any load failure below hides the slot and falls back to the activity's own
                    // ads.
                    AdManagerAdView adView = new AdManagerAdView(context);
                    adView.setAdUnitId(bannerAdUnit.get(0).adu);
                    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                    if (getActivity() != null) {
                        adView.setAdSizes(AdsHelper.getAdSize(getActivity()), AdSize.MEDIUM_RECTANGLE);
                    }
                    adView.setAdSizes(AdSize.MEDIUM_RECTANGLE, new AdSize(300, 250));
                    adView.loadAd(builder.build());
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            if (isAdded() && getActivity() != null) {
                                adContainer.setVisibility(View.GONE);
                                if (getActivity() != null && getActivity() instanceof BaseMapConnection) {
                                    ((BaseMapConnection) getActivity()).loadAds(true);
                                }
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    });
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            }

        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
            if (getActivity() != null && getActivity() instanceof BaseMapConnection) {
                ((BaseMapConnection) getActivity()).loadAds(true);
            }
        }

    }


    /**
     * The offline notice appears only when there is a context, no network and nothing live to
     * show. Cached live rows keep it hidden.
     */
    private void updateNoInternetVisibility() {
        if (getContext() == null || TransitUtils.isNetworkAvailable(getContext())
                || (liveEvents != null && liveEvents.size() > 0)) {
            noInternetText.setVisibility(View.GONE);
        } else {
            noInternetText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Sets each known line's flag from the saved ids, using an exact string match. Lines with no
     * saved id are cleared.
     */
    private void syncLineSelection() {
        List<String> routes = lineFilter.loadRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId);
        for (Map.Entry<String, RouteLine> routeLineEntry : selectedRoutes.entrySet()) {
            routeLineEntry.getValue().isSelected = routes.contains(routeLineEntry.getValue().lineId);
        }

    }

    private void onItemClicked(View view) {
        handleEventClick(view, eventsList, locationInfo, liveEvents, liveCombined, allRoutes, activityCallback, refreshTimer);
    }

    /**
     * Ignored for pricing stops, for rows without an adapter position (-1) and for sources other
     * than TfL, nb, mbt and RB. The refresh timer is cancelled so the list does not reload under
     * the selection. The chosen event is saved as text under curEvent and passed on with its
     * matching route line, which may be null.
     */
    private void handleEventClick(View view,
                                  RecyclerView eventsList,
                                  LocationInfo locationInfo,
                                  ArrayList<EventInfo> liveEvents,
                                  ArrayList<CombinedEventInfo> liveCombined,
                                  AllRoutes allRoutes, ActivityCallback activityCallback, RefreshCountdownTimer refreshTimer) {
        if (locationInfo.isPricingAPI()) return;
        int pos = eventsList.getChildAdapterPosition(view);
        if (pos == -1)
            return;
        if (!locationInfo.isTfL() && !locationInfo.isNbAPI() && !locationInfo.isMbt() && !locationInfo.isRB()) return;
        refreshTimer.cancel();
        // liveEvents is used in the old times view; liveCombined is used otherwise, or when pos
        // lies beyond the end of liveEvents. Ad rows are never selectable.
        if (oldTimesView && liveEvents != null && pos < liveEvents.size()) {
            final EventInfo eventInfo = liveEvents.get(pos);
            if (eventInfo != null && !eventInfo.isAd) {
                prefs4.edit().putString("curEvent", eventInfo.toString()).apply();
                activityCallback.onEventSelected(allRoutes,
                        findRouteLine(eventInfo.mEventid),
                        eventInfo.getMRegNumber(), locationInfo);
            }
        } else if (liveCombined != null && pos < liveCombined.size()) {
            final CombinedEventInfo eventInfo = liveCombined.get(pos);
            if (!eventInfo.isAd) {
                final EventInfo rightEventInfo = eventInfo.toEventInfo();
                prefs4.edit().putString("curEvent", rightEventInfo.toString()).apply();
                activityCallback.onEventSelected(allRoutes,
                        findRouteLine(rightEventInfo.mEventid),
                        eventInfo.mRegNumber, locationInfo);

            }
        }
    }

    /**
     * Fits the camera to the bounds with pixel padding, then hands over to BoundsCameraCallback
     * for the bearing and tilt step.
     */
    private void animateToBounds(LatLngBounds bounds, int padding, float bearing, boolean is3d) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding),
                new BoundsCameraCallback(this, bounds, bearing, is3d));
    }

    /**
     * Final step of the zoom chain. It keeps the current zoom and tilt and changes only the target
     * and bearing.
     */
    final void animateCameraBearing(LatLngBounds bounds, float bearing) {
        CameraPosition cameraPosition =
                new CameraPosition.Builder(googleMap.getCameraPosition()).target(bounds.getCenter())
                        .bearing(bearing)
                        .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Null banner strings are stored as empty strings, so the emptiness checks in updateEvents
     * treat them as absent. The keys here must match those in readArguments.
     */
    public static BusStopFragment newInstance(LocationInfo locationInfo,
                                              @Nullable String bannerUrl,
                                              @Nullable String bannerImageUrl,
                                              Location currentLocation,
                                              boolean showTimes,
                                              boolean isFromRouteFavourite) {
        BusStopFragment fragment = new BusStopFragment();
        Bundle args = new Bundle();
        args.putBoolean("s_t_t", showTimes);
        args.putString("al_url", bannerUrl == null ? "" : bannerUrl);
        args.putString("al_img", bannerImageUrl == null ? "" : bannerImageUrl);
        args.putParcelable("location_info", locationInfo);
        args.putParcelable("current_location", currentLocation);
        args.putBoolean("i_f_f_r", isFromRouteFavourite);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drives the automatic refresh. The listener is taken from the host activity when the timer is
     * built in setupViews, so that activity must implement CountdownListener. Any exception in a
     * callback cancels the timer, which stops the countdown until updateEvents starts it again.
     */
    public class RefreshCountdownTimer extends CountDownTimer {
        private final CountdownListener listener = (CountdownListener) getActivity();

        RefreshCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            try {
                refreshAdapter();
                // reloadTimes(false) refreshes even for pricing stops, because only a
                // map-triggered reload is skipped for them.
                reloadTimes(false);
                listener.onCountdownFinished();
            } catch (final Exception e) {
                cancel();
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                listener.onCountdownTick(millisUntilFinished);
            } catch (final Exception e) {
                cancel();
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every drawn line and label from the map and empties both maps. selectedRoutes is
     * kept, so the selection flags survive. An empty routePolylines lets the next loadRouteLines
     * redraw.
     */
    private void clearMapOverlays() {
        if (!isAdded() || getActivity() == null) return;
        if (routePolylines != null) {
            for (Map.Entry<RouteLine, Polyline> polylineEntry : routePolylines.entrySet()) {
                polylineEntry.getValue().remove();
            }
            routePolylines.clear();
            for (Map.Entry<Marker, RouteLine> markerEntry : routeMarkers.entrySet()) {
                markerEntry.getKey().remove();
            }
            routeMarkers.clear();
        }
    }

    /**
     * Removes the stop from both the recent list and the favourites list.
     */
    private void removeStopFromStores() {
        favouritesStore.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId,
                StopType.BUS_STOP_RECENT);
        favouritesStore.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);
    }

    private void readArguments(Bundle args) {
        showTimes = args.getBoolean("s_t_t");
        isFromRouteFavourite = args.getBoolean("i_f_f_r");
        bannerUrl = args.getString("al_url");
        bannerImageUrl = args.getString("al_img");
        // The rest of the fragment reads locationInfo without null checks, so the location_info
        // argument must be present.
        locationInfo = args.getParcelable("location_info");
        currentLocation = args.getParcelable("current_location");
        liveEvents = new ArrayList<>();
        // The grid is seeded with bare route ids from the stop, so it can show before any fetch,
        // and updateTimeTable then skips the network request.
        if (locationInfo.mText != null) {
            routes.clear();
            for (Route route : locationInfo.mText) {
                routes.add(new Route(route.id));
            }
        }
    }

    /**
     * Runs only when the screen was opened with showTimes for a stop that is already a favourite.
     * The tooltip appears 4 seconds later on the main thread.
     */
    private void showFavouriteTooltipDelayed() {
        if (showTimes && favouritesStore.isLocationSaved(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::showFavouriteTooltip, 4000);
        }
    }

    /**
     * Does nothing while offline. Otherwise it empties the filtered lists and installs a fresh
     * adapter bound to them, so old rows vanish at once. Both loads are queued only while the
     * fragment is attached, and the route load returns early once route lines are known. Any
     * exception stops the spinner.
     */
    private void refreshEvents() {
        try {
            if (TflApi.isNetworkAvailable(getActivity())) {
                liveEvents.clear();
                liveCombined.clear();
                eventsList.setLayoutManager(new LinearLayoutManager(getContext()));
                if (oldTimesView) {
                    EventListAdapter eventListAdapter =
                            new EventListAdapter(getActivity(), swipeRefresh, liveEvents, locationInfo);
                    eventListAdapter.setClickListener(itemClickListener);
                    eventsList.setAdapter(eventListAdapter);
                } else {
                    CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, liveCombined, locationInfo, AppSettings.isNewAppLayout(context));
                    adapter.setClickListener(itemClickListener);
                    eventsList.setAdapter(adapter);
                }
                eventsList.setNestedScrollingEnabled(false);
                if (isAdded()) {
                    executor.execute(new TimeTableLoadTask());
                    executor.execute(new RouteLoadTask());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            setRefreshingLater(false);
        }
    }

    /**
     * Same flag update as syncLineSelection, but from a list passed in rather than from storage.
     */
    private void setSelectedLines(List<String> lines) {
        for (Map.Entry<String, RouteLine> routeLineEntry : selectedRoutes.entrySet()) {
            routeLineEntry.getValue().isSelected = lines.contains(routeLineEntry.getValue().lineId);
        }
    }

    /**
     * Non-TfL lines use the colours of the stop's matching route when both are set. A value such
     * as "#1A73E8" is parsed by Color.parseColor. Otherwise red with white text is used. TfL lines
     * get bus icons at both ends, and other lines get round caps.
     */
    private void addRoutePolyline(RouteLine routeLine) {
        if (!isAdded() || getActivity() == null) return;
        int routeColor, textColor;
        if (!locationInfo.isTfL()) {
            Route selectedRoute = null;
            for (Route route : locationInfo.mText) {
                if (route.id.equalsIgnoreCase(routeLine.lineId)) {
                    selectedRoute = route;
                    break;
                }
            }
            if (selectedRoute != null && !TextUtils.isEmpty(selectedRoute.bc_c0) && !TextUtils.isEmpty(selectedRoute.tc_c1)) {
                routeColor = Color.parseColor(selectedRoute.bc_c0);
                textColor = Color.parseColor(selectedRoute.tc_c1);
            } else {
                routeColor = ContextCompat.getColor(getActivity(), R.color.red_route);
                textColor = ContextCompat.getColor(getActivity(), R.color.white);
            }
        } else {
            routeColor = ContextCompat.getColor(getActivity(), R.color.red_route);
            textColor = ContextCompat.getColor(getActivity(), R.color.white);
        }

        Polyline polyline = googleMap.addPolyline(new PolylineOptions()
                .geodesic(true)
                .width(12)
                .color(routeColor)
                .addAll(routeLine.getRouteLine()));
        polyline.setStartCap(locationInfo.isTfL() ? new CustomCap(
                BitmapDescriptorFactory.fromResource(R.drawable.bus)) : new RoundCap());
        polyline.setEndCap(locationInfo.isTfL() ? new CustomCap(
                BitmapDescriptorFactory.fromResource(R.drawable.bus)) : new RoundCap());
        polyline.setJointType(JointType.ROUND);
        // The drawn line is recorded for later removal and in selectedRoutes, so toggleRoute and
        // the title text can find it.
        routePolylines.put(routeLine, polyline);
        selectedRoutes.put(routeLine.getTag(), routeLine);

        if (routeLine.getRouteLine().size() > 0) {
            // Three copies of the label sit at the quarter, half and three-quarter points. For
            // example, 10 points give indices 2, 5 and 7.
            int firstPos = routeLine.getRouteLine().size() / 4;
            int midPos = routeLine.getRouteLine().size() / 2;
            int lastPos = (routeLine.getRouteLine().size() * 3) / 4;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View markerLayout = inflater.inflate(R.layout.route_line_marker_layout, null);
            TextView lineName = markerLayout.findViewById(R.id.txtLineName);
            ImageView imgBg = markerLayout.findViewById(R.id.imgBg);
            ((GradientDrawable)imgBg.getBackground()).setColor(routeColor);
            lineName.setTextColor(textColor);
            lineName.setText(routeLine.lineId);
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(routeLine.getRouteLine().get(firstPos))
                    .title("")
                    .snippet("")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(getContext(), markerLayout))));
            routeMarkers.put(marker, routeLine);
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(routeLine.getRouteLine().get(midPos))
                    .title("")
                    .snippet("")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(getContext(), markerLayout))));
            routeMarkers.put(marker, routeLine);
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(routeLine.getRouteLine().get(lastPos))
                    .title("")
                    .snippet("")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(getContext(), markerLayout))));
            routeMarkers.put(marker, routeLine);
        }
    }

    /**
     * Swaps both the no-buses row and the timetable section for the alternatives row.
     */
    private void showNoBusesAlternatives() {
        if (!isAdded()) return;
        noBusesLayout.setVisibility(View.GONE);
        timeTableLayout.setVisibility(View.GONE);
        alternativesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the shown lists from the unfiltered ones. With saved ids, an event is kept once for
     * each id its route id matches, ignoring case, in the original order. For example, saved
     * ["25"] and events 25, 86, 25 give 25, 25. With no saved ids everything is kept. The show-all
     * row appears only when rows were dropped.
     */
    private void filterEvents() {
        liveEvents.clear();
        liveCombined.clear();

        List<String> routes = lineFilter.loadRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId);
        if (routes != null && routes.size() > 0) {
            for (int j = 0; j < allLiveEvents.size(); j++) {
                for (int i = 0; i < routes.size(); i++) {
                    if (allLiveEvents.get(j).mEventid.equalsIgnoreCase(routes.get(i))) {
                        liveEvents.add(allLiveEvents.get(j));
                    }
                }
            }
            for (int j = 0; j < allLiveCombined.size(); j++) {
                for (int i = 0; i < routes.size(); i++) {
                    if (allLiveCombined.get(j).mEventid.equalsIgnoreCase(routes.get(i))) {
                        liveCombined.add(allLiveCombined.get(j));
                    }
                }
            }
        } else {
            liveEvents.addAll(allLiveEvents);
            liveCombined.addAll(allLiveCombined);
        }
        Logger.debug("ei", "size ALL : " + allLiveEvents.size());
        Logger.debug("ei", "size : " + liveEvents.size());
        showAllLayout.setVisibility(liveEvents.size() == allLiveEvents.size() ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the map overlays only when none are drawn. The maps are recreated empty first, so
     * getSelectedLines finds no known lines and returns placeholders built from the saved ids.
     */
    private void loadRouteLines() {
        try {
            if (routePolylines == null || routePolylines.size() == 0) {
                selectedRoutes = new HashMap<>();
                routePolylines = new HashMap<>();
                routeMarkers = new HashMap<>();
                ArrayList<RouteLine> selectedRouteList = getSelectedLines();
                // With a saved selection, only matching lines are drawn. The others are still
                // registered in selectedRoutes so they can be picked later. With no selection
                // every line is drawn.
                if (selectedRouteList.size() > 0) {
                    for (int i = 0; i < routeLines.size(); i++) {
                        boolean added = false;
                        for (int j = 0; j < selectedRouteList.size(); j++) {
                            if (routeLines.get(i).lineId.equalsIgnoreCase(selectedRouteList.get(j).lineId)) {
                                addRoutePolyline(routeLines.get(i));
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            selectedRoutes.put(routeLines.get(i).getTag(), routeLines.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < routeLines.size(); i++) {
                        addRoutePolyline(routeLines.get(i));
                    }
                }
                // Sets the flags from storage after drawing, because addRoutePolyline leaves them
                // untouched.
                syncLineSelection();
                if (isAdded() && getActivity() != null && getActivity() instanceof BusStopActivity) {
                    if (routeLines != null && routeLines.size() != 0) {
                        ((BusStopActivity) getActivity()).showRoutes();
                    } else {
                        ((BusStopActivity) getActivity()).hideRoutes();
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Direct fallback view of the stop: zoom 17, facing north and tilted 45 degrees.
     */
    private void moveCameraTo(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17)
                .bearing(0)
                .tilt(45)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Returns the first route line whose id equals the event id, ignoring case. It returns null
     * before routes load or when nothing matches.
     */
    private RouteLine findRouteLine(String eventId) {
        if (routeLines != null && routeLines.size() > 0) {
            for (int i = 0; i < routeLines.size(); i++) {
                if (routeLines.get(i).lineId.equalsIgnoreCase(eventId))
                    return routeLines.get(i);
            }
        }
        return null;
    }

    /**
     * Copies fetched routes into the grid only when the result is non-empty. For TfL stops the
     * timetable section shows the route grid, or the no-data row when the list is empty. An error
     * result hides both.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void applyRoutes(WeakReference<BusStopFragment> weakFragment, AllRoutes allRoutes) {
        if (weakFragment.get() == null) return;
        if (!allRoutes.isError) {
            if (allRoutes.arRoutes != null && allRoutes.arRoutes.size() > 0) {
                weakFragment.get().routes.clear();
                weakFragment.get().routes.addAll(allRoutes.arRoutes);
                weakFragment.get().routesAdapter.notifyDataSetChanged();
            }
            // An empty grid shows the no-data row with its retry action. The timetable section is
            // shown only for TfL stops in either case.
            if (weakFragment.get().routes != null && weakFragment.get().routes.size() == 0) {
                weakFragment.get().timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
                weakFragment.get().noDataLayout.setVisibility(View.VISIBLE);
            } else {
                weakFragment.get().timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
                weakFragment.get().noDataLayout.setVisibility(View.GONE);
            }
        } else {
            weakFragment.get().timeTableLayout.setVisibility(View.GONE);
            weakFragment.get().noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update time Table (bus route details)
     *
     * @param napTanId
     */
    private void updateTimeTable(String napTanId) {
        // The spinner is hidden in every branch except the TfL fetch, where RoutesFetchTask hides
        // it when a result arrives.
        setLoadingVisibility(View.VISIBLE);
        boolean hideTimeTable = prefs4.getBoolean("hide_tt", false);
        if (!hideTimeTable) {
            // Only TfL stops with no seeded routes fetch from the network. Any other source just
            // stops the spinner.
            if (routes.size() == 0) {
                if (!TextUtils.isEmpty(locationInfo.src)
                        && locationInfo.src.equalsIgnoreCase("tfl")) {
                    new RoutesFetchTask(new WeakReference<>(this), napTanId).executeInParallel();
                } else {
                    setLoadingVisibility(View.GONE);
                }
            } else {
                timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
                noDataLayout.setVisibility(View.GONE);
                setLoadingVisibility(View.GONE);
            }
        } else {
            noDataLayout.setVisibility(View.GONE);
            timeTableLayout.setVisibility(View.GONE);
            setLoadingVisibility(View.GONE);
        }
    }

    /**
     * Sets each known line's flag from the saved ids and returns the selected ones in map order.
     * With no known lines, placeholder lines are built from the saved ids, so the result then
     * matches storage. Unlike the text builder, this changes the flags on selectedRoutes.
     */
    private ArrayList<RouteLine> getSelectedLines() {
        ArrayList<RouteLine> selectedLines = new ArrayList<>();
        HashMap<String, RouteLine> routeLines = getRouteMap();
        List<String> savedLines = lineFilter.loadRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId);
        if (routeLines == null || routeLines.size() == 0) {
            routeLines = new HashMap<>();
            for (int i = 0; i < savedLines.size(); i++) {
                RouteLine line = new RouteLine();
                line.lineId = savedLines.get(i);
                line.isSelected = true;
                routeLines.put(line.lineId, line);
            }
        }
        for (Map.Entry<String, RouteLine> route : routeLines.entrySet()) {
            if (savedLines.contains(route.getValue().lineId)) {
                route.getValue().isSelected = true;
                selectedLines.add(route.getValue());
            } else {
                route.getValue().isSelected = false;
            }
        }
        return selectedLines;
    }

    private void setLoadingVisibility(int status) {
        loadingBar.setVisibility(status);
    }

    /**
     * Redraws everything from the freshly loaded lists. It sets the route title, rebuilds the
     * disruption marquee and the banner, and fills the timetabled and live lists. It then restarts
     * or stops the refresh timer and schedules the ad slot.
     */
    private void updateEvents() {
        if (!isAdded() || getContext() == null)
            return;

        if (getActivity() instanceof BusStopActivity) {
            ((BusStopActivity) getActivity()).setRouteTitle(getSelectedLinesText());
        }

        refreshProgress.setVisibility(View.GONE);

        updateNoInternetVisibility();

        // Each disruption becomes one line of the summary. The trailing newline is trimmed, so an
        // empty list yields an empty string.
        final StringBuilder disMsgBuilder = new StringBuilder();
        for (int i = 0; i < disruptions.size(); i++) {
            DisruptionV2 disruptionV2 = disruptions.get(i);
            disMsgBuilder.append(TransitUtils.getCrowdingPrefix(disruptionV2) + disruptionV2.description);
            disMsgBuilder.append("\n");
        }
        String disruptionMsg = disMsgBuilder.toString().trim();
        if (!isDualPane3) {
            if (locationInfo != null && !TextUtils.isEmpty(bannerImageUrl) &&
                    !prefs4.getBoolean("hide_safety_alert", false)) {
                bannerLayout.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(bannerImageUrl).into(bannerImage);
                showMessage("police_banner_shown");
            } else {
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            bannerLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(disruptionMsg)) {
            // The one-line summary stays hidden while the expanded list is open. setSingleLine,
            // requestFocus and setSelected make the text scroll as a marquee.
            serviceMessageText.setVisibility(disMsgsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            serviceMessageText.setText(disruptionMsg);
            serviceMessageText.setContentDescription(disruptionMsg);
            serviceMessageText.setSingleLine(true);
            serviceMessageText.requestFocus();
            serviceMessageText.setSelected(true);
        } else {
            serviceMessageText.setVisibility(View.GONE);
        }

        if (timeTabledEvents != null && timeTabledEvents.size() > 0) {
            timeTabledLayout.setVisibility(View.VISIBLE);
            if (oldTimesView) {
                EventListAdapter eventListAdapter =
                        new EventListAdapter(getActivity(), swipeRefresh, timeTabledEvents, locationInfo);
                eventListAdapter.setClickListener(itemClickListener);
                timeTabledList.setAdapter(eventListAdapter);
            } else {
                CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, timeTabledCombined, locationInfo, AppSettings.isNewAppLayout(context));
                adapter.setClickListener(itemClickListener);
                timeTabledList.setAdapter(adapter);
            }
        } else {
            timeTabledLayout.setVisibility(View.GONE);
        }

        if (liveEvents != null && liveEvents.size() > 0) {
            noBusesLayout.setVisibility(View.GONE);
            if (oldTimesView) {
                EventListAdapter eventListAdapter =
                        new EventListAdapter(getActivity(), swipeRefresh, liveEvents, locationInfo);
                eventListAdapter.setClickListener(itemClickListener);
                eventsList.setAdapter(eventListAdapter);
            } else {
                CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, liveCombined, locationInfo, AppSettings.isNewAppLayout(context));
                adapter.setClickListener(itemClickListener);
                eventsList.setAdapter(adapter);
            }
            // The countdown restarts only after a load that had live rows. An empty result stops
            // automatic refresh until the next manual or resume refresh.
            refreshTimer.cancel();
            refreshTimer.start();
            updateLastRefresh();
        } else {
            if (oldTimesView) {
                // A fresh empty list goes to the new adapter, and filterEvents fills this new list
                // on the next load.
                liveEvents = new ArrayList<>();
                EventListAdapter eventListAdapter =
                        new EventListAdapter(getActivity(), swipeRefresh, liveEvents, locationInfo);
                eventListAdapter.setClickListener(itemClickListener);
                eventsList.setAdapter(eventListAdapter);
            } else {
                liveCombined = new ArrayList<>();
                CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, liveCombined, locationInfo, AppSettings.isNewAppLayout(context));
                adapter.setClickListener(itemClickListener);
                eventsList.setAdapter(adapter);
            }
            updateLastRefresh();
            refreshTimer.cancel();
            if (liveEvents == null || liveEvents.size() == 0) {
                // Decides between the alternatives row and the no-buses message for an empty
                // result.
                loadRoutesIfNeeded(locationInfo);
            }
        }

        if (getActivity() != null && getActivity() instanceof BusStopActivity) {
            if (liveEvents != null && liveEvents.size() > 0) {
                ((BusStopActivity) getActivity()).showLoading();
            } else {
                ((BusStopActivity) getActivity()).hideLoading();
            }
        }
        // An empty slot is filled 2 seconds later. With no in-page slot, the activity's own ad
        // frame is filled if it is empty.
        if (adContainer != null && adContainer.getChildCount() == 0) {
            eventsList.postDelayed(this::loadBanner, TimeUnit.SECONDS.toMillis(2));
        } else if (adContainer == null && getActivity() != null && getActivity() instanceof BaseMapConnection) {
            FrameLayout layout = getActivity().findViewById(R.id.flAdView);
            if (layout != null && layout.getChildCount() == 0) {
                ((BaseMapConnection) getActivity()).loadAds(true);
            }
        }
    }

    /**
     * TfL stops opened from a route favourite first ask for nearby stops, and the answer picks
     * alternatives or the no-buses message. Every other stop gets the message at once.
     */
    private void loadRoutesIfNeeded(LocationInfo locationInfo) {
        if (getContext() == null) return;
        if (isFromRouteFavourite && locationInfo.isTfL()) {
            new NearestStopTask(getContext(), locationInfo.mNapTanId, "tfl", "tfl", nearestAPIRes -> handleTimeTableResult(nearestAPIRes)).executeInParallel();
        } else {
            timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
            showNoBusesMessage();
        }
    }

    /**
     * Follows the device's 12 or 24 hour setting: 14:05 shows as "14:05" or as "2:05", with no AM
     * or PM marker.
     */
    private void updateLastRefresh() {
        if (isAdded()) {
            String currentTime;
            if (DateFormat.is24HourFormat(getContext())) {
                currentTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
            } else {
                currentTime = new SimpleDateFormat("h:mm", Locale.ENGLISH).format(new Date());
            }
            lastRefreshText.setText(getString(R.string.last_refresh, currentTime));
        }
    }

    private void onGetDirectionsClicked(View view) {
        useCurrentLocation();
    }

    /**
     * Nothing opens when there is no last known location or a stop coordinate is missing.
     */
    private void useCurrentLocation() {
        // With location services off, only a snackbar is shown.
        if (getContext() == null || !TransitUtils.isLocationEnabled(getContext())) {
            Snackbar.make(timeTableLayout, getString(R.string.location_services_error), Snackbar.LENGTH_SHORT).show();
        } else {
            refreshTimer.cancel();
            if (getActivity() != null && DorteNex.getInstance(getActivity()).getLastLocation() != null
                    && !TextUtils.isEmpty(locationInfo.mLatitude) && !TextUtils.isEmpty(locationInfo.mLongitude)) {
                Location currentLocation = DorteNex.getInstance(getActivity()).getLastLocation();
                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                PickFromMapLauncher.openPickFromMap(getActivity(), latLng,
                        new LatLng(Double.parseDouble(locationInfo.mLatitude),
                                Double.parseDouble(locationInfo.mLongitude)), TransitUtils.getLocationDisplayName(locationInfo));
            }
        }
    }

    /**
     * Skipped only for a map-triggered reload of a pricing stop. The view preference is re-read,
     * so a changed setting applies on this reload.
     */
    public void reloadTimes(boolean map) {
        if (!locationInfo.isPricingAPI() || !map) {
            oldTimesView = prefs4.getBoolean("old_times_view", false);
            liveEvents.clear();
            refreshTimer.cancel();
            refreshEvents();
        }
    }

    /**
     * Clears the in-memory flags and the stored selection for this stop. The drawn overlays are
     * left as they are.
     */
    public void clearLineSelection() {
        HashMap<String, RouteLine> routeLines = getRouteMap();
        if (routeLines != null) {
            for (Map.Entry<String, RouteLine> routeLineEntry : routeLines.entrySet()) {
                routeLineEntry.getValue().isSelected = false;
            }
        }
        lineFilter.deleteRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId);
    }

    /**
     * The chosen lines become the stored filter, or the filter is deleted when the text says all
     * lines. The map overlays are then cleared and redrawn, and the times are refetched with the
     * new filter.
     */
    public void onLinesSelected(List<String> selectedLines) {
        setSelectedLines(selectedLines);

        String selectedLineText = getSelectedLinesText();

        if (selectedLineText.equalsIgnoreCase(getString(R.string.all))) {
            lineFilter.deleteRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId);
        } else {
            // The stored value is the comma-separated text built by getSelectedLinesText, for
            // example "25, 86".
            lineFilter.saveRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId, selectedLineText);
        }

        clearMapOverlays();
        loadRouteLines();
        refreshEvents();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // The host must implement ActivityCallback and DataListener, or these casts throw when the
        // fragment attaches.
        activityCallback = (ActivityCallback) context;
        dataListener = (DataListener) context;
        wearableDataProvider = new LocationJsonExporter();
    }


    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (getActivity() != null) {
            prefs4 = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        isDualPane3 = getResources().getBoolean(R.bool.isDualPane);
        // Order matters here: preferences first, then the arguments that set locationInfo, which
        // both addMapFragment and setupViews read.
        oldTimesView = prefs4.getBoolean("old_times_view", false);

        if (getArguments() != null) {
            readArguments(getArguments());
        }
        final View rootView = inflater.inflate(R.layout.fragment_bus_stop_version_2, container, false);
        addMapFragment();
        liveEvents = new ArrayList<>();
        setupViews(rootView);
        try {
            // With the map hidden, getMapAsync is never called, so googleMap stays null and no pin
            // or zoom happens.
            if (!prefs4.getBoolean("hide_map", false)) {
                loadMapAsync();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run, but no new ones are accepted. The tasks check isAdded
        // before touching the UI.
        executor.shutdown();
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
        if (getContext() != null) {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(),
                    AppSettings.isNmEnabled(getContext()) ? R.raw.night_mode_style : R.raw.style_json));
        }
        googleMap.setIndoorEnabled(false);
        setupMap();
        showFavouriteTooltipDelayed();
    }

    @Override
    public void onPause() {
        // Stops automatic reloads while the screen is not in front.
        refreshTimer.cancel();
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
        // The timer is cancelled before a fresh load and is restarted by updateEvents if live rows
        // arrive.
        refreshTimer.cancel();

        refreshEvents();
        updateTimeTable(locationInfo.mNapTanId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the shown rows when the screen stops, so stale times are not displayed on return.
        liveEvents.clear();
        liveCombined.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (getActivity() != null) {
                MapsInitializer.initialize(getActivity());
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissFavSnackbar(View view) {
        favSnackbar.dismiss();
    }

    private void dismissFavSnackbarIfShown() {
        if (favSnackbar != null)
            favSnackbar.dismiss();
    }

    /**
     * Sets the stored line's flag to the opposite of the passed line's flag. The line is looked up
     * by tag, and an unknown tag is ignored.
     */
    public void toggleRoute(RouteLine route) {
        RouteLine line = selectedRoutes.get(route.getTag());
        if (line != null) {
            line.isSelected = !route.isSelected;
        }
    }

    /**
     * Joins the ids of selected lines with ", ", skipping ids already present. It returns the
     * "all" text when every known line is selected or when nothing is. For example, 25 selected
     * and 86 not gives "25". With no known lines, the saved ids are listed and noSelection
     * prevents the "all" answer unless the list is empty.
     */
    public String getSelectedLinesText() {
        String lines = "";
        HashMap<String, RouteLine> routeLines = getRouteMap();
        List<String> routes = lineFilter.loadRoutes(locationInfo.mLocation_id, locationInfo.mNapTanId);
        boolean noSelection = false;
        boolean allSelected = false;
        if (routeLines == null) {
            routeLines = new HashMap<>();
            noSelection = true;
            allSelected = true;
            for (int i = 0; i < routes.size(); i++) {
                RouteLine line = new RouteLine();
                line.lineId = routes.get(i);
                line.isSelected = true;
                routeLines.put(line.lineId, line);
            }
        } else {
            allSelected = true;
        }
        for (Map.Entry<String, RouteLine> route : routeLines.entrySet()) {
            if (route.getValue().isSelected) {
                if (TextUtils.isEmpty(lines)) {
                    lines = lines + route.getValue().lineId;
                } else if (!Arrays.asList(lines.split(", ")).contains(route.getValue().lineId)) {
                    lines = lines + ", " + route.getValue().lineId;
                }
            }
            if (!route.getValue().isSelected || noSelection) {
                allSelected = false;
            }
        }
        if (allSelected) {
            lines = getString(R.string.all);
        }
        return TextUtils.isEmpty(lines) ? getString(R.string.all) : lines;
    }

    /**
     * Requires googleMap to be set. The location dot needs fine or coarse permission. The
     * stop marker is added only when Play services are available and coordinates are set, and the
     * camera waits for the map to finish loading before zooming.
     */
    private void setupMap() {
        if (googleMap != null) {
            // The satellite preference gives the hybrid map type.
            if (prefs4.getBoolean("show_satellite_map", false)) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            if (getActivity() != null &&
                    (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setZoomControlsEnabled(true);

            try {
                if (isPlayServicesAvailable()) {
                    if (!TextUtils.isEmpty(locationInfo.mLatitude) && !TextUtils.isEmpty(locationInfo.mLongitude)) {
                        // A 0,0 position is treated as no coordinates, so no pin is added and no
                        // zoom happens.
                        if (Double.parseDouble(locationInfo.mLatitude) != 0.0 || Double.parseDouble(locationInfo.mLongitude) != 0.0) {

                            final LatLng position = new LatLng(Double.parseDouble(locationInfo.mLatitude),
                                    Double.parseDouble(locationInfo.mLongitude));
                            addStopMarker(position);
                            // Zooming waits for the map to finish loading.
                            googleMap.setOnMapLoadedCallback(() -> zoomToStop(position));
                        }
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from the availability check counts as unavailable.
     */
    public boolean isPlayServicesAvailable() {
        boolean available = false;
        try {
            available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
        } catch (final Exception e) {
        }
        return available;
    }

    /**
     * For TfL stops, or stops with no source, the title names the filtered lines when a filter is
     * active, and otherwise shows the general no-buses text. Other sources get their own text and
     * no detail message.
     */
    private void showNoBusesMessage() {
        if (!isAdded()) return;
        noBusesLayout.setVisibility(View.VISIBLE);
        ArrayList<RouteLine> selectedRoute = getSelectedLines();
        if (TextUtils.isEmpty(locationInfo.src) || locationInfo.src.equalsIgnoreCase("tfl")) {
            if (selectedRoute.size() == 0 || getSelectedLinesText().equalsIgnoreCase(getString(R.string.all))) {
                noBusesMessage.setVisibility(View.VISIBLE);
                noBusesTitle.setText(getString(R.string.tfl_no_buses));
            } else {
                noBusesMessage.setVisibility(View.GONE);
                noBusesTitle.setText(getString(R.string.tfl_no_route, getSelectedLinesText()));
            }
        } else {
            noBusesMessage.setVisibility(View.GONE);
            noBusesTitle.setText(getString(R.string.no_times_available_nb));
        }
        alternativesLayout.setVisibility(View.GONE);
    }

    /**
     * Null until loadRouteLines first runs.
     */
    public HashMap<String, RouteLine> getRouteMap() {
        return selectedRoutes;
    }

    /**
     * Loads times on the executor thread. DorteNexLoader reports through postError or postData,
     * and each posts to the UI thread only while the fragment is attached. startTime is taken at
     * the start of run, so the reported duration covers the whole load.
     */
    private class TimeTableLoadTask implements Runnable {
        long startTime;

        private void showLoading() {
            if (isAdded()) {
                refreshProgress.setVisibility(View.VISIBLE);
            }
        }

        private void onDataLoaded(DorteNexData busTimeData) {
            try {
                if (isAdded() && getActivity() != null) {
                    setRefreshingLater(false);
                    // All five lists are replaced before filterEvents and updateEvents, which read
                    // them together.
                    disruptions.clear();
                    disruptions.addAll(busTimeData.arrDisMsgs);
                    allLiveEvents.clear();
                    allLiveEvents.addAll(busTimeData.getLiveTimes());
                    timeTabledEvents.clear();
                    timeTabledEvents.addAll(busTimeData.getTimeTabledTimes());
                    allLiveCombined.clear();
                    allLiveCombined.addAll(busTimeData.getLiveCombinedTimes());
                    timeTabledCombined.clear();
                    timeTabledCombined.addAll(busTimeData.getTimeTabledCombinedTimes());
                    filterEvents();
                    updateEvents();
                    long endTime = System.currentTimeMillis();

                    ((BaseMapConnection) getActivity()).reportDeviceEvent(busTimeData.arrEventInfos.size() > 0,
                            BusApiUrls.elapsedSeconds(startTime, endTime),
                            busTimeData.url, locationInfo.mNapTanId, locationInfo.mSPI,
                            locationInfo.getMTextStr(), locationInfo.src);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void postData(DorteNexData bus) {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> onDataLoaded(bus));
        }

        private void postLoading() {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(this::showLoading);
        }


        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            postLoading();


            DorteNexLoader loader = new DorteNexLoader(getActivity(), locationInfo, this::postError, this::postData);
            loader.loadTimes();

        }

        private void postError(String errorMsg) {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> showError(errorMsg));
        }

        /**
         * The error text replaces the last-refresh label until the next successful load.
         */
        private void showError(String errorMsg) {
            lastRefreshText.setText(errorMsg);
        }
    }


    /**
     * Runs after the time load on the same thread. It fetches at most once per fragment, since
     * every step returns early once routeLines is set. "nb" stops fetch and parse the route list.
     * TfL stops load only the route lines.
     */
    private class RouteLoadTask implements Runnable {
        private void onRoutesLoaded(AllRoutes routes) {
            if (!isAdded() || getActivity() == null) return;
            // The grid is filled from this result only when it is still empty, so seeded or
            // already fetched routes are kept.
            if (BusStopFragment.this.routes.size() == 0 && routes.arRoutes != null) {
                BusStopFragment.this.routes.addAll(routes.arRoutes);
                applyRoutes(new WeakReference<>(BusStopFragment.this), routes);
            }
            if (routes != null && routes.arRouteLine != null) {
                routeLines = routes.arRouteLine;
                loadRouteLines();
            }
        }

        private void postRoutes(AllRoutes routes) {
            if (!isAdded() || getActivity() == null) return;
            if (routeLines != null) return;
            getActivity().runOnUiThread(() -> onRoutesLoaded(routes));
        }


        @Override
        public void run() {
            if (routeLines != null) return;
            if (!TextUtils.isEmpty(locationInfo.src) && locationInfo.src.equalsIgnoreCase("nb")) {
                allRoutes = TflApi.parseAllRoutes(TflApi.fetchTextOrNull(getActivity(),
                        BusApiUrls.routeLines(locationInfo.a, locationInfo.mNapTanId, locationInfo.src)));
                postRoutes(allRoutes);
            } else if (locationInfo.isTfL()) {
                allRoutes = new AllRoutes();
                allRoutes.arRouteLine = TflApi.loadRouteLines(getActivity(), BusApiUrls.stopRoutes(locationInfo.mNapTanId), locationInfo.mNapTanId);
                postRoutes(allRoutes);
            }
        }
    }

    /**
     * Sends the full favourites JSON to every connected wearable node on the message path.
     * Tasks.await blocks, and it may not be called on the main thread, so this runs on its own
     * thread. Node ids go through a set, so each node gets one message. Any failure is only
     * logged.
     */
    private class FavouriteSyncThread extends Thread {
        String payload;
        String path = "/pathadd_favourite";

        @Override
        public void run() {
            try {
                payload = wearableDataProvider.getFavoritesJson().toString();
                if (getContext() != null) {
                    List<Node> nodes;
                    HashSet<String> results = new HashSet<String>();

                    nodes = Tasks.await(Wearable.getNodeClient(getContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        results.add(node.getId());
                    }
                    for (String node : results) {
                        int msgId = Tasks.await(Wearable.getMessageClient(getContext())
                                .sendMessage(node, path, payload.getBytes()));
                        Logger.verbose("Data", "Message sent: " + msgId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches a TfL stop's routes off the UI thread. It holds the fragment weakly, so a pending
     * fetch does not keep a destroyed fragment alive. The result is applied only while the
     * fragment exists and the result is not null.
     */
    private static class RoutesFetchTask extends AsyncTaskRunner<AllRoutes> {
        private final WeakReference<BusStopFragment> weakFragment;
        private final String stopId;

        RoutesFetchTask(WeakReference<BusStopFragment> weakFragment, String stopId) {
            this.weakFragment = weakFragment;
            this.stopId = stopId;
        }

        @Override
        protected AllRoutes doInBackground() {
            if (weakFragment.get() != null) {
                return TflApi.getRoutesForStop(weakFragment.get().getContext(), BusApiUrls.stopPointDetails(stopId), stopId);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AllRoutes allRoutes) {
            super.onPostExecute(allRoutes);
            if (weakFragment.get() != null && allRoutes != null) {
                weakFragment.get().setLoadingVisibility(View.GONE);
                weakFragment.get().applyRoutes(weakFragment, allRoutes);
            }
        }
    }

}
