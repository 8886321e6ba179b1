/*
 * Shows one transit line's stops in a list and, unless the "hide_map" preference is set, as
 * markers on a Google map, with live arrival times in marker info windows. The StatusUpdate passed
 * through newInstance picks the path: full-journey updates load every ordered route of the line in
 * a LoadLineTask and let the user switch routes, while other updates load one bus journey through
 * JourneyLoader on the single-thread executor. The shared stops list feeds both the list adapter
 * and the markers, and markerData links each marker to a Stop that a tap resolves to a bus, tube
 * or rail stop. A tapped marker's info window is refreshed through pendingRefresh on the
 * main-thread handler until the window closes. Map readiness and data loading may finish in either
 * order, so both onMapReady and the load callbacks draw markers.
 */
package app.buslocation.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusJourneyData;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.Line;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.OrderedRoute;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.Stop;
import com.pelrera.dortenex.models.TubeLine;

import app.ui.MapInfoWindowAdapter;
import app.ui.RouteListAdapter;
import app.ui.StopListAdapter3;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.MapRefreshListener;

import app.dortenex.AppSettings;
import app.dortenex.DorteNexFetcher;
import app.dortenex.DorteNexLoader;
import app.dortenex.NearestStopTask;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import org.jetbrains.annotations.NotNull;

/**
 * Stop selections from info windows and from the stops list are forwarded to the hosting activity
 * through MapRefreshListener.
 */
public class LineStatusFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Null until LoadLineTask finishes; only the full-journey path sets it, and onPostExecute may
     * set it to null when loading fails.
     */
    private Line line;
    private StatusUpdate statusUpdate;
    private MapRefreshListener listener;
    private SupportMapFragment mapFragment;
    private GoogleMap map;

    /**
     * Backing list handed to stopsAdapter; it is cleared and refilled in place so the adapter sees
     * the change after notifyDataSetChanged.
     */
    private ArrayList<BusStop> stops = new ArrayList<>();
    private RecyclerView routesList, stopsList;
    private StopListAdapter3 stopsAdapter;
    private LinearLayout routeOptions, changeRouteButton, noDataLayout;
    private TextView routeText;
    private AppBarLayout appBar;
    /**
     * Non-empty once drawRoutePolylines has run, which makes later calls return early.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();
    /**
     * Runs JourneyLoader and ArrivalsLoader tasks one at a time in submission order; shut down in
     * onDestroy, after which execute would throw RejectedExecutionException.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps each marker on the map to the Stop behind it; clearMarkers removes the markers and the
     * entries together.
     */
    private HashMap<Marker, Object> markerData = new HashMap<>();
    /**
     * Marker whose info window this fragment last opened, used by onMarkerClick to toggle it.
     */
    private Marker selectedMarker = null;
    /**
     * Main-thread handler that runs InfoWindowRefresher tasks, both right after a tap and on the
     * repeat posted by applyArrivals.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar loadingBar;
    /**
     * The latest refresher scheduled for a tapped marker; cancelPendingRefresh removes it from the
     * handler before another marker is handled.
     */
    private InfoWindowRefresher pendingRefresh;

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // A host that does not implement MapRefreshListener only gets a logged stack trace, and
        // listener then stays null.
        try {
            listener = (MapRefreshListener) context;
        } catch (ClassCastException e) {
            try {
                throw new Exception("Activity must implement RefreshLocationsFromMapListener");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_line_status, container, false);
        // Arguments are read before bindViews because bindViews passes statusUpdate.id to the
        // stops adapter.
        readArguments(getArguments());
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets already queued loaders finish but refuses new ones.
        executor.shutdown();
        if (mapFragment != null) {
            // The map fragment gets the host's destroy, low-memory, pause and resume calls
            // forwarded to it.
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
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Night mode from AppSettings chooses between two raw JSON style resources.
        if (getContext() != null) {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            getContext(),
                            AppSettings.isNmEnabled(getContext()) ? R.raw.night_mode_style : R.raw.style_json));
        }

        // If line has not loaded yet, showFullJourney returns early and selectRoute draws the
        // route later; on the other path stops may still be empty, and JourneyLoader redraws them
        // once loaded.
        if (statusUpdate.isShowingFullJourney()) {
            showFullJourney(findTowardsIndex(statusUpdate, line));
        } else {
            showStopMarkers(stops);
        }


        // Bind events
        map.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        // Info-window taps forward the resolved stop to the host activity.
        map.setOnInfoWindowClickListener(this::onInfoWindowClick);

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
        if (mapFragment != null) {
            mapFragment.onResume();
        }
        super.onResume();
    }

    /**
     * Replaces all markers with one per stop and fits the camera to them with 70 px padding. Each
     * marker gets a fresh Stop wrapping the BusStop in details, whose type handleMarkerClick
     * resolves later. An empty list makes LatLngBounds.Builder.build throw IllegalStateException;
     * the catch logs it, so the camera does not move and the info window adapter is not set on
     * that call.
     */
    private void showStopMarkers(ArrayList<BusStop> stops) {
        try {
            clearMarkers();
            LatLngBounds.Builder builder = LatLngBounds.builder();
            // Add a marker for this item and set the camera
            int pinResourceId = TransitUtils.getPinIcon(statusUpdate.modeName);

            for (int i = 0; i < stops.size(); i++) {
                LatLng position = new LatLng(stops.get(i).Latitude, stops.get(i).Longitude);
                Marker marker = map.addMarker(
                        new MarkerOptions().position(position)
                                .icon(BitmapDescriptorFactory.fromResource(pinResourceId)));

                Stop markerStop = new Stop();
                markerStop.details = stops.get(i);
                markerData.put(marker, markerStop);

                builder.include(position);
            }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 70));
            // The adapter is given markerData so it can look up the Stop behind each marker's
            // window.
            map.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext(), markerData, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handleMarkerClick runs first so any older refresh is cancelled and a new one posted; the
     * posted refresher runs after this method, once the window state below is settled, so on a
     * deselect it finds the window closed and does nothing. Tapping the selected marker again
     * hides its window and clears the selection. Returning true consumes the click, so the map
     * skips its default centering and info window behaviour.
     */
    private boolean onMarkerClick(Marker marker) {
        handleMarkerClick(marker);
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            if (selectedMarker.equals(marker)) {
                selectedMarker = null;
                return true;
            }
        }
        marker.showInfoWindow();
        selectedMarker = marker;
        return true;
    }

    /**
     * Markers not in markerData are ignored. Only resolved stops are forwarded: bus stops by their
     * LocationInfo, tube and rail stops by their TubeLine, which onNearestStopResolved also sets
     * for rail; a stop still of type NONE does nothing.
     */
    private void onInfoWindowClick(@NonNull Marker marker) {
        if (!markerData.containsKey(marker)) {
            return;
        }
        marker.hideInfoWindow();
        Object info = markerData.get(marker);
        if (info instanceof Stop) {
            Stop data = (Stop) info;
            if (data.type == Stop.Type.BUS) {
                listener.onBusStopSelected(false, false, -1, data.locationInfo);
            } else if (data.type == Stop.Type.TUBE || data.type == Stop.Type.RAIL) {
                listener.onTubeStopSelected(false, -1, data.tubeLine);
            }
        }
    }

    /**
     * Draws one polyline per entry of line.arLines, in the line's colour looked up from the status
     * id and night mode. It runs once per fragment: after the first draw polylines is non-empty
     * and later calls return, so the lines stay as they are when the selected route changes.
     */
    private void drawRoutePolylines() {
        if (!isAdded() || line == null || polylines.size() != 0) {
            return;
        }
        int routeColor = TransitUtils.getColorCompat(getActivity(), TransitUtils.getTubeLineData(statusUpdate.id, AppSettings.isNmEnabled(getContext())).colorResourceId);
        for (int i = 0; i < line.arLines.size(); i++) {
            Polyline polyline = map.addPolyline(new PolylineOptions().geodesic(true)
                    .width(11).color(routeColor)
                    .addAll(line.arLines.get(i).arLines));
            polylines.add(polyline);
        }
    }

    /**
     * The "k_l" key must match the one written by newInstance.
     */
    private void readArguments(@Nullable Bundle arguments) {
        if (arguments != null) {
            statusUpdate = arguments.getParcelable("k_l");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts once the view exists because the loaders touch views bound in bindViews.
        loadLine(statusUpdate);
    }

    /**
     * Full-journey updates load the whole line with its ordered routes; other updates load a
     * single journey, which has no routes to switch between, so the change-route button is hidden.
     */
    private void loadLine(StatusUpdate statusUpdate) {
        if (!isAdded()) {
            return;
        }
        if (statusUpdate.isShowingFullJourney()) {
            new LoadLineTask(new WeakReference<>(getContext()), new WeakReference<>(this), statusUpdate).executeInParallel();
        } else {
            changeRouteButton.setVisibility(View.GONE);
            executor.execute(new JourneyLoader(statusUpdate));
        }
    }

    /**
     * Static with weak references so a pending load does not keep the fragment or context alive;
     * each step rechecks them and does nothing once they are gone.
     */
    private static class LoadLineTask extends AsyncTaskRunner<Line> {

        private StatusUpdate status;
        private WeakReference<Context> contextRef;
        private WeakReference<LineStatusFragment> fragmentRef;

        LoadLineTask(WeakReference<Context> context, WeakReference<LineStatusFragment> fragmentWeakReference, StatusUpdate statusUpdate) {
            this.status = statusUpdate;
            this.contextRef = context;
            this.fragmentRef = fragmentWeakReference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Line doInBackground() {
            try {
                if (contextRef.get() != null && fragmentRef.get() != null) {
                    String url = BusApiUrls.routeSequence(status.id);
                    // Blocking network call on the background thread; any exception is logged and
                    // the task returns null.
                    Line line = TflApi.getLineDetails(contextRef.get(), status.id, url);
                    // Ordered routes are filled here, before onPostExecute publishes the line, so
                    // the UI thread only reads a completed Line.
                    for (int i = 0; i < line.arOrderedLine.size(); i++) {
                        fragmentRef.get().fillOrderedStops(i, line);
                    }
                    return line;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Line result) {
            super.onPostExecute(result);
            try {
                if (contextRef.get() != null && fragmentRef.get() != null) {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                    // Assigned even when result is null, so a failed load clears any earlier line.
                    fragmentRef.get().line = result;
                    // The success branch needs a live view and at least one stop; anything else
                    // shows the no-data layout with a zero-height app bar.
                    if (fragmentRef.get().getView() != null && result != null && result.arStops.size() > 0) {
                        fragmentRef.get().changeRouteButton.setVisibility(View.VISIBLE);
                        // Show stops list
                        fragmentRef.get().stopsList.setVisibility(View.VISIBLE);
                        if (fragmentRef.get().getView() != null) {
                            fragmentRef.get().setupAppBar(fragmentRef.get().getView());
                        }
                        fragmentRef.get().setNoDataVisibility(View.GONE);
                        // markSelectedRoute runs before showRouteList so the new routes adapter
                        // receives the isSelected flags, and selectRoute then fills the stops list
                        // and, in full-journey mode, draws the map if it is ready.
                        int towardsIndex = fragmentRef.get().findTowardsIndex(status, result);
                        fragmentRef.get().markSelectedRoute(towardsIndex);
                        fragmentRef.get().showRouteList();
                        fragmentRef.get().selectRoute(towardsIndex);
                    } else {
                        fragmentRef.get().changeRouteButton.setVisibility(View.GONE);
                        fragmentRef.get().stopsList.setVisibility(View.GONE);
                        fragmentRef.get().setAppBarHeight(0);
                        fragmentRef.get().setNoDataVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills route i's stops in the order of its naptan ids by taking, for each id, the first stop
     * in line.arStops with that id, compared ignoring case. Ids with no match are skipped, and a
     * route that already has stops is left alone. Example: ids A, B, C where only A and C exist in
     * arStops give stops A then C. The cost is ids times stops for each route.
     */
    private void fillOrderedStops(int i, Line line) {
        if (line.arOrderedLine.get(i).arStops.size() == 0) {
            ArrayList<String> naptanIds = line.arOrderedLine.get(i).arNapTanIds;
            for (int y = 0; y < naptanIds.size(); y++) {
                String naptanId = naptanIds.get(y);
                for (int z = 0; z < line.arStops.size(); z++) {
                    BusStop stop = line.arStops.get(z);
                    if (naptanId.equalsIgnoreCase(stop.naptanId)) {
                        line.arOrderedLine.get(i).arStops.add(stop);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The only place the "k_l" argument is written; create the fragment through this so
     * readArguments finds a StatusUpdate.
     */
    public static LineStatusFragment newInstance(StatusUpdate statusUpdate) {
        LineStatusFragment fragment = new LineStatusFragment();
        Bundle args = new Bundle();
        args.putParcelable("k_l", statusUpdate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the first route whose name ends with the towards text, or 0 if the text is empty, the
     * line is not loaded yet or nothing matches. Example: towards "X" matches "A towards X".
     */
    private int findTowardsIndex(StatusUpdate statusUpdate, Line result) {
        if (!TextUtils.isEmpty(statusUpdate.towards) && result != null) {
            for (int i = 0; i < result.arOrderedLine.size(); i++) {
                if (result.arOrderedLine.get(i).name.endsWith(statusUpdate.towards)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Creates the stops adapter over the shared stops list and creates the map only when
     * "hide_map" is false; setupAppBar runs last so it can find the bar and collapse or flatten
     * it.
     */
    private void bindViews(View rootView) {
        loadingBar = rootView.findViewById(R.id.pbLoading);
        routeOptions = rootView.findViewById(R.id.llRouteOptions);
        ImageView imgClose = rootView.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(this::onCloseClick);
        noDataLayout = rootView.findViewById(R.id.llNoData);

        LinearLayout retryButton = rootView.findViewById(R.id.llTapToRetry);
        retryButton.setOnClickListener(this::onRetryClick);

        changeRouteButton = rootView.findViewById(R.id.llChangeRoute);
        changeRouteButton.setOnClickListener(this::toggleRouteOptions);
        routeText = rootView.findViewById(R.id.txtRoute);
        stopsList = rootView.findViewById(R.id.rvStops);
        stopsList.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsList.setNestedScrollingEnabled(false);
        stopsAdapter = new StopListAdapter3(prefs, getContext(), stops, statusUpdate.id);
        stopsAdapter.setClickListener(this::onNearestStopClick);
        stopsList.setAdapter(stopsAdapter);
        if (!prefs.getBoolean("hide_map", false)) {
            initMapFragment();
        }
        setupAppBar(rootView);
    }

    private void onCloseClick(View view) {
        routeOptions.setVisibility(View.GONE);
    }

    /**
     * Hides the no-data layout and reruns the same load path that loadLine chooses.
     */
    private void onRetryClick(View view) {
        setNoDataVisibility(View.GONE);
        loadLine(statusUpdate);
    }

    private void setNoDataVisibility(int visibility) {
        noDataLayout.setVisibility(visibility);
    }

    private void toggleRouteOptions(View view) {
        routeOptions.setVisibility(routeOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Resolves the tapped row's stop through NearestStopTask while a loading dialog is shown; the
     * dialog is copied into an effectively final variable for the callback. If starting the task
     * throws, the dialog is dismissed here.
     */
    private void onNearestStopClick(View view) {
        int position = stopsList.getChildAdapterPosition(view);
        if (getContext() != null) {
            Dialog dialog = null;
            try {
                dialog = showLoadingDialog(getContext());
                Dialog shownDialog = dialog;
                new NearestStopTask(getContext(), stopsAdapter.getStop(position).naptanId, "tfl", "tfl",
                        nearestAPIRes -> onNearestResult(shownDialog, nearestAPIRes)).executeInParallel();
            } catch (Exception e) {
                e.printStackTrace();
                if (dialog != null && dialog.isShowing()) {
                    dismissDialog(dialog);
                }
            }
        }
    }

    /**
     * If the dialog is still up, navigation waits for its dismissal by running in the dismiss
     * listener; if it is already gone, the result is shown at once. Exceptions here are swallowed
     * without logging.
     */
    private void onNearestResult(Dialog dialog, NearestAPIRes nearestAPIRes) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.setOnDismissListener(dialog1 -> onDismissed(nearestAPIRes, dialog1));
                dismissDialog(dialog);
            } else {
                showNearestResult(nearestAPIRes);
            }
        } catch (Exception e) {

        }
    }

    private void onDismissed(NearestAPIRes nearestAPIRes, DialogInterface dialogInterface) {
        showNearestResult(nearestAPIRes);
    }

    /**
     * Bus results win over tube results and only the first entry of either list is used; a result
     * with neither shows a connection-error toast. A null result or a detached fragment does
     * nothing.
     */
    private void showNearestResult(NearestAPIRes res) {
        if (isAdded() && res != null) {
            if (res.arrLocationInfos.size() > 0) {
                listener.onBusStopSelected(false, false, -1, res.arrLocationInfos.get(0));
            } else if (res.arrTubeLines.size() > 0) {
                listener.onTubeStopSelected(false, -1, res.arrTubeLines.get(0));
            } else {
                // Show common error here
                Toast.makeText(context, R.string.connection_error_internal, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Flags are updated before handing the routes back to the adapter so that the redraw
     * highlights the newly chosen row.
     */
    private void onRouteClick(RouteListAdapter adapter, View view) {
        int childAdapterPosition = routesList.getChildAdapterPosition(view);
        markSelectedRoute(childAdapterPosition);
        selectRoute(childAdapterPosition);
        // Set the routes adapter to reload UI showing the selected route
        adapter.setOrderedRoutes(line.arOrderedLine);
        // Close the route options dialog
        routeOptions.setVisibility(View.GONE);
    }

    /**
     * Precondition: line is loaded and the index is within arOrderedLine, otherwise get throws.
     * The route name is rendered as HTML text in the header.
     */
    private void selectRoute(int childAdapterPosition) {
        stops.clear();
        stops.addAll(line.arOrderedLine.get(childAdapterPosition).arStops);
        // Refresh stops list
        stopsAdapter.notifyDataSetChanged();
        routeText.setText(TransitUtils.fromHtml(line.arOrderedLine.get(childAdapterPosition).name));
        if (statusUpdate.isShowingFullJourney()) {
            showFullJourney(childAdapterPosition);
        }
    }

    /**
     * Removes every marker from the map before emptying markerData, so no marker stays drawn
     * without an entry.
     */
    private void clearMarkers() {
        Iterator<Marker> markers = markerData.keySet().iterator();
        while (markers.hasNext()) {
            Marker thisMarker = markers.next();
            thisMarker.remove();
        }
        markerData.clear();
    }

    /**
     * Removes only the current pendingRefresh from the handler; arrival loads already queued on
     * the executor still run.
     */
    private void cancelPendingRefresh() {
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
        }
    }

    /**
     * Runs on the main thread; while its marker's window is showing and the fragment is attached,
     * it queues an ArrivalsLoader for the stop's resolved type. A stop still of type NONE, or a
     * closed window, ends the refresh cycle.
     */
    private class InfoWindowRefresher implements Runnable {
        Marker marker;

        InfoWindowRefresher(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void run() {
            // If info window is showing, then refresh.
            if (marker.isInfoWindowShown() && isAdded()) {
                Object markerInfo = markerData.get(marker);
                if (markerInfo instanceof Stop) {
                    Stop stop = (Stop) markerInfo;
                    if (stop.type == Stop.Type.BUS) {
                        executor.execute(new ArrivalsLoader(marker, stop.locationInfo));
                    } else if (stop.type == Stop.Type.TUBE) {
                        executor.execute(new ArrivalsLoader(marker, stop.tubeLine));
                    } else if (stop.type == Stop.Type.RAIL) {
                        executor.execute(new ArrivalsLoader(marker, stop.railStop));
                    }
                }
            }
        }
    }

    /**
     * Holds one of the three stop kinds, set by the constructor used, and run checks them in that
     * same order.
     */
    private class ArrivalsLoader implements Runnable {
        private LocationInfo locationInfo;
        private TubeLine tubeLine;
        private RailStop railStop;
        private Marker marker;

        ArrivalsLoader(Marker marker, LocationInfo info) {
            this.locationInfo = info;
            this.marker = marker;
        }

        ArrivalsLoader(Marker marker, TubeLine tubeLine) {
            this.tubeLine = tubeLine;
            this.marker = marker;
        }

        ArrivalsLoader(Marker marker, RailStop railStop) {
            this.railStop = railStop;
            this.marker = marker;
        }

        @Override
        public void run() {

            if (locationInfo != null) {
                // onArrivalsLoaded hops to the UI thread before touching views or the marker,
                // whatever thread the loader calls back on.
                new DorteNexLoader(getActivity(), locationInfo, null, this::onArrivalsLoaded).loadTimes();
            } else if (tubeLine != null) {
                new DorteNexLoader(getActivity(), tubeLine, this::onArrivalsLoaded).loadTimes();
            } else if (railStop != null) {
                new DorteNexLoader(getActivity(), railStop, this::onArrivalsLoaded).loadTimes();
            }
        }

        private void onArrivalsLoaded(DorteNexData result) {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> applyArrivals(result));
        }

        private void applyArrivals(DorteNexData result) {
            // A closed window stops the cycle here: nothing is rescheduled.
            if (!marker.isInfoWindowShown()) {
                return;
            }
            // Refresh every 41 seconds if info window is showing
            handler.postDelayed(pendingRefresh, 41 * 1000);
            // Show data
            if (locationInfo != null) {
                // Replacing the times and calling showInfoWindow again makes the map render the
                // window anew with the fresh data.
                locationInfo.arrTimes.clear();
                locationInfo.arrTimes.addAll(result.arrCombinedEventInfos);
                locationInfo.isAPICalled = true;
                marker.showInfoWindow();
            } else if (tubeLine != null) {
                tubeLine.arrTimes.clear();
                tubeLine.arrTimes.addAll(result.arrCombinedEventInfos);
                tubeLine.isAPICalled = true;
                marker.showInfoWindow();
            } else if (railStop != null) {
                railStop.arRailTimes.clear();
                railStop.arRailTimes.addAll(result.arRailTimes);
                railStop.isAPICalled = true;
                marker.showInfoWindow();
            }
            // Set camera zoom to center
            int zoom = (int) (map.getCameraPosition().zoom);
            // The camera keeps the current zoom truncated to an integer and centres slightly north
            // of the marker so the window above it fits on screen. The offset halves with each
            // zoom level: at zoom 15.6, zoom becomes 15 and the centre moves 90 / 2^15, about
            // 0.00275 degrees of latitude.
            int offset = 90;
            double offset1 = offset / Math.pow(2, zoom);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude + offset1, marker.getPosition().longitude), zoom);
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Installs a new AppBarLayout behaviour that cannot be dragged. With the map shown the bar is
     * half collapsed once laid out; with the map hidden its height is set to 0. LoadLineTask calls
     * this again after data arrives.
     */
    private void setupAppBar(@NonNull View rootView) {
        try {
            boolean mapHidden = prefs.getBoolean("hide_map", false);
            appBar = rootView.findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
            CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.clMain);
            // If map is hidden, don't collapse the app bar

            // Animate here
            if (!mapHidden) {
                // Posting defers the collapse until after layout, when appBar.getHeight() is
                // known.
                appBar.post(() -> collapseAppBar(behavior, coordinatorLayout));
            }
            if (mapHidden) {
                setAppBarHeight(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the bar by feeding the behaviour a nested pre-scroll of half its height; a 600 px
     * bar scrolls up by 300 px. The consumed array passed in is a throwaway.
     */
    private void collapseAppBar(AppBarLayout.Behavior behavior, CoordinatorLayout coordinatorLayout) {
        try {
            int h2 = (int) (appBar.getHeight() / 2);
            behavior.onNestedPreScroll(coordinatorLayout, appBar, null, 0, h2, new int[]{0, 0}, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collapses the bar and forces an explicit height, where 0 hides it completely. Does nothing
     * before setupAppBar has found the bar.
     */
    private void setAppBarHeight(int height) {
        if (appBar != null) {
            appBar.setExpanded(false);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            layoutParams.height = height;
            appBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * Flags only the route at the given index as selected and clears the rest; an index out of
     * range leaves none selected.
     */
    private void markSelectedRoute(int childAdapterPosition) {
        if (line.arOrderedLine != null && line.arOrderedLine.size() > 0) {
            for (int i = 0; i < line.arOrderedLine.size(); i++) {
                line.arOrderedLine.get(i).isSelected = i == childAdapterPosition;
            }
        }
    }

    /**
     * Creates the map fragment once, with a fixed starting camera at zoom 13, and runs the
     * transaction at once so the fragment is attached before getMapAsync; onMapReady then runs on
     * the main thread.
     */
    private void initMapFragment() {
        try {
            FragmentManager fm = getChildFragmentManager();
            if (mapFragment == null) {
                CameraPosition defaultPosition = new CameraPosition.Builder()
                        .target(new LatLng(51.5285578, -0.2420243))
                        .zoom(13)
                        .build();
                mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(defaultPosition));
                fm.beginTransaction().replace(R.id.map_dortenex, mapFragment).commit();
                fm.executePendingTransactions();
            }
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new routes adapter on each call; its row click captures that adapter so
     * onRouteClick can refresh it.
     */
    private void showRouteList() {
        if (!isAdded() || getView() == null) {
            return;
        }
        routesList = getView().findViewById(R.id.rvRoutes);
        routesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        RouteListAdapter routesAdapter = new RouteListAdapter(getContext());
        routesAdapter.setRowClickListener(view -> onRouteClick(routesAdapter, view));
        routesList.setAdapter(routesAdapter);
        routesAdapter.setOrderedRoutes(line.arOrderedLine);
    }

    /**
     * Cancels any earlier marker's refresh. An unresolved stop of type NONE is looked up by its
     * naptanId first and refreshed from onNearestStopResolved; resolved stops get their refresh
     * scheduled straight away.
     */
    private void handleMarkerClick(Marker marker) {
        cancelPendingRefresh();
        Object markerInfo = markerData.get(marker);
        if (markerInfo instanceof Stop) {
            Stop stop = (Stop) markerInfo;
            if (stop.type == Stop.Type.NONE && getContext() != null) {
                new NearestStopTask(getContext(), stop.details.naptanId, "tfl", "tfl",
                        nearestAPIRes -> onNearestStopResolved(markerInfo, marker, nearestAPIRes)).executeInParallel();
            } else if (stop.type == Stop.Type.BUS || stop.type == Stop.Type.TUBE || stop.type == Stop.Type.RAIL) {
                scheduleInfoRefresh(marker);
            }
        }
    }

    /**
     * Updates the same Stop object in place: a bus result wins, otherwise the first tube line
     * makes a RAIL stop keeping both tubeLine and its railStop, or a TUBE stop. With both lists
     * empty the type stays NONE, so the scheduled refresher does nothing. A null response
     * schedules nothing.
     */
    private void onNearestStopResolved(Object markerInfo, Marker marker, NearestAPIRes nearestAPIRes) {
        if (nearestAPIRes != null) {
            Stop stop = (Stop) markerInfo;
            if (nearestAPIRes.arrLocationInfos.size() > 0) {
                stop.locationInfo = nearestAPIRes.arrLocationInfos.get(0);
                stop.type = Stop.Type.BUS;
            } else if (nearestAPIRes.arrTubeLines.size() > 0) {
                TubeLine tubeLine = nearestAPIRes.arrTubeLines.get(0);
                if (tubeLine.isRailStop()) {
                    stop.tubeLine = tubeLine;
                    stop.railStop = tubeLine.toRailStop();
                    stop.type = Stop.Type.RAIL;
                } else {
                    stop.tubeLine = tubeLine;
                    stop.type = Stop.Type.TUBE;
                }
            }
            markerData.put(marker, stop);
            scheduleInfoRefresh(marker);
        }
    }

    /**
     * Posting rather than running directly lets onMarkerClick open the info window first, which
     * the refresher checks.
     */
    private void scheduleInfoRefresh(Marker marker) {
        pendingRefresh = new InfoWindowRefresher(marker);
        handler.post(pendingRefresh);
    }

    /**
     * Runs on the executor thread; every UI change goes through runOnUiThread and is skipped once
     * the fragment is detached.
     */
    private class JourneyLoader implements Runnable {

        StatusUpdate statusUpdate;

        JourneyLoader(StatusUpdate update) {
            this.statusUpdate = update;
        }

        @Override
        public void run() {
            startLoading();
            // Load bus journey
            new DorteNexFetcher(getContext(), statusUpdate.toEventInfo(), "", LineStatusFragment.JourneyLoader::ignoreStatus,
                    this::onJourneyLoaded).refresh();

        }

        /**
         * Status messages from the fetcher are discarded.
         */
        private static void ignoreStatus(String message) {

        }

        private void startLoading() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(this::showLoading);
            }
        }

        /**
         * Hides the loading bar, then posts the stops; each is posted separately to the UI thread.
         */
        private void onJourneyLoaded(BusJourneyData busJourneyData) {
            notifyDone();
            postStops(busJourneyData);
        }

        private void notifyDone() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(this::hideLoading);
            }
        }

        private void hideLoading() {
            loadingBar.setVisibility(View.GONE);
        }

        private void showLoading() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        private void postStops(BusJourneyData busJourneyData) {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> showStops(busJourneyData));
        }

        /**
         * Refills the shared stops list in place for the adapter, then redraws the markers from
         * it.
         */
        private void showStops(BusJourneyData busJourneyData) {
            stops.clear();
            stops.addAll(busJourneyData.mBusStops);
            stopsAdapter.notifyDataSetChanged();
            showStopMarkers(stops);
        }
    }

    /**
     * Returns early until both the map and the line exist, or when the map is hidden; whichever of
     * onMapReady and selectRoute comes last does the drawing. An out-of-range index leaves the map
     * with no markers but still draws the route lines.
     */
    private void showFullJourney(int childAdapterPosition) {
        if (map == null || line == null || prefs.getBoolean("hide_map", false)) {

            return;
        }
        clearMarkers();
        if (line != null && line.arOrderedLine != null && line.arOrderedLine.size() > childAdapterPosition) {
            showStopMarkers(line.arOrderedLine.get(childAdapterPosition).arStops);
        }
        // Show poly lines
        drawRoutePolylines();
    }
}
