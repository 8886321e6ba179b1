/*
 * Shows the user's saved bus stops and tube lines as an expandable list of live arrivals. The list
 * refreshes on a 41-second countdown, and also on a swipe, a tap on the timer wheel, or a filter
 * change. refreshRoutes reloads and deduplicates the saved routes, applies the filter, and queues
 * one RouteLoader per displayed route on a four-thread pool. After a refresh, the first loader
 * fetches line statuses; each loader fetches arrivals only for an expanded route, then posts the
 * result to the UI thread. There loadRouteData matches events to saved routes, merges them and
 * fills the event maps that the active adapter reads. Edit mode swaps in maps that also carry
 * placeholder rows for saved routes with no live arrivals.
 */
package app.buslocation.map;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.pelrera.dortenex.BusJourneyActivity;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.ProgressWheel;

import app.ui.MyRoutesAdapter;
import app.ui.MyRoutesAdapter2;

import app.db.LocationTable;
import app.db.StopHistoryStore;

import app.dortenex.AppSettings;
import app.dortenex.DorteNexLoader;
import app.dortenex.Constants;
import app.dortenex.Logger;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import app.launchers.MainActivityLauncher;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.listeners.BusActionHandler;
import listeners.MapRefreshListener;

import org.jetbrains.annotations.NotNull;

import androidx.preference.PreferenceManager;

/**
 * Two adapters exist, and the "old_times_view" preference picks one. The old adapter shows one
 * child per EventInfo from eventsMap. The new one shows merged CombinedEventInfo rows from
 * combinedEventsMap. Each handler branches on oldTimesView to reach whichever adapter is live.
 */
public class MyBusesFragment extends BaseFragment implements BusActionHandler {

    /**
     * Plain string comparison, so "Platform 10" sorts before "Platform 2". Used only to order tube
     * events.
     */
    private static int comparePlatform(EventInfo lhs, EventInfo rhs) {
        return lhs.platformName.compareTo(rhs.platformName);
    }

    private void onAllFilterClick(View v) {
        setFilter(NearestStopsFragment.StopFilter.ALL);
    }

    private void onBusFilterClick(View v) {
        setFilter(NearestStopsFragment.StopFilter.BUS);
    }

    private void onTubeFilterClick(View v) {
        setFilter(NearestStopsFragment.StopFilter.TUBE);
    }

    /**
     * Created in bindViews. It is read for sibling routes and for the full saved list, and written
     * when a group is expanded or collapsed.
     */
    private LocationTable routeStore;
    /**
     * displayedRoutes is the very list handed to the adapters, so refreshRoutes clears and refills
     * it in place rather than replacing it. allRoutes holds the deduplicated saved routes before
     * the filter is applied.
     */
    private ArrayList<MyRoutes> displayedRoutes, allRoutes;
    /**
     * For each route, originalEventsMap holds only matched live events. rawEventsMap adds
     * placeholder rows for saved routes that had no match. eventsMap points at one of those two,
     * depending on showAll, and is the map the old adapter displays.
     */
    private HashMap<MyRoutes, ArrayList<EventInfo>> eventsMap, rawEventsMap, originalEventsMap;
    /**
     * The same three-way split as the per-event maps, but holding merged rows grouped by stop
     * place and event name; combinedEventsMap is what the new adapter displays.
     */
    private HashMap<MyRoutes, ArrayList<CombinedEventInfo>> combinedEventsMap, rawCombinedEventsMap, originalCombinedEventsMap;
    private ExpandableListView routesList;
    private ArrayList<StatusUpdate> serviceStatuses;
    private ProgressWheel timerWheel;
    private MapRefreshListener mapListener;
    /**
     * manualRefreshDisabled is only ever set to true, in loadDisplayedRoutes. When it is set,
     * swipe and timer taps no longer trigger a refresh.
     */
    private boolean oldTimesView, manualRefreshDisabled;
    private TextView hintText, lastRefreshText, noInternetText;
    private SwipeRefreshLayout swipeRefresh;
    private MyRoutesAdapter2 oldTimesAdapter;
    private MyRoutesAdapter newTimesAdapter;

    private LinearLayout tubeFilterLayout, busFilterLayout, allFilterLayout, filterLayout, lastRefreshLayout;
    /**
     * When true, rows come from the raw maps and the adapter is in edit mode. refreshRoutes copies
     * this value from the host activity's edit mode.
     */
    private boolean showAll = false;
    /**
     * Keyed by group position, not by route; each refresh sets it again from the routes' own
     * expansion flags.
     */
    private final SparseBooleanArray expandedGroups = new SparseBooleanArray();
    /**
     * Runs RouteLoader tasks, up to four at once. Its monitor also serialises the one-off status
     * fetch, and onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Selects which routes refreshRoutes copies from allRoutes into displayedRoutes.
     */
    private NearestStopsFragment.StopFilter filter = NearestStopsFragment.StopFilter.ALL;

    public boolean isShowingAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * The 12-hour pattern has no AM/PM marker, so 14:05 shows as "2:05", while the 24-hour pattern
     * shows "14:05". Skipped once the fragment is detached, because getString needs an attached
     * fragment.
     */
    private void showRefreshTime() {

        if (isAdded()) {
            String strTime2 = DateFormat.is24HourFormat(context) ? new SimpleDateFormat(
                    "HH:mm", Locale.ENGLISH).format(new Date())
                    : new SimpleDateFormat("h:mm", Locale.ENGLISH).format(new Date());
            lastRefreshText.setText(getString(R.string.last_refresh, strTime2));
        }
    }

    /**
     * Runs on the UI thread, posted by RouteLoader, and is synchronized on the fragment. It
     * filters the loaded events down to those matching this route or its sibling saved entries,
     * merges them and stores the results in all six maps.
     */
    private synchronized void loadRouteData(MyRoutes route, DorteNexData sourceData) {
        ArrayList<MyRoutes> myRoutes;
        // A bus route's siblings share both its location id and NaPTAN id; a tube route's siblings
        // share only its NaPTAN id. Each sibling is one saved event, such as a bus number, at the
        // same stop.
        if (route.isMyBus()) {
            myRoutes = routeStore.getRoutesByLocation(route.mLocation_id, route.mNapTanId);
        } else {
            myRoutes = routeStore.getRoutesByNapTanId(route.mNapTanId);
        }

        ArrayList<EventInfo> events, rawEvents;
        ArrayList<CombinedEventInfo> combinedEvents, rawCombinedEvents;
        events = new ArrayList<>();
        for (EventInfo info : sourceData.arrEventInfos) {
            boolean found = false;
            for (MyRoutes route1 : myRoutes) {
                // Bus events are kept when the event name matches a saved bus number. Tube events
                // are kept when the destination matches through matchesDestination. Matching runs
                // against every sibling, not just the route being loaded.
                if ((route1.isMyBus() && route1.mEventName.equalsIgnoreCase(
                        info.mEventname)) || (route1.isTubeLine() && matchesDestination(route1,
                        info))) {
                    found = true;
                    break;
                }
            }
            if (found) {

                // serviceStatuses is filled by the first RouteLoader of a refresh. A status whose
                // name equals the event name, such as a tube line, lends its severity text to that
                // event.
                if (route.isTubeLine() && serviceStatuses != null) {
                    for (StatusUpdate statusUpdate : serviceStatuses) {
                        if (statusUpdate.name.equalsIgnoreCase(info.mEventname)) {
                            info.serviceStatus = statusUpdate.statusSeverityDescription;
                            break;
                        }
                    }

                }

                events.add(info);
            }
        }

        if (route.isTubeLine()) {
            // Tube arrivals are grouped by platform name before merging, so the merged rows keep
            // platform order.
            Collections.sort(events, MyBusesFragment::comparePlatform);
        }

        combinedEvents = new ArrayList<>();
        CombinedEventInfo cInfo;
        boolean isFound;
        // Events with the same place and name collapse into one row that collects their
        // registration, detail time and real-time flag in parallel lists. For example, two "25"
        // arrivals at the same place, due in 3 and 9 minutes, become one row with two times. The
        // other fields come from the first event seen.
        for (EventInfo info : events) {
            isFound = false;
            for (int i = 0; i < combinedEvents.size(); i++) {
                cInfo = combinedEvents.get(i);
                if (cInfo.mEventplace.equalsIgnoreCase(info.mEventplace) &&
                        cInfo.mEventname.equalsIgnoreCase(info.mEventname)) {
                    isFound = true;
                    cInfo.mRegNumber.add(info.mRegNumber);
                    cInfo.mArrDetailText.add(info.mDetailTime);
                    cInfo.mArrIsRealTime.add(info.mIsRealTime);
                    combinedEvents.set(i, cInfo);
                    break;
                }

            }
            if (!isFound) {
                cInfo = new CombinedEventInfo();
                cInfo.mEventid = info.mEventid;
                cInfo.mEventname = info.mEventname;
                cInfo.mEventplace = info.mEventplace;

                cInfo.platformName = info.platformName;

                cInfo.destinationName = info.destinationName;
                cInfo.currentLocation = info.currentLocation;
                cInfo.serviceStatus = info.serviceStatus;
                cInfo.reliability = info.reliability;
                cInfo.serviceDiversion = info.serviceDiversion;
                cInfo.serviceDisruption = info.serviceDisruption;
                cInfo.globalDisruption = info.globalDisruption;
                cInfo.busStopDisruption = info.busStopDisruption;
                cInfo.isLiveTime = info.isLiveTime;

                cInfo.mRegNumber.add(info.mRegNumber);
                cInfo.mArrDetailText.add(info.mDetailTime);
                cInfo.mArrIsRealTime.add(info.mIsRealTime);

                combinedEvents.add(cInfo);
            }
        }
        route.isMyBusesLoaded = true;

        rawEvents = new ArrayList<>(events);
        rawCombinedEvents = new ArrayList<>(combinedEvents);
        // Adds a placeholder for each sibling route that no live event matches, so edit mode can
        // still list it and let it be removed. An empty saved place or destination acts as a
        // wildcard when matching.
        for (MyRoutes route1 : myRoutes) {
            boolean found = false;
            for (EventInfo info : events) {
                if (info.mEventname.equalsIgnoreCase(route1.mEventName)) {
                    if (TextUtils.isEmpty(route1.mEventPlace) || info.mEventplace.equalsIgnoreCase(
                            route1.mEventPlace)) {
                        if (TextUtils.isEmpty(route1.destinationName) || info.destinationName.equalsIgnoreCase(
                                route1.destinationName)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                EventInfo info = new EventInfo();
                info.mEventname = route1.mEventName;
                info.mEventplace = route1.mEventPlace;
                info.destinationName = "";
                info.platformName = "";
                // Placeholders carry empty destination and platform text and a fixed "Good
                // Service" status.
                info.serviceStatus = "Good Service";
                rawEvents.add(info);

                CombinedEventInfo info2 = new CombinedEventInfo();
                info2.mEventname = route1.mEventName;
                info2.mEventplace = route1.mEventPlace;
                info2.destinationName = "";
                info2.platformName = "";
                info2.serviceStatus = "Good Service";
                rawCombinedEvents.add(info2);
            }
        }

        // The maps are keyed by the MyRoutes object itself, so later lookups rely on MyRoutes
        // identity or equality.
        originalEventsMap.put(route, events);
        rawEventsMap.put(route, rawEvents);
        eventsMap.put(route, showAll ? rawEvents : events);

        originalCombinedEventsMap.put(route, combinedEvents);
        rawCombinedEventsMap.put(route, rawCombinedEvents);
        combinedEventsMap.put(route, showAll ? rawCombinedEvents : combinedEvents);

        // The countdown only restarts while the fragment is resumed and there is at least one
        // group to refresh.
        if (oldTimesView) {
            oldTimesAdapter.notifyDataSetChanged();
            if (isResumed() && oldTimesAdapter.getGroupCount() > 0) {
                restartTimer();
            }
        } else {
            newTimesAdapter.notifyDataSetChanged();
            if (isResumed() && newTimesAdapter.getGroupCount() > 0) {
                restartTimer();
            }
        }

        // Notifying the adapter can collapse groups in the list view, so the saved expansion state
        // is applied again afterwards.
        expandSavedGroups();
        hintText.setVisibility(displayedRoutes.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run after the route list and maps exist, because the adapter built here receives those
     * same objects. refreshRoutes later replaces this adapter.
     */
    private void bindViews(View view) {
        routeStore = new LocationTable();
        allFilterLayout = view.findViewById(R.id.llAll);
        allFilterLayout.setOnClickListener(this::onAllFilterClick);
        busFilterLayout = view.findViewById(R.id.llBuses);
        busFilterLayout.setOnClickListener(this::onBusFilterClick);
        tubeFilterLayout = view.findViewById(R.id.llTubes);
        tubeFilterLayout.setOnClickListener(this::onTubeFilterClick);
        filterLayout = view.findViewById(R.id.llFilter);
        lastRefreshLayout = view.findViewById(R.id.llLastRefresh);

        hintText = view.findViewById(R.id.txtHintToAddMyBuses);
        noInternetText = view.findViewById(R.id.txtNoInternet);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccentRed);
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        routesList = view.findViewById(R.id.elvYourBuses);
        routesList.setOnChildClickListener(this::onEventClick);
        routesList.setOnGroupClickListener(this::onGroupClick);

        if (oldTimesView) {
            oldTimesAdapter = new MyRoutesAdapter2(context, this, displayedRoutes, eventsMap, new MyRoutesAdapter2.RoutesListener() {
                @Override
                public void onDetailClick(int position) {
                    openRouteOnMap(position);
                }

                @Override
                public void onIndicatorClick(int position) {
                    toggleGroupExpanded(position);
                }
            });
            routesList.setAdapter(oldTimesAdapter);
        } else {
            newTimesAdapter = new MyRoutesAdapter(context, this, displayedRoutes, combinedEventsMap, new MyRoutesAdapter.GroupActionListener() {
                @Override
                public void onDetailClicked(int position) {
                    openRouteOnMap(position);
                }

                @Override
                public void onIndicatorClicked(int position) {
                    toggleGroupExpanded(position);
                }
            });
            routesList.setAdapter(newTimesAdapter);
        }

        lastRefreshText = view.findViewById(R.id.txtLastRefreshAt);
        timerWheel = view.findViewById(R.id.pwTimer);
        timerWheel.setOnClickListener(this::onTimerClick);
    }

    /**
     * True when the saved destination equals the event's destination or towards text, either in
     * full or by first word, ignoring case. For example, a saved "Ealing Broadway" matches an
     * event headed to "Ealing" because both start with "Ealing". A route without a destination
     * never matches.
     */
    private boolean matchesDestination(MyRoutes r, EventInfo info) {
        return r.destinationName != null && ((r.destinationName.equalsIgnoreCase(info.destinationName) || (info.destinationName != null && r.destinationName.split(" ")[0].equalsIgnoreCase(
                info.destinationName.split(" ")[0])) || (r.destinationName.equalsIgnoreCase(
                info.twrds) || (info.twrds != null && r.destinationName.split(
                " ")[0].equalsIgnoreCase(info.twrds.split(" ")[0])))));
    }

    /**
     * When refreshes are disabled, the spinner is stopped and swipe-to-refresh is switched off for
     * this view.
     */
    private void onSwipeRefresh() {
        if (!manualRefreshDisabled) {
            refreshRoutes();
        } else {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Always returns false, so the list does not treat the child click as consumed. Clicks are
     * ignored in edit mode and on tube rows. Tube rows do nothing beyond the two edit-mode checks.
     */
    private boolean onEventClick(ExpandableListView parent, View view, int groupPosition, int
            childPosition, long id) {

        EventInfo info = null;
        MyRoutes selectedRoute = null;
        if (oldTimesView) {
            if (oldTimesAdapter.isEditMode()) return false;
            info = oldTimesAdapter.getChild(groupPosition, childPosition);
            selectedRoute = oldTimesAdapter.getGroup(groupPosition);

        } else {
            if (newTimesAdapter.isEditMode()) return false;
            info = newTimesAdapter.getChild(groupPosition, childPosition).toEventInfo();
            selectedRoute = newTimesAdapter.getGroup(groupPosition);
        }

        if (selectedRoute.isMyBus()) {

            // Placeholder rows and rows without a time or real-time flag open nothing.
            if (TextUtils.isEmpty(info.mDetailTime.trim()) || TextUtils.isEmpty(
                    info.mIsRealTime.trim())) {
                return false;
            }
            // The clicked event's text form is saved under "curEvent" before any navigation.
            prefs.edit().putString("curEvent", info.toString()).apply();
            // Routes for which isMbt, isTfwm or isSDub is true stop after the event is saved.
            // Otherwise a single-pane layout opens the journey screen: either through the
            // new-layout host or through BusJourneyActivity. A dual-pane layout reopens the main
            // activity with the event, without a transition animation.
            if (!selectedRoute.isMbt() && !selectedRoute.isTfwm() && !selectedRoute.isSDub()) {
                if (!isDualPane) {
                    if (getActivity() != null) {
                        if (AppSettings.isNewAppLayout(getActivity())) {
                            if (getActivity() instanceof MainActivityVersion4) {
                                ((MainActivityVersion4) getActivity()).openJourney(null, null, new ArrayList<>(), selectedRoute.toLocationInfo());
                            }
                        } else {
                            BusJourneyActivity.start(getActivity(), null,
                                    null,
                                    info.getMRegNumber(), selectedRoute.toLocationInfo());
                        }
                    }
                } else {
                    TransitUtils.saveLastScreen(prefs,
                            Constants.mainActivityTag);
                    MainActivityLauncher.openMainActivityWithEvent(getActivity(), true, info,
                            null);
                    if (getActivity() != null) {
                        getActivity().overridePendingTransition(0, 0);
                    }

                }
            }
        }
        return false;
    }

    private void onTimerClick(View view) {
        if (!manualRefreshDisabled) {
            Toast.makeText(context, getString(R.string.refreshing), Toast.LENGTH_SHORT)
                    .show();
            refreshRoutes();
        }
    }

    /**
     * Returns true so the list does not expand or collapse the group itself; expansion changes
     * only through the adapter's indicator callback.
     */
    private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        openRouteOnMap(groupPosition);
        return true;
    }

    /**
     * The preference is read again here so the adapter chosen matches the current setting. The
     * stop or line is recorded in history as a favourite before the map is asked to show it. Any
     * exception, such as a stale position, is printed and ignored.
     */
    private void openRouteOnMap(int groupPosition) {
        try {

            MyRoutes route = null;
            boolean isBus = false;
            oldTimesView = prefs.getBoolean("old_times_view", false);
            if (oldTimesView) {
                route = oldTimesAdapter.getGroup(groupPosition);
                isBus = oldTimesAdapter.getGroup(groupPosition).isMyBus();
            } else {
                route = newTimesAdapter.getGroup(groupPosition);
                isBus = newTimesAdapter.getGroup(groupPosition).isMyBus();
            }

            if (isBus) {
                LocationInfo info = route.toLocationInfo();
                StopHistoryStore historyStore = new StopHistoryStore();
                historyStore.touchLocation(info.mLocation_id, StopType.BUS_STOP_FAV);
                mapListener.showBusStop(true, false, -1, info);
            } else {
                TubeLine tubeLine = route.toTubeLine();
                StopHistoryStore historyStore = new StopHistoryStore();
                historyStore.touchLocationByNaptan(tubeLine.id, StopType.TUBE_STOP_FAV);
                mapListener.showTubeLine(true, -1, tubeLine);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps three copies of the expansion state in step: the list view, expandedGroups and the
     * route's own flag, which the route store then persists. Expanding also queues a load, because
     * collapsed routes are loaded with empty data.
     */
    private void toggleGroupExpanded(int groupPosition) {
        if (routesList.isGroupExpanded(groupPosition)) {
            routesList.collapseGroup(groupPosition);
            expandedGroups.put(groupPosition, false);
            displayedRoutes.get(groupPosition).isExpanded = false;
            displayedRoutes.get(groupPosition).isMyBusesLoaded = false;
        } else {
            routesList.expandGroup(groupPosition);
            expandedGroups.put(groupPosition, true);
            displayedRoutes.get(groupPosition).isExpanded = true;
            displayedRoutes.get(groupPosition).isMyBusesLoaded = false;
            loadRouteEvents(displayedRoutes.get(groupPosition));
        }
        routeStore.updateRoute(displayedRoutes.get(groupPosition));
    }

    /**
     * Cancelling first makes the 41-second countdown start over from its full length.
     */
    private void restartTimer() {
        refreshTimer.cancel();
        refreshTimer.start();
    }

    /**
     * The selected filter tab gets the divider colour, using the night variant when night mode is
     * on, and the other two become transparent. A full refresh then rebuilds the displayed list.
     * Nothing happens while the fragment has no context.
     */
    private void setFilter(NearestStopsFragment.StopFilter stopFilter) {
        if (getContext() != null) {
            this.filter = stopFilter;
            if (stopFilter == NearestStopsFragment.StopFilter.ALL) {
                allFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        !AppSettings.isNmEnabled(getContext()) ? R.color.divider_color : R.color.divider_color_night_mode));
                busFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        android.R.color.transparent));
                tubeFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        android.R.color.transparent));
            } else if (stopFilter == NearestStopsFragment.StopFilter.BUS) {
                allFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        android.R.color.transparent));
                busFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        !AppSettings.isNmEnabled(getContext()) ? R.color.divider_color : R.color.divider_color_night_mode));
                tubeFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        android.R.color.transparent));
            } else {
                allFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        android.R.color.transparent));
                busFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        android.R.color.transparent));
                tubeFilterLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                        !AppSettings.isNmEnabled(getContext()) ? R.color.divider_color : R.color.divider_color_night_mode));
            }

            refreshRoutes();
        }
    }

    /**
     * Hides the route list while there is no network and shows the notice instead. Does nothing
     * before the views are bound.
     */
    private void updateNoInternetView() {
        if (noInternetText != null) {
            if (!TransitUtils.isNetworkAvailable(context)) {
                noInternetText.setVisibility(View.VISIBLE);
                routesList.setVisibility(View.GONE);
            } else {
                noInternetText.setVisibility(View.GONE);
                routesList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SparseBooleanArray.get returns false for positions never stored, so only positions marked
     * true are expanded.
     */
    private void expandSavedGroups() {
        if (oldTimesView) {
            for (int i = 0; i < oldTimesAdapter.getGroupCount(); i++) {
                if (expandedGroups.get(i)) {
                    routesList.expandGroup(i);
                }
            }
        } else {
            for (int i = 0; i < newTimesAdapter.getGroupCount(); i++) {
                if (expandedGroups.get(i)) {
                    routesList.expandGroup(i);
                }
            }
        }

    }

    /**
     * Besides returning routes, this also updates the refresh lock, the host's add button and the
     * last-refresh row from the unfiltered count.
     */
    private ArrayList<MyRoutes> loadDisplayedRoutes() {
        ArrayList<MyRoutes> rawRoutes = routeStore.getAllRoutes();
        for (int i = 0; i < rawRoutes.size(); i++) {
            if (rawRoutes.get(i).isManualRefreshDisabled()) {
                manualRefreshDisabled = true;
                break;
            }
        }
        if (getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).setAddButtonVisibility(rawRoutes.size() == 0 ? View.VISIBLE : View.GONE);
        }
        lastRefreshLayout.setVisibility(rawRoutes.size() > 0 ? View.VISIBLE : View.GONE);

        ArrayList<MyRoutes> filteredRoutes = new ArrayList<>();
        boolean isExist;
        // Keeps the first saved entry per stop, so sibling events share one group. A bus entry is
        // a duplicate if an earlier kept entry has the same location id or the same NaPTAN id. A
        // tube entry is a duplicate if the NaPTAN id matches.
        for (MyRoutes route : rawRoutes) {
            isExist = false;
            for (MyRoutes myRoute : filteredRoutes) {
                if (route.isMyBus() && ((!TextUtils.isEmpty(myRoute.mLocation_id) && myRoute.mLocation_id.equalsIgnoreCase(route.mLocation_id)) || (!TextUtils.isEmpty(myRoute.mNapTanId) && myRoute.mNapTanId.equalsIgnoreCase(route.mNapTanId)))) {
                    isExist = true;
                    break;
                } else if (route.isTubeLine() && (myRoute.mNapTanId != null && myRoute.mNapTanId.equalsIgnoreCase(route.mNapTanId))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                filteredRoutes.add(route);
            }
        }
        return filteredRoutes;
    }

    /**
     * Always tells connected wearables that the old times view is off ("0"), after starting a
     * refresh.
     */
    public void syncWithWearable() {
        refreshRoutes();
        WearSyncThread wearSyncThread = new WearSyncThread(false);
        wearSyncThread.start();
    }

    /**
     * The adapter is rebuilt on every call, so a changed "old_times_view" preference takes effect
     * without recreating the view. Expansion flags are copied from the routes before loads are
     * queued. serviceStatuses is cleared so the next loader fetches fresh statuses.
     */
    public synchronized void refreshRoutes() {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            this.setShowAll(((MainActivityVersion3) getActivity()).isEditMode());
        }
        oldTimesView = prefs.getBoolean("old_times_view", false);
        if (oldTimesView) {
            oldTimesAdapter = new MyRoutesAdapter2(context, this, displayedRoutes, eventsMap, new MyRoutesAdapter2.RoutesListener() {
                @Override
                public void onDetailClick(int position) {
                    openRouteOnMap(position);
                }

                @Override
                public void onIndicatorClick(int position) {
                    toggleGroupExpanded(position);
                }
            });
            routesList.setAdapter(oldTimesAdapter);
        } else {
            newTimesAdapter = new MyRoutesAdapter(context, this, displayedRoutes, combinedEventsMap, new MyRoutesAdapter.GroupActionListener() {
                @Override
                public void onDetailClicked(int position) {
                    openRouteOnMap(position);
                }

                @Override
                public void onIndicatorClicked(int position) {
                    toggleGroupExpanded(position);
                }
            });
            routesList.setAdapter(newTimesAdapter);
        }

        eventsMap.clear();
        allRoutes.clear();
        allRoutes.addAll(loadDisplayedRoutes());
        displayedRoutes.clear();

        // Any filter other than ALL or BUS keeps only tube lines.
        if (filter == NearestStopsFragment.StopFilter.ALL) {
            displayedRoutes.addAll(allRoutes);
        } else if (filter == NearestStopsFragment.StopFilter.BUS) {
            for (MyRoutes route : allRoutes) {
                if (route.isMyBus()) {
                    displayedRoutes.add(route);
                }
            }
        } else {
            for (MyRoutes route : allRoutes) {
                if (route.isTubeLine()) {
                    displayedRoutes.add(route);
                }
            }
        }

        // Each position takes the expansion flag stored on the route that now sits there.
        for (int i = 0; i < displayedRoutes.size(); i++) {
            expandedGroups.put(i, displayedRoutes.get(i).isExpanded);
        }
        if (oldTimesView) {
            oldTimesAdapter.setEditMode(showAll);
        } else {
            newTimesAdapter.setEditMode(showAll);
        }

        // Loads run on the executor, so the rows appear only later, when each loader posts back to
        // the UI thread.
        serviceStatuses = null;
        for (int i = 0; i < displayedRoutes.size(); i++) {
            loadRouteEvents(displayedRoutes.get(i));
        }

        // With no routes to show, nothing will post back to stop the swipe spinner, so it is
        // stopped here.
        boolean noFavouriteStopAvailable = displayedRoutes.size() == 0;
        hintText.setVisibility(noFavouriteStopAvailable ? View.VISIBLE : View.GONE);
        timerWheel.setVisibility(noFavouriteStopAvailable ? View.GONE : View.VISIBLE);
        if (noFavouriteStopAvailable) {
            swipeRefresh.setRefreshing(false);
        }
        updateNoInternetView();
    }

    /**
     * Swaps the contents of the displayed map rather than the map object, because the adapter
     * holds a reference to it. Only the map for the current view mode changes.
     */
    public void toggleShowAll() {
        if (!showAll) {
            showAll = true;

            if (oldTimesView) {
                eventsMap.clear();
                eventsMap.putAll(rawEventsMap);
                oldTimesAdapter.setEditMode(true);
            } else {
                combinedEventsMap.clear();
                combinedEventsMap.putAll(rawCombinedEventsMap);
                newTimesAdapter.setEditMode(true);
            }
        } else {
            showAll = false;

            if (oldTimesView) {
                eventsMap.clear();
                eventsMap.putAll(originalEventsMap);
                oldTimesAdapter.setEditMode(false);
            } else {
                combinedEventsMap.clear();
                combinedEventsMap.putAll(originalCombinedEventsMap);
                newTimesAdapter.setEditMode(false);
            }
        }

    }

    /**
     * eventPos indexes the displayed list. The same index is also removed from the original list
     * only when not in edit mode, because only then are the two lists the same. A route whose
     * displayed list becomes empty, or has none, is dropped from the list and the countdown is
     * cancelled.
     */
    @Override
    public void onEventRemoved(boolean isOldAdpter, int routePos, int eventPos) {
        if (isOldAdpter) {
            ArrayList<EventInfo> events = eventsMap.get(displayedRoutes.get(routePos));
            if (events != null && events.size() > eventPos) {
                events.remove(eventPos);
            }
            if (!showAll) {
                ArrayList<EventInfo> original = originalEventsMap.get(displayedRoutes.get(routePos));
                if (original != null && original.size() > eventPos) {
                    original.remove(eventPos);
                }
            }
            if (events == null || events.size() == 0) {
                displayedRoutes.remove(routePos);
                refreshTimer.cancel();
            }
            oldTimesAdapter.notifyDataSetChanged();
            // The empty-state UI depends on the route store's unique routes, not on the in-memory
            // list.
            if (routeStore.getUniqueRoutes().size() == 0) {
                lastRefreshLayout.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
                timerWheel.setVisibility(View.GONE);
                if (getActivity() instanceof MainActivityVersion3) {
                    ((MainActivityVersion3) getActivity()).setAddButtonVisibility(View.VISIBLE);
                }
            } else {
                timerWheel.setVisibility(View.VISIBLE);
            }
        } else {
            ArrayList<CombinedEventInfo> events = combinedEventsMap.get(displayedRoutes.get(routePos));
            if (events != null && events.size() > eventPos) {
                events.remove(eventPos);
            }
            if (!showAll) {
                ArrayList<CombinedEventInfo> original = originalCombinedEventsMap.get(displayedRoutes.get(routePos));
                if (original != null && original.size() > eventPos) {
                    original.remove(eventPos);
                }
            }
            if (events == null || events.size() == 0) {
                displayedRoutes.remove(routePos);
                refreshTimer.cancel();
            }
            newTimesAdapter.notifyDataSetChanged();
            if (routeStore.getUniqueRoutes().size() == 0) {
                lastRefreshLayout.setVisibility(View.GONE);
                timerWheel.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
                if (getActivity() instanceof MainActivityVersion3) {
                    ((MainActivityVersion3) getActivity()).setAddButtonVisibility(View.VISIBLE);
                }
            } else {
                timerWheel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counts down 41 seconds in one-second ticks. The wheel shows the elapsed share as a
     * percentage: with 20,500 ms left, 100 × 20,500 / 41,000 = 50, so progress is 100 − 50 = 50
     * and the text reads "20".
     */
    private final CountDownTimer refreshTimer = new CountDownTimer(41 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            int progress = (int) (100 * millisUntilFinished);
            try {
                progress = 100 - progress / (41 * 1000);
                timerWheel.setProgress(progress);
                int seconds = (int) millisUntilFinished / 1000;
                timerWheel.setText(String.valueOf(seconds));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The timer refreshes and restarts itself, so refreshes repeat every 41 seconds while the
        // fragment is attached.
        @Override
        public void onFinish() {
            if (isAdded()) {
                refreshRoutes();
                restartTimer();
            }
        }
    };

    /**
     * The host activity must implement MapRefreshListener, or the cast throws.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        mapListener = (MapRefreshListener) context;
    }

    /**
     * The collections are created before bindViews, which hands them to the adapter.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_buses, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        oldTimesView = prefs.getBoolean("old_times_view", false);
        displayedRoutes = new ArrayList<>();
        allRoutes = new ArrayList<>();
        eventsMap = new HashMap<>();
        rawEventsMap = new HashMap<>();
        originalEventsMap = new HashMap<>();
        combinedEventsMap = new HashMap<>();
        rawCombinedEventsMap = new HashMap<>();
        originalCombinedEventsMap = new HashMap<>();
        bindViews(view);
        if (getActivity() != null) {
            ((BaseMapConnection) getActivity()).setCurrentScreenName(getClass().getSimpleName());
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).setMyRoutesFragment(this);
        }
    }

    /**
     * Each resume reloads all routes. The countdown restarts once a load finishes with at least
     * one group.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshRoutes();
    }

    /**
     * Stops the countdown, so no timed refresh runs while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Stops the executor from taking new loads; tasks already queued may still run and check
     * isAdded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    private void stopTimer() {
        refreshTimer.cancel();
    }

    private void loadRouteEvents(MyRoutes route) {
        executor.execute(new RouteLoader(route));
    }

    /**
     * Tasks.await blocks and cannot run on the main thread, so sending happens on this thread.
     * Node ids go into a set before the payload is sent to each one. Any failure is only logged.
     */
    private class WearSyncThread extends Thread {
        String path = "/pathis_old_times";
        String payload;
        boolean oldTimesEnabled;

        WearSyncThread(boolean oldTimesEnabled) {
            this.oldTimesEnabled = oldTimesEnabled;
        }

        @Override
        public void run() {
            final Task<List<Node>> nodeListTask;
            try {
                if (getActivity() != null) {
                    payload = oldTimesEnabled ? "1" : "0";
                    nodeListTask = Wearable.getNodeClient(getActivity()).getConnectedNodes();
                    HashSet<String> nodes = new HashSet<>();
                    for (Node node : Tasks.await(nodeListTask)) {
                        nodes.add(node.getId());
                    }
                    for (String nodeId : nodes) {
                        Task<Integer> sendMessageTask = Wearable.getMessageClient(getActivity()).sendMessage(nodeId, path, payload.getBytes());
                        Logger.verbose("Data",
                                "Message sent: " + Tasks.await(sendMessageTask));
                    }
                }
            } catch (Exception e) {
                Logger.debug("Data", "Task failed: " + e);
            }
        }
    }

    /**
     * Each refresh or expansion queues a new loader for one route; startTime measures the load for
     * reporting.
     */
    private class RouteLoader implements Runnable {

        private final MyRoutes route;
        private long startTime;

        RouteLoader(MyRoutes route) {
            this.route = route;
        }

        @Override
        public void run() {
            if (isAdded()) {

                // Loaders lock on the executor so that only the first one after a refresh fetches
                // the line statuses; the others see the list already set.
                synchronized (executor) {
                    if (serviceStatuses == null) {
                        ArrayList<StatusUpdate> statuses = new ArrayList<>();
                        String line = "mode/national-rail,tube,overground,dlr,elizabeth-line,tram,river-bus,cable-car";
                        statuses.addAll(new TflApi().getStatusUpdates(MyBusesFragment.this.getContext(), BusApiUrls.serviceUpdates(line)));
                        serviceStatuses = statuses;
                    }
                }

                startTime = System.currentTimeMillis();
                // Collapsed routes still post an empty result, so the group and its placeholders
                // are rebuilt without a network load.
                if (route.isExpanded) {
                    if (route.isMyBus()) {
                        new DorteNexLoader(getActivity(), route.toLocationInfo(), RouteLoader::onMessage, this::dispatchResult).loadTimes();
                    } else {
                        new DorteNexLoader(getActivity(), route.toTubeLine(), this::dispatchResult).loadTimes();
                    }
                } else {
                    //for collapsed groups, we don't load the data
                    dispatchResult(new DorteNexData()); //but need to update layout, so passing empty object
                }

            }
        }

        private static void onMessage(String message) {

        }

        /**
         * Posts to the UI thread because loadRouteData touches the adapters and views. Dropped if
         * the fragment is no longer attached.
         */
        private void dispatchResult(DorteNexData sourceData) {

            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> buildDisruptionMessage(sourceData));
            }
        }

        /**
         * Builds a numbered disruption text such as "1) …\n2) …\n" from the crowding prefix and
         * description. It stores the text on the route, then merges the events and stops the swipe
         * spinner. The load is reported as a success only when at least one event arrived.
         */
        private void buildDisruptionMessage(DorteNexData sourceData) {
            try {
                if (isAdded()) {
                    StringBuilder messageBuilder = new StringBuilder();
                    for (int i = 0; i < sourceData.arrDisMsgs.size(); i++) {
                        DisruptionV2 disruption = sourceData.arrDisMsgs.get(i);
                        messageBuilder.append(i + 1).append(") ");
                        String info = TransitUtils.getCrowdingPrefix(disruption)
                                + disruption.description;
                        messageBuilder.append(info).append("\n");
                    }

                    route.arrDisMsgs = sourceData.arrDisMsgs;
                    route.mInfoMessages = messageBuilder.toString();
                    loadRouteData(route, sourceData);

                    swipeRefresh.setRefreshing(false);
                    showRefreshTime();

                    long endTime = System.currentTimeMillis();
                    ((BaseMapConnection) getActivity()).reportDeviceEvent(sourceData.arrEventInfos.size() > 0, BusApiUrls.elapsedSeconds(startTime, endTime), sourceData.url, route.mNapTanId, route.mSPI, route.getMTextStr(), route.src);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
