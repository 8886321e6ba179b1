/*
 * Shows live times for one tube or rail stop above a map of it. onCreateView reads the stop from
 * the arguments, creates the child map fragment, requests the map and wires the views; onResume
 * calls reloadData, which submits a LoadTimesTask to a single-thread executor. The task fetches
 * times off the main thread and posts them back through runOnUiThread, where updateDisplay picks
 * the adapter and restarts a 41-second RefreshTimer whose finish triggers the next reload.
 * Separately, onMapReady leads to configureMap, which places the stop marker, fits the camera and
 * polls until times exist before drawing coloured line polylines. The event, combined-event,
 * disruption and rail-departure lists are shared between the loader callbacks, the adapters and
 * the map drawing.
 */
package app.buslocation.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.DorteNex;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StreetViewActivity;
import com.pelrera.dortenex.TubeRailTimesActivity;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.CircularProgressbar;

import app.ui.MapInfoWindowAdapter;
import app.ui.RailDeparturesAdapter;
import app.ui.TubeTimesAdapter;
import app.ui.TubeTimesAdapter2;

import app.db.StopHistoryStore;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import app.launchers.PickFromMapLauncher;

import app.dortenex.DorteNexLoader;
import app.dortenex.TransitUtils;
import app.dortenex.AppSettings;
import app.dortenex.StopEventType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.listeners.ItemClickListener2;
import listeners.TimesActionListener;

import androidx.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TubeTimesFragment2 extends BaseFragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it, and configureMap does nothing while it is null. It has
     * package access because CameraMoveCallback reads fragment.map for its second animation.
     */
    GoogleMap map;
    /**
     * Taken from the arguments and possibly null. When it is null, the camera centres on the stop
     * alone instead of fitting both points.
     */
    private Location currentLocation;
    /**
     * Must come from the arguments: setupViews, the load task and the click handlers dereference
     * it without a null check.
     */
    private TubeLine tubeLine;
    private CircularProgressbar progressBar, lastRefreshProgressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Re-read from the "old_times_view_other" preference on each reload. True selects
     * TubeTimesAdapter2 over eventInfos, and false selects TubeTimesAdapter over
     * arrCombinedEventsData; onItemClick indexes whichever list matches.
     */
    private boolean useOldView;
    private TextView lastRefreshText, txtServiceMessage, txtNoInternet;
    private LinearLayout llNoBuses, llDis, llDisMsgs;
    private RecyclerView elvEventslist;
    private ItemClickListener2 onClickListener;
    /**
     * Fetched only while still null, on the first non-rail load, and then reused by later
     * refreshes to stamp service status onto events by name.
     */
    private ArrayList<StatusUpdate>arStatusUpdates;
    /**
     * Kept final, so its contents are replaced in place. That way the adapter built in
     * updateDisplay and the indexing in onItemClick both read the same list object.
     */
    private final ArrayList<RailDepartures>arrayListRailDepartures = new ArrayList<>();

    /**
     * A non-empty list means times are loaded. The load task then skips fetching, and the polyline
     * poll in configureMap waits until this holds. It is cleared in reloadData, loadDorteNex and
     * onStop, and replaced by the loader's list on success.
     */
    private ArrayList<EventInfo> eventInfos = new ArrayList<>();
    /**
     * Its event names are matched, ignoring case, against the line names in the GeoJSON when
     * polylines are drawn.
     */
    private ArrayList<CombinedEventInfo> arrCombinedEventsData = new ArrayList<>();
    private ArrayList<DisruptionV2> arrDisrutions = new ArrayList<>();
    /**
     * Keeps a handle on each drawn polyline so a redraw can remove the old ones. A non-empty list
     * also stops the poll from drawing again.
     */
    private final ArrayList<Polyline> arrPolyLines = new ArrayList<>();

    private TimesActionListener stopActionListener;
    private final StopHistoryStore stopHistorySttore = new StopHistoryStore();
    private SupportMapFragment busmapFragment;
    /**
     * Having one thread means queued loads run strictly one after another in submission order. It
     * is shut down in onDestroy.
     */
    private final ExecutorService executer = Executors.newSingleThreadExecutor();
    /**
     * Created in setupViews. It is started only after updateDisplay shows data, and cancelled
     * before every reload, on pause and when there is nothing to show.
     */
    private RefreshTimer mTimer;

    private void showTubeMarker(LatLng tubePosition) {

        // A zero in either coordinate counts as having no position. For example, (0, 5) gets no
        // marker.
        if (tubePosition.latitude == 0 || tubePosition.longitude == 0)
            return;

        // clear removes every overlay on the map before the single stop marker is added.
        map.clear();
        Marker marker = map.addMarker(new MarkerOptions()
                .position(tubePosition)
                .title(tubeLine.name)
                .snippet(LocationInfo.mTextToString(tubeLine.routes))
                .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getPinIcon(tubeLine.name))));
        // The info window adapter looks up the clicked marker here to find the stop it renders, so
        // the map holds just this one entry.
        HashMap<Marker, Object> markersMap = new HashMap<>();
        markersMap.put(marker, tubeLine);
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(getActivity(), markersMap, false));
    }

    private void drawLinePolylines(GoogleMap map){
        // Reads the GeoJSON bundled in the resources. For each feature it looks for a line whose
        // name matches a loaded event and, if one exists, draws that feature's coordinates in that
        // line's colour.
        try {

            // Removing the earlier polylines first keeps repeated calls from stacking duplicate
            // lines.
            for(Polyline polyline:arrPolyLines){
                polyline.remove();
            }
            arrPolyLines.clear();
            String strJson = TransitUtils.readTransitJson(getResources());
            JSONObject jsnMain = new JSONObject(strJson);
            JSONArray arrFeatures = jsnMain.getJSONArray("features");
            for (int i=0;i<arrFeatures.length();i++){

                JSONObject jsnFature = arrFeatures.getJSONObject(i);
                JSONObject jsnProps = jsnFature.getJSONObject("properties");
                JSONArray jsnLinesArr = jsnProps.getJSONArray("lines");
                boolean isFound = false;
                int pos  = 0;
                // pos keeps the index of the first line that matches any event, and the outer
                // break stops at it. For example, with lines [A, B] and only B loaded, pos is 1
                // and B's colour is used.
                for (int a=0;a<jsnLinesArr.length();a++){

                    JSONObject jsnLine = jsnLinesArr.getJSONObject(a);
                    String lineName = jsnLine.getString("name");
                    for (int j=0;j<arrCombinedEventsData.size();j++){
                        if(lineName.equalsIgnoreCase(arrCombinedEventsData.get(j).mEventname)){
                            isFound = true;
                            pos = a;
                            break;
                        }
                    }
                    if(isFound)
                        break;
                }
                if(isFound) {
                    String color = jsnLinesArr.getJSONObject(pos).getString("colour");
                    ArrayList<LatLng> points = new ArrayList<>();
                    JSONObject jsnGEO = jsnFature.getJSONObject("geometry");
                    JSONArray arrShepes = jsnGEO.getJSONArray("coordinates");
                    for(int k=0;k<arrShepes.length();k++){
                        JSONArray arrPoint = arrShepes.getJSONArray(k);
                        // GeoJSON stores each point as [longitude, latitude], so index 1 becomes
                        // the latitude. For example, [x, y] turns into LatLng(y, x).
                        points.add(new LatLng(arrPoint.getDouble(1),arrPoint.getDouble(0)));
                    }
                    Polyline polyline = map.addPolyline(new PolylineOptions()
                            .geodesic(true).width(4).color(Color.parseColor(color))
                            .addAll(points)
                    );
                    arrPolyLines.add(polyline);
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike animateToBounds, this does not fit the bounds. It keeps the current zoom and tilt and
     * changes only the centre and the bearing.
     */
    final void moveCameraToBounds(LatLngBounds bounds, float bearing) {
        CameraPosition newCamPos = new CameraPosition.Builder(map.getCameraPosition())
                .target(bounds.getCenter())
                .bearing(bearing)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(newCamPos);
        map.animateCamera(cameraUpdate);
    }

    private void updateEmptyState() {
        // The offline notice appears only when the device is offline and no times are held. Cached
        // eventInfos keep it hidden even while offline.
        if (!TransitUtils.isNetworkAvailable(context)) {
            if (eventInfos == null || eventInfos.size() == 0) {
                txtNoInternet.setVisibility(View.VISIBLE);
                return;
            }
        }
        txtNoInternet.setVisibility(View.GONE);
    }

    /**
     * These keys are the ones newInstance writes.
     */
    private void readArguments(Bundle args) {
        if (args != null) {
            currentLocation = args.getParcelable("current_location");
            tubeLine = args.getParcelable("tube_line");
        }
    }

    /**
     * When offline, this only ends the swipe indicator. When online, it empties both event lists
     * and installs a fresh adapter of the chosen kind over them, so the list shows empty until the
     * task posts data.
     */
    private void loadDorteNex() {
        try {

            if (TflApi.isNetworkAvailable(getActivity())) {
                progressBar.setVisibility(View.VISIBLE);
                eventInfos.clear();
                arrCombinedEventsData.clear();
                elvEventslist.setLayoutManager(new LinearLayoutManager(context));
                if(useOldView){
                    TubeTimesAdapter2 adapter = new TubeTimesAdapter2(context, eventInfos,tubeLine);
                    adapter.setClickListener(onClickListener);
                    elvEventslist.setAdapter(adapter);
                }else{
                    TubeTimesAdapter adapter = new TubeTimesAdapter(context, arrCombinedEventsData,tubeLine);
                    adapter.setClickListener(onClickListener);
                    elvEventslist.setAdapter(adapter);
                }

                elvEventslist.setNestedScrollingEnabled(false);
                // Submitting only while attached keeps a detached fragment from queuing work whose
                // results would be dropped anyway.
                if (isAdded())
                    executer.execute(new LoadTimesTask(new WeakReference<>(this)));

            } else {
                setRefreshingLater(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            setRefreshingLater(false);
        }
    }

    /**
     * It is static and holds only a weak reference, so a queued or running load does not keep a
     * destroyed fragment reachable. Results reach the UI through postTimesResult and
     * postRailResult, which re-check attachment and switch to the UI thread.
     */
    private static class LoadTimesTask implements Runnable {

        private final WeakReference<TubeTimesFragment2> fragmentRef;

        LoadTimesTask(WeakReference<TubeTimesFragment2> ref) {
            this.fragmentRef = ref;
        }

        /**
         * Runs on the UI thread and hides all three progress indicators. A null result, from a
         * missing id or a failure, leaves the displayed list unchanged.
         */
        private void onTimesLoaded(DorteNexData result) {
            fragmentRef.get().setRefreshingLater(false);
            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().lastRefreshProgressBar.setVisibility(View.GONE);
            if (result != null) {
                fragmentRef.get().updateDisplay();
            }
        }

        /**
         * Copies the departures into the fragment's final list instead of reassigning it, then
         * rebuilds the display from that list.
         */
        private void onRailTimesLoaded(final ArrayList<RailDepartures> arrRailTimes) {
            fragmentRef.get().setRefreshingLater(false);
            fragmentRef.get().progressBar.setVisibility(View.GONE);
            fragmentRef.get().arrayListRailDepartures.clear();
            fragmentRef.get().arrayListRailDepartures.addAll(arrRailTimes);
            fragmentRef.get().updateDisplay();
        }

        /**
         * Called on the executor thread, so the progress bar change is handed to the UI thread and
         * skipped once the fragment is detached.
         */
        private void showLoading() {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                Activity activity = fragmentRef.get().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::showProgress);
                }
            }
        }

        private void showProgress() {
            fragmentRef.get().lastRefreshProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Order inside the task: show the refresh spinner, skip the fetch if times are already
         * held, then load rail departures for rail stops, or status updates and times for other
         * stops.
         */
        @Override
        public void run() {
            showLoading();
            try {
                if (fragmentRef.get() != null) {
                    TflApi tflApi = new TflApi();
                    // reloadData and loadDorteNex clear eventInfos before submitting, so a load
                    // they start goes on to fetch.
                    if (fragmentRef.get().eventInfos != null && fragmentRef.get().eventInfos.size() > 0) {

                        return;
                    }
                    if (fragmentRef.get().isAdded()) {
                        // Rail stops load through their rail-stop form, and the result goes only
                        // to onRailData.
                        if (fragmentRef.get().tubeLine.isRailStop()) {

                            new DorteNexLoader(fragmentRef.get().getContext(),
                                    fragmentRef.get().tubeLine.toRailStop(),
                                    this::onRailData).loadTimes();

                        } else {
                            // With no stop id there is nothing to query, so a null result just
                            // clears the indicators.
                            if (TextUtils.isEmpty(fragmentRef.get().tubeLine.id)) {
                                postTimesResult(null);
                                return;
                            }
                            // The mode list passed to serviceUpdates selects which networks'
                            // status is fetched. The result is kept for the fragment's lifetime.
                            if(fragmentRef.get().arStatusUpdates == null){
                                fragmentRef.get().arStatusUpdates = tflApi.getStatusUpdates(fragmentRef.get().getContext()
                                        ,BusApiUrls.serviceUpdates("mode/national-rail,tube,overground,dlr,elizabeth-line,tram,river-bus,cable-car"));
                            }
                            new DorteNexLoader(fragmentRef.get().getContext(),
                                    fragmentRef.get().tubeLine,
                                    this::onBusDataLoaded).loadTimes();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure anywhere in the fetch posts a null result, so the spinners still stop.
                e.printStackTrace();
                postTimesResult(null);
            }
        }

        private void onRailData(DorteNexData result) {
            postRailResult(result.arRailTimes);
        }

        /**
         * When the result has events, it replaces the three fragment lists and posts a times
         * result. Otherwise it posts the result's rail departures instead, so a stop with only
         * departures still shows them.
         */
        private void onBusDataLoaded(DorteNexData result) {
            if (result.arrEventInfos.size() > 0) {
                //Get the arraylists from the result and display them
                fragmentRef.get().arrDisrutions = result.arrDisMsgs;
                fragmentRef.get().arrCombinedEventsData = result.arrCombinedEventInfos;
                fragmentRef.get().eventInfos = result.arrEventInfos;

                // Each event takes the statusSeverityDescription of the first update whose name
                // matches ignoring case. Events without a match keep their existing serviceStatus.
                if(fragmentRef.get().arStatusUpdates != null){

                    for (EventInfo event: fragmentRef.get().eventInfos) {
                        for (StatusUpdate update:fragmentRef.get().arStatusUpdates) {
                            if(update.name.equalsIgnoreCase(event.mEventname)){
                                event.serviceStatus = update.statusSeverityDescription;
                                break;
                            }
                        }
                    }

                    for (CombinedEventInfo event: fragmentRef.get().arrCombinedEventsData) {
                        for (StatusUpdate update:fragmentRef.get().arStatusUpdates) {
                            if(update.name.equalsIgnoreCase(event.mEventname)){
                                event.serviceStatus = update.statusSeverityDescription;
                                break;
                            }
                        }
                    }
                }


                postTimesResult(result);
            } else {
                postRailResult(result.arRailTimes);
            }
        }

        /**
         * The result is dropped when the fragment is gone, detached or has no activity.
         */
        private void postTimesResult(DorteNexData result) {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                Activity activity = fragmentRef.get().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> onTimesLoaded(result));
                }
            }
        }

        /**
         * Applies the same attachment checks as postTimesResult, for departure lists.
         */
        private void postRailResult(final ArrayList<RailDepartures> arrRailTimes) {
            if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                Activity activity = fragmentRef.get().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> onRailTimesLoaded(arrRailTimes));
                }
            }
        }

    }

    /**
     * The arguments Bundle is restored after process death, which is why the stop and location
     * travel there and not through constructor fields.
     */
    public static TubeTimesFragment2 newInstance(Location currentLocation, TubeLine line) {
        TubeTimesFragment2 fragment = new TubeTimesFragment2();
        Bundle args = new Bundle();
        args.putParcelable("current_location", currentLocation);
        args.putParcelable("tube_line", line);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateLastRefreshText() {
        // Follows the device's 24-hour setting. At 14:05 the text is "14:05" with HH:mm and "2:05"
        // with h:mm, which has no am/pm marker. Locale.ENGLISH fixes the digits and symbols
        // whatever the device locale.
        if (isAdded()) {
            String refreshTime;
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                refreshTime = sdf.format(new Date());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm", Locale.ENGLISH);
                refreshTime = sdf.format(new Date());
            }
            lastRefreshText.setText(getString(R.string.last_refresh, refreshTime));
        }
    }

    private void openDirections() {
        // Cancelling the timer keeps an automatic reload from firing during the hand-off. The
        // picker opens only when a last known location exists; otherwise nothing happens.
        if (TransitUtils.isLocationEnabled(context)) {
            mTimer.cancel();
            if (context == null) {
                context = getActivity();
            }
            if (getActivity() != null && DorteNex.getInstance(getActivity()).getLastLocation() != null) {
                LatLng mLatlng = new LatLng(DorteNex.getInstance(getActivity()).getLastLocation().getLatitude(), DorteNex.getInstance(getActivity()).getLastLocation().getLongitude());
                PickFromMapLauncher.openPickFromMap(getActivity(), mLatlng, new LatLng(tubeLine.lat, tubeLine.lng), tubeLine.name);
            }
        } else {
            Toast.makeText(context, getString(R.string.location_services_error), Toast.LENGTH_SHORT).show();
        }

    }

    private void refreshAdapters() {
        // Dismisses an open item menu on either times adapter before a reload replaces the
        // adapter. Other adapter types are left alone.
        RecyclerView.Adapter<?> adp = elvEventslist.getAdapter();
        if (adp != null) {
            if (adp instanceof TubeTimesAdapter) {
                ((TubeTimesAdapter) adp).dismissMenu();
            } else if (adp instanceof TubeTimesAdapter2) {
                ((TubeTimesAdapter2) adp).dismissMenu();
            }
        }
    }

    /**
     * Creates the map fragment centred on the stop.
     */
    private void setupMapFragment() {
        FragmentManager fragMan = getChildFragmentManager();
        LatLng tubeLatLng;
        // The stop is used when at least one coordinate is non-zero. Otherwise, or without a stop,
        // the fixed fallback coordinate becomes the starting centre at zoom 13.
        if (tubeLine != null && (tubeLine.lat != 0 || tubeLine.lng != 0)) {
            tubeLatLng = new LatLng(tubeLine.lat, tubeLine.lng);
        } else {
            tubeLatLng = new LatLng(51.5287714, -0.2420252);
        }

        CameraPosition cp = new CameraPosition.Builder()
                .target(tubeLatLng)
                .zoom(13)
                .build();

        GoogleMapOptions options = new GoogleMapOptions().camera(cp);

        busmapFragment = SupportMapFragment.newInstance(options);
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        fragTransaction.replace(R.id.map_dortenex, busmapFragment);
        fragTransaction.commit();
        // Running the transaction now puts the map fragment in place before initMap, which runs
        // next in onCreateView, asks it for the map.
        fragMan.executePendingTransactions();
    }

    /**
     * Set up all the initial views
     *
     */
    private void setupViews(View rootView) {
        swipeRefresh = rootView.findViewById(R.id.srlRefresh);
        swipeRefresh.setColorSchemeResources(R.color.red_light);
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        //location Spinner
        final TextView locationSpinner = rootView.findViewById(R.id._location_spi);
        locationSpinner.setVisibility(View.GONE);
        TextView locationTitle = rootView.findViewById(R.id.txt_loc_title);
        locationTitle.setText(tubeLine.name);
        locationTitle.setSelected(true);
        final Button buttonGetDirection = rootView.findViewById(R.id.btn_getdirection);
        buttonGetDirection.setOnClickListener(this::onDirectionsClick);
        final Button btnStreetView = rootView.findViewById(R.id.btn_street_view);
        // Street View and directions both need a position, so a stop at (0, 0) hides both buttons.
        if (tubeLine.lat == 0 && tubeLine.lng == 0) {
            btnStreetView.setVisibility(View.GONE);
            buttonGetDirection.setVisibility(View.GONE);
        } else {
            btnStreetView.setVisibility(View.VISIBLE);
            buttonGetDirection.setVisibility(View.VISIBLE);
        }
        btnStreetView.setOnClickListener(this::openStreetView);

        final Button btnFavourite = rootView.findViewById(R.id.btn_favourite);
        // Only stops with an id can be saved. The icon reflects whether the stop is already stored
        // as a favourite.
        if (!TextUtils.isEmpty(tubeLine.id)) {
            btnFavourite.setBackgroundResource(stopHistorySttore.isTubeLineSaved(tubeLine, StopEventType.TUBE_STOP_FAV) ?
                    R.drawable.ic_action_important : R.drawable.ic_action_not_important);
            btnFavourite.setVisibility(View.VISIBLE);
        } else {
            btnFavourite.setVisibility(View.GONE);
        }
        btnFavourite.setOnClickListener(this::toggleFavourite);

        lastRefreshProgressBar = rootView.findViewById(R.id.last_refresh_progresh_bar);
        lastRefreshText = rootView.findViewById(R.id.txt_last_refresh);
        txtServiceMessage = rootView.findViewById(R.id.txt_serviceMessage);
        // Marquee scrolling in a single-line TextView needs the view selected, and posting defers
        // that until the view is attached.
        txtServiceMessage.post(this::startMarquee);
        txtNoInternet = rootView.findViewById(R.id.txtNoInternet);
        updateEmptyState();


        llNoBuses = rootView.findViewById(R.id.llNoBuses);
        llNoBuses.setOnClickListener(this::openDisruptionPage);
        llDis = rootView.findViewById(R.id.llDis);
        llDis.setOnClickListener(this::toggleDisruptionMessages);
        llDisMsgs = rootView.findViewById(R.id.llDisMsgs);
        elvEventslist = rootView.findViewById(R.id.elvList);
        onClickListener = this::onItemClick;

        try {
            // The map is hidden when the user turned it off or when the stop has no position at
            // all.
            boolean hideMap = false;
            if (prefs.getBoolean("hide_map", false))
                hideMap = true;
            else if (tubeLine.lat == 0 && tubeLine.lng == 0)
                hideMap = true;

            // In portrait or dual-pane layouts, the map sits in a collapsing app bar. A drag
            // callback that returns false stops the bar itself from being dragged, so it moves
            // only through nested scrolling.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    || isDualPane) {
                AppBarLayout appBarLayout = rootView.findViewById(R.id.app_bar);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                params.setBehavior(behavior);

                if (!hideMap) {
                    CoordinatorLayout clMap = rootView.findViewById(R.id.clMap);
                    // Posting waits for layout, because scrollAppBar needs the measured app bar
                    // height.
                    appBarLayout.post(() -> scrollAppBar(appBarLayout, behavior, clMap));
                }

                // A hidden map collapses the bar and sets its height to 0, so the list takes the
                // whole screen.
                if (hideMap) {
                    appBarLayout.setExpanded(false);
                    ViewGroup.MarginLayoutParams params1 = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                    params1.height = 0;
                    appBarLayout.setLayoutParams(params1);
                }

            } else {
                // In single-pane landscape, the map container is simply shown or hidden.
                rootView.findViewById(R.id.clMap).setVisibility(hideMap ? View.GONE : View.VISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        progressBar = rootView.findViewById(R.id.progressBar);
        // 41000 ms with 1000 ms ticks gives about 41 tick updates before onFinish reloads the
        // times.
        mTimer = new RefreshTimer(41000, 1000);
    }

    private void onSwipeRefresh() {
        // The indicator is set through a post, so it comes after any pending stop posted by an
        // earlier load.
        setRefreshingLater(true);
        reloadData();
    }

    private void openStreetView(View v) {
        StreetViewActivity.showConfirmDialog(context, null, null, null,
                new LatLng(tubeLine.lat, tubeLine.lng), TubeTimesFragment2.class.getSimpleName());
    }

    private void toggleFavourite(@NotNull View button) {
        // Removal counts as done when at least one row is removed, and adding when the result is
        // not -1. Only then do the icon and toast change. A successful add is also reported to the
        // host, which must implement BaseMapConnection.
        if (stopHistorySttore.isTubeLineSaved(tubeLine, StopEventType.TUBE_STOP_FAV)) {
            if (stopHistorySttore.removeTubeLine(tubeLine, StopEventType.TUBE_STOP_FAV) > 0) {
                button.setBackgroundResource(R.drawable.ic_action_not_important);
                Toast.makeText(getActivity(), getResources().getString(R.string.favourites_removed), Toast.LENGTH_LONG).show();
            }
        } else {
            if (stopHistorySttore.addTubeLine(tubeLine, StopEventType.TUBE_STOP_FAV) != -1) {
                button.setBackgroundResource(R.drawable.ic_action_important);
                Toast.makeText(getActivity(), getResources().getString(R.string.favourites_added), Toast.LENGTH_LONG).show();
                if (isAdded() && getActivity() != null) {
                    ((BaseMapConnection) getActivity()).reportLocationEvent("addrecent", "",
                            tubeLine.id, tubeLine.name, tubeLine.isRailStop() ? "Railstop" : "Tubestop",
                            tubeLine.lastAccessedAt, tubeLine.lat, tubeLine.lng);
                }
            }
        }
    }

    private void openDisruptionPage(View v) {
        // The browser opens only when a stop URL can be built and an activity is present; the zero
        // animations make the switch instant.
        String Stopurl = TransitUtils.buildTflStopUrl(tubeLine);
        if (getActivity() != null && !TextUtils.isEmpty(Stopurl)) {
            final Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", Stopurl);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    private void toggleDisruptionMessages(View v) {
        // Swaps the one-line scrolling summary for the full list and back. The list is rebuilt
        // from arrDisrutions each time it opens. Type "Information", ignoring case, gets the info
        // icon, and every other type gets the other icon.
        if (txtServiceMessage.getVisibility() == View.VISIBLE) {
            txtServiceMessage.setVisibility(View.GONE);
            llDisMsgs.setVisibility(View.VISIBLE);
            llDisMsgs.removeAllViews();
            for(int i = 0;i<arrDisrutions.size();i++){
                DisruptionV2 disruption = arrDisrutions.get(i);

                @SuppressLint("InflateParams") View disContainerView = LayoutInflater.from(getContext()).inflate(R.layout.item_dis_msg,null);
                TextView txtDisMsg = disContainerView.findViewById(R.id.txtDisMsg);
                String crowdingPrefix = TransitUtils.getCrowdingPrefix(disruption) + disruption.description;
                txtDisMsg.setText(crowdingPrefix);
                ImageView imgDis = disContainerView.findViewById(R.id.imgDis);
                if(disruption.type.equalsIgnoreCase("Information"))
                    imgDis.setImageResource(R.drawable.ic_info);
                else
                    imgDis.setImageResource(R.drawable.ic_mike);
                llDisMsgs.addView(disContainerView);

            }
        } else {
            txtServiceMessage.setVisibility(View.VISIBLE);
            llDisMsgs.removeAllViews();
            llDisMsgs.setVisibility(View.GONE);
        }
    }

    private void startMarquee() {
        txtServiceMessage.setSelected(true);
    }

    private void onItemClick(View view) {

        // getChildAdapterPosition returns -1 for a view no longer bound to the adapter, so every
        // lookup checks for a non-negative position first.
        int position = elvEventslist.getChildAdapterPosition(view);
        if(tubeLine.isRailStop() || tubeLine.isRailStopForMultiMode()){
            // For rail stops, a position outside the departures list falls through to the event
            // lookup below instead of returning.
            if(position > -1 && position<arrayListRailDepartures.size()){
                stopActionListener.onRailDepartureClick(arrayListRailDepartures.get(position),tubeLine.toRailStop());
                return;
            }
        }

        if (position > -1) {
            EventInfo eventInfo = null;
            if(useOldView){
                if(position<eventInfos.size()){
                    eventInfo = eventInfos.get(position);
                }
            }else{
                // The combined view converts its row to an EventInfo, so the listener gets the
                // same type in both views.
                if(position<arrCombinedEventsData.size())
                    eventInfo = arrCombinedEventsData.get(position).toEventInfo();
            }
            if (eventInfo != null) stopActionListener.onEventClick(eventInfo);
        }
    }

    /**
     * Collapses the app bar by half its height so the map starts partly scrolled away.
     */
    private static void scrollAppBar(AppBarLayout appBarLayout, AppBarLayout.Behavior behavior, CoordinatorLayout clMap) {
        // Fakes a touch pre-scroll of half the app bar height, so a 600 px bar starts 300 px
        // collapsed. The consumed array is discarded.
        behavior.onNestedPreScroll(clMap, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Requests the map unless it is hidden in the settings.
     */
    private void initMap() {
        // When the map is hidden by the setting, no map is requested, so onMapReady and
        // configureMap never run and map stays null.
        if (!prefs.getBoolean("hide_map", false)) {
            try {
                if (busmapFragment != null) {
                    busmapFragment.getMapAsync(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the camera to view the stop.
     *
     * @param stopLatLng Position of the stop.
     */
    private void moveCameraToTube(LatLng stopLatLng) {
        // A zero in either coordinate pans to the fixed fallback coordinate and keeps the current
        // zoom. Otherwise the camera moves to zoom 13, facing north, tilted 45 degrees.
        if (stopLatLng.latitude == 0 || stopLatLng.longitude == 0) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(51.5287714, -0.2420252)));
        } else {
            CameraPosition cp = new CameraPosition.Builder()
                    .target(stopLatLng)
                    .zoom(13)
                    .bearing(0)
                    .tilt(45)
                    .build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    /**
     * Applies the map settings, shows the stop marker and, once the map is loaded,
     * fits the camera to the current location and the stop. If there is no current
     * location, only the stop is shown.
     */
    @SuppressLint("MissingPermission")
    private void configureMap() {
        if (map != null) {
            // Clearing first means a repeated map-ready call does not leave old markers or lines
            // behind.
            map.clear();
            if (prefs.getBoolean("show_satellite_map", false)) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // The my-location layer needs fine or coarse location granted; otherwise it stays
            // off.
            if (getActivity() != null && (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                map.setMyLocationEnabled(true);
            }
            map.getUiSettings().setZoomControlsEnabled(true);

            try {
                // The marker and camera setup run only when Google Play services reports SUCCESS.
                if (isPlayServicesAvailable()) { // Check if Google Play services is available
                    LatLng tubePosition = new LatLng(tubeLine.lat, tubeLine.lng);
                    showTubeMarker(tubePosition);

                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            try {
                                // There are three outcomes: no current location but a stop
                                // position moves to the stop; a current location fits both points;
                                // neither leaves the camera where setupMapFragment put it.
                                if (currentLocation == null && tubePosition.latitude != 0 && tubePosition.longitude != 0) {
                                    moveCameraToTube(tubePosition);
                                } else if (currentLocation != null) {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                                    // A stop with a zero coordinate is left out, so the bounds
                                    // shrink to just the current location.
                                    if (tubePosition.latitude != 0 && tubePosition.longitude != 0) {
                                        builder.include(tubePosition);
                                    }

                                    Location stopLocation = new Location("");
                                    stopLocation.setLatitude(tubePosition.latitude);
                                    stopLocation.setLongitude(tubePosition.longitude);
                                    // bearingTo gives degrees east of true north from the current
                                    // location to the stop. That value becomes the camera bearing,
                                    // so the view is oriented from the user toward the stop.
                                    float bearing = currentLocation.bearingTo(stopLocation);
                                    LatLngBounds la = builder.build();

                                    // The padding is the dimension in pixels, the unit the map
                                    // expects; for example, 50dp at density 3.0 gives 150.
                                    int padding = (int) getResources().getDimension(R.dimen.map_bound_padding);
                                    // animateToBounds fits the box first. CameraMoveCallback then
                                    // adds the bearing and, if the "3d_map" preference is on, the
                                    // tilt.
                                    animateToBounds(la, padding, bearing, prefs.getBoolean("3d_map", false));
                                }

                                // Polls on the main thread every 500 ms. Once times are loaded and
                                // the fragment is resumed, it draws the polylines if none exist
                                // and stops. While attached but not ready it reposts, and once
                                // detached it stops.
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                //Draw colored poly lines of the lines serving the stop once times are loaded
                                final Runnable mTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (eventInfos != null && eventInfos.size() > 0 && isResumed()) {
                                            if(arrPolyLines.size() == 0)
                                                drawLinePolylines(map);
                                        } else if (isAdded()) {
                                            mHandler.postDelayed(this, 500);
                                        }
                                    }
                                };

                                mHandler.postDelayed(mTask, 500);
                            } catch (Exception e) {
                                moveCameraToTube(tubePosition);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void updateDisplay() {
        // Everything below touches views, so it runs only while the fragment is attached.
        if (isAdded()) {
            lastRefreshProgressBar.setVisibility(View.GONE);
            updateEmptyState();
            StringBuilder sbDisMsgs = new StringBuilder();
            for (int i = 0; i < arrDisrutions.size(); i++) {
                DisruptionV2 disruption = arrDisrutions.get(i);
                String crowdingPrefix = TransitUtils.getCrowdingPrefix(disruption) + disruption.description;
                // Disruptions are numbered from 1, one per line. Two messages give "1) a" and "2)
                // b" on separate lines, and the trailing newline is trimmed.
                sbDisMsgs.append(i + 1).append(") ").append(crowdingPrefix).append("\n");
            }
            String disruptionMessages = sbDisMsgs.toString().trim();
            if (!TextUtils.isEmpty(disruptionMessages)) {
                llDis.setVisibility(View.VISIBLE);
                // The summary line shows only while the expanded list is closed, so a refresh does
                // not reopen it over the list.
                txtServiceMessage.setVisibility(llDisMsgs.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                txtServiceMessage.setText(disruptionMessages);
                txtServiceMessage.setSingleLine(true);
                txtServiceMessage.requestFocus();
            } else {
                llDis.setVisibility(View.GONE);
            }
            // Events take priority over rail departures. The timer restarts only when one of them
            // has rows, and the empty case cancels it, so an empty stop stops refreshing itself.
            if (eventInfos != null && eventInfos.size() > 0) {
                llNoBuses.setVisibility(View.GONE);
                if(useOldView) {
                    TubeTimesAdapter2 adapter = new TubeTimesAdapter2(context, eventInfos,tubeLine);
                    adapter.setClickListener(onClickListener);
                    elvEventslist.setAdapter(adapter);
                }else {
                    TubeTimesAdapter adapter = new TubeTimesAdapter(context, arrCombinedEventsData, tubeLine);
                    adapter.setClickListener(onClickListener);
                    elvEventslist.setAdapter(adapter);
                }
                mTimer.cancel();
                mTimer.start();
                updateLastRefreshText();

            }else if (arrayListRailDepartures != null && arrayListRailDepartures.size() > 0) {
                llNoBuses.setVisibility(View.GONE);
                RailDeparturesAdapter adapter = new RailDeparturesAdapter(context, arrayListRailDepartures,
                        onClickListener);
                elvEventslist.setAdapter(adapter);
                mTimer.cancel();
                mTimer.start();
                updateLastRefreshText();

            } else {
                llNoBuses.setVisibility(View.VISIBLE);
                if(useOldView){
                    // A fresh empty list replaces the field, so the new adapter and onItemClick
                    // share the same object.
                    eventInfos = new ArrayList<>();
                    TubeTimesAdapter2 adapter = new TubeTimesAdapter2(context,eventInfos,tubeLine);
                    adapter.setClickListener(onClickListener);
                    elvEventslist.setAdapter(adapter);
                }else {
                    arrCombinedEventsData = new ArrayList<>();
                    TubeTimesAdapter adapter = new TubeTimesAdapter(context, arrCombinedEventsData,tubeLine);
                    adapter.setClickListener(onClickListener);
                    elvEventslist.setAdapter(adapter);
                }

                updateLastRefreshText();
                mTimer.cancel();
            }

        }

    }

    public boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Without an activity the result stays -1, which is not SUCCESS, so the method returns
        // false.
        int result = -1;
        if (getActivity() != null) {
            result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        }
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    public void reloadData() {
        // Re-reading the preference here makes a view-style change apply on the next refresh.
        useOldView = prefs.getBoolean("old_times_view_other",false);
        // Emptying eventInfos and notifying the adapter clears the rows at once and makes the load
        // task fetch instead of skipping.
        eventInfos.clear();
        if (elvEventslist.getAdapter() != null) {
            elvEventslist.getAdapter().notifyDataSetChanged();
        }
        // Cancelling first keeps a countdown already running from starting a second reload.
        mTimer.cancel();
        loadDorteNex();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // The host activity must implement TimesActionListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        stopActionListener = (TimesActionListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        // isDualPane decides in setupViews whether the map goes in a collapsing app bar.
        isDualPane = getResources().getBoolean(R.bool.isDualPane);
        useOldView = prefs.getBoolean("old_times_view_other",false);
        final View rootView = inflater.inflate(R.layout.fragment_tube_times, container, false);
        // The order matters: the stop must be read before the map fragment is centred on it, the
        // map fragment must exist before initMap requests the map, and setupViews reads the stop's
        // name and position.
        readArguments(getArguments());
        setupMapFragment();
        initMap();
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a running task end but accepts no new ones; their results are then dropped
        // by the attachment checks.
        executer.shutdown();
        if (busmapFragment != null) {
            busmapFragment.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (busmapFragment != null) {
            busmapFragment.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Indoor maps are turned off, and the raw style is chosen by AppSettings.isNmEnabled: the
        // night style when it returns true, the normal style otherwise.
        map.setIndoorEnabled(false);
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context,
                AppSettings.isNmEnabled(context) ? R.raw.night_mode_style : R.raw.style_json));
        configureMap();
    }

    @Override
    public void onPause() {
        // Stopping the countdown here keeps onFinish from reloading while the fragment is paused.
        mTimer.cancel();
        super.onPause();
        if (busmapFragment != null) {
            busmapFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        if (busmapFragment != null) {
            busmapFragment.onResume();
        }

        super.onResume();
        mTimer.cancel();
        // Resuming always triggers a fresh load. The timer starts again only once updateDisplay
        // has data to show.
        reloadData();

    }
    @Override
    public void onStop() {
        super.onStop();
        // Emptying the lists on stop makes the next reload fetch fresh times instead of skipping
        // because old data is still present.
        eventInfos.clear();
        arrCombinedEventsData.clear();
    }

    /**
     * An inner class, so its callbacks can reach the fragment's methods. Any exception in either
     * callback cancels the countdown and logs it.
     */
    public class RefreshTimer extends CountDownTimer {
        RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            try {
                refreshAdapters();
                // Menus are dismissed before the reload replaces the adapter.
                reloadData();
            } catch (Exception e) {
                cancel();
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long countDown) {
            try {
                // The remaining milliseconds go to the host only when it is a
                // TubeRailTimesActivity.
                if (isAdded() && getActivity() instanceof TubeRailTimesActivity) {
                    ((TubeRailTimesActivity) getActivity()).onTimerTick(countDown);
                }
            } catch (Exception e) {
                cancel();
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onMapLoaded, after the map is laid out, as newLatLngBounds with only a padding
     * requires. This is the first stage; CameraMoveCallback chains the bearing and tilt stage
     * after it.
     */
    private void animateToBounds(LatLngBounds latLngBounds, int padding, float bearing, boolean is3D) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding),
                new CameraMoveCallback(this, latLngBounds, bearing, is3D)
        );
    }

    private void onDirectionsClick(View v) {
        openDirections();
    }

    private void setRefreshing(boolean val) {
        swipeRefresh.setRefreshing(val);
    }

    private void setRefreshingLater(final boolean val) {
        // Posting to the SwipeRefreshLayout puts the change on the UI thread, and it runs after
        // any updates already queued.
        swipeRefresh.post(() -> setRefreshing(val));
    }
}
