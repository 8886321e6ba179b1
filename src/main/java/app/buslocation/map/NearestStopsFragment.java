/*
 * Shows a list of bus and tube stops and keeps the host activity's map in step with it. setStops
 * turns the incoming bus and tube lists into one list of CombinedStops and sorts it newest-access
 * first. It keeps that full list in allStops and the subset for the current tab in displayedStops,
 * which the adapter shows. The All/Bus/Tube tabs rebuild displayedStops from allStops and pass the
 * split lists to MainActivityVersion3.updateStops. filterMode (0, 1 or 2) decides which
 * empty-state views, loading shimmer and option buttons appear, and whether a location-provider
 * receiver is registered between onResume and onPause.
 */
package app.buslocation.map;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;
import com.facebook.shimmer.ShimmerFrameLayout;

import app.ui.StopListAdapter2;

import app.db.StopHistoryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import listeners.FavouriteActionListener;
import listeners.MapRefreshListener;

import app.dortenex.AppSettings;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;
import app.dortenex.LocationSettingsHelper;

import org.jetbrains.annotations.NotNull;

public class NearestStopsFragment extends BaseFragment implements ComponentCallbacks2 {

    private LinearLayout favouriteStopsButton, recentStopsButton, myRoutesButton;
    private LinearLayout lastKnownLocationButton, searchButton, tapAndHoldButton, locationSettingsButton;
    private TextView loadingView, noInternetView, favouriteHintView;
    /**
     * Created in setupViews with the current filterMode and expanded flag; later changes reach it
     * through applyFilter and setFilterMode.
     */
    private StopListAdapter2 adapter;
    private ListView stopsListView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout busesButton, tubesButton, allButton;
    private MapRefreshListener callback;
    private ShimmerFrameLayout shimmerLayout;
    private LocationSettingsHelper locationHelper;
    /**
     * The subset of allStops for the selected tab. It is final and only cleared and refilled in
     * place, so it stays the same list instance that setupViews passed to the adapter.
     */
    private final ArrayList<CombinedStops> displayedStops = new ArrayList<>();
    /**
     * The full sorted result of the last setStops call. The tab handlers always filter from this
     * list, never from displayedStops.
     */
    private final ArrayList<CombinedStops> allStops = new ArrayList<>();
    private LinearLayout previousNearbyLayout, tryAgainButton;
    private LinearLayout optionsTitleLayout, optionsLayout;
    /**
     * Passed to adapter.setEditable. setStops overwrites it and toggleShowAll flips it.
     */
    private boolean expanded = false;
    /**
     * Mode 0 enables swipe-to-refresh, the provider receiver, the shimmer and the no-internet and
     * options views. Modes 1 and 2 show the hint when the list is empty and count as
     * favourite-or-recent when a bus stop is picked.
     */
    private int filterMode = 0;
    private TextView optionsMessageView;

    /**
     * Registered in onResume and unregistered in onPause, in both cases only while filterMode is
     * 0.
     */
    private final LocationProvidersReceiver providersReceiver = new LocationProvidersReceiver();

    /**
     * Handles row actions from the adapter. Action 1 removes the item from the favourites store
     * and action 2 from the recent store; any other action code does nothing.
     */
    private final FavouriteActionListener stopActionListener = new FavouriteActionListener() {

        @Override
        public void onTubeLineAction(Context context, int index, int action, TubeLine line) {
            if (action == 1) {
                new StopHistoryStore().removeTubeLine(line, StopType.TUBE_STOP_FAV);
            } else if (action == 2) {
                new StopHistoryStore().removeTubeLine(line, StopType.TUBE_STOP_RECENT);
            }
        }

        @Override
        public void onLocationAction(Context context, int index, int action, LocationInfo nInfo) {
            // Bus stops are removed by both their location id and their mNapTanId under the
            // matching StopType.
            if (action == 1) {
                new StopHistoryStore().removeLocation(nInfo.mLocation_id, nInfo.mNapTanId, StopType.BUS_STOP_FAV);
            } else if (action == 2) {
                new StopHistoryStore().removeLocation(nInfo.mLocation_id, nInfo.mNapTanId, StopType.BUS_STOP_RECENT);
            }
        }
    };

    /**
     * ENUM to provide stop filter info
     */
    public enum StopFilter {
        /**
         * Used only to choose which tab button showStops highlights.
         */
        ALL(0), BUS(1), TUBE(2);

        int code;

        StopFilter(int code) {
            this.code = code;
        }
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // The host must implement MapRefreshListener or this cast throws. The listener receives
        // the stop selections made in selectBusStop and selectTubeStop.
        this.callback = (MapRefreshListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearest_version_2, container, false);
        // A new helper is created each time the view is built; setLocationTracking uses it later.
        locationHelper = new LocationSettingsHelper();
        setupViews(view);
        return view;
    }

    private void setupViews(View v) {

        // Read once here; it controls the list's padding and divider and is passed to the adapter.
        final boolean newAppLayout = AppSettings.isNewAppLayout(context);

        // find and setup referenced views
        allButton = v.findViewById(R.id.llAll);
        allButton.setOnClickListener(this::showAll);

        busesButton = v.findViewById(R.id.llBuses);
        busesButton.setOnClickListener(this::showBuses);

        tubesButton = v.findViewById(R.id.llTubes);
        tubesButton.setOnClickListener(this::showTubes);

        // allButton is assigned by now, so the All tab gets highlighted as the starting state.
        resetTabColours();

        shimmerLayout = v.findViewById(R.id.shimmer_view_container);

        swipeRefresh = v.findViewById(R.id.srlRefresh);
        swipeRefresh.setColorSchemeResources(R.color.red_light);
        // Evaluated only here, so a later setFilterMode call does not change whether
        // pull-to-refresh is allowed.
        swipeRefresh.setEnabled(filterMode == 0);
        swipeRefresh.setOnRefreshListener(this::onRefresh);

        loadingView = v.findViewById(R.id.txtLoading);

        stopsListView = v.findViewById(R.id.lv_location_list);
        if (newAppLayout) {
            // Adds 10dp of top padding, converted to pixels, and hides dividers in the new layout.
            stopsListView.setPadding(0, (int) TransitUtils.dpToPxFloat(context, 10), 0, 0);
            stopsListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        }
        stopsListView.setOnItemClickListener(this::onStopClicked);

        adapter = new StopListAdapter2(context, this.displayedStops, this.filterMode, stopActionListener, newAppLayout);
        adapter.setEditable(expanded);
        stopsListView.setAdapter(adapter);

        if (AppSettings.isNewAppLayout(context)) {
            stopsListView.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorGray2));
        } else {
            stopsListView.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.transparent));
        }

        favouriteHintView = v.findViewById(R.id.txtHintFavourite);
        // On first creation displayedStops is usually empty, so in modes 1 and 2 this shows the
        // hint and hides the list until stops arrive.
        updateHintView();

        noInternetView = v.findViewById(R.id.txtNoInternet);
        updateNoInternetView();

        optionsMessageView = v.findViewById(R.id.txtOptionsMessage);
        optionsMessageView.setText(getString(R.string.tip_location));

        lastKnownLocationButton = v.findViewById(R.id.llLastKnownLocation);

        // The saved location is captured once. The click lambda keeps this value, and the button
        // stays hidden when it is null until the view is rebuilt.
        Location savedLocation = AppSettings.getSavedLocation(prefs);
        lastKnownLocationButton.setVisibility(savedLocation == null ? View.GONE : View.VISIBLE);
        lastKnownLocationButton.setOnClickListener(view -> showLastKnownLocation(savedLocation, view));

        searchButton = v.findViewById(R.id.llSearch);
        searchButton.setOnClickListener(this::openSearch);

        tapAndHoldButton = v.findViewById(R.id.llTapAndHold);
        tapAndHoldButton.setOnClickListener(this::onTapAndHold);

        favouriteStopsButton = v.findViewById(R.id.llFavouriteStops);
        favouriteStopsButton.setOnClickListener(this::openFavourites);

        recentStopsButton = v.findViewById(R.id.llRecentStops);
        recentStopsButton.setOnClickListener(this::openRecent);

        myRoutesButton = v.findViewById(R.id.llMyRoutes);
        myRoutesButton.setOnClickListener(this::openMyRoutes);

        optionsLayout = v.findViewById(R.id.llOptions);
        optionsTitleLayout = v.findViewById(R.id.llOptionsTitle);

        previousNearbyLayout = v.findViewById(R.id.llPreviousNearby);
        tryAgainButton = v.findViewById(R.id.llTryAgain);
        tryAgainButton.setOnClickListener(this::tryAgain);

        locationSettingsButton = v.findViewById(R.id.llLocationSettings);
        locationSettingsButton.setOnClickListener(this::openLocationSettings);

        // Runs last because it touches option views assigned just above.
        updateOptionsView();
    }

    /**
     * Posts to the view's message queue so the spinner is turned off after the current UI work.
     * The null check lets it run before the views exist.
     */
    private void scheduleStopRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.post(this::stopRefreshing);
        }
    }

    /**
     * Restores every stored stop. The applyFilter call with the unchanged mode exists to push the
     * mode to the adapter and notify it of the refilled list.
     */
    private void showAll(View v) {
        displayedStops.clear();
        displayedStops.addAll(allStops);
        showStops(displayedStops, StopFilter.ALL);
        applyFilter(this.filterMode);
    }

    /**
     * Splits the list into bus LocationInfo and tube TubeLine lists; stops of any other type go to
     * neither list. When the fragment is not attached to a MainActivityVersion3, neither the map
     * update nor the tab highlight happens.
     */
    private void showStops(ArrayList<CombinedStops> data, StopFilter filterMode) {

        final ArrayList<LocationInfo> locationInfos = new ArrayList<>();
        final ArrayList<TubeLine> tubes = new ArrayList<>();

        for (CombinedStops item : data) {
            if (item.stopType == CombinedStops.CombineStopType.BUS_STOP) {
                locationInfos.add(item.toLocationInfo());
            } else if (item.stopType == CombinedStops.CombineStopType.LIVE_TIMES_STOP) {
                tubes.add(item.toTubeLine());
            }
        }

        if (isAdded() && getContext() != null && getActivity() instanceof MainActivityVersion3) {
            MainActivityVersion3 activityVersion3 = (MainActivityVersion3) getActivity();
            // show stops on the map
            activityVersion3.updateStops(locationInfos, tubes, true);

            if (filterMode == StopFilter.ALL) {
                allButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
                busesButton.setBackgroundColor(Color.WHITE);
                tubesButton.setBackgroundColor(Color.WHITE);
            } else if (filterMode == StopFilter.BUS) {
                allButton.setBackgroundColor(Color.WHITE);
                busesButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
                tubesButton.setBackgroundColor(Color.WHITE);
            } else {
                allButton.setBackgroundColor(Color.WHITE);
                busesButton.setBackgroundColor(Color.WHITE);
                tubesButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            }
        }
    }

    /**
     * Keeps only bus stops and preserves the newest-first order of allStops.
     */
    private void showBuses(View v) {

        displayedStops.clear();
        for (CombinedStops stops : allStops) {
            if (stops.stopType == CombinedStops.CombineStopType.BUS_STOP) {
                displayedStops.add(stops);
            }
        }

        showStops(displayedStops, StopFilter.BUS);
        applyFilter(this.filterMode);
    }

    private void showTubes(View v) {
        displayedStops.clear();
        for (CombinedStops stops : allStops) {
            if (stops.stopType == CombinedStops.CombineStopType.LIVE_TIMES_STOP) {
                displayedStops.add(stops);
            }
        }

        showStops(displayedStops, StopFilter.TUBE);
        applyFilter(this.filterMode);
    }

    /**
     * Only reached through scheduleStopRefresh, which has already checked swipeRefresh for null.
     */
    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The spinner is stopped straight away rather than when new data arrives; the actual reload is
     * requested from the activity.
     */
    private void onRefresh() {
        scheduleStopRefresh();
        if (getContext() != null && getContext() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getContext()).refreshNearbyStops();
        }
    }

    private void onStopClicked(AdapterView<?> adapterView, View v, int position, long id) {

        // position indexes displayedStops, and any row that is not a bus stop is handled as a tube
        // stop.
        if (displayedStops.get(position).stopType == CombinedStops.CombineStopType.BUS_STOP) {
            selectBusStop(position);
        } else {
            selectTubeStop(position);
        }
    }

    /**
     * Marks only the clicked row as selected. For example, clicking position 2 of 4 sets
     * isSelected to false for 0, 1 and 3 and to true for 2. The stop is then touched in history
     * and passed to the callback.
     */
    private void selectBusStop(int position) {
        if (displayedStops.size() > 0) {

            for (int i = 0; i < displayedStops.size(); i++) {
                displayedStops.get(i).isSelected = i == position;
            }

            LocationInfo locationInfo = displayedStops.get(position).toLocationInfo();
            new StopHistoryStore().touchLocation(locationInfo.mLocation_id, StopType.BUS_STOP_FAV);

            // The second argument tells the listener whether the list is in mode 1 or 2.
            callback.onBusStopSelected(true, isFavouriteOrRecent(), position, locationInfo);
        }
    }

    private void selectTubeStop(int position) {
        if (displayedStops.size() > 0) {
            TubeLine tubeLine = displayedStops.get(position).toTubeLine();
            // Tube history is keyed by NaPTAN, using the tube line's id.
            new StopHistoryStore().touchLocationByNaptan(tubeLine.id, StopType.TUBE_STOP_FAV);
            callback.onTubeStopSelected(true, position, tubeLine);
        }
    }

    private void showLastKnownLocation(Location location, View view) {
        // Moves the map to the saved coordinates; a null location does nothing.
        if (isAdded() && getActivity() instanceof MainActivityVersion3 && location != null) {
            ((MainActivityVersion3) getActivity()).onMapLatLngSelected(new LatLng(location.getLatitude(), location.getLongitude()), true);
        }
    }

    private void openSearch(View view) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).openSearch();
        }
    }

    private void onTapAndHold(View view) {
        // Only shows a toast when hideMap is set; otherwise the click has no effect here.
        if (hideMap) {
            Toast.makeText(getContext(), "Sorry, No map!", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFavourites(View view) {
        // Asks the activity to switch to tab index 1; openRecent and openMyRoutes use 2 and 3.
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).selectTabLater(1);
        }
    }

    private void openRecent(View v) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).selectTabLater(2);
        }
    }

    private void openMyRoutes(View v) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).selectTabLater(3);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void showOptions() {
        setOptionsVisibility(View.VISIBLE);
    }

    /**
     * Pairs with onResume. The unregister is wrapped because Android throws when asked to
     * unregister a receiver that was never registered, for example if filterMode changed after
     * onResume or the activity was null then.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (filterMode == 0 && getActivity() != null && isAdded()) {
            try {
                getActivity().unregisterReceiver(providersReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (isAdded() && shimmerLayout != null) {
            shimmerLayout.stopShimmer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for location providers being switched on or off, only while in mode 0.
        if (filterMode == 0 && isAdded()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.location.PROVIDERS_CHANGED");

            if (getActivity() != null)
                getActivity().registerReceiver(providersReceiver, intentFilter);
        }

        // Restarts the animation only if the loading placeholder is still on screen.
        if (isAdded() && shimmerLayout != null && shimmerLayout.getVisibility() == View.VISIBLE) {
            shimmerLayout.startShimmer();
        }

        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).updateReportButton();
        }
    }

    @Override
    public void onTrimMemory(int level) {

        // Every listed trim level turns adapter images off. Any other level turns them back on.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                adapter.setImagesDisabled(true);
                break;
            default:
                adapter.setImagesDisabled(false);
                break;
        }
    }

    /**
     * The arguments are swapped so newer timestamps sort first. For example, item1 at 100 and
     * item2 at 200 compare Date(200) to Date(100), which gives a positive result, so item1 goes
     * after item2.
     */
    private static int compareByLastAccess(CombinedStops item1, CombinedStops item2) {
        return new Date(item2.lastAccessedAt).compareTo(new Date(item1.lastAccessedAt));
    }

    /**
     * The adapter is only updated once the views exist. hideLoading runs either way and is
     * safe before setup, since it checks its views.
     */
    private void applyFilter(int filterMode) {

        // The mode is stored even when the views do not exist yet, so setupViews later builds the
        // adapter with it.
        this.filterMode = filterMode;

        if (context != null && stopsListView != null) {
            adapter.setViewMode(filterMode);
            adapter.setEditable(expanded);
            adapter.notifyDataSetChanged();
        }

        hideLoading();
    }

    /**
     * Highlights the All tab. It does nothing until setupViews has assigned the tab buttons.
     */
    private void resetTabColours() {
        if (isAdded() && getContext() != null && allButton != null) {
            allButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_gray));
            busesButton.setBackgroundColor(Color.WHITE);
            tubesButton.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * True for modes 1 and 2, which setupViews also uses to decide the empty-list hint.
     */
    private boolean isFavouriteOrRecent() {
        return filterMode == 1 || filterMode == 2;
    }

    public void reloadMainScreen() {
        if (isAdded() && getContext() != null && getContext() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getContext()).refreshNearbyStops();
        }
    }

    /**
     * Flips editability first, so applyFilter passes the new value to the adapter.
     */
    public void toggleShowAll(int viewMode) {
        expanded = !expanded;
        applyFilter(viewMode);
    }

    /**
     * Sets the list view mode
     *
     * @param mode list view mode
     */
    public void setFilterMode(int mode) {
        this.filterMode = mode;
        if (adapter != null) {
            adapter.setViewMode(mode);
        }
    }

    /**
     * Swaps the loading shimmer out for the list and stops any refresh spinner. It does nothing
     * before setupViews.
     */
    public void hideLoading() {
        if (stopsListView != null && shimmerLayout != null) {
            stopsListView.setVisibility(View.VISIBLE);
            shimmerLayout.setVisibility(View.GONE);
            shimmerLayout.stopShimmer();
            scheduleStopRefresh();
        }
    }

    /**
     * Sets the input location info to be shown in the list
     *
     * @param stops1    input bus list
     * @param stops2    input tube list
     * @param context   context to use, if not null
     * @param expanded  whether the list is editable
     * @param isLive    when false, the previous nearby layout is hidden and the options are updated
     * @param viewIndex list view mode
     */
    public void setStops(ArrayList<LocationInfo> stops1, final ArrayList<TubeLine> stops2, Context context, boolean expanded, boolean isLive, int viewIndex) {

        // Calls made while detached are dropped entirely, including their mode and expanded
        // values.
        if (!isAdded()) return;

        this.expanded = expanded;
        this.filterMode = viewIndex;

        // The context is replaced only when a non-null one is supplied.
        if (context != null) {
            this.context = context;
        }

        // A null bus list is treated as empty.
        if (stops1 == null) {
            stops1 = new ArrayList<>();
        }

        // Shows the list right away. applyFilter below repeats this through hideLoading and also
        // stops the spinner.
        if (stopsListView != null && shimmerLayout != null) {
            stopsListView.setVisibility(View.VISIBLE);
            shimmerLayout.setVisibility(View.GONE);
            shimmerLayout.stopShimmer();
        }

        this.displayedStops.clear();
        for (LocationInfo info : stops1) {
            try {
                // Bus stops with an empty latitude or longitude are skipped. A conversion that
                // throws is reported to Crashlytics and skipped, so one bad entry does not drop
                // the rest.
                if (!TextUtils.isEmpty(info.mLatitude) && !TextUtils.isEmpty(info.mLongitude)) {
                    this.displayedStops.add(info.toCombinedStops());
                }
            } catch (Exception e) {
                // report to Crashlytics
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        // Tube lines are added without the coordinate check.
        for (TubeLine item : stops2) this.displayedStops.add(item.toCombinedStops());

        // Sort by last access, newest first
        Collections.sort(this.displayedStops, (o1, o2) -> compareByLastAccess(o1, o2));

        // all stops
        allStops.clear();
        // allStops gets the merged, sorted list, so every tab starts from All. That is why the tab
        // colours are reset just after.
        allStops.addAll(this.displayedStops);

        // Reset tab button color
        resetTabColours();
        applyFilter(viewIndex);

        if (favouriteHintView != null) {
            updateHintView();
        }

        if (noInternetView != null) {
            updateNoInternetView();
        }

        // A non-null lastKnownLocationButton shows setupViews has run. When the data is not live,
        // the previous-nearby banner is hidden and the options are re-evaluated.
        if (lastKnownLocationButton != null && !isLive) {
            previousNearbyLayout.setVisibility(View.GONE);
            updateOptionsView();
        }
    }

    private void updateOptionsView() {

        // Options appear only when all of these hold: network up, location services off, no stops,
        // and mode 0. For example, with network on, location off and an empty list in mode 0 they
        // show; any stop in the list hides them.
        if (lastKnownLocationButton != null && TransitUtils.isNetworkAvailable(context) && !TransitUtils.isLocationEnabled(context) && this.displayedStops.size() == 0 && filterMode == 0) {
            setOptionsVisibility(View.VISIBLE);
            // Overrides the visibility just set so the tap-and-hold option stays hidden when
            // hideMap is set.
            tapAndHoldButton.setVisibility(hideMap ? View.GONE : View.VISIBLE);
        } else if (lastKnownLocationButton != null) {
            setOptionsVisibility(View.GONE);
        }
    }

    private void setOptionsVisibility(int visibility) {
        // Restores the location tip because showCannotConnect replaces this text.
        optionsMessageView.setText(R.string.tip_location);
        optionsLayout.setVisibility(visibility);
        optionsTitleLayout.setVisibility(visibility);
        lastKnownLocationButton.setVisibility(visibility);
        searchButton.setVisibility(visibility);
        tapAndHoldButton.setVisibility(visibility);
        locationSettingsButton.setVisibility(visibility);
        favouriteStopsButton.setVisibility(visibility);
        recentStopsButton.setVisibility(visibility);
        myRoutesButton.setVisibility(visibility);
        tryAgainButton.setVisibility(visibility);
    }

    private void tryAgain(View view) {
        if (isAdded() && getActivity() != null && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).refreshLocation();
        }
    }

    private void openLocationSettings(View view) {
        // The host activity must also be a BaseMapConnection, or this cast throws.
        if (getActivity() != null) {
            ((BaseMapConnection) getActivity()).startLocationTracking(true);
        }
    }

    /**
     * Shows 'No Internet' if necessary
     */
    private void updateNoInternetView() {

        // Shown only for an empty mode-0 list while the network is unavailable.
        if (!TransitUtils.isNetworkAvailable(context) && this.displayedStops.size() == 0 && filterMode == 0) {
            noInternetView.setVisibility(View.VISIBLE);
        } else {
            noInternetView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays loading message in nearby tab
     *
     * @param message loading message
     */
    public void showLoadingMessage(final String message) {
        // The shimmer is shown only in mode 0. setStops and hideLoading swap the list back in.
        if (stopsListView != null && loadingView != null && filterMode == 0) {
            // A non-null stopsListView means setupViews ran, which also assigned shimmerLayout.
            loadingView.setText(message);
            stopsListView.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmer();
        }
    }

    public void setLocationTracking(boolean tracking) {
        if (isAdded()) {
            // The current activity is handed to the helper before each request, because the helper
            // is created without one.
            locationHelper.setActivity(getActivity());
            locationHelper.requestLocationSettings(tracking);
        }
    }

    public void showCannotConnect() {
        // Shows a reduced set of options: the search, favourites, recent, routes and retry
        // buttons, but not the location-based ones.
        optionsMessageView.setText(R.string.cannot_connect);
        optionsLayout.setVisibility(View.VISIBLE);
        optionsTitleLayout.setVisibility(View.VISIBLE);
        lastKnownLocationButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        tapAndHoldButton.setVisibility(View.GONE);
        locationSettingsButton.setVisibility(View.GONE);
        favouriteStopsButton.setVisibility(View.VISIBLE);
        recentStopsButton.setVisibility(View.VISIBLE);
        myRoutesButton.setVisibility(View.VISIBLE);

        tryAgainButton.setVisibility(View.VISIBLE);
        // The previous-nearby banner is visible only when there are stops in the list to fall back
        // on.
        previousNearbyLayout.setVisibility(displayedStops == null || displayedStops.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Registered only while the fragment is resumed in mode 0.
     */
    private class LocationProvidersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // location turned ON? -> revisit
            if (TransitUtils.isLocationEnabled(context) && isAdded() && getActivity() instanceof MainActivityVersion3) {

                if (lastKnownLocationButton != null) {
                    setOptionsVisibility(View.GONE);
                }

                ((MainActivityVersion3) getActivity()).refreshNearbyStops();
            }
        }
    }

    /**
     * Shows hint view for favourite and recent list
     */
    private void updateHintView() {

        // Modes 1 and 2 with an empty list show the hint instead of the list.
        if (this.displayedStops.size() == 0 && (filterMode == 1 || filterMode == 2)) {
            favouriteHintView.setVisibility(View.VISIBLE);
        } else {
            favouriteHintView.setVisibility(View.GONE);
        }

        // The text is chosen even when the hint is hidden: mode 1 uses the favourites string and
        // every other mode uses the recent string.
        favouriteHintView.setText(getString(filterMode == 1 ? R.string.hint_faourites : R.string.hint_recent));

        if (this.displayedStops.size() == 0 && (filterMode == 1 || filterMode == 2)) {
            stopsListView.setVisibility(View.GONE);
        } else {
            stopsListView.setVisibility(View.VISIBLE);
        }
    }
}
