/*
 * Shows one list that merges bus stops and tube lines in one of three modes: 0 nearby, 1
 * favourites, 2 recent. The mode comes from the "cr_tb" argument and from later setStopData or
 * setListMode calls. The host activity pushes data in through setStopData, which rebuilds the
 * shared stops list, sorts it newest-accessed first and then refreshes the adapter, hint,
 * no-internet text and options panel. A shimmer placeholder covers the list until data or an error
 * arrives. A fallback options panel appears when location is off or the connection fails. Taps and
 * panel clicks go back to the host, cast to MainActivityVersion3 or MainActivityVersion4, or to
 * the MapRefreshListener captured in onAttach.
 */
package app.buslocation.map;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.MainActivityVersion4;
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
import app.dortenex.TransitUtils;
import app.dortenex.LocationSettingsHelper;
import app.dortenex.StopType;

import org.jetbrains.annotations.NotNull;

public class NearbyStopsFragment extends BaseFragment implements ComponentCallbacks2 {
    private TextView loadingText;
    private SwipeRefreshLayout swipeRefresh;
    private TextView hintFavouriteText, noInternetText;
    private TextView optionsMessage;
    private LinearLayout lastLocationLayout;
    private LinearLayout llLocationSettings;
    private LinearLayout llTapAndHold;
    private LinearLayout llSearch;
    private LinearLayout llFavouriteStops;
    private LinearLayout llRecentStops;
    private LinearLayout llMyRoutes;
    private LinearLayout llPreviousNearby;
    private LinearLayout llTryAgain;
    private LinearLayout llOptionsTitle;
    private LinearLayout llOptions;
    private StopListAdapter2 stopsAdapter;

    // what: 1 = favourites, 2 = recent
    private final FavouriteActionListener stopItemListener =
            new FavouriteActionListener() {

                // Deletes the stop from StopHistoryStore under the favourite or recent type given
                // by what. Any other value of what does nothing. Neither the stops list nor the
                // adapter is changed here.
                @Override
                public void onRemoveBusStop(final Context context, int position, int what, LocationInfo locationInfo) {
                    if (what == 1) {
                        new StopHistoryStore()
                                .removeLocation(locationInfo.mLocation_id,
                                        locationInfo.mNapTanId, StopType.BUS_STOP_FAV);
                    } else if (what == 2) {
                        new StopHistoryStore()
                                .removeLocation(locationInfo.mLocation_id,
                                        locationInfo.mNapTanId, StopType.BUS_STOP_RECENT);
                    }
                }

                // Tube-line version of the removal above. The return in the favourites branch only
                // skips the else branch and has no other effect.
                @Override
                public void onRemoveTubeLine(final Context context, int position, int what, TubeLine tubeLine) {
                    if (what == 1) {
                        new StopHistoryStore()
                                .removeTubeLine(tubeLine, StopType.TUBE_STOP_FAV);
                        return;
                    } else if (what == 2) {
                        new StopHistoryStore()
                                .removeTubeLine(tubeLine, StopType.TUBE_STOP_RECENT);
                    }
                }
            };
    /**
     * Loading placeholder. showStopsList and setStopData hide and stop it. showError shows it
     * again on the nearby tab.
     */
    private ShimmerFrameLayout shimmerView;
    /**
     * A single instance is kept so that onPause unregisters the same object that onResume
     * registered.
     */
    private final ProvidersChangedReceiver providersReceiver
            = new ProvidersChangedReceiver();
    /**
     * Set in onAttach by casting the host context, so any host that does not implement
     * MapRefreshListener fails there with a ClassCastException.
     */
    private MapRefreshListener stopActionListener;
    /**
     * Final and filled in place. The same instance is handed to the adapter in initViews, and
     * setStopData clears and refills it rather than replacing it.
     */
    private final ArrayList<CombinedStops> stops = new ArrayList<>();
    private ListView stopsListView;
    private LocationSettingsHelper locationPromptHelper;
    /**
     * Passed to the adapter as its editable flag. It is set by setStopData and flipped by
     * toggleAndApplyMode.
     */
    private boolean showAll = false;
    // 0 = nearby, 1 = favourites, 2 = recent
    private int showTabId = 0;

    /**
     * Orders newest first by comparing b to a. For example, a accessed at 1000 and b at 2000 gives
     * a positive result, so b is placed before a.
     */
    private static int compareByLastAccessed(CombinedStops a, CombinedStops b) {
        return new Date(b.lastAccessedAt).compareTo(new Date(a.lastAccessedAt));
    }

    /**
     * Touches the adapter only after initViews has run, because stopsListView and stopsAdapter are
     * assigned together there. showStopsList then does nothing if the view does not exist yet.
     */
    private void updateList(int tabId) {
        showTabId = tabId;
        if (context != null && stopsListView != null) {
            stopsAdapter.setViewMode(tabId);
            stopsAdapter.setEditable(showAll);
            stopsAdapter.notifyDataSetChanged();
        }
        showStopsList();
    }

    /**
     * Posts the call to the view's queue so the spinner is cleared on the UI thread after pending
     * work. The null check covers calls made before initViews.
     */
    private void scheduleHideRefresh() {
        if (null != swipeRefresh) {
            swipeRefresh.post(this::hideRefreshIndicator);
        }
    }

    /**
     * The location tip panel appears only when all of these hold: there is network, location is
     * off, the list is empty and the tab is nearby. Tap-and-hold stays hidden when hideMap is set.
     * In every other case the whole panel is hidden.
     */
    private void updateOptionsLayout() {
        if (lastLocationLayout != null && TransitUtils.isNetworkAvailable(context) && !TransitUtils.isLocationEnabled(context) && stops.size() == 0 && showTabId == 0) {
            setLocationItemVisibility(View.VISIBLE);
            llTapAndHold.setVisibility(hideMap ? View.GONE : View.VISIBLE);
            return;
        }

        if (lastLocationLayout != null) {
            setLocationItemVisibility(View.GONE);
        }
    }

    /**
     * The no-internet text shows only on the nearby tab with an empty list, so favourites and
     * recent show their own hint instead.
     */
    private void updateNoInternetMessage() {
        if (!TransitUtils.isNetworkAvailable(context) &&
                stops.size() == 0 && showTabId == 0) {
            noInternetText.setVisibility(View.VISIBLE);
        } else {
            noInternetText.setVisibility(View.GONE);
        }
    }

    private void hideRefreshIndicator() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Empty favourites or recent tabs swap the list for a hint. The text is the favourites hint
     * for tab 1 and the recent hint otherwise, even on tab 0 where the hint is hidden.
     */
    private void updateHintAndList() {
        if (stops.size() == 0 &&
                (showTabId == 1 || showTabId == 2)) {
            hintFavouriteText.setVisibility(View.VISIBLE);
        } else {
            hintFavouriteText.setVisibility(View.GONE);
        }

        hintFavouriteText.setText(getString(showTabId == 1 ? R.string.hint_faourites : R.string.hint_recent));

        if (stops.size() == 0 &&
                (showTabId == 1 || showTabId == 2)) {

            stopsListView.setVisibility(View.GONE);

        } else {
            stopsListView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Stores the tab under "cr_tb", the key readArguments looks up before the views are built.
     */
    public static NearbyStopsFragment newInstance(int tabId) {
        NearbyStopsFragment fragment = new NearbyStopsFragment();
        Bundle args = new Bundle();
        args.putInt("cr_tb", tabId);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments(Bundle arguments) {
        if (arguments != null) {
            if (arguments.containsKey("cr_tb")) {
                setListMode(arguments.getInt("cr_tb"));
            }
        }

    }

    private void onLocationSettingsClick(View v) {
        if (getActivity() != null)
            ((BaseMapConnection) getActivity()).startLocationTracking(true);
    }

    /**
     * position indexes stops directly, which relies on the adapter rows matching the order of the
     * stops list.
     */
    private void onStopItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (stops.get(position).stopType == CombinedStops.CombineStopType.BUS_STOP) {
            selectBusStop(position);
        } else {
            selectTubeStop(position);
        }
    }

    /**
     * Opens the map at the saved location. The location was captured once in initViews, so a later
     * saved value is not seen until the view is rebuilt.
     */
    private void onLastKnownLocationClick(Location location, View v) {

        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            if (location != null) {
                ((MainActivityVersion3) getActivity()).onMapLatLngSelected(new LatLng(location.getLatitude(), location.getLongitude()), true);
            }
        }
    }

    private void onSearchClick(View v) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).openSearch();
        }
    }

    /**
     * Only shows a toast when the map is hidden. When a map is present the tap does nothing here.
     */
    private void onTapAndHoldClick(View v) {
        if (hideMap) {
            Toast.makeText(getContext(), "Sorry, No map!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks the host to switch to tab 1. The recent and routes handlers below use tabs 2 and 3.
     */
    private void onFavouriteStopsClick(View v) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).selectTabLater(1);
        }
    }

    private void onRecentStopsClick(View v) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).selectTabLater(2);
        }
    }

    private void onMyRoutesClick(View v) {
        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).selectTabLater(3);
        }
    }

    /**
     * Clears the spinner at once instead of waiting for the reload, then asks a
     * MainActivityVersion3 host to fetch nearby stops again.
     */
    private void onRefresh() {
        scheduleHideRefresh();
        if (getContext() != null && getContext() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getContext()).refreshNearbyStops();
        }
    }

    private void onTryAgainClick(View v) {
        if (isAdded() && getActivity() != null && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).refreshLocation();
        }
    }

    /**
     * Order matters: showTabId and showAll must already be set because the adapter and the swipe
     * flag read them. The first hint and no-internet checks see whatever is in stops, often empty.
     * updateOptionsLayout runs last because it uses every option view.
     */
    private void initViews(View view) {

        boolean isNewAppLayout = AppSettings.isNewAppLayout(context);

        shimmerView = view.findViewById(R.id.shimmer_view_container);
        swipeRefresh = view.findViewById(R.id.srlRefresh);
        swipeRefresh.setColorSchemeResources(R.color.red_light);
        // Pull-to-refresh works only on the nearby tab.
        swipeRefresh.setEnabled(showTabId == 0);

        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        loadingText = view.findViewById(R.id.txtLoading);
        stopsListView = view.findViewById(R.id.lv_location_list);
        stopsListView.setOnItemClickListener(((parent, view1, position, id) ->
                onStopItemClick(parent, view1, position, id)
        ));
        stopsAdapter = new StopListAdapter2(context, stops, showTabId
                , stopItemListener, isNewAppLayout);
        stopsAdapter.setEditable(showAll);
        stopsListView.setAdapter(stopsAdapter);
        hintFavouriteText = view.findViewById(R.id.txtHintFavourite);
        updateHintAndList();
        noInternetText = view.findViewById(R.id.txtNoInternet);
        updateNoInternetMessage();
        optionsMessage = view.findViewById(R.id.txtOptionsMessage);
        optionsMessage.setText(getString(R.string.tip_location));
        lastLocationLayout = view.findViewById(R.id.llLastKnownLocation);
        // Read once. The click handler below uses this captured value, and the item is hidden when
        // nothing is saved.
        Location lastLocation = AppSettings.getSavedLocation(prefs);
        lastLocationLayout.setVisibility(lastLocation == null ? View.GONE : View.VISIBLE);
        lastLocationLayout.setOnClickListener(v -> onLastKnownLocationClick(lastLocation, v));
        llSearch = view.findViewById(R.id.llSearch);
        llSearch.setOnClickListener(this::onSearchClick);
        llTapAndHold = view.findViewById(R.id.llTapAndHold);
        llTapAndHold.setOnClickListener(this::onTapAndHoldClick);
        llFavouriteStops = view.findViewById(R.id.llFavouriteStops);
        llFavouriteStops.setOnClickListener(this::onFavouriteStopsClick);
        llRecentStops = view.findViewById(R.id.llRecentStops);
        llRecentStops.setOnClickListener(this::onRecentStopsClick);
        llMyRoutes = view.findViewById(R.id.llMyRoutes);
        llMyRoutes.setOnClickListener(this::onMyRoutesClick);
        llOptions = view.findViewById(R.id.llOptions);
        llOptionsTitle = view.findViewById(R.id.llOptionsTitle);
        llPreviousNearby = view.findViewById(R.id.llPreviousNearby);
        llTryAgain = view.findViewById(R.id.llTryAgain);
        llTryAgain.setOnClickListener(this::onTryAgainClick);
        llLocationSettings = view.findViewById(R.id.llLocationSettings);
        llLocationSettings.setOnClickListener(this::onLocationSettingsClick);
        updateOptionsLayout();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // readArguments runs before initViews so the adapter and swipe state are built with the
        // tab passed to newInstance.
        View actualView = inflater.inflate(R.layout.fragment_nearest_version_3, container, false);
        locationPromptHelper = new LocationSettingsHelper();
        readArguments(getArguments());
        initViews(actualView);
        return actualView;
    }

    /**
     * Marks exactly one item as selected, records the access in StopHistoryStore under the bus
     * favourite type whatever the tab, then reports the stop and whether the tab is favourites or
     * recent. An empty list is ignored.
     */
    private void selectBusStop(int position) {
        if (stops.size() > 0) {
            for (int j = 0; j < stops.size(); j++) {
                stops.get(j).isSelected = (j == position);
            }
            LocationInfo selectedStop = stops.get(position).toLocationInfo();
            new StopHistoryStore().touchLocation(selectedStop.mLocation_id, StopType.BUS_STOP_FAV);
            stopActionListener.onBusStopSelected(true, isFavouriteOrRecent(), position, selectedStop);
        }
    }

    private boolean isFavouriteOrRecent() {
        return (showTabId == 1 || showTabId == 2);
    }

    /**
     * Unlike bus stops, no isSelected flag is set. The access is recorded by the tube line's id
     * under the tube favourite type.
     */
    private void selectTubeStop(int position) {
        if (stops.size() > 0) {
            TubeLine selectedTube = stops.get(position).toTubeLine();
            new StopHistoryStore()
                    .touchLocationByNaptan(
                            selectedTube.id,
                            StopType.TUBE_STOP_FAV);
            stopActionListener.onTubeStopSelected(true, position, selectedTube);
        }
    }

    /**
     * Reloads nearby stops through the host, but only while the fragment is attached to a
     * MainActivityVersion3.
     */
    public void showMainMap() {
        if (isAdded() && getContext() != null && getContext() instanceof MainActivityVersion3)
            ((MainActivityVersion3) getContext()).refreshNearbyStops();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        stopActionListener = (MapRefreshListener) context;
    }

    /**
     * Reveals the list and stops the placeholder, doing nothing until both views exist.
     */
    public void showStopsList() {
        if (null != stopsListView && shimmerView != null) {
            stopsListView.setVisibility(View.VISIBLE);
            shimmerView.setVisibility(View.GONE);
            shimmerView.stopShimmer();
            scheduleHideRefresh();
        }
    }

    /**
     * May run from readArguments before the adapter exists, so only the field is set then and
     * initViews passes the mode to the adapter later.
     */
    public void setListMode(int listMode) {
        this.showTabId = listMode;
        if (null != stopsAdapter) {
            stopsAdapter.setViewMode(listMode);
        }
    }

    /**
     * Ignored when the fragment is not attached. A null context keeps the current one, and a null
     * locationsList counts as empty. The list is rebuilt from scratch, then the adapter and every
     * dependent message are refreshed for listMode.
     */
    public void setStopData(ArrayList<LocationInfo> locationsList,
                        ArrayList<TubeLine> tubeList, Context context,
                        boolean showAll, boolean isFromUserLocation, int listMode) {
        if (!isAdded()) {
            return;
        }
        this.showAll = showAll;
        this.showTabId = listMode;
        if (context != null) {
            this.context = context;
        }
        if (locationsList == null) {
            locationsList = new ArrayList<>();
        }
        if (stopsListView != null && shimmerView != null) {
            stopsListView.setVisibility(View.VISIBLE);
            shimmerView.setVisibility(View.GONE);
            shimmerView.stopShimmer();
        }
        stops.clear();
        for (LocationInfo locationInfo : locationsList) {
            try {

                // TextUtils.isEmpty is true for both null and "", so stops missing either
                // coordinate are dropped silently.
                if (!TextUtils.isEmpty(locationInfo.mLatitude) &&
                        !TextUtils.isEmpty(locationInfo.mLongitude)) {
                    stops.add(locationInfo.toCombinedStops());
                }
            } catch (Exception e) {
                // A failing conversion is logged to Crashlytics and skipped, so one bad entry does
                // not stop the rest from loading.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        for (TubeLine tube : tubeList) {
            stops.add(tube.toCombinedStops());
        }
        // Bus stops and tube lines are interleaved by last access time rather than grouped by
        // kind.
        Collections.sort(stops, NearbyStopsFragment::compareByLastAccessed);
        updateList(listMode);
        if (hintFavouriteText != null) {
            updateHintAndList();
        }
        if (noInternetText != null) {
            updateNoInternetMessage();
        }

        // When the data did not come from the user's own position, the previous-nearby row is
        // hidden and the location tip conditions are checked again.
        if (lastLocationLayout != null && !isFromUserLocation) {
            llPreviousNearby.setVisibility(View.GONE);
            updateOptionsLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume, which registers only on the nearby tab. The exception is caught
        // because unregisterReceiver throws when the receiver was never registered, for example
        // when showTabId changed after onResume.
        if (showTabId == 0 && getActivity() != null && isAdded())
            try {
                getActivity().unregisterReceiver(providersReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        // Stops the animation while paused. onResume restarts it if the placeholder is still
        // visible.
        if (isAdded() && null != shimmerView) {
            shimmerView.stopShimmer();
        }
    }

    /**
     * Hides the tips and reloads nearby stops once a providers change leaves location enabled.
     * Turning location off triggers nothing.
     */
    private class ProvidersChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once location is switched on, hide the tips and reload nearby stops.
            if (TransitUtils.isLocationEnabled(context) && isAdded()
                    && getActivity() instanceof MainActivityVersion3) {
                if (lastLocationLayout != null)
                    setLocationItemVisibility(View.GONE);
                ((MainActivityVersion3) getActivity()).refreshNearbyStops();
            }
        }
    }

    /**
     * Only the nearby tab shows errors. It reuses the loading placeholder with the message and
     * hides the list until showStopsList or setStopData runs.
     */
    public void showError(String message) {
        if (stopsListView != null && null != loadingText) {
            if (showTabId == 0) {
                loadingText.setText(message);
                stopsListView.setVisibility(View.GONE);
                shimmerView.setVisibility(View.VISIBLE);
                shimmerView.startShimmer();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for location provider changes only on the nearby tab. Each registration is
        // paired with the unregister in onPause.
        if (showTabId == 0 && isAdded()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

            if (getActivity() != null) {
                getActivity().registerReceiver(
                        providersReceiver, filter);
            }
        }
        // Restarts the shimmer that onPause stopped, but only while the placeholder is still on
        // screen.
        if (isAdded() && null != shimmerView && shimmerView.getVisibility() == View.VISIBLE) {
            shimmerView.startShimmer();
        }


        if (isAdded() && getActivity() instanceof MainActivityVersion3) {
            ((MainActivityVersion3) getActivity()).updateReportButton();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Gives the helper the current activity before each request, since the activity can change
     * across recreation.
     */
    public void showLocationProgress(boolean show) {
        if (isAdded()) {
            locationPromptHelper.setActivity(getActivity());
            locationPromptHelper.requestLocationSettings(show);
        }
    }

    /**
     * Turns list images off for every listed level and back on for any other value. This assumes
     * initViews has already created stopsAdapter.
     */
    @Override
    public void onTrimMemory(int level) {
        // Stop loading images in the list while the system is short of memory.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ||
                level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE ||
                level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            stopsAdapter.setImagesDisabled(true);

        } else {
            stopsAdapter.setImagesDisabled(false);

        }
    }

    /**
     * Registers this instance with a MainActivityVersion4 host in the slot for its tab. Any tab
     * other than 0, 1 or 2 is not registered.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof MainActivityVersion4) {
            switch (showTabId) {
                case 0:
                    ((MainActivityVersion4) getActivity()).setNearbyFragment(this);
                    break;
                case 1:
                    ((MainActivityVersion4) getActivity()).setFavouritesFragment(this);
                    break;
                case 2:
                    ((MainActivityVersion4) getActivity()).setRecentFragment(this);
                    break;
            }
        }

    }

    /**
     * Turns the panel into a cannot-connect screen: search, favourites, recent, routes and
     * try-again are shown, while location settings, tap-and-hold and last location are hidden.
     * Previous nearby appears only if earlier stops are still listed.
     */
    public void showCannotConnect() {
        optionsMessage.setText(R.string.cannot_connect);
        llOptions.setVisibility(View.VISIBLE);
        llOptionsTitle.setVisibility(View.VISIBLE);
        lastLocationLayout.setVisibility(View.GONE);
        llSearch.setVisibility(View.VISIBLE);
        llTapAndHold.setVisibility(View.GONE);
        llLocationSettings.setVisibility(View.GONE);
        llFavouriteStops.setVisibility(View.VISIBLE);
        llRecentStops.setVisibility(View.VISIBLE);
        llMyRoutes.setVisibility(View.VISIBLE);
        llTryAgain.setVisibility(View.VISIBLE);
        llPreviousNearby.setVisibility((stops == null || stops.size() == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Always resets the message to the location tip. It does not touch llPreviousNearby, which
     * showCannotConnect and setStopData control.
     */
    private void setLocationItemVisibility(int visibility) {
        optionsMessage.setText(R.string.tip_location);
        llOptions.setVisibility(visibility);
        llOptionsTitle.setVisibility(visibility);
        lastLocationLayout.setVisibility(visibility);
        llSearch.setVisibility(visibility);
        llTapAndHold.setVisibility(visibility);
        llLocationSettings.setVisibility(visibility);
        llFavouriteStops.setVisibility(visibility);
        llRecentStops.setVisibility(visibility);
        llMyRoutes.setVisibility(visibility);
        llTryAgain.setVisibility(visibility);
    }

    /**
     * Each call flips the edit flag. Calling it twice with the same tab returns the adapter to its
     * earlier editable state.
     */
    public void toggleAndApplyMode(int showTabId) {
        showAll = !showAll;
        updateList(showTabId);
    }

    /**
     * Shows every option row at once, with none of the network or location checks that
     * updateOptionsLayout applies.
     */
    public void showOptions() {
        setLocationItemVisibility(View.VISIBLE);
    }

}
