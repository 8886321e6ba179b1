/*
 * Hosts a Google map in a child SupportMapFragment and draws whatever the host activity pushes in:
 * nearby stop and station markers, one station beside the user, route polylines with line labels,
 * bus stops along routes, live vehicles and coloured event lines read from bundled GeoJSON.
 * Callers pass data through public methods such as updateData, setRouteData, showBusStops and
 * showVehicles. Drawing needs the GoogleMap that onMapReady stores; MapReadyWaiter polls for it
 * when data arrives first. A marker tap schedules an InfoWindowRefresher on the main handler,
 * which queues an ArrivalTimesTask on a single-thread executor; the result returns to the UI
 * thread, fills the model's arrivals, re-shows the window and re-arms the refresher. markerData
 * links each drawn marker to its model, and route choices are saved per stop through
 * SelectedRouteTable.
 */
package app.buslocation.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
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
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.BusStopActivity;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.models.VehicleLocation;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexLoader;
import app.dortenex.StopEventType;
import app.dortenex.TransitUtils;
import app.db.SelectedRouteTable;
import app.db.StopHistoryStore;
import app.ui.BusStopInfoWindowAdapter;
import app.ui.MapInfoWindowAdapter;

import listeners.MapActivityListener;
import listeners.MapRefreshListener;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself to getMapAsync, so onMapReady receives the GoogleMap; until then map is null and
 * drawing has to wait.
 */
public class BusMapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Stations from the last updateData call. onMapReady redraws them in dual pane, and
     * updateNearbyLabel shows the nearby prompt only when this is null or empty.
     */
    private ArrayList<TubeLine> tubeLines;
    /**
     * showRoute and fitBounds keep the last flags given to updateData, so onMapReady can redraw
     * the same view after a dual-pane resume.
     */
    private boolean showRoute;
    private boolean fitBounds;
    /**
     * Route shapes from the last applyRoutes call carrying lines. redrawRoutes walks this list and
     * resetRoutes sets it back to null.
     */
    private ArrayList<RouteLine> routeLines;
    /**
     * The drawn polyline for each route line, filled by drawRoute. clearRoutes removes each
     * polyline from the map before emptying this lookup.
     */
    private HashMap<RouteLine, Polyline> routePolylines;
    /**
     * Read from a boolean resource. When true, onPause drops the map reference and onResume asks
     * for it again, which brings a fresh onMapReady and a redraw.
     */
    private boolean dualPane;
    /**
     * Package-private because CameraSettleCallback reads and animates the camera through it. Null
     * until onMapReady, and null again after onPause in dual pane.
     */
    GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * The host activity cast to MapRefreshListener in onAttach. onInfoWindowClick reports the
     * chosen stop or station to it.
     */
    private MapRefreshListener listener;
    /**
     * Starts empty, and updateData only replaces it with a non-null list, so drawing code can call
     * size on it without a null check.
     */
    private ArrayList<LocationInfo> locations = new ArrayList<>();
    /**
     * Created in onCreateView from the activity. drawMap, showTubeLine and zoomToStops read it, so
     * they rely on that having run while attached.
     */
    private SharedPreferences prefs;
    /**
     * Camera centre at the moment onCameraIdle last showed the nearby prompt. A later idle point
     * must lie more than 1000 m from it before the prompt shows again.
     */
    private LatLng lastCameraTarget;
    /**
     * Maps each drawn marker to its model: a LocationInfo, TubeLine, RailStop or BusStop.
     * Info-window adapters, info-window clicks and the refresher find models here. Created in
     * onCreateView, so drawing has to run after that.
     */
    private HashMap<Marker, Object> markerData;
    /**
     * Walking-time icons that drawMap places at 300 m and 900 m from the user. Each redraw removes
     * the old icon before it adds the new one.
     */
    private Marker walk5Marker, walk15Marker;
    /**
     * Rings of 300 m and 900 m radius around the user's position. drawMap replaces them on every
     * call.
     */
    private Circle innerCircle, outerCircle;
    /**
     * Taken from this fragment's own layout in bindViews.
     */
    private ImageView crosshairImage;
    /**
     * Found in the host activity's layout, and only when the host is MainActivityVersion4, so it
     * may stay null.
     */
    private TextView stopsLabel;
    /**
     * Created lazily in getSelectedRouteLines. syncRouteSelection, onRoutesSelected,
     * getSelectedRouteLabel, clearRouteSelection and getSavedRoutes use it without creating it, so
     * getSelectedRouteLines must run first.
     */
    private SelectedRouteTable routeStore;
    /**
     * Stop given with setRouteData. redrawRoutes draws its marker, and getCurrentLocation falls
     * back to it when the host supplies no current stop.
     */
    private LocationInfo selectedLocation;

    /**
     * Runs on the main handler for one marker. If that marker's info window is still open, it
     * queues an ArrivalTimesTask for the marker's model. Models of other types, such as BusStop,
     * match no branch and get no refresh.
     */
    private class InfoWindowRefresher implements Runnable {
        Marker marker;

        InfoWindowRefresher(Marker m) {
            marker = m;
        }

        @Override
        public void run() {
            // A closed window ends the cycle here. No task is queued, so applyTimes never posts
            // this refresher again.
            if (marker.isInfoWindowShown()) {
                Object object = markerData.get(marker);
                if (object instanceof LocationInfo) {
                    LocationInfo locationInfo = (LocationInfo) object;
                    executor.execute(new ArrivalTimesTask(marker, locationInfo));
                } else if (object instanceof TubeLine) {
                    TubeLine tubeLine = (TubeLine) object;
                    executor.execute(new ArrivalTimesTask(marker, tubeLine));
                } else if (object instanceof RailStop) {
                    RailStop railStop = (RailStop) object;
                    executor.execute(new ArrivalTimesTask(marker, railStop));
                }
            }
        }
    }

    /**
     * The single refresher now scheduled. scheduleInfoRefresh cancels it before replacing it, and
     * applyTimes posts it again 41 seconds after each result, which repeats the refresh while the
     * window stays open.
     */
    private InfoWindowRefresher pendingRefresh;
    /**
     * One worker thread, so loads from successive refreshes run one after another. onDestroy shuts
     * it down.
     */
    private final ExecutorService executor;
    /**
     * Marker whose info window onMarkerClick last opened, or null when none is open. Tapping it
     * again closes the window and resets this to null.
     */
    private Marker selectedMarker = null;

    /**
     * Loads arrival times for exactly one of a bus stop, a station or a rail stop, chosen by the
     * constructor used. The other two fields stay null, and run and applyTimes test the fields in
     * the same order.
     */
    private class ArrivalTimesTask implements Runnable {
        private LocationInfo location;
        private TubeLine tubeLine;
        private RailStop railStop;
        private final Marker marker;

        ArrivalTimesTask(Marker m, LocationInfo info) {
            location = info;
            marker = m;
        }

        ArrivalTimesTask(Marker m, TubeLine info) {
            tubeLine = info;
            marker = m;
        }

        ArrivalTimesTask(Marker m, RailStop info) {
            railStop = info;
            marker = m;
        }

        /**
         * Runs on the UI thread with the loader result. It drops the result when the map is gone
         * or the window has closed. Otherwise it re-arms the refresher, replaces the model's
         * arrival list, marks the model as loaded and shows the window again so it re-renders with
         * the new times.
         */
        private void applyTimes(DorteNexData timesData) {
            if(map == null){
                return;
            }
            if (!marker.isInfoWindowShown()) {
                return;
            }
            // Re-arms whatever pendingRefresh holds now. That is the refresher for the most
            // recently tapped marker, which can differ from this task's marker if another marker
            // was tapped meanwhile.
            handler.postDelayed(pendingRefresh, 41000);
            if (location != null) {
                location.arrTimes.clear();
                location.arrTimes.addAll(timesData.arrCombinedEventInfos);
                location.isAPICalled = true;
                // Calling showInfoWindow on a window that is already open makes the map redraw it,
                // and that is how the new times appear.
                marker.showInfoWindow();
            } else if (tubeLine != null) {
                tubeLine.arrTimes.clear();
                tubeLine.arrTimes.addAll(timesData.arrCombinedEventInfos);
                tubeLine.isAPICalled = true;
                marker.showInfoWindow();
            } else if (railStop != null) {
                railStop.arRailTimes.clear();
                railStop.arRailTimes.addAll(timesData.arRailTimes);
                railStop.isAPICalled = true;
                marker.showInfoWindow();
            }
            // Moves the camera a little north of the marker so the window above it fits on screen.
            // The zoom is truncated to an int, and the offset halves with each zoom step. At zoom
            // 13 it is 90 / 8192, about 0.011 degrees of latitude; at zoom 15 it is about 0.0027.
            int zoom = (int) map.getCameraPosition().zoom;
            LatLng markerLatLng = marker.getPosition();
            CameraUpdate cameraUpdate
                    = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(markerLatLng.latitude + 90 / Math.pow(2, zoom)
                            , markerLatLng.longitude), zoom);
            map.animateCamera(cameraUpdate);
        }

        /**
         * Moves the result onto the UI thread, where markers and the map must be changed. A result
         * that arrives after the fragment is detached is dropped.
         */
        private void applyTimesOnUi(DorteNexData timesData) {
            if (!isAdded() || getActivity() == null) return;
            getActivity().runOnUiThread(() -> applyTimes(timesData));
        }

        @Override
        public void run() {
            // One callback serves all three loader constructors. The bus-stop constructor takes an
            // extra argument, passed here as null.
            DorteNexLoader.ResultListener resultListener = this::applyTimesOnUi;
            if (location != null) {
                DorteNexLoader loader = new DorteNexLoader(getActivity()
                        , location, null, resultListener);
                loader.loadTimes();
            } else if (tubeLine != null) {
                DorteNexLoader loader = new DorteNexLoader(getActivity()
                        , tubeLine, resultListener);
                loader.loadTimes();
            } else if (railStop != null) {
                DorteNexLoader loader = new DorteNexLoader(getActivity()
                        , railStop, resultListener);
                loader.loadTimes();
            }
        }
    }

    /**
     * Bound to the main looper, so posted refreshers touch markers on the UI thread. onDestroy
     * removes all its pending callbacks.
     */
    private final Handler handler;
    /**
     * Starts true and is set again by animateBuilderBounds, so the idle event that ends a
     * programmatic camera move does not show the nearby prompt. onCameraIdle resets it after
     * skipping one event.
     */
    private boolean ignoreNextIdle = true;
    /**
     * Filled from the first AllRoutes that applyRoutes gets while the list is empty. Later calls
     * leave it unchanged, and resetRoutes empties it.
     */
    private final ArrayList<Route> routes = new ArrayList<>();
    /**
     * Marker-to-stop lookup given to BusStopInfoWindowAdapter and read by isNotBusStop.
     */
    private final HashMap<Marker, BusStop> stopMarkers = new HashMap<>();
    /**
     * First route line of the first showBusStops call that has any. getRouteColor takes the colour
     * of this route for the polyline that links stops.
     */
    private RouteLine firstRouteLine;
    /**
     * Lets zoomToStops move the camera only once. After that first fit, the camera stays where the
     * user leaves it.
     */
    private boolean initialCameraPending = true;
    /**
     * The three line-label markers of each drawn route, each mapped to its route so clearRoutes
     * can remove them.
     */
    private HashMap<Marker, RouteLine> routeMarkers;
    /**
     * Every known route line keyed by getTag(), drawn or not. It holds the isSelected flags that
     * getSelectedRouteLabel reads and updateSelectedRoutes writes.
     */
    private HashMap<String, RouteLine> routesById;
    private Context context;
    /**
     * Vehicle id mapped to its marker. drawVehicles rebuilds it on every call.
     */
    private HashMap<String, Marker> vehicleMarkers;
    /**
     * Event lines drawn by drawEventLines. The next call removes them first.
     */
    private final ArrayList<Polyline> eventPolylines;
    /**
     * Polylines that link stops along a route. clearOverlays creates this list, and drawStops
     * needs it before it adds a polyline.
     */
    private ArrayList<Polyline> busPolylines;

    /**
     * The handler and executor are built here, so they exist for the fragment's whole life. The
     * executor is shut down once in onDestroy and is not created again for this instance.
     */
    public BusMapFragment() {
        this.eventPolylines = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Keeps the context for later drawing and takes the host as MapRefreshListener. A host that
     * does not implement it only causes a printed stack trace, and listener stays null.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        this.context=context;
        try {
            listener = (MapRefreshListener) context;
        } catch (ClassCastException cce) {
            try {
                throw new Exception("Activity must implement RefreshLocationsFromMapListener");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters here. markerData exists before any data can be drawn, and bindViews runs
     * before updateNearbyLabel, which does nothing until both label views are found.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        markerData = new HashMap<>();

        // Chooses how onPause, onResume and onMapReady handle the map's life cycle.
        dualPane = getResources().getBoolean(R.bool.isDualPane);
        View view = inflater.inflate(R.layout.bus_location_map_v2, container, false);

        bindViews(view);
        updateNearbyLabel();
        return view;
    }

    /**
     * Forwards destroy to the child map fragment and cancels every pending handler task, including
     * the refresher. It also stops the executor from accepting new loads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    /**
     * Stores the map, then installs the style and the long-press and camera-idle listeners. In
     * dual pane, where onPause drops the map, it redraws the data saved by the last updateData.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setIndoorEnabled(false);
        // Picks the night style when the app's night mode setting is on, and the normal style
        // otherwise.
        int styleResId = AppSettings.isNmEnabled(getContext()) ? R.raw.night_mode_style : R.raw.style_json;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, styleResId));
        googleMap.setOnMapLongClickListener(this::onMapLongClick);
        googleMap.setOnCameraIdleListener(() -> onCameraIdle(googleMap));
        // Redraws only when data was saved earlier: both lists must exist, and at least one stop
        // or one station must be present.
        if (dualPane && locations != null && tubeLines != null) {
            if (locations.size() > 0 || tubeLines.size() > 0) {
                updateData(locations, tubeLines, showRoute, fitBounds);
            }
        }
    }

    /**
     * In dual pane the map reference is released, so drawing calls made while paused see a null
     * map. onResume asks for the map again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
            if (dualPane) {
                map = null;
            }
        }
    }

    /**
     * getMapAsync is requested before the child fragment resumes. Its callback restores map, and
     * onMapReady then redraws the saved data.
     */
    @Override
    public void onResume() {
        if (mapFragment != null) {
            if (dualPane) {
                mapFragment.getMapAsync(this);
            }
            mapFragment.onResume();
        }
        super.onResume();
    }

    /**
     * Setting mapFragment to null makes ensureMapFragment create and attach a new child map
     * fragment for each new view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapFragment = null;
        ensureMapFragment();
    }

    /**
     * Saves the data and flags, then draws now if the map exists, or waits for it through
     * MapReadyWaiter. A null locations list keeps the previous list, while tubeLines is always
     * replaced, even by null. Exceptions are printed and swallowed.
     */
    public void updateData(ArrayList<LocationInfo> locations, ArrayList<TubeLine> tubeLines,
                           boolean showRoute, boolean fitBounds) {
        try {
            if (locations != null) {
                this.locations = locations;
            }
            this.tubeLines = tubeLines;
            this.showRoute = showRoute;
            this.fitBounds = fitBounds;
            if (map != null) {
                drawMap(showRoute, fitBounds);
            } else {
                // Draw once the map has become available
                new MapReadyWaiter(new WeakReference<>(this), showRoute, fitBounds).execute();
            }
            updateNearbyLabel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the label and the crosshair together. Does nothing until both views have been found.
     */
    public void setLabelVisibility(int visibility) {
        if (stopsLabel != null && crosshairImage != null) {
            stopsLabel.setVisibility(visibility);
            crosshairImage.setVisibility(visibility);
        }
    }

    /**
     * Stores the stop at once and applies the routes through runOnUiThread, so the drawing runs on
     * the UI thread. When detached, it returns without storing anything.
     */
    public void setRouteData(AllRoutes allRoutes, LocationInfo locationInfo) {
        if (!isAdded() || getActivity() == null) return;
        selectedLocation = locationInfo;
        getActivity().runOnUiThread(() -> applyRoutes(allRoutes));
    }


    /**
     * Forgets route data without touching the map. Drawn polylines stay on screen; only their
     * lookup is emptied.
     */
    public void resetRoutes() {
        routeLines = null;
        routes.clear();
        if (routePolylines != null) routePolylines.clear();
    }



    /**
     * Clears the map and shows one station. Without a phone location, it only centres on the
     * station. With one, it fits the phone and the station into view, turns the camera toward the
     * station and then draws the event lines. A coordinate of exactly 0 on either axis counts as
     * missing.
     */
    public void showTubeLine(Location phoneLocation, TubeLine tubeLine, ArrayList<CombinedEventInfo> combinedEventInfos) {
        try {
            if (map == null) return;
            map.clear();
            LatLng stopLatLng = new LatLng(tubeLine.lat, tubeLine.lng);
            if (phoneLocation == null && stopLatLng.latitude != 0 && stopLatLng.longitude != 0) {
                showStopMarker(tubeLine.toCombinedStops(), stopLatLng);
            } else if (phoneLocation != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(phoneLocation.getLatitude(), phoneLocation.getLongitude()));
                if (stopLatLng.latitude != 0 && stopLatLng.longitude != 0) {
                    showStopMarker(tubeLine.toCombinedStops(), stopLatLng);
                    builder.include(stopLatLng);
                }
                Location tubeLoc = new Location("");
                tubeLoc.setLatitude(stopLatLng.latitude);
                tubeLoc.setLongitude(stopLatLng.longitude);
                // bearingTo gives degrees east of true north. A station due east of the phone
                // gives about 90, so the map turns to face it.
                float bearing = phoneLocation.bearingTo(tubeLoc);
                // getDimension returns pixels, which is the unit the map padding expects. For
                // example, 50dp at density 3 gives 150.
                int padding = (int) getResources().getDimension(R.dimen.map_bound_padding);
                // This preference decides whether the second step of the fit uses tilt 45 or tilt
                // 0.
                boolean is3dMap = prefs.getBoolean("3d_map", false);
                // Starts three chained animations. First it fits the bounds with padding.
                // CameraSettleCallback then re-centres with bearing and tilt, and
                // CameraResetCallback re-centres once more with the bearing.
                fitCameraToBounds(builder.build(), padding, bearing, is3dMap);
                // Posted to run on a later pass of the main loop, after this method returns.
                // Drawing reads and parses a bundled JSON file.
                new Handler(Looper.getMainLooper())
                        .post(() -> drawCombinedEvents(combinedEventInfos));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws only while the given stop-list fragment is still alive and attached, and switches to
     * the UI thread through its activity. The weak reference does not keep that fragment from
     * being collected while the vehicle data is in flight.
     */
    public void showVehicles(WeakReference<StopListFragment> reference, ArrayList<VehicleLocation> vehicleLocations) {
        if (reference.get() != null && reference.get().isAdded() && reference.get().getActivity() != null) {
            reference.get().getActivity().runOnUiThread(() -> drawVehicles(vehicleLocations, reference));
        }
    }

    /**
     * Animates to the stop at zoom 13 with tilt 45 and adds a pin chosen from the stop's name.
     * With a zero coordinate, it only pans to a fixed default position and adds no marker.
     */
    private void showStopMarker(CombinedStops stop, LatLng latLng) {
        if (map == null) return;
        if (latLng.latitude != 0 && latLng.longitude != 0) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .bearing(0)
                    .tilt(45)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            int resId = TransitUtils.getPinIcon(stop.name);
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(stop.name)
                    .snippet(stop.mSubtitle)
                    .icon(BitmapDescriptorFactory.fromResource(resId)));
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(51.5287714, -0.2420252)));
        }
    }

    /**
     * Waits in the background until the map exists, then draws with the flags captured when it was
     * created. It holds the fragment weakly, so waiting does not keep a discarded fragment
     * reachable.
     */
    private static class MapReadyWaiter extends AsyncTaskRunner<Void> {
        private final WeakReference<BusMapFragment> mapRef;
        private final boolean showStops;
        private final boolean fitOnLoad;

        MapReadyWaiter(WeakReference<BusMapFragment> ref, boolean showStops, boolean fitOnLoad) {
            this.mapRef = ref;
            this.showStops = showStops;
            this.fitOnLoad = fitOnLoad;
        }

        @Override
        protected Void doInBackground() {
            // Polls once a second. It stops when the map is set or the fragment is no longer
            // reachable, and an interrupted sleep is printed while polling goes on.
            while (mapRef.get() != null && mapRef.get().map == null) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fragment may have been collected while waiting; in that case nothing is drawn.
            if (mapRef.get() != null) {
                mapRef.get().drawMap(showStops, fitOnLoad);
            }
        }
    }

    /**
     * Cancels the refresher of any earlier marker, so only one marker refreshes at a time. The new
     * refresher runs on the next main-loop pass, which starts its first load.
     */
    private void scheduleInfoRefresh(Marker marker) {
        if (pendingRefresh != null) handler.removeCallbacks(pendingRefresh);
        pendingRefresh = new InfoWindowRefresher(marker);
        handler.post(pendingRefresh);
    }

    /**
     * Final step of the fit chain. It keeps zoom and tilt from the current camera and only sets
     * the centre and the bearing. map must be set.
     */
    final void animateCameraToBounds(LatLngBounds bounds, float bearing) {
        CameraPosition cameraPosition = new CameraPosition.Builder(map.getCameraPosition())
                .target(bounds.getCenter())
                .bearing(bearing)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * First step of the fit: newLatLngBounds picks the centre and zoom that fit the bounds inside
     * the padding, given in pixels. CameraSettleCallback runs when that finishes. A cancelled
     * animation ends the chain, because onCancel does nothing.
     */
    private void fitCameraToBounds(LatLngBounds bounds, int padding, float bearing, boolean threeD) {
        if (map == null) return;
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding),
                new CameraSettleCallback(this, bounds, bearing, threeD));
    }

    /**
     * Shows the prompt and crosshair only when all of these hold: the network is up, location
     * services are off, no stations are shown, and a MainActivityVersion4 host is on its first
     * pager page. Otherwise both views become INVISIBLE, which keeps their layout space.
     */
    private void updateNearbyLabel() {
        if (stopsLabel != null && crosshairImage != null
                && TransitUtils.isNetworkAvailable(context)
                && !TransitUtils.isLocationEnabled(context)
                && (tubeLines == null || tubeLines.size() == 0)
                && getActivity() instanceof MainActivityVersion4
                && ((MainActivityVersion4) getActivity()).currentPagerPosition() == 0
        ) {
            stopsLabel.setVisibility(View.VISIBLE);
            crosshairImage.setVisibility(View.VISIBLE);
        } else if (stopsLabel != null && crosshairImage != null) {
            stopsLabel.setVisibility(View.INVISIBLE);
            crosshairImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the map, draws the selected stop, empties the route lookups and draws routes. If the
     * store holds saved routes for this stop, only lines matching a saved id are drawn, and the
     * rest go into routesById undrawn. With nothing saved, every line is drawn. A BusStopActivity
     * host is then told whether to show its route controls.
     */
    private void redrawRoutes() {
        map.clear();
        // selectedLocation must already be set, so setRouteData has to come before any call here.
        LatLng latLng = new LatLng(Double.parseDouble(selectedLocation.mLatitude),
                Double.parseDouble(selectedLocation.mLongitude));
        drawCurrentMarker(latLng);
        try {
            // The map.clear above already removed every polyline and marker, so only the lookups
            // need emptying; existing maps are reused.
            if (routePolylines != null && routePolylines.size() != 0) {
                routePolylines.clear();
            } else {
                routePolylines = new HashMap<>();
            }

            if (routesById != null && routesById.size() != 0) {
                routesById.clear();
            } else {
                routesById = new HashMap<>();
            }

            if (routeMarkers != null && routeMarkers.size() != 0) {
                routeMarkers.clear();
            } else {
                routeMarkers = new HashMap<>();
            }
            // Must follow the clearing above. With routesById empty, getSelectedRouteLines builds
            // its result from the saved ids alone.
            ArrayList<RouteLine> selectedRouteLines = getSelectedRouteLines();
            if (selectedRouteLines.size() > 0) {
                // Lines match by lineId, ignoring case, so a saved "n5" draws a route with id
                // "N5".
                for (int i = 0; i < routeLines.size(); i++) {
                    boolean isFound = false;
                    for (int k = 0; k < selectedRouteLines.size(); k++) {
                        if (routeLines.get(i).lineId.equalsIgnoreCase(
                                selectedRouteLines.get(k).lineId
                        )) {
                            drawRoute(routeLines.get(i));
                            isFound = true;
                            break;
                        }
                    }
                    // Undrawn lines still go into routesById, so they can be selected later and
                    // syncRouteSelection can mark them.
                    if (!isFound) {
                        routesById.put(routeLines.get(i).getTag()
                                , routeLines.get(i));
                    }
                }
                syncRouteSelection();
            } else {
                for (int i = 0; i < routeLines.size(); i++) {
                    drawRoute(routeLines.get(i));
                }
                syncRouteSelection();
            }
            // Hides the host's route controls when there are no route lines, and shows them
            // otherwise.
            if (isAdded() && getActivity() != null && getActivity() instanceof BusStopActivity) {
                if (routeLines == null || routeLines.size() == 0) {
                    ((BusStopActivity) getActivity()).hideRoutes();
                } else {
                    ((BusStopActivity) getActivity()).showRoutes();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each known route line as selected exactly when its lineId is in the list saved for the
     * current stop. The set gives constant-time lookups. Unlike the drawing filter in
     * redrawRoutes, this match is case-sensitive.
     */
    private void syncRouteSelection() {
        List<String> selectedRoutes = routeStore.loadRoutes(getCurrentLocation().mLocation_id, getCurrentLocation().mNapTanId);
        Set<String> selectedRouteSet = new HashSet<>(selectedRoutes);

        for (String key : routesById.keySet()) {
            RouteLine routeLine = routesById.get(key);
            routeLine.isSelected = selectedRouteSet.contains(routeLine.lineId);
        }
    }

    /**
     * Creates the child map fragment once per view, starting at zoom 13 on the saved location, or
     * on the region centre if none is saved. executePendingTransactions applies the replace at
     * once, before getMapAsync is called.
     */
    private void ensureMapFragment() {
        if (mapFragment == null) {
            FragmentManager fm = getChildFragmentManager();
            Location location = AppSettings.getSavedLocation(prefs);
            CameraPosition cameraPosition;
            if (location != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(13)
                        .build();
            } else {
                cameraPosition = new CameraPosition.Builder()
                        .target(AppSettings.getRegionCenter(getContext()))
                        .zoom(13)
                        .build();
            }
            GoogleMapOptions options = new GoogleMapOptions().camera(cameraPosition);
            mapFragment = SupportMapFragment.newInstance(options);
            fm.beginTransaction()
                    .replace(R.id.map_me_view, mapFragment)
                    .commit();
            fm.executePendingTransactions();
            mapFragment.getMapAsync(BusMapFragment.this);
        }
    }

    /**
     * Colour of the line that links stops. For a stop that is not isTfL, it is the background
     * colour of the route matching firstRouteLine, provided that route has both colours set;
     * otherwise it is the red route colour. Returns -1, opaque white as an ARGB int, without an
     * activity. firstRouteLine comes from showBusStops.
     */
    private int getRouteColor() {
        int color = -1;
        if (getActivity() == null) return color;
        if (!getCurrentLocation().isTfL()) {
            Route route = null;
            for (Route r : getCurrentLocation().mText) {
                if (r.id.equalsIgnoreCase(firstRouteLine.lineId)) {
                    route = r;
                    break;
                }
            }
            if (route != null && !TextUtils.isEmpty(route.bc_c0) && !TextUtils.isEmpty(route.tc_c1)) {
                color = Color.parseColor(route.bc_c0);
            } else {
                color = ContextCompat.getColor(getActivity(), R.color.red_route);
            }
        } else {
            color = ContextCompat.getColor(getActivity(), R.color.red_route);
        }
        return color;
    }

    /**
     * Prefers the stop reported by a MainActivityVersion4 host. It falls back to selectedLocation
     * from setRouteData for other hosts, or when the host has none. Callers use the result without
     * a null check, so one of the two must be set.
     */
    private LocationInfo getCurrentLocation() {
        if(getActivity() instanceof MainActivityVersion4){
            LocationInfo info = ((MainActivityVersion4) getActivity()).getCurrentStopInfo();
            if(info != null){
               return info;
            }
        }
        return selectedLocation;
    }

    /**
     * The crosshair lives in this fragment's layout. The nearby label is looked up in the host's
     * layout, and only for MainActivityVersion4; without it, no click listener is set.
     */
    private void bindViews(View view) {
        crosshairImage = view.findViewById(R.id.imgCrosshair);
        if (getActivity() != null && getActivity() instanceof MainActivityVersion4) {
            stopsLabel = getActivity().findViewById(R.id.txtStopsNearby);
        }
        if (stopsLabel == null) return;
        stopsLabel.setOnClickListener(this::onNearbyClicked);
    }

    /**
     * Jumps to the bounds without animation, with 10 px of padding.
     */
    private void moveCameraToBounds(LatLngBounds.Builder builder) {
        LatLngBounds bounds = builder.build();
        map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        10));
    }

    /**
     * Hides the prompt and reports the map centre to the host as the new search point. The false
     * flag marks this path; a long press passes true.
     */
    private void onNearbyClicked(View view) {
        if (map == null || getActivity() == null || !(getActivity() instanceof MainActivityVersion4))
            return;
        view.setVisibility(View.GONE);
        crosshairImage.setVisibility(View.GONE);
        ((MainActivityVersion4) getActivity())
                .onMapLocationChanged(map.getCameraPosition().target, false);
    }


    /**
     * Reports the pressed point as the new location, and only when the host is
     * MainActivityVersion4.
     */
    private void onMapLongClick(LatLng latLng) {
        if (!isAdded() || getActivity() == null || !(getActivity() instanceof MainActivityVersion4))
            return;
        ((MapActivityListener) getActivity()).onMapLocationChanged(latLng, true);
    }

    /**
     * After the user moves the map, offers the nearby search again at the new centre. It skips the
     * first idle after a programmatic fit. The prompt shows only when zoomed past 12, on the first
     * tab, more than 1000 m from the last offered point, with no info window open. A pan of 800 m
     * from that point leaves the prompt as it was.
     */
    private void onCameraIdle(GoogleMap googleMap) {
        if (!isAdded() || getActivity() == null || !(getActivity() instanceof MainActivityVersion4))
            return;
        if (ignoreNextIdle) {
            ignoreNextIdle = false;
            return;
        }
        LatLng latLng = googleMap.getCameraPosition().target;
        Location location = new Location("Camera Location");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        Location prevLocation = null;
        if (lastCameraTarget != null) {
            prevLocation = new Location("Prev Camera Location");
            prevLocation.setLatitude(lastCameraTarget.latitude);
            prevLocation.setLongitude(lastCameraTarget.longitude);
        }
        TabLayout tabLayout = ((MainActivityVersion4) getActivity()).getTabLayout();
        // The zoom must be strictly greater than 12, so a zoom of exactly 12 does not qualify.
        if (googleMap.getCameraPosition().zoom > 12
                && tabLayout != null
                && tabLayout.getSelectedTabPosition() == 0
                && (prevLocation == null || prevLocation.distanceTo(location) > 1000)
                && (selectedMarker == null || !selectedMarker.isInfoWindowShown())
        ) {
            stopsLabel.setVisibility(View.VISIBLE);
            crosshairImage.setVisibility(View.VISIBLE);
            // Updated only when the prompt shows, so small pans add up until the total distance
            // from this point passes 1000 m.
            lastCameraTarget = googleMap.getCameraPosition().target;
        }
    }

    /**
     * Padding is 10 px in dual pane, or 12% of the screen width otherwise; 1080 px gives 129.
     * ignoreNextIdle is set before animating, so the idle event from this move does not bring up
     * the nearby prompt.
     */
    private void animateBuilderBounds(LatLngBounds.Builder builder) {
        try {
            LatLngBounds bounds = builder.build();
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            int padding;
            if (dualPane) {
                padding = 10;
            } else {
                padding = (int) (displayWidth * 0.12);
            }
            ignoreNextIdle = true;
            map.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the detail view for the tapped window's model through the listener. A bus stop is also
     * recorded in stop history as recent, and a rail stop is turned into a TubeLine first. Markers
     * with no entry, and BusStop models, which match no branch, are ignored.
     */
    private void onInfoWindowClick(Marker marker) {
        if (!markerData.containsKey(marker)) return;

        Object dataObject = markerData.get(marker);
        if (dataObject instanceof LocationInfo) {
            LocationInfo info = (LocationInfo) dataObject;
            new StopHistoryStore()
                    .addLocation(info, StopEventType.BUS_STOP_RECENT);
            listener.onLocationSelected(false, false, -1, info);
        } else if (dataObject instanceof TubeLine) {
            TubeLine info = (TubeLine) dataObject;
            listener.onTubeLineSelected(false, -1, info);
        } else if (dataObject instanceof RailStop) {
            RailStop info = (RailStop) dataObject;
            listener.onTubeLineSelected(false, -1, info.toTubeLine());
        }
    }

    /**
     * Toggles info windows. Tapping the open marker closes it; tapping another closes the old
     * window and opens the new one. Returning true tells the map the tap is handled, so its
     * default centring and window opening do not run. For a closing tap, the scheduled refresher
     * finds the window shut and stops.
     */
    private boolean onMarkerClick(Marker marker) {
        scheduleInfoRefresh(marker);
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
     * Keeps the first non-empty route list, replaces routeLines from each call that carries lines,
     * and redraws.
     */
    private void applyRoutes(AllRoutes allRoutes) {
        if (!isAdded() || getActivity() == null) return;
        if (routes.size() == 0) {
            if (allRoutes.arRoutes != null) {
                routes.addAll(allRoutes.arRoutes);
            }
        }

        if (allRoutes != null && allRoutes.arRouteLine != null) {
            routeLines = allRoutes.arRouteLine;
            redrawRoutes();
        }

    }

    /**
     * Removes every earlier vehicle marker from the map and from the lookup, then adds one marker
     * per vehicle. A vehicle is skipped once the stop-list fragment is gone or has no context. A
     * failure is reported to Crashlytics, and the markers added so far stay.
     */
    private void drawVehicles(ArrayList<VehicleLocation> dorteNex,
                              WeakReference<StopListFragment> reference) {
        Marker marker;
        if (vehicleMarkers != null) {
            // Iterator.remove is used here, because removing through the map inside a for-each
            // loop would throw ConcurrentModificationException.
            for (Iterator<HashMap.Entry<String, Marker>> it = vehicleMarkers.entrySet().iterator(); it.hasNext(); ) {
                HashMap.Entry<String, Marker> stringMarkerEntry = it.next();
                marker = stringMarkerEntry.getValue();
                marker.remove();
                it.remove();
            }
        } else {
            vehicleMarkers = new HashMap<>();
        }
        try {
            for (VehicleLocation vehicleLocation : dorteNex) {

                if (reference.get() == null ||
                        reference.get().getContext() == null) continue;
                marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(vehicleLocation.lat,
                                vehicleLocation.lon))
                        .icon(TransitUtils.createMarkerIcon(
                                reference.get().getContext(), R.drawable.ic_marker_vehicle_location)));
                vehicleMarkers.put(vehicleLocation.id, marker);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Removes the route polylines and label markers from the map and empties both lookups.
     * routeMarkers is read whenever routePolylines exists, and redrawRoutes creates both together.
     */
    private void clearRoutes() {
        if (!isAdded() || getActivity() == null) return;
        if (routePolylines != null) {
            for (Map.Entry<RouteLine, Polyline> entry : routePolylines.entrySet()) {
                entry.getValue().remove();
            }
            routePolylines.clear();
            for (Map.Entry<Marker, RouteLine> m1 : routeMarkers.entrySet()) {
                m1.getKey().remove();
            }
            routeMarkers.clear();
        }
    }

    /**
     * Fits the camera to all locations once the map has loaded. The user's position is added when
     * it is within 3000 m of their centre: stops centred 2 km away include the user, stops 5 km
     * away do not. The host must be a BaseMapConnection for the cast.
     */
    private void fitToLocations(ArrayList<LocationInfo> locations) {
        try {
            if (locations != null && locations.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < locations.size(); i++) {
                    LocationInfo location = locations.get(i);
                    builder.include(new LatLng(Double.parseDouble(location.mLatitude),
                            Double.parseDouble(location.mLongitude)));
                }
                LatLngBounds bounds = builder.build();
                LatLng center = bounds.getCenter();
                Location centerLoc = new Location("center");
                centerLoc.setLatitude(center.latitude);
                centerLoc.setLongitude(center.longitude);
                if (getActivity() != null) {
                    Location userLoc = ((BaseMapConnection) getActivity()).currentLocation;
                    if (userLoc != null
                            && centerLoc.distanceTo(userLoc) < 3000) {
                        builder.include(new LatLng(userLoc.getLatitude(), userLoc.getLongitude()));
                    }
                }
                if (locations.size() > 0) {
                    // Waits for the map-loaded callback before animating, and the loaded builder
                    // is captured by the lambda.
                    map.setOnMapLoadedCallback(() -> animateBuilderBounds(builder));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the markers from the map but leaves the entries in the given map; callers clear it
     * themselves.
     */
    private void clearMarkers(HashMap<Marker, Object> stopMarkers) {
        for (Map.Entry<Marker, Object> entry : stopMarkers.entrySet()) {
            entry.getKey().remove();
        }
    }

    /**
     * Removes every marker in markerData and every polyline that links stops. It also creates
     * busPolylines on first use, which drawStops needs.
     */
    private void clearOverlays() {
        for (Marker marker : markerData.keySet()) {
            marker.remove();
        }
        markerData.clear();
        if (busPolylines != null) {
            for (Polyline polyline : busPolylines) {
                polyline.remove();
            }
        } else {
            busPolylines = new ArrayList<>();
        }
    }

    /**
     * With showAllStops and a non-empty list, draws those stops and frames them. Otherwise, for an
     * isNbAPI stop, draws every route's stops, each route with its own linking polyline, and
     * frames them all. In any other case the map is left with its overlays cleared.
     */
    private void drawRoutesAndStops(
            AllRoutes allRoutes, ArrayList<BusStop> stops, boolean showAllStops) {
        try {
            clearOverlays();
            if (showAllStops && stops != null && stops.size() > 0) {
                drawStops(stops);
                zoomToStops(stops);
            } else if (getCurrentLocation().isNbAPI()) {
                ArrayList<BusStop> allStops = new ArrayList<>();
                for (RouteLine line : allRoutes.arRouteLine) {
                    drawStops(line.arStops);
                    allStops.addAll(line.arStops);
                }
                zoomToStops(allStops);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the stop and station markers. It removes the old ones, adds a direction pin for
     * each located stop and a mode pin for each station, records each in markerData and installs
     * an info-window adapter over it. Stops with an empty coordinate string are skipped.
     */
    private void drawStopsAndTubes(ArrayList<LocationInfo> locations,
                                   ArrayList<TubeLine> tubeLines,
                                   boolean fitBounds) {
        Marker marker;
        clearMarkers(markerData);
        if (locations.size() > 0) {
            markerData.clear();
            for (int i = 0; i < locations.size(); i++) {
                LocationInfo location = locations.get(i);
                if (TextUtils.isEmpty(location.mLatitude) ||
                        TextUtils.isEmpty(location.mLongitude)) continue;
                LatLng position = new LatLng(Double.parseDouble(location.mLatitude),
                        Double.parseDouble(location.mLongitude));
                // A heading that is missing or not an integer becomes -1, which getPinIcon maps to
                // the north pin.
                int heading;
                try {
                    heading = Integer.parseInt(location.mHeading);
                } catch (Exception e) {
                    heading = -1;
                }
                int pin = getPinIcon(heading);
                // Stops with SPI text get a bitmap rendered from an inflated layout, with the text
                // over the pin; the others use the pin drawable directly.
                if (location.mSPI != null && !location.mSPI.equals("")) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        View customMarkerView = inflater.inflate(R.layout.custom_marker_layout, null);
                        TextView txtSPI = customMarkerView.findViewById(R.id.txtSPI);
                        String spiText = TransitUtils.getSpiText(location);
                        txtSPI.setText(spiText);
                        ImageView imgMarker = customMarkerView.findViewById(R.id.imgMarker);
                        imgMarker.setImageResource(pin);
                        marker = map.addMarker(new MarkerOptions()
                                .position(position)
                                .title(location.mLocation_name)
                                .snippet(location.mSubtitle)
                                .icon(BitmapDescriptorFactory.fromBitmap(
                                        TransitUtils.viewToBitmap(context, customMarkerView)
                                )));
                    } else {
                        marker = null;
                    }
                } else {
                    marker = map.addMarker(new MarkerOptions()
                            .position(position)
                            .title(location.mLocation_name)
                            .snippet(location.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromResource(pin)));
                }
                if (marker != null) markerData.put(marker, location);
            }
        }
        if (tubeLines != null && tubeLines.size() > 0) {
            for (int i = 0; i < tubeLines.size(); i++) {
                TubeLine tubeLine = tubeLines.get(i);
                int pin = TransitUtils.getPinIcon(tubeLine.name);
                // Rail stops are stored as RailStop, so refreshes and info-window clicks take the
                // rail branches.
                if (tubeLine.isRailStop()) {
                    RailStop railStop = tubeLine.toRailStop();
                    marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(railStop.lat, railStop.lng))
                            .title(tubeLine.name)
                            .snippet(tubeLine.modes)
                            .icon(BitmapDescriptorFactory.fromResource(pin)));
                    markerData.put(marker, railStop);
                } else {
                    marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(tubeLine.lat, tubeLine.lng))
                            .title(tubeLine.name)
                            .snippet(tubeLine.modes)
                            .icon(BitmapDescriptorFactory.fromResource(pin)));
                    markerData.put(marker, tubeLine);
                }

            }
        }
        MapInfoWindowAdapter adapter = new MapInfoWindowAdapter(
                context, markerData, true);
        map.setInfoWindowAdapter(adapter);
        // Framing is optional here because the caller may want to keep the current camera.
        if (fitBounds) {
            fitToLocations(locations);
        }
    }

    /**
     * Sets the map type and controls, registers the marker and info-window handlers, and draws
     * either the nearby markers or a route. It then marks the user's position with 300 m and 900 m
     * rings and walking icons placed by TransitUtils.offsetLatLng at those distances.
     */
    private void drawMap(boolean showRoute, boolean fitBounds) {

        if (map == null) return;
        // When the preference is on, hybrid mode shows satellite imagery with labels.
        boolean is3DMap = prefs.getBoolean("show_satellite_map", false);
        if (is3DMap) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // setMyLocationEnabled throws a SecurityException without permission, hence the check.
        // With both permissions granted, the built-in location layer is turned off explicitly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(false);
        }
        map.getUiSettings().setZoomControlsEnabled(false);

        map.setOnInfoWindowClickListener(this::onInfoWindowClick);
        map.setOnMarkerClickListener(this::onMarkerClick);

        // Route mode joins the stops in order; otherwise each stop and station gets its own
        // marker.
        if (!showRoute) {
            drawStopsAndTubes(locations, tubeLines, fitBounds);
        } else {
            drawRouteLocations(locations);
        }

        if (isAdded() && getActivity() != null &&
                getActivity() instanceof BaseMapConnection
                && ((BaseMapConnection) getActivity()).currentLocation != null) {
            Location userLoc = ((BaseMapConnection)
                    getActivity()).currentLocation;
            // Removing the old circle first keeps a single pair of rings across repeated drawMap
            // calls.
            if (innerCircle != null) innerCircle.remove();
            innerCircle = map.addCircle(new CircleOptions()
                    .center(new LatLng(userLoc.getLatitude(), userLoc.getLongitude()))
                    .radius(300)
                    .strokeColor(Color.parseColor("#4286F5"))
                    .strokeWidth(3));
            if (outerCircle != null) outerCircle.remove();
            outerCircle = map.addCircle(new CircleOptions()
                    .center(new LatLng(userLoc.getLatitude(), userLoc.getLongitude()))
                    .radius(900)
                    .strokeColor(Color.parseColor("#4286F5"))
                    .strokeWidth(3));

            LatLng loc = new LatLng(userLoc.getLatitude(), userLoc.getLongitude());
            LatLng walk5Loc = TransitUtils.offsetLatLng(loc, 300, 0);
            LatLng walk15Loc = TransitUtils.offsetLatLng(loc, 900, 0);

            if (walk5Marker != null) walk5Marker.remove();
            walk5Marker = map.addMarker(new MarkerOptions()
                    .position(walk5Loc)
                    .anchor(0.5f, 0.5f)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_walk_5_mins)));
            if (walk15Marker != null) walk15Marker.remove();
            walk15Marker = map.addMarker(new MarkerOptions()
                    .position(walk15Loc)
                    .anchor(0.5f, 0.5f)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_walk_15_mins)));
        }

    }


    /**
     * Adds the selected stop's pin, with SPI text when it has any that is neither empty nor the
     * string "null". It installs an adapter built on a one-entry map for this marker. The marker
     * also goes into markerData, so tapping it refreshes arrival times.
     */
    private void drawCurrentMarker(LatLng latLng) {
        Marker marker;
        int heading;
        try {
            heading = Integer.parseInt(selectedLocation.mHeading);
        } catch (NumberFormatException e) {
            heading = -1;
        }
        int pin = getPinIcon(heading);
        if (getContext() != null && !TextUtils.isEmpty(selectedLocation.mSPI)
                && !selectedLocation.mSPI.equalsIgnoreCase("null")) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.custom_marker_layout, null);
            TextView txtSPI = customMarkerView.findViewById(R.id.txtSPI);
            String spiText = TransitUtils.getSpiText(selectedLocation);
            txtSPI.setText(spiText);
            ImageView imgMarker = customMarkerView.findViewById(R.id.imgMarker);
            imgMarker.setImageResource(pin);
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(TransitUtils.getLocationDisplayName(selectedLocation))
                    .snippet(selectedLocation.mSubtitle)
                    .icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(getContext(), customMarkerView))));

        } else {
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(TransitUtils.getLocationDisplayName(selectedLocation))
                    .snippet(selectedLocation.mSubtitle)
                    .icon(BitmapDescriptorFactory.fromResource(pin)));
        }
        if (selectedLocation != null) {
            HashMap<Marker, Object> locationDataMap = new HashMap<>();
            locationDataMap.put(marker, selectedLocation);
            map.setInfoWindowAdapter(new MapInfoWindowAdapter(getActivity(),
                    locationDataMap, false));
            if (marker != null) markerData.put(marker, selectedLocation);
        }
    }

    /**
     * Two styles. For an isNbAPI stop with an activity, each located stop gets a plain bus icon,
     * and all are joined in order by one polyline in the route colour. Otherwise each gets a
     * direction pin, with its indicator text when present. Stops with a zero coordinate are
     * skipped, and every marker goes into markerData with its BusStop.
     */
    private void drawStops(ArrayList<BusStop> busStops) {
        if (busStops != null && busStops.size() > 0 && map != null) {
            Marker marker;
            int pin;
            PolylineOptions polyOptions = null;
            if (getCurrentLocation().isNbAPI() && getActivity() != null) {
                polyOptions = new PolylineOptions()
                        .width(12)
                        .color(getRouteColor());
            }
            for (int i = 0; i < busStops.size(); i++) {
                BusStop stop = busStops.get(i);

                // A zero latitude or longitude counts as missing, so the stop gets neither a
                // marker nor a polyline point.
                if (stop.Latitude == 0 || stop.Longitude == 0) continue;
                LatLng pin1 = new LatLng(stop.Latitude, stop.Longitude);

                if (polyOptions != null) {
                    polyOptions.add(pin1);
                    marker = map.addMarker(new MarkerOptions()
                            .position(pin1)
                            .title(stop.StopPointName)
                            .snippet(stop.StopPointIndicator)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus)));
                    markerData.put(marker, stop);
                } else {
                    // A BusStop bearing feeds the same 15-degree pin buckets as headings.
                    pin = getPinIcon(stop.Bearing);
                    if (!TextUtils.isEmpty(stop.StopPointIndicator)
                            && !stop.StopPointIndicator.equalsIgnoreCase("null")) {
                        View customMarkerView = LayoutInflater.from(getActivity())
                                .inflate(R.layout.custom_marker_layout, null);
                        TextView txtSPI = customMarkerView.findViewById(R.id.txtSPI);
                        txtSPI.setText(stop.StopPointIndicator);
                        ImageView imgMarker = customMarkerView.findViewById(R.id.imgMarker);
                        imgMarker.setImageResource(pin);

                        marker = map.addMarker(new MarkerOptions()
                                .position(pin1)
                                .title(stop.StopPointName)
                                .snippet(stop.StopPointIndicator)
                                .icon(BitmapDescriptorFactory.fromBitmap(
                                        TransitUtils.viewToBitmap(context, customMarkerView)
                                )));
                    } else {
                        marker = map.addMarker(new MarkerOptions()
                                .position(pin1)
                                .title(stop.StopPointName)
                                .snippet(stop.StopPointIndicator)
                                .icon(BitmapDescriptorFactory.fromResource(pin)));
                    }
                    markerData.put(marker, stop);
                }
            }
            if (polyOptions != null) {
                // busPolylines must exist already; clearOverlays, called earlier in
                // drawRoutesAndStops, creates it.
                busPolylines.add(map.addPolyline(polyOptions));
            }
        }
    }

    /**
     * Draws one route as a 12 px polyline in its colours, plus three copies of a line-label marker
     * at a quarter, half and three quarters along its points; with 10 points they sit at indexes
     * 2, 5 and 7. Registers the polyline, the route and the markers in lookups, which redrawRoutes
     * must have created.
     */
    public void drawRoute(RouteLine routeLine) {
        if (!isAdded() || getActivity() == null) return;
        Polyline polyline;
        int routeColor, textColor;
        if (!getCurrentLocation().isTfL()) {
            Route route = null;
            for (Route r : getCurrentLocation().mText) {
                if (r.id.equalsIgnoreCase(routeLine.lineId)) {
                    route = r;
                    break;
                }
            }
            // Custom colours need both values; if either one is empty, both fall back to red and
            // white.
            if (route != null
                    && !TextUtils.isEmpty(route.bc_c0)
                    && !TextUtils.isEmpty(route.tc_c1)) {
                routeColor = Color.parseColor(route.bc_c0);
                textColor = Color.parseColor(route.tc_c1);
            } else {
                routeColor = ContextCompat.getColor(getActivity(), R.color.red_route);
                textColor = ContextCompat.getColor(getActivity(), R.color.white);
            }

        } else {
            routeColor = ContextCompat.getColor(getActivity(), R.color.red_route);
            textColor = ContextCompat.getColor(getActivity(), R.color.white);

        }
        polyline = map.addPolyline(new PolylineOptions().
                geodesic(true).
                width(12).
                color(routeColor).
                addAll(routeLine.getRouteLine()));
        // isTfL routes end in bus icons at both ends; the others get round caps.
        polyline.setStartCap(getCurrentLocation().isTfL() ?
                new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.bus)) : new RoundCap());
        polyline.setEndCap(getCurrentLocation().isTfL() ?
                new CustomCap(BitmapDescriptorFactory.fromResource(R.drawable.bus)) : new RoundCap());
        polyline.setJointType(JointType.ROUND);
        routePolylines.put(routeLine, polyline);
        routesById.put(routeLine.getTag(), routeLine);

        if (routeLine.getRouteLine().size() > 0) {
            // Integer division keeps the indexes in range for any non-empty list; with one point,
            // all three are 0.
            int pos1 = routeLine.getRouteLine().size() / 4;
            int pos2 = routeLine.getRouteLine().size() / 2;
            int pos3 = routeLine.getRouteLine().size() * 3 / 4;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customMarkerView = inflater.inflate(R.layout.route_line_marker_layout, null);
            ImageView imgBullet = customMarkerView.findViewById(R.id.imgBg);
            // The background must be a GradientDrawable for this cast. setColor tints the bullet,
            // and the same view is then rendered to a bitmap three times.
            GradientDrawable drawable = (GradientDrawable) imgBullet.getBackground();
            drawable.setColor(routeColor);
            TextView txtLineName = customMarkerView.findViewById(R.id.txtLineName);
            txtLineName.setTextColor(textColor);
            txtLineName.setText(routeLine.lineId);

            Marker marker = map.addMarker(new MarkerOptions()
                    .position(routeLine.getRouteLine().get(pos1))
                    .title("")
                    .snippet("")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            TransitUtils.viewToBitmap(getContext(), customMarkerView))));
            routeMarkers.put(marker, routeLine);

            marker = map.addMarker(new MarkerOptions()
                    .position(routeLine.getRouteLine().get(pos2))
                    .title("")
                    .snippet("")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            TransitUtils.viewToBitmap(getContext(), customMarkerView))));
            routeMarkers.put(marker, routeLine);

            marker = map.addMarker(new MarkerOptions()
                    .position(routeLine.getRouteLine().get(pos3))
                    .title("")
                    .snippet("")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            TransitUtils.viewToBitmap(getContext(), customMarkerView))));
            routeMarkers.put(marker, routeLine);
        }
    }

    /**
     * Draws a trip: start and end icons on the first and last stop, lens icons (with SPI text when
     * present) between them, and a red segment from each stop to the one before it. It then frames
     * all stops. A single stop gets the start icon.
     */
    private void drawRouteLocations(ArrayList<LocationInfo> locations) {
        Marker marker;
        clearMarkers(markerData);
        if (locations.size() > 0 && getActivity() != null) {
            markerData.clear();
            LatLng latLng = null;
            LatLng priorLatLng = null;
            for (int i = 0; i < locations.size(); i++) {
                LocationInfo location = locations.get(i);
                // Carries the previous point forward, so each segment joins two neighbouring
                // stops.
                if (latLng != null) {
                    priorLatLng = latLng;
                }
                latLng = new LatLng(Double.parseDouble(location.mLatitude),
                        Double.parseDouble(location.mLongitude));
                if (i == 0) {
                    marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(location.mLocation_name)
                            .snippet(location.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start)));
                } else if (i == locations.size() - 1) {
                    marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(location.mLocation_name)
                            .snippet(location.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end)));
                } else if (location.mSPI != null && !location.mSPI.equals("")) {
                    Bitmap spiBitmap = TransitUtils.drawLabelOnBitmap(getActivity(),
                            R.drawable.ic_image_lens, location.mSPI);
                    marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(location.mLocation_name)
                            .snippet(location.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromBitmap(spiBitmap)));
                } else {
                    marker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(location.mLocation_name)
                            .snippet(location.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_image_lens)));
                }
                if (priorLatLng != null) {
                    map.addPolyline(new PolylineOptions().add(latLng, priorLatLng)
                            .width(12).geodesic(true).color(Color.RED));
                }

                markerData.put(marker, location);
            }
        }
        MapInfoWindowAdapter adapter = new MapInfoWindowAdapter(getActivity(), markerData, false);
        map.setInfoWindowAdapter(adapter);
        fitToLocations(locations);
    }

    /**
     * Applies a new route choice. It marks the lookups, then saves the label for this stop, or
     * deletes the saved entry when the label reads as all routes. It then redraws and asks a
     * MainActivityVersion4 host to reload stops. getSelectedRouteLabel reads the isSelected flags
     * set just before it.
     */
    public void onRoutesSelected(List<String> selectedRoutes) {
        updateSelectedRoutes(selectedRoutes);
        String selectedRoutesLabel = getSelectedRouteLabel();
        if (selectedRoutesLabel.equalsIgnoreCase(getString(R.string.all))) {
            routeStore.deleteRoutes(getCurrentLocation().mLocation_id, getCurrentLocation().mNapTanId);
        } else {
            routeStore.saveRoutes(getCurrentLocation().mLocation_id,
                    getCurrentLocation().mNapTanId, selectedRoutesLabel);
        }

        clearRoutes();
        redrawRoutes();
        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).reloadStops();
        }
    }

    public ArrayList<RouteLine> getSelectedRouteLines() {
        ArrayList<RouteLine> selectedRouteLines = new ArrayList<>();
        HashMap<String, RouteLine> tempRouteLineTags = getRoutesById();
        if (routeStore == null) {
            routeStore = new SelectedRouteTable();
        }
        List<String> selectRoutes = routeStore.loadRoutes(getCurrentLocation().mLocation_id, getCurrentLocation().mNapTanId);
        if (tempRouteLineTags == null || tempRouteLineTags.size() == 0) {
            tempRouteLineTags = new HashMap<>();
            for (int i = 0; i < selectRoutes.size(); i++) {
                RouteLine routeLine = new RouteLine();
                routeLine.lineId = selectRoutes.get(i);
                routeLine.isSelected = true;
                tempRouteLineTags.put(selectRoutes.get(i), routeLine);
            }
        }

        for (HashMap.Entry<String, RouteLine> stringRouteLineEntry : tempRouteLineTags.entrySet()) {
            if (selectRoutes.contains(stringRouteLineEntry.getValue().lineId)) {
                stringRouteLineEntry.getValue().isSelected = true;
                selectedRouteLines.add(stringRouteLineEntry.getValue());
            } else {
                stringRouteLineEntry.getValue().isSelected = false;
            }
        }
        return selectedRouteLines;

    }

    /**
     * Exact, case-sensitive match against the chosen ids. routesById must exist.
     */
    private void updateSelectedRoutes(List<String> selectedRoutes) {
        for (HashMap.Entry<String, RouteLine> stringRouteLineEntry : getRoutesById().entrySet()) {
            stringRouteLineEntry.getValue().isSelected = selectedRoutes.contains(stringRouteLineEntry.getValue().lineId);
        }
    }

    public String getSelectedRouteLabel() {
        String routeNames = "";
        HashMap<String, RouteLine> tempRouteLineTags = getRoutesById();
        List<String> selectRoutes = routeStore.loadRoutes(getCurrentLocation().mLocation_id, getCurrentLocation().mNapTanId);
        boolean allRoutesSelected = true;
        boolean isDefault = false;
        if (tempRouteLineTags == null) {
            tempRouteLineTags = new HashMap<>();
            for (int i = 0; i < selectRoutes.size(); i++) {
                RouteLine routeLine = new RouteLine();
                routeLine.lineId = selectRoutes.get(i);
                routeLine.isSelected = true;
                tempRouteLineTags.put(selectRoutes.get(i), routeLine);
            }
            isDefault = true;
        }

        for (Map.Entry<String, RouteLine> entry : tempRouteLineTags.entrySet()) {
            if (entry.getValue().isSelected) {
                if (TextUtils.isEmpty(routeNames)) {
                    routeNames = routeNames + entry.getValue().lineId;
                } else {
                    // Splitting on ", " rebuilds the list so far, so an id that is already present
                    // is not added twice.
                    List<String> items = Arrays.asList(routeNames.split(", "));

                    if (!items.contains(entry.getValue().lineId)) {
                        routeNames = routeNames + ", " + entry.getValue().lineId;
                    }
                }

            }
            if (!entry.getValue().isSelected || isDefault) {
                allRoutesSelected = false;
            }
        }
        if (allRoutesSelected) {
            routeNames = getString(R.string.all);
        } else {
            if (TextUtils.isEmpty(routeNames)) {
                routeNames = getString(R.string.all);
            }
        }
        return routeNames;
    }

    /**
     * Pans to the user at the current zoom. Does nothing without a BaseMapConnection host, a map
     * or a fix.
     */
    public void centerOnUser() {
        if (!(getActivity() instanceof BaseMapConnection)) return;
        Location location = ((BaseMapConnection) getActivity()).currentLocation;
        if (map == null || location == null) return;
        LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(userPosition, map.getCameraPosition().zoom));
    }

    /**
     * Maps a compass heading to one of 24 arrow pins in 15-degree steps, each covering the 15
     * degrees around its own angle. Only values above 7 and below 353 pick an angled pin; all
     * others, including -1 and out-of-range numbers, get pin_0. For example, 100 is above 97 and
     * at most 112, giving pin_105, and 350 gives pin_345.
     */
    private static int getPinIcon(int heading) {
        return heading < 353 && heading > 7
                ? heading <= 22 ? R.drawable.pin_15
                : heading <= 37 ? R.drawable.pin_30
                : heading <= 52 ? R.drawable.pin_45
                : heading <= 67 ? R.drawable.pin_60
                : heading <= 82 ? R.drawable.pin_75
                : heading <= 97 ? R.drawable.pin_90
                : heading <= 112 ? R.drawable.pin_105
                : heading <= 127 ? R.drawable.pin_120
                : heading <= 142 ? R.drawable.pin_135
                : heading <= 157 ? R.drawable.pin_150
                : heading <= 172 ? R.drawable.pin_165
                : heading <= 187 ? R.drawable.pin_180
                : heading <= 202 ? R.drawable.pin_195
                : heading <= 217 ? R.drawable.pin_210
                : heading <= 232 ? R.drawable.pin_225
                : heading <= 247 ? R.drawable.pin_240
                : heading <= 262 ? R.drawable.pin_255
                : heading <= 277 ? R.drawable.pin_270
                : heading <= 292 ? R.drawable.pin_285
                : heading <= 307 ? R.drawable.pin_300
                : heading <= 322 ? R.drawable.pin_315
                : heading <= 337 ? R.drawable.pin_330
                : R.drawable.pin_345
                : R.drawable.pin_0;
    }

    /**
     * Clears the map and switches to bus-stop mode. isNotBusStop returns false for markers in
     * stopMarkers, letting the map's default tap behaviour run, and true for any other marker,
     * suppressing it. It then keeps the first route line for colouring and draws.
     */
    public void showBusStops(AllRoutes allRoutes,
                             boolean showAllBusStops,
                             ArrayList<BusStop> busStops) {
        if (getActivity() != null) {
            map.clear();
            BusStopInfoWindowAdapter adapter = new BusStopInfoWindowAdapter(getActivity(), stopMarkers);
            map.setInfoWindowAdapter(adapter);
            map.setOnMarkerClickListener(this::isNotBusStop);
        }
        if (firstRouteLine == null && allRoutes != null
                && allRoutes.arRouteLine != null &&
                allRoutes.arRouteLine.size() > 0) {
            firstRouteLine = allRoutes.arRouteLine.get(0);
        }

        drawRoutesAndStops(allRoutes, busStops, showAllBusStops);

    }

    /**
     * Unmarks every known line and deletes the saved choice for the current stop.
     */
    public void clearRouteSelection() {
        HashMap<String, RouteLine> tempRouteLineTags = getRoutesById();
        if (tempRouteLineTags != null) {
            for (HashMap.Entry<String, RouteLine> stringRouteLineEntry : tempRouteLineTags.entrySet()) {
                stringRouteLineEntry.getValue().isSelected = false;
            }
        }
        routeStore.deleteRoutes(getCurrentLocation().mLocation_id, getCurrentLocation().mNapTanId);
    }

    /**
     * Marker-click result for bus-stop mode: true consumes the tap.
     */
    private boolean isNotBusStop(Marker marker) {
        BusStop busStop = stopMarkers.get(marker);
        return busStop == null;
    }

    /**
     * Clears the map and draws a direction pin for each location, with the SPI text on a rendered
     * label when present, then frames them once the map has loaded. Here the snippet is the SPI
     * text, not the subtitle.
     */
    public void showLocations(ArrayList<LocationInfo> locations) {
        map.clear();
        Marker marker;
        if (locations.size() > 0) {
            markerData.clear();
            for (int i = 0; i < locations.size(); i++) {
                LocationInfo location = locations.get(i);
                LatLng stop = new LatLng(Double.parseDouble(location.mLatitude),
                        Double.parseDouble(location.mLongitude));
                int heading;

                try {
                    heading = Integer.parseInt(location.mHeading);
                } catch (Exception e) {
                    heading = -1;
                }
                int pin = getPinIcon(heading);
                if (getActivity() != null && !TextUtils.isEmpty(location.mSPI) && !location.mSPI.equalsIgnoreCase("null")) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        View customMarkerView = inflater.inflate(R.layout.custom_marker_layout, null);
                        TextView txtSPI = customMarkerView.findViewById(R.id.txtSPI);
                        txtSPI.setText(location.mSPI);
                        ImageView imgMarker = customMarkerView.findViewById(R.id.imgMarker);
                        imgMarker.setImageResource(pin);

                        marker = map.addMarker(new MarkerOptions()
                                .position(stop)
                                .title(location.mLocation_name)
                                .snippet(location.mSPI)
                                .icon(BitmapDescriptorFactory.fromBitmap(
                                        TransitUtils.viewToBitmap(getContext(), customMarkerView)
                                )));
                    } else {
                        marker = null;
                    }
                } else {
                    marker = map.addMarker(new MarkerOptions()
                            .position(stop)
                            .title(location.mLocation_name)
                            .snippet(location.mSPI)
                            .icon(
                                    BitmapDescriptorFactory.fromResource(pin)));
                }
                if (marker != null) {
                    markerData.put(marker, location);
                }
            }
        }
        MapInfoWindowAdapter adapter = new MapInfoWindowAdapter(getContext(),
                markerData, false);
        map.setInfoWindowAdapter(adapter);
        // Has no effect while a child map fragment exists.
        ensureMapFragment();
        zoomToLocations(locations);
    }

    /**
     * Same bounds as fitToLocations, without the user's position. Once the map has loaded, it
     * jumps instantly with 10 px padding.
     */
    private void zoomToLocations(ArrayList<LocationInfo> locations) {
        try {
            if (locations != null && locations.size() > 0) {
                LatLngBounds.Builder builder =
                        new LatLngBounds.Builder();

                for (int i = 0; i < locations.size(); i++) {
                    LocationInfo location = locations.get(i);
                    builder.include(new LatLng(Double.parseDouble(location.mLatitude),
                            Double.parseDouble(location.mLongitude)));
                }

                if (locations.size() > 0) {
                    map.setOnMapLoadedCallback(() -> moveCameraToBounds(builder));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped for isMbt stops. Only the first call with stops moves the camera: it fits them with
     * no padding, then re-centres on their middle with tilt 45 if the 3D preference is on, or 0
     * otherwise.
     */
    private void zoomToStops(ArrayList<BusStop> busStops) {
        try {
            if (getCurrentLocation().isMbt()) return;
            LatLngBounds.Builder builder =
                    new LatLngBounds.Builder();
            for (int i = 0; i < busStops.size(); i++) {
                BusStop busStop = busStops.get(i);
                builder.include(
                        new LatLng(busStop.Latitude,
                                busStop.Longitude));
            }

            if (busStops.size() > 0) {
                LatLngBounds bounds = builder.build();
                if (initialCameraPending) {
                    map.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    bounds,
                                    0), new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    boolean is3dMap = prefs.getBoolean("3d_map", false);
                                    CameraPosition cameraPosition = new CameraPosition.Builder(map.getCameraPosition())
                                            .target(bounds.getCenter())
                                            .tilt(is3dMap ? 45 : 0)
                                            .build();
                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    initialCameraPending = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until redrawRoutes first runs.
     */
    public HashMap<String, RouteLine> getRoutesById() {

        return routesById;
    }

    /**
     * routeStore must already exist, as set up by getSelectedRouteLines.
     */
    @NonNull
    public List<String> getSavedRoutes(String locationId, String napTanId) {
        return routeStore.loadRoutes(locationId, napTanId);
    }

    /**
     * Removes every marker, polyline and circle, but the lookups keep their entries.
     */
    public void clearMap() {
        if (map != null) map.clear();
    }

    /**
     * Delegates to drawEventLines, which does all the work.
     */
    private void drawCombinedEvents(ArrayList<CombinedEventInfo> combinedEvents) {

        drawEventLines(combinedEvents);
    }

    /**
     * Replaces the event lines. It reads a bundled GeoJSON feature collection and, for each
     * feature whose properties.lines names one of the events (ignoring case), draws its
     * coordinates as a 4 px line. The colour comes from the first matching line. GeoJSON stores
     * each position as [longitude, latitude], so index 1 is read as latitude. A parse error stops
     * drawing at that feature.
     */
    private void drawEventLines(ArrayList<CombinedEventInfo> combinedEvents) {
        try {
            for (Polyline polyline : eventPolylines) {
                polyline.remove();
            }
            eventPolylines.clear();
            String json = TransitUtils.readTransitJson(getResources());
            JSONObject jsonObject = new JSONObject(json);
            JSONArray features = jsonObject.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject lineObject = features.getJSONObject(i);
                JSONObject properties = lineObject.getJSONObject("properties");
                JSONArray lines = properties.getJSONArray("lines");
                boolean isValid = false;
                int pos = 0;
                for (int l = 0; l < lines.length(); l++) {
                    JSONObject lineObj = lines.getJSONObject(l);
                    String name = lineObj.getString("name");
                    for (int c = 0; c < combinedEvents.size(); c++) {
                        String eventName = combinedEvents.get(c).mEventname;
                        if (name.equalsIgnoreCase(eventName)) {
                            isValid = true;
                            pos = l;
                            break;
                        }
                    }
                    if (isValid) {
                        break;
                    }
                }

                if (!isValid) continue;

                String colour = lines.getJSONObject(pos).getString("colour");


                JSONObject geometryObject = lineObject.getJSONObject("geometry");
                JSONArray coordinates = geometryObject.getJSONArray("coordinates");
                ArrayList<LatLng> poly = new ArrayList<>();
                for (int p = 0; p < coordinates.length(); p++) {
                    JSONArray pArray = coordinates.getJSONArray(p);
                    double lat = pArray.getDouble(1);
                    double lng = pArray.getDouble(0);
                    poly.add(new LatLng(lat, lng));
                }
                PolylineOptions options = new PolylineOptions()
                        .geodesic(true)
                        .width(4)
                        .color(Color.parseColor(colour))
                        .addAll(poly);
                eventPolylines.add(map.addPolyline(options));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
