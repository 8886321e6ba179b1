/*
 * Shows live and timetabled arrival times, service disruption messages, a timetable route grid and
 * an ad slot for one stop, which is described by the LocationInfo passed in the arguments.
 * onResume calls loadData, which installs empty adapters and queues DataLoader and then
 * RoutesLoader on a single-thread executor. DataLoader's results come back on the main thread,
 * where filterEvents narrows them by the route ids the host selected and updateLiveView rebuilds
 * the lists. updateLiveView then starts a 41 second RefreshCountdownTimer whose finish calls
 * reload, which starts the cycle again. Route data reaches the grid from the arguments, RoutesTask
 * or RoutesLoader. Toggling a favourite also pushes the saved favourites to connected wearable
 * nodes.
 */
package app.buslocation.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.BusStopActivity;
import com.pelrera.dortenex.DorteNex;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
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
import com.pelrera.dortenex.views.ProgressWheel;

import app.ads.AdStyle;

import app.ui.CombinedEventAdapter;
import app.ui.EventListAdapter;
import app.ui.RouteTimeTableAdapter;

import app.db.LocationJsonExporter;
import app.db.StopHistoryStore;

import app.dortenex.AdsHelper;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexLoader;
import app.dortenex.Logger;
import app.dortenex.NearestStopTask;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import androidx.preference.PreferenceManager;

import app.transit.BusApiUrls;
import app.transit.StopPageUrls;
import app.transit.TflApi;

import app.launchers.PickFromMapLauncher;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.listeners.BusRouteListener;
import listeners.CountdownListener;
import app.listeners.ItemClickListener2;
import app.listeners.NearbyActionListener;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * The host activity must implement BusRouteListener and NearbyActionListener, which onAttach casts
 * to, and CountdownListener, which RefreshCountdownTimer casts to when it is built. Many methods
 * also call into MainActivityVersion4 or BaseMapConnection, but only when the host is one of those
 * types.
 */
public class DorteNexFragment extends BaseFragment {
    /**
     * Replaced in place by DataLoader.onDataReady. It is read by updateLiveView for the
     * single-line ticker and by onDisruptionToggle for the expanded list.
     */
    private final ArrayList<DisruptionV2> disruptions = new ArrayList<>();
    /**
     * Live events after filtering, used in the old times view. This field is reassigned in several
     * places. An EventListAdapter built on the earlier list keeps that earlier list, so a new
     * adapter is always created after a reassignment.
     */
    ArrayList<EventInfo> eventInfos = new ArrayList<>();
    /**
     * Read from the isDualPane boolean resource in onCreateView. onDeleteClick uses it to choose
     * between popping the whole back stack and finishing the activity.
     */
    public boolean isDualPane2 = false;
    private RecyclerView routesRecycler;
    private NearbyActionListener listener;
    private BusRouteListener callback;
    private LinearLayout noDataLayout;
    private ProgressBar ttLoadingBar;
    private LinearLayout timeTableLayout;
    private ProgressWheel progressWheel;
    private TextView lastRefreshText;
    private TextView serviceMessageText;

    /**
     * Taken from the "i_f_f_r" argument. For a "tfl" stop, loadRoutes uses it to run a
     * NearestStopTask instead of showing the no-buses message straight away.
     */
    private boolean isFavouriteRoute;
    /**
     * Created in initViews, so onPause, onResume and updateLiveView all rely on onCreateView
     * having run first.
     */
    private RefreshCountdownTimer refreshTimer;
    /**
     * Timetabled times are kept in two shapes. oldTimesView decides which shape updateLiveView
     * hands to an adapter.
     */
    private final ArrayList<EventInfo> timeTabledEvents = new ArrayList<>();
    private final ArrayList<CombinedEventInfo> timeTabledCombined = new ArrayList<>();
    private RecyclerView timeTabledRecycler;
    private LinearLayout timeTabledLayout;
    private TextView noBusesTitle;
    private LinearLayout noBusesLayout;
    private TextView noBusesMsg;
    private LinearLayout disruptionMsgsLayout;
    private CardView timeTableRoutesCard;
    private RecyclerView eventsList;
    private CircularProgressbar progressBar;
    private FrameLayout adContainer;
    private LocationInfo locationInfo;
    private TextView noInternetText;
    private StopHistoryStore favouritesStore;
    /**
     * liveEvents and liveCombinedEvents hold the unfiltered results of the last load. eventInfos
     * and liveCombined hold the filtered subsets that are on screen.
     */
    private final ArrayList<EventInfo> liveEvents = new ArrayList<>();
    private final ArrayList<CombinedEventInfo> liveCombinedEvents = new ArrayList<>();
    private ArrayList<CombinedEventInfo> liveCombined = new ArrayList<>();
    /**
     * Read from the "old_times_view" preference in onCreateView and in reload. When true, the
     * lists use EventListAdapter over EventInfo. When false, they use CombinedEventAdapter over
     * CombinedEventInfo, and handleEventClick indexes the matching list.
     */
    private boolean oldTimesView;
    private LocationJsonExporter payloadBuilder;
    private RouteTimeTableAdapter routesAdapter;
    /**
     * One thread, so DataLoader always finishes before the RoutesLoader queued after it starts.
     * After onDestroy shuts it down, execute throws RejectedExecutionException, which loadData's
     * catch block absorbs.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SwipeRefreshLayout swipeRefresh;

    private Snackbar snackbar;

    /**
     * readArguments reads back the "location_info" and "i_f_f_r" keys stored here, so any rename
     * must change both places.
     */
    public static DorteNexFragment newInstance(LocationInfo locationInfo, Location location, boolean showTimeTable, boolean isFavouriteRoute) {
        DorteNexFragment dorteNexFragment = new DorteNexFragment();
        Bundle args = new Bundle();
        args.putBoolean("s_t_t", showTimeTable);
        args.putParcelable("location_info", locationInfo);
        args.putParcelable("current_location", location);
        args.putBoolean("i_f_f_r", isFavouriteRoute);
        dorteNexFragment.setArguments(args);
        return dorteNexFragment;
    }

    /**
     * The same list object is handed to routesAdapter in initViews. For that reason it is only
     * ever cleared and refilled in place, followed by notifyDataSetChanged. readArguments seeds it
     * with Route objects that carry only an id.
     */
    private final ArrayList<Route> routes = new ArrayList<>();
    private LinearLayout showAllLayout;

    /**
     * Maps a tapped row to its event and opens that route through the callback.
     * getChildAdapterPosition returns -1 for a view that is no longer bound, so such taps are
     * dropped. Only the four source checks below react to taps, and pricing stops never do. The
     * timer is cancelled first so an automatic reload cannot rebuild the list while the route is
     * being shown. Rows flagged isAd are skipped. findRouteLine returns null until RoutesLoader
     * has filled routeLines.
     */
    private void handleEventClick(View view, RecyclerView eventList, LocationInfo mLocationInfo, ArrayList<EventInfo> eventInfos, ArrayList<CombinedEventInfo> timesList, AllRoutes allRoutes, BusRouteListener callback, RefreshCountdownTimer refreshCountdownTimer) {
        if (mLocationInfo.isPricingAPI()) {
            return;
        }
        int itemPosition = eventList.getChildAdapterPosition(view);
        if (itemPosition == -1) {
            return;
        }
        if (mLocationInfo.isTfL() || mLocationInfo.isNbAPI() || mLocationInfo.isMbt() || mLocationInfo.isRB()) {
            refreshCountdownTimer.cancel();
            if (oldTimesView) {
                if (eventInfos != null && itemPosition < eventInfos.size()) {
                    EventInfo currentEventInfo = eventInfos.get(itemPosition);
                    if (currentEventInfo != null && !currentEventInfo.isAd) {
                        // The selected event is saved as its toString form under "curEvent" before
                        // the callback runs.
                        prefs2.edit().putString("curEvent", currentEventInfo.toString()).apply();
                        callback.onRouteSelected(allRoutes, findRouteLine(currentEventInfo.mEventid), currentEventInfo.getMRegNumber(), mLocationInfo);
                    }
                }
            } else {
                if (timesList != null && itemPosition < timesList.size()) {
                    CombinedEventInfo currentCombinedEventInfo = timesList.get(itemPosition);
                    if (!currentCombinedEventInfo.isAd) {
                        EventInfo currentEventInfo = currentCombinedEventInfo.toEventInfo();
                        prefs2.edit().putString("curEvent", currentEventInfo.toString()).apply();
                        callback.onRouteSelected(allRoutes, findRouteLine(currentEventInfo.mEventid), currentCombinedEventInfo.mRegNumber, mLocationInfo);
                    }
                }
            }
        }
    }

    /**
     * Only MainActivityVersion4 hosts have a map to reset; other hosts ignore this call.
     */
    private void refreshMainActivity() {
        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).resetMap();
        }
    }

    private LinearLayout alternativesLayout;

    /**
     * Hides both the no-buses panel and the timetable panel so that only the alternatives panel
     * remains. The isAdded guard covers late NearestStopTask callbacks.
     */
    private void showAlternatives() {
        if (isAdded()) {
            noBusesLayout.setVisibility(View.GONE);
            timeTableLayout.setVisibility(View.GONE);
            alternativesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses a title for the empty state. A non-empty src other than "tfl" (for example "nb")
     * gets the generic no-times title with no detail line. An empty src or "tfl" gets the general
     * title plus detail when no route lines are known or the filter is "All". A specific filter
     * such as "73" fills the route-specific title and hides the detail line.
     */
    private void updateNoBusesMessage() {
        if (isAdded()) {
            noBusesLayout.setVisibility(View.VISIBLE);
            ArrayList<RouteLine> mRouteLines = getRouteLines();
            if (!TextUtils.isEmpty(locationInfo.src) && !locationInfo.src.equalsIgnoreCase("tfl")) {
                noBusesMsg.setVisibility(View.GONE);
                noBusesTitle.setText(getString(R.string.no_times_available_nb));
            } else {
                if (mRouteLines.size() == 0 || getRouteFilter().equalsIgnoreCase(getString(R.string.all))) {
                    noBusesMsg.setVisibility(View.VISIBLE);
                    noBusesTitle.setText(getString(R.string.tfl_no_buses));
                } else {
                    noBusesMsg.setVisibility(View.GONE);
                    noBusesTitle.setText(getString(R.string.tfl_no_route, getRouteFilter()));
                }
            }
            alternativesLayout.setVisibility(View.GONE);
        }
    }

    private SharedPreferences prefs2;

    /**
     * Applies a routes result to the timetable grid. On error the grid card stays visible with
     * whatever routes it already has. A non-empty result replaces the routes in place. If routes
     * are still empty afterwards, the no-data panel replaces the card, and the timetable panel
     * stays visible only for TfL stops. Every access goes through the weak reference, so nothing
     * runs once the fragment has been collected.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateRoutes(WeakReference<DorteNexFragment> dorteNexFragmentWeakReference, AllRoutes allRoutes) {
        if (dorteNexFragmentWeakReference.get() != null) {
            if (!allRoutes.isError) {
                if (allRoutes.arRoutes != null && allRoutes.arRoutes.size() > 0) {
                    dorteNexFragmentWeakReference.get().routes.clear();
                    dorteNexFragmentWeakReference.get().routes.addAll(allRoutes.arRoutes);
                    dorteNexFragmentWeakReference.get().routesAdapter.notifyDataSetChanged();
                }
                if (dorteNexFragmentWeakReference.get().routes != null && dorteNexFragmentWeakReference.get().routes.size() == 0) {
                    dorteNexFragmentWeakReference
                            .get().timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
                    dorteNexFragmentWeakReference.get().noDataLayout.setVisibility(View.VISIBLE);
                    dorteNexFragmentWeakReference.get().timeTableRoutesCard.setVisibility(View.GONE);
                } else {
                    dorteNexFragmentWeakReference.get().timeTableLayout.setVisibility(View.GONE);
                    dorteNexFragmentWeakReference.get().noDataLayout.setVisibility(View.GONE);
                    dorteNexFragmentWeakReference.get().timeTableRoutesCard.setVisibility(View.VISIBLE);
                }
            } else {
                dorteNexFragmentWeakReference.get().timeTableLayout.setVisibility(View.GONE);
                dorteNexFragmentWeakReference.get().noDataLayout.setVisibility(View.GONE);
                dorteNexFragmentWeakReference.get().timeTableRoutesCard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the main thread after filterEvents has built eventInfos and liveCombined. It
     * rebuilds every adapter from the current lists and restarts or stops the auto-refresh timer.
     */
    private void updateLiveView() {
        if (!isAdded() || getContext() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        updateNoInternetText();
        // Joins each disruption into one line per message, with its crowding prefix. The trimmed
        // result is empty when there are no disruptions.
        StringBuilder sMessages = new StringBuilder();
        for (int i = 0; i < disruptions.size(); i++) {
            DisruptionV2 disruptionV2 = disruptions.get(i);
            sMessages.append(TransitUtils.getCrowdingPrefix(disruptionV2) + disruptionV2.description);
            sMessages.append("\n");
        }
        String msg = sMessages.toString().trim();
        if (!TextUtils.isEmpty(msg)) {
            // The ticker only shows while the expanded disruption list is hidden. Single-line mode
            // plus selection lets a long message scroll as a marquee.
            serviceMessageText.setVisibility(disruptionMsgsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            serviceMessageText.setText(msg);
            serviceMessageText.setContentDescription(msg);
            serviceMessageText.setSingleLine(true);
            serviceMessageText.requestFocus();
            serviceMessageText.setSelected(true);
        } else {
            serviceMessageText.setVisibility(View.GONE);
        }

        // A new adapter is built on every refresh, so the click listener is attached again each
        // time.
        if (timeTabledEvents != null && timeTabledEvents.size() > 0) {
            timeTabledLayout.setVisibility(View.VISIBLE);
            if (oldTimesView) {
                EventListAdapter adapter = new EventListAdapter(getActivity(), swipeRefresh, timeTabledEvents, locationInfo);
                adapter.setClickListener(itemClickListener);
                timeTabledRecycler.setAdapter(adapter);
            } else {
                CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, timeTabledCombined, locationInfo, AppSettings.isNewAppLayout(context));
                adapter.setClickListener(itemClickListener);
                timeTabledRecycler.setAdapter(adapter);
            }
        } else {
            timeTabledLayout.setVisibility(View.GONE);
        }

        // When there are live rows, the timer is restarted from the full 41 s. Cancelling first
        // also resets any countdown that is already running.
        if (eventInfos != null && eventInfos.size() > 0) {
            noBusesLayout.setVisibility(View.GONE);
            if (oldTimesView) {
                EventListAdapter adapter = new EventListAdapter(getActivity(), swipeRefresh, eventInfos, locationInfo);
                adapter.setClickListener(itemClickListener);
                eventsList.setAdapter(adapter);
            } else {
                CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, liveCombined, locationInfo, AppSettings.isNewAppLayout(context));
                adapter.setClickListener(itemClickListener);
                eventsList.setAdapter(adapter);
            }

            //start countdown timer

            refreshTimer.cancel();
            refreshTimer.start();

            updateLastRefresh();
        } else {
            // When nothing is live, the list gets an empty adapter, the timer stays stopped, and
            // loadRoutes decides between the alternatives panel and the no-buses message.
            if (oldTimesView) {
                eventInfos = new ArrayList<>();
                EventListAdapter adapter = new EventListAdapter(getActivity(), swipeRefresh, eventInfos, locationInfo);
                adapter.setClickListener(itemClickListener);
                eventsList.setAdapter(adapter);
            } else {
                liveCombined = new ArrayList<>();
                CombinedEventAdapter adapter = new CombinedEventAdapter(getActivity(), swipeRefresh, liveCombined, locationInfo, AppSettings.isNewAppLayout(context));
                adapter.setClickListener(itemClickListener);
                eventsList.setAdapter(adapter);
            }

            updateLastRefresh();
            refreshTimer.cancel();
            if (eventInfos == null || (eventInfos != null && eventInfos.size() == 0)) {
                loadRoutes(locationInfo);
            }
        }

        if (getActivity() != null && getActivity() instanceof BusStopActivity) {
            if (eventInfos != null && eventInfos.size() > 0) {
                ((BusStopActivity) getActivity()).showLoading();
            } else {
                ((BusStopActivity) getActivity()).hideLoading();
            }

        }

        // Requests an ad 2 s later when this layout's slot is empty. The request is posted through
        // eventsList, so loadAds runs on the main thread. Layouts without the slot defer to the
        // host's flAdView banner when that is still empty.
        if (adContainer != null && adContainer.getChildCount() == 0) {
            eventsList.postDelayed(this::loadAds, TimeUnit.SECONDS.toMillis(2));
        } else if (adContainer == null && getActivity() != null && getActivity() instanceof BaseMapConnection) {
            FrameLayout adContainer = getActivity().findViewById(R.id.flAdView);
            if (adContainer != null && adContainer.getChildCount() == 0) {
                ((BaseMapConnection) getActivity()).loadAds(true);
            }

        }

    }

    /**
     * The offline notice appears only when the device has no network and no live rows are loaded.
     * Stale rows therefore suppress it.
     */
    private void updateNoInternetText() {
        if (getContext() != null && !TransitUtils.isNetworkAvailable(getContext()) && (eventInfos == null || (eventInfos != null && eventInfos.size() == 0))) {
            noInternetText.setVisibility(View.VISIBLE);
        } else {
            noInternetText.setVisibility(View.GONE);
        }
    }

    /**
     * Removes both the recent entry and the favourite entry for this stop, each keyed by
     * mLocation_id plus mNapTanId.
     */
    private void clearRecents() {
        favouritesStore.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_RECENT);
        favouritesStore.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);

    }

    /**
     * Rebuilds the on-screen lists from the unfiltered ones. An empty id list means no route is
     * selected, so everything passes. Otherwise ids are matched case-insensitively in nested
     * loops. If ids ["25","N25"] are selected and the live events are 25, 73, 25, then eventInfos
     * gets both 25 rows. Repeated ids add a row once per repeat.
     */
    private void filterEvents() {
        eventInfos.clear();
        liveCombined.clear();
        List<String> selectedTimeTabledIds = getTimeTableIds(locationInfo.mLocation_id, locationInfo.mNapTanId);
        if (selectedTimeTabledIds.size() > 0) {
            for (int i = 0; i < liveEvents.size(); i++) {
                for (int j = 0; j < selectedTimeTabledIds.size(); j++) {
                    if (liveEvents.get(i).mEventid.equalsIgnoreCase(selectedTimeTabledIds.get(j))) {
                        eventInfos.add(liveEvents.get(i));
                    }
                }
            }
            for (int i = 0; i < liveCombinedEvents.size(); i++) {
                for (int j = 0; j < selectedTimeTabledIds.size(); j++) {
                    if (liveCombinedEvents.get(i).mEventid.equalsIgnoreCase(selectedTimeTabledIds.get(j))) {
                        liveCombined.add(liveCombinedEvents.get(i));
                    }
                }
            }

        } else {
            eventInfos.addAll(liveEvents);
            liveCombined.addAll(liveCombinedEvents);
        }
        Logger.debug("ei", "size ALL : " + liveEvents.size());
        Logger.debug("ei", "size : " + eventInfos.size());
        // "Show all" is offered whenever the filter dropped at least one live row. Only the
        // EventInfo list sizes are compared.
        showAllLayout.setVisibility(eventInfos.size() == liveEvents.size() ? View.GONE : View.VISIBLE);
    }

    /**
     * The bundle must hold "location_info", because mText is read right away. Routes are seeded
     * from it by id only, so their other fields stay unset until a routes result replaces them.
     */
    private void readArguments(Bundle bundle) {
        isFavouriteRoute = bundle.getBoolean("i_f_f_r");
        locationInfo = bundle.getParcelable("location_info");
        eventInfos = new ArrayList<>();
        if (locationInfo.mText != null) {
            routes.clear();
            for (Route route : locationInfo.mText) {
                routes.add(new Route(route.id));
            }
        }

    }

    /**
     * Case-insensitive linear search by lineId. Returns null when routeLines is unset, empty or
     * has no match.
     */
    private RouteLine findRouteLine(String routeId) {
        if (routeLines != null && routeLines.size() > 0) {
            for (int i = 0; i < routeLines.size(); i++) {
                if (routeLines.get(i).lineId.equalsIgnoreCase(routeId)) {
                    return routeLines.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Shows the route progress bar and then settles the timetable area. When "hide_tt" is set,
     * only the routes card is shown. When routes are empty and the source is "tfl", RoutesTask
     * fetches them, and its onPostExecute hides the bar. When routes already exist, they are shown
     * at once.
     */
    private void loadTimeTable(String id) {
        setRouteProgress(View.VISIBLE);
        if (!prefs2.getBoolean("hide_tt", false)) {
            if (routes.size() == 0) {
                if (!TextUtils.isEmpty(locationInfo.src) && locationInfo.src.equalsIgnoreCase("tfl")) {
                    new RoutesTask(new WeakReference<>(this), id).executeInParallel();
                }
            } else {
                timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
                noDataLayout.setVisibility(View.GONE);
                setRouteProgress(View.GONE);
                timeTableRoutesCard.setVisibility(View.VISIBLE);
            }
        } else {
            noDataLayout.setVisibility(View.GONE);
            timeTableLayout.setVisibility(View.GONE);
            setRouteProgress(View.GONE);
            timeTableRoutesCard.setVisibility(View.VISIBLE);
        }
    }

    private ArrayList<RouteLine> routeLines;

    /**
     * Route lines come from the host. Hosts other than MainActivityVersion4 yield an empty list.
     */
    private ArrayList<RouteLine> getRouteLines() {
        if (getActivity() instanceof MainActivityVersion4) {
            return ((MainActivityVersion4) getActivity()).getRouteLines();
        }
        return new ArrayList<>();
    }

    /**
     * Never null: a missing host or a null answer becomes an empty list, which filterEvents treats
     * as "no filter".
     */
    @NonNull
    private List<String> getTimeTableIds(String locationId, String napTanId) {
        List<String> timeTableIds = null;
        if (getActivity() instanceof MainActivityVersion4) {
            timeTableIds = ((MainActivityVersion4) getActivity()).getRouteNames(locationId, napTanId);
        }
        if (timeTableIds == null) {
            timeTableIds = new ArrayList<>();
        }
        return timeTableIds;
    }

    /**
     * Outside MainActivityVersion4 the filter is the "All" string, which updateNoBusesMessage
     * compares case-insensitively.
     */
    private String getRouteFilter() {
        if (getActivity() instanceof MainActivityVersion4) {
            return ((MainActivityVersion4) getActivity()).getSelectedRouteName();
        }
        return getString(R.string.all);
    }

    /**
     * For a favourite TfL stop, looks up nearby stops first so that onNearestResult can show
     * alternatives. Otherwise it shows the no-buses message immediately. Nothing happens while the
     * fragment has no context.
     */
    private void loadRoutes(LocationInfo locationInfo) {
        if (getContext() != null) {
            if (isFavouriteRoute && locationInfo.isTfL()) {
                new NearestStopTask(getContext(), locationInfo.mNapTanId, "tfl", "tfl", this::onNearestResult).executeInParallel();
            } else {
                timeTableLayout.setVisibility(locationInfo.isTfL() ? View.VISIBLE : View.GONE);
                updateNoBusesMessage();
            }
        }

    }

    /**
     * English locale keeps the digits Latin in every app language. The 12-hour pattern has no
     * am/pm marker, so 14:05 is shown as "2:05".
     */
    private void updateLastRefresh() {
        if (isAdded()) {
            String timeNow = DateFormat.is24HourFormat(getContext())
                    ? new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date())
                    : new SimpleDateFormat("h:mm", Locale.ENGLISH).format(new Date());

            String time = getString(R.string.last_refresh, timeNow);
            lastRefreshText.setText(time);
        }
    }

    /**
     * Closes any popup the current list adapter has open before a timer-driven reload replaces
     * that adapter.
     */
    private void refreshAdapter() {
        RecyclerView.Adapter<?> adapter = eventsList.getAdapter();
        if (adapter != null) {

            if (adapter instanceof CombinedEventAdapter) {
                ((CombinedEventAdapter) adapter).dismissPopup();
            } else if (adapter instanceof EventListAdapter) {
                ((EventListAdapter) adapter).dismissPopup();
            }
        }
    }

    private ItemClickListener2 itemClickListener;

    /**
     * Reads locationInfo, so it must run after readArguments. The list's parent must use
     * FrameLayout.LayoutParams, or the cast fails.
     */
    private void initViews(View view) {

        adContainer = view.findViewById(R.id.flAd300x250);

        LinearLayout llMainList = view.findViewById(R.id.ll_main_list);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llMainList.getLayoutParams();
        // The list's top margin is 120dp when hideMap is set and 70dp otherwise.
        layoutParams.setMargins(0, (int) getResources().getDimension(hideMap ? R.dimen.dp120 : R.dimen.dp70), 0, 0);
        llMainList.setLayoutParams(layoutParams);

        TextView strLiveTimes = view.findViewById(R.id.txtLiveTimes);
        strLiveTimes.setText(locationInfo.isMbt() ? R.string.arrival_times : R.string.live_times);

        alternativesLayout = view.findViewById(R.id.llAlternatives);

        LinearLayout llNearby = view.findViewById(R.id.llNearby);
        llNearby.setOnClickListener((View view2) -> onNearbyClick(view2));

        LinearLayout llDelete = view.findViewById(R.id.llDelete);
        llDelete.setOnClickListener((View view2) -> onDeleteClick(view2));

        swipeRefresh = view.findViewById(R.id.srlRefresh);
        swipeRefresh.setColorSchemeResources(R.color.red_light);
        // Pricing stops cannot be pulled to refresh, and onSwipeRefresh checks the same flag
        // again.
        if (locationInfo.isPricingAPI()) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        noDataLayout = view.findViewById(R.id.llNoData);
        timeTableRoutesCard = view.findViewById(R.id.cvTimeTableRoutes);
        TextView txtNoDataMsg = view.findViewById(R.id.txtNoDataMsg);
        txtNoDataMsg.setText(R.string.no_data_tt_msg);
        ttLoadingBar = view.findViewById(R.id.pbTTLoading);

        LinearLayout llTapToRetry = view.findViewById(R.id.llTapToRetry);
        llTapToRetry.setOnClickListener((View view2) -> onRetryClick(view2));
        timeTabledLayout = view.findViewById(R.id.llTimeTabledArrivals);
        timeTabledRecycler = view.findViewById(R.id.rvTimeTabledArrivals);
        timeTabledRecycler.setNestedScrollingEnabled(false);
        timeTabledRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        timeTableLayout = view.findViewById(R.id.llTimeTable);
        routesRecycler = view.findViewById(R.id.rvTimeTableRoutes);
        // Timetable routes are laid out four per row. The adapter shares the routes list described
        // above.
        routesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4));
        routesAdapter = new RouteTimeTableAdapter(getContext(), routes, AppSettings.isNewAppLayout(context));
        routesAdapter.setClickListener((View view2) -> onRouteItemClick(view2));
        routesRecycler.setAdapter(routesAdapter);

        noBusesTitle = view.findViewById(R.id.txtNoBusesTitle);
        noBusesMsg = view.findViewById(R.id.txtNoBusesMsg);

        noBusesLayout = view.findViewById(R.id.llNoBuses);
        noBusesLayout.setOnClickListener((View view2) -> onNoBusesClick(view2));
        LinearLayout llDis = view.findViewById(R.id.llDis);
        llDis.setOnClickListener((View view2) -> onDisruptionToggle(view2));
        disruptionMsgsLayout = view.findViewById(R.id.llDisMsgs);
        favouritesStore = new StopHistoryStore();
        progressWheel = view.findViewById(R.id.pwTimer);
        progressWheel.setOnClickListener((View view2) -> onWheelClick(view2));
        progressBar = view.findViewById(R.id.last_refresh_progresh_bar);
        lastRefreshText = view.findViewById(R.id.txt_last_refresh);
        serviceMessageText = view.findViewById(R.id.txt_serviceMessage);
        noInternetText = view.findViewById(R.id.txtNoInternet);
        updateNoInternetText();
        showAllLayout = view.findViewById(R.id.llShowAll);
        showAllLayout.setOnClickListener((View view2) -> onShowAllClick(view2));
        eventsList = view.findViewById(R.id.elvList);
        eventsList.setNestedScrollingEnabled(false);
        // All list adapters share this listener. It routes taps to handleEventClick with whichever
        // lists are current.
        itemClickListener = (View view2) -> onChildClick(view2);
        // 41000 ms with a tick every 1000 ms. RefreshCountdownTimer's tick maths assumes the same
        // 41000 total.
        refreshTimer = new RefreshCountdownTimer(41000, 1000);
    }

    /**
     * Counts the ad as visible when at least 125dp lies between the top of the ad slot and the
     * bottom of the screen. For example, a 2000px screen at density 2.75 needs 343.75px, so an ad
     * top at y=1800 leaves 200px and returns false. API levels above 29 take the screen height
     * from TransitUtils; older ones use the display metrics.
     */
    private boolean isAdVisible() {
        //if ad block is visible on screen return true
        int[] adLocationPx = new int[2];
        adContainer.getLocationInWindow(adLocationPx);
        Logger.debug("locationPX", "location px window : " + adLocationPx[1]);
        if (getActivity() != null && getContext() != null) {
            if (Build.VERSION.SDK_INT > 29) {
                if (TransitUtils.getScreenHeight(getActivity()) - adLocationPx[1] >= TransitUtils.dpToPxFloat(getContext(), 125)) {
                    return true;
                } else {
                    return false;
                }
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            if (displayMetrics.heightPixels - adLocationPx[1] >= TransitUtils.dpToPxFloat(getContext(), 125)) {
                return true;
            } else {
                return false;
            }
        }
        return false;

    }

    /**
     * Alternatives are shown only when the lookup succeeded, found zero stops, and the stop is a
     * favourite from the "tfl" source. A null result, an error or any stops found fall back to the
     * no-buses message.
     */
    private void onNearestResult(NearestAPIRes nearestAPIRes) {
        if (isAdded()) {
            if ((nearestAPIRes != null && nearestAPIRes.arrLocationInfos.size() == 0 && !nearestAPIRes.isError) && isFavouriteRoute && "tfl".equalsIgnoreCase(locationInfo.src)) {
                showAlternatives();
            } else {
                updateNoBusesMessage();
            }

        }
    }


    private AllRoutes allRoutes;

    /**
     * Clears the host's route filter label, hides this button, resets the map and loads fresh
     * data. filterEvents then sees no selected ids and shows every row.
     */
    private void onShowAllClick(View view) {
        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).resetAllLabel();
        }

        view.setVisibility(View.GONE);
        refreshMainActivity();
        loadData();
    }

    /**
     * The favourite state is read before clearRecents removes it, so the listener receives the
     * state as it was before deletion.
     */
    private void onNearbyClick(View view) {
        if (isAdded()) {
            if (getActivity() != null) {
                listener.onNearbyRequested(locationInfo, isFavourite());
                clearRecents();
            }
        }
    }

    /**
     * Forgets the stop and closes it. In dual-pane mode the whole back stack is popped, because a
     * null name with POP_BACK_STACK_INCLUSIVE clears every entry. Otherwise the activity is
     * finished.
     */
    private void onDeleteClick(View view) {
        if (isAdded()) {
            if (getActivity() != null) {
                clearRecents();
                if (isDualPane2) {
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    private void onSwipeRefresh() {
        if (!locationInfo.isPricingAPI()) {
            setRefreshingAsync(true);
            loadData();
        }
    }

    /**
     * Posting to the view queues the spinner change on the main thread, so callers on either
     * thread can use it.
     */
    private void setRefreshingAsync(boolean b) {
        swipeRefresh.post(() -> setRefreshingState(b));
    }

    private void onRetryClick(View view) {
        noDataLayout.setVisibility(View.GONE);
        loadTimeTable(locationInfo.mNapTanId);
    }

    /**
     * Opens the timetable for the tapped route, passing the stop's mNapTanId, display name, mSPI
     * and subtitle as extras.
     */
    private void onRouteItemClick(View view) {
        int pos = routesRecycler.getChildAdapterPosition(view);
        Route route = routesAdapter.getRoute(pos);
        Intent intent = new Intent(getContext(), TimeTableActivityV2.class);
        intent.putExtra("route", route);
        intent.putExtra("nap_tan_id", locationInfo.mNapTanId);
        intent.putExtra("location", TransitUtils.getLocationDisplayName(locationInfo));
        intent.putExtra("spi", locationInfo.mSPI);
        intent.putExtra("sub_title", locationInfo.mSubtitle);
        startActivity(intent);
    }

    /**
     * Only stops whose source is empty or "tfl" open their stop web page. The transition animation
     * is suppressed by passing 0, 0.
     */
    private void onNoBusesClick(View view) {
        if (getActivity() != null && (TextUtils.isEmpty(locationInfo.src) || locationInfo.src.equalsIgnoreCase("tfl"))) {
            String url = StopPageUrls.stopPageUrl(locationInfo.mNapTanId, locationInfo.mLocation_name);
            Intent intent = new Intent(getActivity(), BrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Switches between the one-line ticker and an expanded list that has one row per disruption.
     * The rows are inflated again on each expand. "Information" disruptions get the info icon and
     * every other type gets the mike icon.
     */
    private void onDisruptionToggle(View view) {
        if (serviceMessageText.getVisibility() == View.VISIBLE) {
            serviceMessageText.setVisibility(View.GONE);
            disruptionMsgsLayout.setVisibility(View.VISIBLE);

            disruptionMsgsLayout.removeAllViews();
            for (int i = 0; i < disruptions.size(); i++) {
                DisruptionV2 disruptionV2 = disruptions.get(i);
                View disView = LayoutInflater.from(getContext()).inflate(R.layout.item_dis_msg, disruptionMsgsLayout, false);
                TextView textView = disView.findViewById(R.id.txtDisMsg);
                textView.setText(TransitUtils.getCrowdingPrefix(disruptionV2) + disruptionV2.description);
                ImageView imageView = disView.findViewById(R.id.imgDis);
                if (disruptionV2.type.equalsIgnoreCase("Information")) {
                    imageView.setImageResource(R.drawable.ic_info);
                } else {
                    imageView.setImageResource(R.drawable.ic_mike);
                }
                disruptionMsgsLayout.addView(disView);
            }
        } else {
            serviceMessageText.setVisibility(View.VISIBLE);
            disruptionMsgsLayout.removeAllViews();
            disruptionMsgsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A tap on the countdown wheel forces an immediate reload, except on pricing stops.
     */
    private void onWheelClick(View view) {
        if (!locationInfo.isPricingAPI()) {
            setRefreshingAsync(true);
            reload(true);
        }
    }


    /**
     * Timer-driven calls pass isClick false and so always reload, including on pricing stops. Taps
     * reload only on other stops. The view preference is reread here, so a change made in settings
     * takes effect on the next cycle.
     */
    public void reload(boolean isClick) {
        if (!locationInfo.isPricingAPI() || !isClick) {
            oldTimesView = prefs2.getBoolean("old_times_view", false);
            eventInfos.clear();
            refreshTimer.cancel();
            loadData();
        }
    }

    private void setRefreshingState(boolean b) {
        swipeRefresh.setRefreshing(b);
    }


    private void setRouteProgress(int visibility) {
        ttLoadingBar.setVisibility(visibility);
    }

    /**
     * Inflates the medium native template without a parent and then finds the ad view inside it,
     * with a white background style. Failures are reported to Crashlytics rather than thrown.
     */
    private void showNativeAd(NativeAd nativeAd) {
        try {
            if (isAdded() && getActivity() != null) {
                @SuppressLint("InflateParams") NativeAdView adView = (NativeAdView) getLayoutInflater()
                        .inflate(R.layout.gnt_medium_template_view, null).findViewById(R.id.native_ad_view);
                AdStyle styles = new AdStyle.AdStyleBuilder()
                        .withBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.white)))
                        .build();
                TemplateView template = adView.findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    private void showManagerAd(AdManagerAdView adView) {
        try {
            if (isAdded() && getActivity() != null) {
                // A view can have only one parent, so a banner still attached elsewhere is
                // detached before being added to the slot.
                if (adView.getParent() != null) {
                    ((ViewGroup) (adView.getParent())).removeView(adView);
                }
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills the 300x250 slot. Premium users get no slot. Without providers, or when the slot would
     * not be visible enough, the slot is hidden and the host's banner is used instead. Only the
     * first provider entry is used. With bn == 1, an AdLoader accepts either a native ad or a
     * medium rectangle banner. Any other bn value creates a plain banner view.
     */
    private void loadAds() {
        if (!AppSettings.hasPremium(context) && getActivity() != null && isAdded()) {
            ArrayList<AdProviderDetails> adProviderDetails = AppSettings.getAdProviders(getContext(), WFData.WFDataType.MPU_BANNER);
            if (adProviderDetails.size() > 0) {
                if (adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                // isAdVisible measures the slot's position on screen, so the slot is made VISIBLE
                // first.
                if (adContainer != null && !isAdVisible()) {
                    if (getActivity() != null && getActivity() instanceof BaseMapConnection) {
                        ((BaseMapConnection) getActivity()).loadAds(true);
                    }

                    if (adContainer != null) {
                        adContainer.setVisibility(View.GONE);
                    }
                } else {
                    if (adProviderDetails.get(0).bn == 1) {
                        AdLoader adLoader = new AdLoader.Builder(context, adProviderDetails.get(0).adu)
                                .forNativeAd(this::showNativeAd).forAdManagerAdView(this::showManagerAd, AdSize.MEDIUM_RECTANGLE)
                                .withAdListener(new AdListener() {
                                    // A failed load hides the slot and falls back to the host's
                                    // banner, provided the fragment is still attached.
                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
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
                                        new AdManagerAdViewOptions.Builder()
                                                .build()
                                )
                                .build();

                        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();
                        try {
                            // kv holds a JSON object whose key/value pairs become custom
                            // targeting. For example, {"k":"v"} adds key "k" with value "v".
                            // Malformed JSON is printed and the ad loads without targeting.
                            if (!TextUtils.isEmpty(adProviderDetails.get(0).kv)) {
                                JSONObject keyValues = new JSONObject(adProviderDetails.get(0).kv);
                                Iterator<String> keys = keyValues.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    adRequestBuilder.addCustomTargeting(key, keyValues.getString(key));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        adLoader.loadAd(adRequestBuilder.build());
                    } else {
                        AdManagerAdView adView = new AdManagerAdView(context);
                        adView.setAdUnitId(adProviderDetails.get(0).adu);
                        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                        if (getActivity() != null) {
                            adView.setAdSizes(AdsHelper.getAdSize(getActivity()), AdSize.MEDIUM_RECTANGLE);
                        }
                        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE, new AdSize(300, 250));
                        adView.loadAd(builder.build());

                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                if (isAdded() && getActivity() != null) {
                                    adContainer.setVisibility(View.GONE);
                                    if (getActivity() != null && getActivity() instanceof BaseMapConnection) {
                                        ((BaseMapConnection) getActivity()).loadAds(true);
                                    }
                                }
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
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Toggles this stop's favourite state and updates the star when a button is passed. On
     * removal, a snackbar offers undo, which performs a click on the same button. On adding, the
     * host logs an "addfavourite" event, but only when both coordinates are present, because they
     * are parsed as doubles. Either way the new favourites list is sent to the wearable nodes.
     */
    public void onFavouriteClick(AppCompatImageView imageButton) {
        dismissSnackbar();
        // A new store is created here, so the lookup below uses a fresh instance rather than the
        // one from initViews.
        favouritesStore = new StopHistoryStore();
        if (favouritesStore.isLocationSaved(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV)) {
            snackbar = Snackbar.make(timeTableLayout, getResources().getString(R.string.favourites_removed), Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, view11 -> onUndoClick(imageButton, view11));
            TransitUtils.styleSnackbarAction(getContext(), snackbar);
            snackbar.show();
            favouritesStore.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);

            if (imageButton != null) {
                imageButton.setImageResource(R.drawable.ic_star_not_favourite);
            }

        } else {
            favouritesStore.addLocation(locationInfo, StopType.BUS_STOP_FAV);
            if (imageButton != null) {
                imageButton.setImageResource(R.drawable.ic_star);
            }
            snackbar = Snackbar.make(timeTableLayout, getResources().getString(R.string.favourites_added), Snackbar.LENGTH_LONG);
            snackbar.show();
            if (isAdded() && getActivity() instanceof BaseMapConnection) {
                if (!TextUtils.isEmpty(locationInfo.mLatitude) && !TextUtils.isEmpty(locationInfo.mLongitude)) {
                    ((BaseMapConnection) getActivity()).reportLocationEvent("addfavourite", locationInfo.mLocation_id, locationInfo.mNapTanId, locationInfo.mLocation_name, "Busstop", locationInfo.mLastAccessedAt, Double.parseDouble(locationInfo.mLatitude), Double.parseDouble(locationInfo.mLongitude));
                }
            }
        }
        new FavouriteSyncThread().start();
    }

    /**
     * Needs a non-null button, because the undo works by clicking it again.
     */
    private static void onUndoClick(AppCompatImageView imageButton, View view2) {
        imageButton.performClick();
    }

    /**
     * Sends the favourites JSON to every connected wearable node. Tasks.await blocks, which is why
     * this runs on its own thread. The node ids are collected into a set, so each node receives
     * one message. Any failure, including a detached fragment, is printed and the sync is dropped.
     */
    private class FavouriteSyncThread extends Thread {
        String path = "/pathadd_favourite";
        String payload;

        @Override
        public void run() {
            try {
                payload = payloadBuilder.getFavoritesJson().toString();
                if (getContext() != null) {

                    HashSet<String> connectedNodes = new HashSet<String>();
                    List<Node> nodes = Tasks.await(
                            Wearable.getNodeClient(getContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        connectedNodes.add(node.getId());
                    }


                    //Synchronise
                    for (String nodeId : connectedNodes) {
                        Integer result = Tasks.await(
                                Wearable.getMessageClient(getContext())
                                        .sendMessage(nodeId, path, payload.getBytes()));
                        Logger.verbose("Data", "Message sent: " + result);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean isFavourite() {
        return favouritesStore.isLocationSaved(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);
    }

    /**
     * Opens the picker only when a last known location and both stop coordinates exist; otherwise
     * nothing happens. The stop coordinates are parsed from strings.
     */
    public void onLocationClick() {
        if (getContext() != null && TransitUtils.isLocationEnabled(getContext())) {
            // The timer is cancelled whenever location services are on, even if the picker cannot
            // open, so no reload happens until the next resume or refresh.
            refreshTimer.cancel();
            if (getActivity() != null && DorteNex.getInstance(getActivity()).getLastLocation() != null
                    && !TextUtils.isEmpty(locationInfo.mLatitude) && !TextUtils.isEmpty(locationInfo.mLongitude)) {
                Location currentLocation = DorteNex.getInstance(getActivity()).getLastLocation();
                LatLng mMyLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                LatLng mStopLocation = new LatLng(Double.parseDouble(locationInfo.mLatitude), Double.parseDouble(locationInfo.mLongitude));
                PickFromMapLauncher.openPickFromMap(getActivity(), mMyLocation, mStopLocation, TransitUtils.getLocationDisplayName(locationInfo));
            }
        } else {
            // With location services off, only a short snackbar is shown.
            Snackbar.make(timeTableLayout, getString(R.string.location_services_error), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing while offline. Online, it resets the live lists and installs empty adapters so
     * that old rows disappear at once. It then queues the data load and the route load. Each call
     * gets a new layout manager.
     */
    public void loadData() {
        try {
            if (TflApi.isNetworkAvailable(getActivity())) {
                eventInfos.clear();
                liveCombined.clear();
                eventsList.setLayoutManager(new LinearLayoutManager(getContext()));
                if (oldTimesView) {
                    EventListAdapter adapter = new EventListAdapter(getActivity(), swipeRefresh, eventInfos, locationInfo);
                    adapter.setClickListener(itemClickListener);
                    eventsList.setAdapter(adapter);
                } else {
                    CombinedEventAdapter itemListDataAdapter = new CombinedEventAdapter(getActivity(), swipeRefresh, liveCombined, locationInfo, AppSettings.isNewAppLayout(context));
                    itemListDataAdapter.setClickListener(itemClickListener);
                    eventsList.setAdapter(itemListDataAdapter);
                }
                eventsList.setNestedScrollingEnabled(false);
                if (isAdded()) {
                    // Order matters on the single-thread executor: times are fetched before
                    // routes.
                    executor.execute(new DataLoader());
                    executor.execute(new RoutesLoader());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setRefreshingAsync(false);
        }

    }

    private void onChildClick(View view) {
        handleEventClick(view, eventsList, locationInfo, eventInfos, liveCombined, allRoutes, callback, refreshTimer);
    }

    /**
     * These casts throw ClassCastException if the host lacks either interface, so a new host must
     * implement both.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        callback = (BusRouteListener) context;
        listener = (NearbyActionListener) context;
        payloadBuilder = new LocationJsonExporter();

    }

    /**
     * prefs2 is only assigned when an activity is present, but it is read on the next lines, so
     * this relies on the fragment being attached.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            prefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        isDualPane2 = getResources().getBoolean(R.bool.isDualPane);
        oldTimesView = prefs2.getBoolean("old_times_view", false);
        if (getArguments() != null) {
            // Arguments must be read before initViews, which dereferences locationInfo.
            readArguments(getArguments());
        }
        View view = inflater.inflate(R.layout.fragment_bus_time_without_map, container, false);
        eventInfos = new ArrayList<>();
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        // Stops the countdown so no reload fires while the fragment is paused.
        refreshTimer.cancel();

        super.onPause();
    }


    /**
     * Every resume triggers a full load of times and timetable. MainActivityVersion4 hosts also
     * show this stop on the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTimer.cancel();
        loadData();
        loadTimeTable(locationInfo.mNapTanId);
        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).showLocationStop(locationInfo);
        }
    }


    /**
     * Clearing the filtered lists on stop means a resume starts from empty lists until new data
     * arrives.
     */
    @Override
    public void onStop() {
        super.onStop();
        eventInfos.clear();
        liveCombined.clear();
    }

    /**
     * Initialises the Maps SDK; any failure is printed and ignored.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        try {
            if (getActivity() != null) {
                MapsInitializer.initialize(getActivity());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drives the refresh wheel and triggers reload when it runs out. The host cast happens when
     * the timer is built in initViews, so hosts without CountdownListener fail at that point.
     */
    public class RefreshCountdownTimer extends CountDownTimer {
        private final CountdownListener activity;

        RefreshCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            activity = (CountdownListener) getActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                progressWheel.setVisibility(View.VISIBLE);
                // elapsed share of the 41 second refresh cycle, in percent
                int value = (int) (100 - (100 * millisUntilFinished / 41000));
                progressWheel.setProgress(value);
                // With 20500 ms left, value is 100 - 2050000/41000 = 50 and seconds is 20. The int
                // cast applies before the division, which is correct at this range.
                int seconds = (int) millisUntilFinished / (1000);
                progressWheel.setText(String.valueOf(seconds));
            } catch (Exception ex) {
                this.cancel();
                ex.printStackTrace();
            }
        }

        /**
         * Shows the wheel as full, closes any open row popup, reloads with isClick false so that
         * every stop refreshes, and then tells the host the countdown finished.
         */
        @Override
        public void onFinish() {
            try {
                progressWheel.setProgress(100);
                progressWheel.setText("0");
                refreshAdapter();
                reload(false);
                activity.onCountdownFinished();
            } catch (Exception ex) {
                this.cancel();
                ex.printStackTrace();
            }

        }
    }

    /**
     * Fetches routes on the executor thread. It only runs while routeLines is null, so once lines
     * are stored, later loads skip it. Results are applied on the main thread and only reach a
     * MainActivityVersion4 host.
     */
    private class RoutesLoader implements Runnable {
        private void handleRoutes(AllRoutes allRoutes) {
            if (getActivity() instanceof MainActivityVersion4) {
                getActivity().runOnUiThread(() -> applyRoutes(allRoutes));
            }
        }

        /**
         * The host always receives the routes. The local grid is filled only when routes are still
         * empty, so routes seeded from the arguments are kept. routeLines is set only in that
         * case, so seeded stops fetch again on each load.
         */
        private void applyRoutes(AllRoutes allRoutes) {
            if (getActivity() instanceof MainActivityVersion4) {
                ((MainActivityVersion4) getActivity()).setAllRoutes(allRoutes, locationInfo);
                if (routes.size() == 0 && allRoutes.arRoutes != null) {
                    routes.addAll(allRoutes.arRoutes);
                    if (allRoutes.arRouteLine != null) {
                        routeLines = allRoutes.arRouteLine;
                    }
                    updateRoutes(new WeakReference<>(DorteNexFragment.this), allRoutes);
                }

            }
        }

        @Override
        public void run() {
            if (routeLines == null) {
                // "nb" stops fetch and parse the full routes payload. TfL stops only load route
                // lines, so the local grid gets no routes from this path.
                if (!TextUtils.isEmpty(locationInfo.src) && locationInfo.src.equalsIgnoreCase("nb")) {
                    String data = TflApi.fetchTextOrNull(getActivity(), BusApiUrls.routeLines(locationInfo.a, locationInfo.mNapTanId, locationInfo.src));
                    allRoutes = TflApi.parseAllRoutes(data);
                    handleRoutes(allRoutes);

                } else if (locationInfo.isTfL()) {
                    allRoutes = new AllRoutes();
                    allRoutes.arRouteLine = TflApi.loadRouteLines(getActivity(), BusApiUrls.stopRoutes(locationInfo.mNapTanId), locationInfo.mNapTanId);
                    handleRoutes(allRoutes);
                }
            }
        }
    }

    /**
     * Loads times on the executor thread and hands each outcome to the main thread. The loading
     * indicator comes first, then either an error or the data. Each callback checks isAdded, so
     * results for a detached fragment are dropped.
     */
    private class DataLoader implements Runnable {
        long startTime;

        /**
         * Replaces every list in place before filtering and redrawing. The timing report casts the
         * host to BaseMapConnection, and any exception here is printed so the refresh is not
         * interrupted.
         */
        private void onDataReady(DorteNexData data) {
            try {
                if (isAdded() && getActivity() != null) {
                    setRefreshingAsync(false);
                    disruptions.clear();
                    disruptions.addAll(data.arrDisMsgs);
                    liveEvents.clear();
                    liveEvents.addAll(data.getLiveTimes());
                    timeTabledEvents.clear();
                    timeTabledEvents.addAll(data.getTimeTabledTimes());
                    liveCombinedEvents.clear();
                    liveCombinedEvents.addAll(data.getLiveCombinedTimes());
                    timeTabledCombined.clear();
                    timeTabledCombined.addAll(data.getTimeTabledCombinedTimes());
                    filterEvents();
                    updateLiveView();
                    // The elapsed time runs from the start of run() to the moment the UI finishes
                    // updating, not just the network call.
                    long endTime = System.currentTimeMillis();
                    ((BaseMapConnection) getActivity()).reportDeviceEvent(data.arrEventInfos.size() > 0, BusApiUrls.elapsedSeconds(startTime, endTime), data.url, locationInfo.mNapTanId, locationInfo.mSPI, locationInfo.getMTextStr(), locationInfo.src);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Swaps the countdown wheel for the spinner; updateLiveView hides the spinner again.
         */
        private void showLoading() {
            if (isAdded()) {
                progressWheel.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        private void postData(DorteNexData dorteNexInfo) {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> onDataReady(dorteNexInfo));
            }
        }

        private void postLoading() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(this::showLoading);
            }
        }

        private void postError(String error) {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> showError(error));
            }
        }

        @Override
        public void run() {
            // Recorded before any network work so that the reported elapsed time covers the whole
            // load.
            startTime = System.currentTimeMillis();
            postLoading();
            DorteNexLoader dorteNexLoader = new DorteNexLoader(getActivity(), locationInfo, this::postError, this::postData);
            dorteNexLoader.loadTimes();
        }

        /**
         * The error text replaces the last-refresh label; the refresh spinner is left as it is.
         */
        private void showError(String error) {
            lastRefreshText.setText(error);
        }

    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    /**
     * Static, holding the fragment only weakly, so a pending fetch does not keep a destroyed
     * fragment alive. A null result leaves the route progress bar as it is.
     */
    private static class RoutesTask extends AsyncTaskRunner<AllRoutes> {
        private final WeakReference<DorteNexFragment> routesRef;
        private final String stopId;

        RoutesTask(WeakReference<DorteNexFragment> routesRef, String stopId) {
            this.routesRef = routesRef;
            this.stopId = stopId;
        }

        @Override
        protected AllRoutes doInBackground() {
            if (routesRef.get() != null) {
                // Runs on a background thread; the fragment is looked up again and skipped if it
                // has already been collected.
                return TflApi.getRoutesForStop(routesRef.get().getContext(), BusApiUrls.stopPointDetails(stopId), stopId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(AllRoutes allRoutes) {
            super.onPostExecute(allRoutes);
            if (routesRef.get() != null && allRoutes != null) {
                routesRef.get().setRouteProgress(View.GONE);
                routesRef.get().updateRoutes(routesRef, allRoutes);
            }

        }
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops the executor from taking new work; already queued loaders still run, and their
        // isAdded checks drop the results.
        executor.shutdown();
        super.onDestroy();
    }
}
