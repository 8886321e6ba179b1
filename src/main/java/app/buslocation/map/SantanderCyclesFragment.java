/*
 * Lists cycle stations for one tab of the hosting activity. Tab 0 loads stations near the device
 * location, tab 1 shows favourites from the local store, and searches load stations by name.
 * CyclesLoadTask fetches a station list in the background into the shared cycles list that the
 * adapter displays. PropertiesLoadTask then fetches details one station at a time, each result
 * starting the next request. Both tasks reach the fragment through a weak reference and do nothing
 * once it is gone, and currentLoadTask marks the newest list load so an older one cannot append
 * results.
 */
package app.buslocation.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Constants;
import app.dortenex.DividerItemDecoration;
import app.dortenex.TransitUtils;
import app.db.FavoriteCycleTable;
import app.listeners.ItemClickListener2;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.SantanderCycleAdapter;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.SantanderCyclesActivity;
import com.pelrera.dortenex.SantanderCyclesActivityV2;
import com.pelrera.dortenex.models.SantanderCycle;
import com.pelrera.dortenex.models.SantanderProperties;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SantanderCyclesFragment extends BaseFragment {

    /**
     * The adapter holds this same list, so it is only ever cleared and refilled in place and never
     * reassigned.
     */
    private final ArrayList<SantanderCycle> cycles = new ArrayList<>();
    private final FavoriteCycleTable cycleStore = new FavoriteCycleTable();
    private RecyclerView recyclerView;
    private SantanderCycleAdapter adapter;
    private TextView noInternetText;
    private TextView hintFavouriteText;
    private LinearLayout locationOffOptions;
    private ShimmerFrameLayout shimmerView;
    /**
     * Tab index from the arguments: 0 loads nearby stations and 1 shows favourites. It is also the
     * key used to register with the activity and to ask it for a refresh.
     */
    private int position;
    /**
     * Last location used for a nearby load; loadNearbyCycles fills it from the activity when it is
     * null.
     */
    private Location location;
    /**
     * Set by each CyclesLoadTask in onPreExecute; a finishing task only applies its result if it
     * is still the one stored here.
     */
    private CyclesLoadTask currentLoadTask;

    private static class CyclesLoadTask extends AsyncTaskRunner<ArrayList<SantanderCycle>> {

        private WeakReference<SantanderCyclesFragment> fragmentRef;
        private String fallbackUrl;
        private String nearbyUrl;
        private boolean useFallback = false;
        /**
         * Starts at 500 and grows by 500 after every request pass, so here it limits the number of
         * passes.
         */
        private int radius = 500;
        private long startTime;

        /**
         * Both URLs are built once with radius 500: one around the given location and one around
         * the fixed city centre. Setting useFallback lets doInBackground retry and then fall back.
         */
        CyclesLoadTask(WeakReference<SantanderCyclesFragment> fragmentRef, Location location) {
            this.fragmentRef = fragmentRef;
            nearbyUrl = BusApiUrls.bikePointsNear(location.getLatitude(), location.getLongitude(), radius);
            fallbackUrl = BusApiUrls.bikePointsNear(Constants.londonCenter.latitude, Constants.londonCenter.longitude, radius);
            useFallback = true;
        }

        /**
         * A search runs a single pass, because useFallback stays false. fragmentRef is assigned
         * before encoding, so it is set even if encoding throws; in that case the exception is
         * printed and nearbyUrl stays null.
         */
        CyclesLoadTask(WeakReference<SantanderCyclesFragment> fragmentRef, String stationName) {
            try {
                this.fragmentRef = fragmentRef;
                this.startTime = System.currentTimeMillis();
                nearbyUrl = BusApiUrls.bikePointSearch(TransitUtils.urlEncode(stationName));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Registers this task as the newest load, empties the list and starts the shimmer.
            // When the fragment is already gone, none of this runs, including the super call.
            if (fragmentRef.get() != null) {
                fragmentRef.get().currentLoadTask = this;
                fragmentRef.get().cycles.clear();
                fragmentRef.get().adapter.notifyDataSetChanged();
                fragmentRef.get().showShimmer();
                super.onPreExecute();
            }
        }

        @Override
        protected ArrayList<SantanderCycle> doInBackground() {
            // Worked example for a nearby load that keeps finding nothing: passes 1 to 3 request
            // nearbyUrl and raise radius to 1000, 1500 and 2000. Pass 4 raises it to 2500, and the
            // empty result then triggers one request to fallbackUrl, after which the loop ends
            // whatever that returns. A search returns after its first pass.
            if (fragmentRef.get() != null) {
                TflApi tflApi = new TflApi();
                ArrayList<SantanderCycle> temp;
                // Retry while nothing is found; past the limit, query the fallback location.
                do {
                    temp = tflApi.getSantanderCycles(fragmentRef.get().context, nearbyUrl);
                    radius += 500;
                    if (radius > 2000 && (temp == null || temp.size() == 0)) {
                        temp = tflApi.getSantanderCycles(fragmentRef.get().context, fallbackUrl);
                    }

                } while ((temp == null || temp.size() == 0) && useFallback && radius <= 2000);

                return temp;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SantanderCycle> cycles) {
            super.onPostExecute(cycles);
            // The identity check drops the result of any load that a newer one has replaced.
            if (fragmentRef.get() != null && fragmentRef.get().currentLoadTask == this) {
                if (cycles == null) {
                    // A null result is treated as empty, so the list clears and the location
                    // options appear.
                    cycles = new ArrayList<>();
                }
                fragmentRef.get().hideShimmer();

                // Show at most 30 stations.
                if (cycles.size() > 30) {
                    // The first 30 entries are copied into a new list.
                    cycles = new ArrayList<>(cycles.subList(0, 30));
                }

                // This appends to the list that onPreExecute already cleared, so it replaces the
                // earlier stations.
                fragmentRef.get().cycles.addAll(cycles);

                fragmentRef.get().updateDivider();
                fragmentRef.get().adapter.notifyDataSetChanged();
                fragmentRef.get().updateActivityPosition();
                // Starts the detail chain from index 0 and shows the location options only when no
                // station came back.
                if (fragmentRef.get().isAdded()) {
                    fragmentRef.get().loadMissingProperties();
                    fragmentRef.get().locationOffOptions.setVisibility(cycles.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fetches the details for the station at one index and, if the list is unchanged there, stores
     * them and moves on to the next station without details.
     */
    private static class PropertiesLoadTask extends AsyncTaskRunner<ArrayList<SantanderProperties>> {

        private final SantanderCycle cycle;
        private final WeakReference<SantanderCyclesFragment> fragmentRef;
        private final int index;
        private final String keyHash;
        private final String keySalt;

        PropertiesLoadTask(WeakReference<SantanderCyclesFragment> fragmentRef, int index, SantanderCycle cycle) {
            this.fragmentRef = fragmentRef;
            this.index = index;
            this.cycle = cycle;
            this.keyHash = "YOUR_APP_KEY";
            this.keySalt = "YOUR_APP_ID";
        }

        @Override
        protected ArrayList<SantanderProperties> doInBackground() {
            if (fragmentRef.get() != null) {
                TflApi tflApi = new TflApi();
                // The request is built from the station id and the two stored key strings.
                String detailsUrl = BusApiUrls.placeDetails(cycle.id, keySalt, keyHash);
                return tflApi.getSantanderProperties(fragmentRef.get().context, detailsUrl);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SantanderProperties> properties) {
            super.onPostExecute(properties);
            // A null result, a detached fragment, a list that has shrunk below index, or a
            // different station at index drops the result. This also ends the chain.
            if (fragmentRef.get() != null && properties != null && fragmentRef.get().isAdded() && index < fragmentRef.get().cycles.size()
                    && fragmentRef.get().cycles.get(index) == cycle) {
                // Fills the list that loadMissingProperties created before starting this task, so
                // the adapter sees the details on that same object.
                cycle.arrSantanderPropertis.clear();
                cycle.arrSantanderPropertis.addAll(properties);
                // Writes the captured cycle back at its original index, which still holds the
                // same station.
                fragmentRef.get().cycles.set(index, cycle);
                fragmentRef.get().adapter.notifyDataSetChanged();
                fragmentRef.get().updateActivityPosition();
                // The scan resumes after this index, so a station whose details came back empty is
                // not requested again in a loop.
                fragmentRef.get().loadMissingProperties(index + 1);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments position stays 0, and a missing key also reads as 0, so the
            // fragment acts as the nearby tab.
            position = getArguments().getInt("position");
        }

    }

    /**
     * The tab index goes into the arguments so that onCreate can read it back when the fragment is
     * recreated.
     */
    public static SantanderCyclesFragment newInstance(int position) {
        SantanderCyclesFragment fragment = new SantanderCyclesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_santander, container, false);
        bindViews(view);
        return view;
    }

    private void setupRecyclerView() {
        // Selecting a station in the adapter goes to onCycleSelected; the adapter also gets the
        // favourites store.
        adapter = new SantanderCycleAdapter(context , cycles, cycleStore, this::onCycleSelected);
        // Single clicks are routed to a no-op.
        ItemClickListener2 clickListener = SantanderCyclesFragment::ignoreClick;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The divider appears only in the older layout, with a drawable that depends on night
        // mode.
        if (!AppSettings.isNewAppLayout(context)) {
            recyclerView.addItemDecoration(new DividerItemDecoration(context, AppSettings.isNmEnabled(getContext()) ?
                    R.drawable.santander_div_night_mode : R.drawable.santander_div));
        }
        adapter.setClickListener(clickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Hands the station to whichever host activity type is present; any other host ignores the
     * selection.
     */
    private void onCycleSelected(SantanderCycle cycle) {
        if (getActivity() instanceof SantanderCyclesActivity) {
            ((SantanderCyclesActivity)getActivity()).openDirections(cycle);
        } else if (getActivity() instanceof SantanderCyclesActivityV2) {
            ((SantanderCyclesActivityV2)getActivity()).planJourneyTo(cycle);
        }
    }

    private static void ignoreClick(View v) {
        // Single click not implemented.
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded()) {
            if (shimmerView != null) {
                shimmerView.stopShimmer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            // The shimmer restarts only if it was still showing, so a finished load does not bring
            // it back.
            if (shimmerView != null && shimmerView.getVisibility() == View.VISIBLE) {
                shimmerView.startShimmer();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads only while the list is empty, so a recreated view that still holds data is not
        // reloaded. Tabs other than 0 and 1 load nothing here.
        if (cycles.size() == 0) {
            switch (position) {
                case 0:
                    // this.location may still be null; loadNearbyCycles then tries the activity's
                    // last location.
                    loadNearbyCycles(this.location, context);
                    break;
                case 1:
                    showFavouriteCycles();
                    break;
            }
        }

        // Registers with the activity on every view creation, so the activity always holds the
        // current instance for this position.
        registerWithActivity(position);
    }

    private void registerWithActivity(int position) {
        if (getActivity() instanceof SantanderCyclesActivity) {
            ((SantanderCyclesActivity)getActivity()).registerListFragment(position, this);
        } else if (getActivity() instanceof SantanderCyclesActivityV2) {
            ((SantanderCyclesActivityV2)getActivity()).setFragment(position, this);
        }
    }

    private void bindViews(View view) {
        locationOffOptions = view.findViewById(R.id.llLocationOffOptions);
        ((LinearLayout) view.findViewById(R.id.llSearch)).setOnClickListener(this::onSearchClick);
        ((LinearLayout) view.findViewById(R.id.llTapAndHold)).setOnClickListener(this::onTapAndHoldClick);
        ((LinearLayout) view.findViewById(R.id.llLocationSettings)).setOnClickListener(this::onLocationSettingsClick);
        ((LinearLayout) view.findViewById(R.id.llFavouriteStops)).setOnClickListener(this::onFavouriteStopsClick);

        // The RecyclerView has to be found before setupRecyclerView, which uses it.
        recyclerView = view.findViewById(R.id.rvSantander);
        setupRecyclerView();
        noInternetText = view.findViewById(R.id.txtNoInternet);
        hintFavouriteText = view.findViewById(R.id.txtHintFavourite);
        shimmerView = view.findViewById(R.id.shimmer_view_container);
    }

    private void onSearchClick(View view) {
        if (isAdded()) {
            if (getActivity() instanceof SantanderCyclesActivity) {
                ((SantanderCyclesActivity) getActivity()).toggleSearch();
            } else if (getActivity() instanceof SantanderCyclesActivityV2) {
                ((SantanderCyclesActivityV2) getActivity()).toggleSearch();
            }
        }
    }

    private void onTapAndHoldClick(View view) {
        if (isAdded()) {
            if (getActivity() instanceof SantanderCyclesActivity) {
                ((SantanderCyclesActivity) getActivity()).scrollAppBarToTop();
            } else if (getActivity() instanceof SantanderCyclesActivityV2) {
                ((SantanderCyclesActivityV2) getActivity()).expandAppBar();
            }
        }
    }

    private void onLocationSettingsClick(View view) {
        // Asks the host to start location tracking, passing true.
        if (getActivity() != null) {
            ((BaseMapConnection) getActivity()).startLocationTracking(true);
        }
    }

    private void onFavouriteStopsClick(View view) {
        if (isAdded()) {
            if (getActivity() instanceof SantanderCyclesActivity) {
                ((SantanderCyclesActivity) getActivity()).selectTab(1);
            } else if (getActivity() instanceof SantanderCyclesActivityV2) {
                ((SantanderCyclesActivityV2) getActivity()).selectTab(1);
            }
        }
    }

    public void showFavouriteCycles() {
        // When the hint view is null because no view is bound yet, nothing is displayed.
        ArrayList<SantanderCycle> cycles = cycleStore.getAll();
        if (hintFavouriteText != null) {
            hintFavouriteText.setVisibility(cycles != null && cycles.size() > 0 ? View.GONE : View.VISIBLE);
            displayCycles(cycles);
        }
    }

    public void loadNearbyCycles(Location location, Context appContext) {
        // A null location is replaced with the activity's last location only while the fragment is
        // attached. The result is cached even when it is still null.
        if (isAdded() && location == null && getActivity() != null) {
            if (getActivity() instanceof SantanderCyclesActivity) {
                location = ((SantanderCyclesActivity) getActivity()).getLastLocation();
            } else if (getActivity() instanceof SantanderCyclesActivityV2) {
                location = ((SantanderCyclesActivityV2) getActivity()).getLastLocation();
            }
            this.location = location;
        }
        // The location options and no-internet text are refreshed even when no load starts.
        refreshLocationOptions();
        updateNoInternetVisibility(appContext);
        // Without a location no request is made and the list stays as it was.
        if (location != null) {
            CyclesLoadTask cyclesLoadTask = new CyclesLoadTask(new WeakReference<>(this) , location);
            cyclesLoadTask.executeInParallel();
        }
    }

    public void searchCycles(String q, Context appContext) {
        refreshLocationOptions();
        updateNoInternetVisibility(appContext);
        // An empty or null query refreshes the visibility flags but starts no search.
        if (!TextUtils.isEmpty(q)) {
            CyclesLoadTask cyclesLoadTask = new CyclesLoadTask(new WeakReference<>(this) , q);
            cyclesLoadTask.executeInParallel();
        }
    }

    public void displayCycles(ArrayList<SantanderCycle> cycles) {
        // Replaces the contents in place and then starts the detail chain from index 0.
        this.cycles.clear();
        this.cycles.addAll(cycles);
        updateDivider();
        adapter.notifyDataSetChanged();
        loadMissingProperties();
    }

    private void updateDivider() {
        if (isAdded() && !getResources().getBoolean(R.bool.isLandscape)) {
            AppSettings.hasPremium(context);
        }
    }

    /**
     * Asks the host to refresh if this tab's position is the current one.
     */
    private void updateActivityPosition() {
        if (getActivity() instanceof SantanderCyclesActivity) {
            ((SantanderCyclesActivity) context).refreshIfCurrent(position);
        } else if (getActivity() instanceof SantanderCyclesActivityV2) {
            ((SantanderCyclesActivityV2) context).refreshIfCurrent(position);
        }
    }

    // Loads details for the first station still missing them; each result triggers the next one.
    private void loadMissingProperties() {
        loadMissingProperties(0);
    }

    /**
     * Starts at most one task: the first station from start onward that has no details and is not
     * an ad. The empty list is created here because the task clears and fills it.
     */
    private void loadMissingProperties(int start) {
        for (int i = start; i < cycles.size(); i++) {
            SantanderCycle cycle = cycles.get(i);
            if ((cycle.arrSantanderPropertis == null || cycle.arrSantanderPropertis.size() == 0) && !cycle.isAd) {
                if (cycle.arrSantanderPropertis == null) {
                    cycle.arrSantanderPropertis = new ArrayList<>();
                }
                PropertiesLoadTask propertiesLoadTask = new PropertiesLoadTask(new WeakReference<>(this), i, cycle);
                propertiesLoadTask.executeInParallel();
                break;
            }
        }
    }

    public void updateNoInternetVisibility(Context context) {
        if (noInternetText != null) {
            // The no-internet text is visible only when no network is available.
            noInternetText.setVisibility(TransitUtils.isNetworkAvailable(context) ? View.GONE : View.VISIBLE);
        }
    }

    public void showShimmer() {
        if (shimmerView != null) {
            shimmerView.setVisibility(View.VISIBLE);
            shimmerView.startShimmer();
        }
    }

    public void updateLocationOptionsVisibility() {
        // Only the nearby tab shows these options. They are visible when the network is up and
        // location is off or either location permission is denied; with no network they stay
        // hidden, even if location is off.
        if (position == 0) {
            if (isAdded() && getActivity() != null && locationOffOptions != null) {
                locationOffOptions.setVisibility(TransitUtils.isNetworkAvailable(context) &&
                        (!TransitUtils.isLocationEnabled(context) || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION  ) == PackageManager.PERMISSION_DENIED) ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void hideShimmer() {
        if (shimmerView != null) {
            shimmerView.setVisibility(View.GONE);
            shimmerView.stopShimmer();
        }
    }

    public void refresh() {
        refreshLocationOptions();
    }

    public void startLoading() {
        showShimmer();
    }

    public void refreshLocationOptions() {
        updateLocationOptionsVisibility();
    }

    /**
     * Returns the live list the adapter shows rather than a copy.
     */
    public ArrayList<SantanderCycle> getCycles() {
        return cycles;
    }

    public void stopLoading() {
        hideShimmer();
    }
}
