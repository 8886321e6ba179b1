/*
 * Shows bus stops, tube lines and rail stops as markers on a Google map held in a child
 * SupportMapFragment, and reports info-window taps to the host activity through
 * MapRefreshListener. Callers pass data to updateLocations, which stores it and then either
 * redraws at once through updateMap or, while no GoogleMap is set, starts MapReadyWaiter to poll
 * until onMapReady has set one. A marker tap posts MarkerSelectRunnable on the main-thread
 * handler. That runnable queues ArrivalTimesLoader on the single-thread executor, and the loaded
 * times are posted back to the UI thread, written into the model object held in markerData, and
 * shown by reopening the info window. markerData, selectedMarker and markerSelectRunnable are
 * shared by these paths, and handleCameraIdle uses ignoreCameraIdle and lastCameraTarget to decide
 * when to show the nearby-stops prompt.
 */
package app.buslocation.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.TubeLine;

import app.ui.MapInfoWindowAdapter;

import app.db.StopHistoryStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.MapActivityListener;
import listeners.MapRefreshListener;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexLoader;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import androidx.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;

public class BusLocationMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Last list passed to updateLocations, kept so onMapReady and updateMap can redraw it after
     * the map is replaced or first delivered.
     */
    private ArrayList<LocationInfo> locations;
    /**
     * Tube and rail entries from the last updateLocations call. A null or empty list is also one
     * of the conditions under which updateNearbyVisibility shows the nearby prompt.
     */
    private ArrayList<TubeLine> tubeLines;

    private Context context;
    /**
     * isTubeMode flag from the last updateLocations call, replayed by onMapReady in dual-pane
     * layouts together with fitBounds below.
     */
    private boolean showTubeLines;
    private boolean fitBounds;
    /**
     * Maps each marker drawn by this fragment to its model object, a LocationInfo, TubeLine or
     * RailStop. The info window adapter, both click handlers and MarkerSelectRunnable look models
     * up here, so it must be refilled whenever markers are redrawn.
     */
    private HashMap<Marker, Object> markerData;
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs, and set back to null on pause in dual-pane layouts. Every
     * drawing path checks it first or waits for it through MapReadyWaiter.
     */
    private GoogleMap googleMap;
    private SharedPreferences prefs;
    private MapRefreshListener listener;
    /**
     * Rings of 300 m and 900 m around the user's location. They are kept so the next updateMap can
     * remove the old rings before adding new ones.
     */
    private Circle circle300;
    private Circle circle900;
    /**
     * Marker whose info window onMarkerClick last opened, or null. A second tap on it closes the
     * window, and handleCameraIdle keeps the nearby prompt hidden while its window is shown.
     */
    private Marker selectedMarker = null;
    /**
     * Camera target at which the nearby prompt was last shown. The prompt appears again only after
     * the camera comes to rest more than 1000 m from here.
     */
    private LatLng lastCameraTarget;
    /**
     * A single worker thread, so arrival-time loads run one at a time in the order they were
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Red segments joining consecutive points drawn by showLocationMarkers. They are removed at
     * the start of each redraw.
     */
    private final ArrayList<Polyline> routeLines = new ArrayList<>();
    private Marker walk5Marker;
    private Marker walk15Marker;
    private TextView nearbyStopsText;
    private ImageView crosshair;
    /**
     * Starts true so the first idle event after the map appears is skipped. animateToBounds sets
     * it again so that a camera move made by code does not raise the nearby prompt.
     */
    private boolean ignoreCameraIdle = true;
    /**
     * Runs MarkerSelectRunnable and its 41-second repeats on the main thread. onDestroy clears
     * every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read from R.bool.isDualPane. In dual pane the map is released in onPause and requested again
     * in onResume.
     */
    private boolean dualPane;
    /**
     * Latest scheduled selection task. A new tap cancels it through this reference, and
     * ArrivalTimesLoader posts it again to refresh the times.
     */
    private MarkerSelectRunnable markerSelectRunnable;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing the reference makes setupMapFragment build and attach a new SupportMapFragment
        // each time the activity is created, even though this fragment instance is retained.
        mapFragment = null;
        setupMapFragment();
    }

    /**
     * Called when a fragment is first attached to its context. {@link #onCreate(Bundle)} will be
     * called after this.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // The host must implement MapRefreshListener. Otherwise listener stays null and only a
            // stack trace is printed.
            this.listener = (MapRefreshListener) context;
        } catch (ClassCastException e) {
            try {
                throw new Exception("Activity must implement RefreshLocationsFromMapListener");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Called to do initial creation of a fragment. This is called after {@link #onAttach(Context)}
     * and before {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     *
     * <p>Note that this can be called while the fragment's activity is still in the process of
     * being created. As such, you can not rely on things like the activity's content view being
     * instantiated at this point. If you want to do work once the activity itself is created, see
     * {@link #onActivityCreated(Bundle)}.
     *
     * @param savedInstanceState We have nothing to restore here
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its stored lists and its executor, across activity
        // re-creation, so the data can be redrawn on the new map.
        setRetainInstance(true);
    }

    /**
     * Called to have the fragment instantiate its user interface view. This
     * is optional, and non-graphical fragments can return null. This will be
     * called between {@link #onCreate(Bundle)} and
     * {@link #onActivityCreated(Bundle)}.
     * <p>
     * If you return a View from here, you will be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() != null) prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        markerData = new HashMap<>();
        // Read before the view is built, because onMapReady, onPause, onResume and animateToBounds
        // all branch on it.
        dualPane = getResources().getBoolean(R.bool.isDualPane);
        View v = inflater.inflate(R.layout.bus_location_map_v2, container, false);
        bindViews(v);
        // Sets the prompt's first visibility now that bindViews has looked up both views. Before
        // that, updateNearbyVisibility returns early.
        updateNearbyVisibility();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued selection tasks so that no arrival load is started once the fragment is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // shutdown lets an already queued loader finish but refuses new tasks.
        executor.shutdown();
        // Forwards the destroy call to the child map fragment, as onPause, onResume and
        // onLowMemory do for their calls.
        if (mapFragment != null) mapFragment.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) mapFragment.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setIndoorEnabled(false);
        // Uses the night style resource when AppSettings reports it enabled for this context, and
        // the default style otherwise.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, AppSettings.isNmEnabled(getContext()) ? R.raw.night_mode_style : R.raw.style_json));
        googleMap.setOnMapLongClickListener(this::onMapLongPress);
        // Registered once per delivered map. handleCameraIdle decides on each idle whether to show
        // the nearby prompt.
        googleMap.setOnCameraIdleListener(() -> handleCameraIdle(googleMap));

        // In dual pane a fresh map arrives after every resume, so the stored lists are drawn here.
        // The code returns while either list is still null, and draws only if at least one list is
        // non-empty.
        if (dualPane) {
            if (this.locations == null || this.tubeLines == null) {
                return;
            }

            if (this.locations.size() > 0 || this.tubeLines.size() > 0) {
                updateLocations(this.locations, this.tubeLines, this.showTubeLines, this.fitBounds);
            }
        }
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to {@link Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();

            if (dualPane) {
                // With the map dropped, updateLocations falls back to MapReadyWaiter until
                // onResume's getMapAsync delivers a map again.
                googleMap = null;
            }
        }
    }

    @Override
    public void onResume() {
        if (mapFragment != null) {
            if (dualPane) {
                // Asks for the map again, so onMapReady reinstalls its listeners and redraws the
                // stored lists.
                mapFragment.getMapAsync(this);
            }

            mapFragment.onResume();
        }
        super.onResume();
    }

    /**
     * Applies map type, the my-location layer and the click listeners, draws markers from the
     * stored lists, then rings the user's position. With isTubeMode false it draws stops plus tube
     * and rail markers; with true it draws the stops as a joined route. It returns at once while
     * no map is set.
     */
    private void updateMap(boolean isTubeMode, boolean fitBounds) {
        if (googleMap == null) {
            return;
        }
        // Hybrid shows satellite imagery with labels. It is used when the show_satellite_map
        // preference is true, and the default is false.
        if (prefs.getBoolean("show_satellite_map", false)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // My-location is enabled when either fine or coarse location permission is granted.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Both handlers read markerData, which the drawing calls below refill.
        googleMap.setOnInfoWindowClickListener(this::onInfoWindowClick);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);

        if (!isTubeMode) {
            showTubeAndLocationMarkers(this.locations, this.tubeLines, fitBounds);
        } else {
            showLocationMarkers(this.locations);
        }

        // Rings and walk markers are drawn only when the host is a BaseMapConnection with a known
        // current location. Each old shape is removed first, so repeated calls leave one copy of
        // each.
        if (isAdded() && getActivity() instanceof BaseMapConnection && ((BaseMapConnection) getActivity()).currentLocation != null) {
            Location currentLoc = ((BaseMapConnection) getActivity()).currentLocation;
            if (this.circle300 != null) this.circle300.remove();
            circle300 = googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()))
                    .radius(300)
                    .strokeColor(Color.parseColor("#4286F5"))
                    .strokeWidth(3));

            if (this.circle900 != null) this.circle900.remove();
            circle900 = googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()))
                    .radius(900)
                    .strokeColor(Color.parseColor("#4286F5"))
                    .strokeWidth(3));

            LatLng center = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            // Points 300 m and 900 m from the user, found by TransitUtils.offsetLatLng with a
            // third argument of 0, carry the walk-time icons so they sit at the two ring
            // distances.
            LatLng marker300m = TransitUtils.offsetLatLng(center, 300, 0);
            LatLng marker900m = TransitUtils.offsetLatLng(center, 900, 0);

            if (walk5Marker != null) walk5Marker.remove();
            // An anchor of 0.5, 0.5 centres the icon on its point instead of placing its bottom
            // edge there.
            walk5Marker = googleMap.addMarker(new MarkerOptions().position(marker300m)
                    .anchor(0.5f, 0.5f)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_walk_5_mins)));

            if (walk15Marker != null) walk15Marker.remove();
            walk15Marker = googleMap.addMarker(new MarkerOptions().position(marker900m)
                    .anchor(0.5f, 0.5f)
                    .title("")
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_walk_15_mins)));

        }
    }

    /**
     * Draws the list as an ordered route. The first point gets the start pin, the last gets the
     * end pin, and the points between get a lens icon, labelled with mSPI when that is non-empty.
     * A red geodesic line joins each point to the one before it. For example, three points give
     * start, lens and end markers and two segments.
     */
    private void showLocationMarkers(ArrayList<LocationInfo> infos) {
        // Old markers and route lines are taken off the map before anything new is added.
        removeMarkers(markerData);
        for (Polyline line : routeLines) line.remove();
        routeLines.clear();

        if (infos.size() > 0 && getActivity() != null) {
            markerData.clear();

            Marker marker;
            LocationInfo info;
            LatLng position = null, previousLatLng = null;

            for (int i = 0; i < infos.size(); i++) {
                info = infos.get(i);
                if (position != null) {
                    previousLatLng = position;
                }

                // Coordinates are stored as strings, so a non-numeric value throws
                // NumberFormatException here.
                position = new LatLng(Double.parseDouble(info.mLatitude), Double.parseDouble(info.mLongitude));

                // With a single point, the i == 0 branch wins, so only the start pin is drawn.
                if (i == 0) {
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .title(info.mLocation_name)
                            .snippet(info.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start))
                    );
                } else if (i == infos.size() - 1) {
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .title(info.mLocation_name)
                            .snippet(info.mSubtitle)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end))
                    );
                } else {
                    if (info.mSPI != null && !info.mSPI.equals("")) {
                        // While SPI is there
                        Bitmap bitmap = TransitUtils.drawLabelOnBitmap(getActivity(), R.drawable.ic_image_lens, info.mSPI);
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(position)
                                .title(info.mLocation_name)
                                .snippet(info.mSubtitle)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        );
                    } else {
                        // While SPI is NOT there
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(position)
                                .title(info.mLocation_name)
                                .snippet(info.mSubtitle)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_image_lens))
                        );
                    }
                }

                // previousLatLng is null only on the first pass, so n points give n - 1 segments.
                if (previousLatLng != null) {
                    routeLines.add(googleMap.addPolyline(new PolylineOptions()
                            .add(position, previousLatLng)
                            .width(12).geodesic(true)
                            .color(Color.RED)));
                }

                markerData.put(marker, info);
            }
        }

        // Installed after the loop so the adapter receives the refilled markerData.
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getActivity(), markerData, false));
        // This path fits the camera to the route points on every call, whatever the fitBounds flag
        // says.
        fitCameraToLocations(infos);
    }

    /**
     * Cancels any pending selection task and posts a new one, so quick successive taps load times
     * only for the latest marker. Posting rather than running defers the task until onMarkerClick
     * has returned, so its isInfoWindowShown check sees the window state that tap left behind.
     */
    private void scheduleMarkerSelect(Marker marker) {
        if (markerSelectRunnable != null)
            handler.removeCallbacks(markerSelectRunnable);

        markerSelectRunnable = new MarkerSelectRunnable(marker);
        handler.post(markerSelectRunnable);
    }

    /**
     * The prompt and crosshair are shown only when the network is available, location services are
     * off, there are no tube lines, and the host is MainActivityVersion3 on tab 0. In every other
     * case they are made INVISIBLE, which keeps their layout space.
     */
    private void updateNearbyVisibility() {
        if (nearbyStopsText == null || crosshair == null) return;
        if (TransitUtils.isNetworkAvailable(context) && !TransitUtils.isLocationEnabled(context) &&
                (this.tubeLines == null || this.tubeLines.size() == 0) &&
                getActivity() instanceof MainActivityVersion3 && ((MainActivityVersion3) getActivity()).getCurrentTabIndex() == 0) {
            nearbyStopsText.setVisibility(View.VISIBLE);
            crosshair.setVisibility(View.VISIBLE);
        }
        else if (nearbyStopsText != null && crosshair != null) {
            nearbyStopsText.setVisibility(View.INVISIBLE);
            crosshair.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the child map with its camera at the saved location, or at the region centre when
     * none is saved, at zoom 13. It then attaches the map in place of R.id.map_me_view and
     * requests the GoogleMap. It does nothing if a map fragment already exists.
     */
    private void setupMapFragment() {
        if (mapFragment == null) {
            FragmentManager manager = getChildFragmentManager();
            Location currentLocation = AppSettings.getSavedLocation(prefs);
            CameraPosition position;
            if (currentLocation != null) {
                position =  new CameraPosition.Builder()
                        .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                        .zoom(13)
                        .build();
            } else {
                position = new CameraPosition.Builder()
                        .target(AppSettings.getRegionCenter(getContext()))
                        .zoom(13)
                        .build();
            }
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(position));
            setRetainInstance(true);
            if (mapFragment != null) {
                // executePendingTransactions runs the replace at once, so the map fragment is
                // attached before getMapAsync is called on it.
                manager.beginTransaction().replace(R.id.map_me_view, mapFragment).commit();
                manager.executePendingTransactions();
                mapFragment.getMapAsync(this);
            }
        }
    }

    private void bindViews(View v) {
        this.crosshair = v.findViewById(R.id.imgCrosshair);
        if (getActivity() != null && getActivity() instanceof MainActivityVersion3) {
            // The nearby text belongs to the activity layout, not to this fragment's view, so it
            // is looked up through the activity.
            this.nearbyStopsText = ((MainActivityVersion3) getActivity()).findViewById(R.id.txtStopsNearby);
        }

        if (this.nearbyStopsText != null) this.nearbyStopsText.setOnClickListener(this::onNearbyClicked);
    }

    /**
     * Hides the prompt and crosshair with GONE, then asks the activity for stops near the current
     * camera target, passing false as the second argument.
     */
    private void onNearbyClicked(View v) {
        if (googleMap == null || getActivity() == null) {
            return;
        }

        if (getActivity() instanceof MainActivityVersion3) {
            v.setVisibility(View.GONE);
            crosshair.setVisibility(View.GONE);
            ((MainActivityVersion3) getActivity()).loadStopsNear(googleMap.getCameraPosition().target, false);
        }
    }

    /**
     * Asks the host for stops around the pressed point, passing true as the second argument, where
     * the prompt path passes false.
     */
    private void onMapLongPress(LatLng latLng) {
        if (!isAdded() || getActivity() == null) {
            return;
        }

        if (getActivity() instanceof MainActivityVersion3) {
            ((MapActivityListener) getActivity()).loadStopsNear(latLng, true);
        }
    }

    /**
     * Shows the nearby prompt after the user moves the map, but only on MainActivityVersion3 and
     * only after the skip flag is cleared. The camera must be above zoom 12, tab 0 must be
     * selected, and the camera must be at its first rest or more than 1000 m from
     * lastCameraTarget. For example, after a pan of 800 m nothing happens. After a pan of 1200 m
     * the prompt shows and the new target is saved, unless the selected marker's window is open.
     */
    private void handleCameraIdle(GoogleMap googleMap) {
        if (!isAdded() || getActivity() == null) {
            return;
        }

        if (getActivity() instanceof MainActivityVersion3) {
            // Consumes one idle event, either the first one after the map appears or the one that
            // follows an animateToBounds move.
            if (ignoreCameraIdle) {
                ignoreCameraIdle = false;
                return;
            }

            LatLng currentTarget = googleMap.getCameraPosition().target;
            Location curLoc = new Location("Camera Location");
            curLoc.setLatitude(currentTarget.latitude);
            curLoc.setLongitude(currentTarget.longitude);

            Location oldLoc = null;
            if (lastCameraTarget != null) {
                oldLoc = new Location("Prev Camera Location");
                oldLoc.setLatitude(lastCameraTarget.latitude);
                oldLoc.setLongitude(lastCameraTarget.longitude);
            }

            MainActivityVersion3 activity = (MainActivityVersion3) getActivity();
            if (googleMap.getCameraPosition().zoom > 12) {
                if(activity.tabLayout != null && activity.tabLayout.getSelectedTabPosition() == 0 && (oldLoc == null || oldLoc.distanceTo(curLoc) > 1000)) {
                    if (selectedMarker == null || !selectedMarker.isInfoWindowShown()) {
                        nearbyStopsText.setVisibility(View.VISIBLE);
                        crosshair.setVisibility(View.VISIBLE);
                        lastCameraTarget = googleMap.getCameraPosition().target;
                    }
                }
            }
        }
    }

    /**
     * Moves the camera to fit the collected points, with padding in pixels. Any failure, such as
     * building bounds from no points, is caught and printed.
     */
    private void animateToBounds(LatLngBounds.Builder bounds) {
        try {
            LatLngBounds bnd = bounds.build();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int padding;
            // pass in padding as percentage rather than px, 10px on tablet but 12% on mobile
            if (dualPane) {
                padding = 10;
            } else {
                // For example, a screen 1080 px wide gives (int) 129.6, which is 129 px.
                padding = (int) (0.12 * (double) metrics.widthPixels);
            }

            // Marks the coming idle event as caused by code, so handleCameraIdle ignores it.
            ignoreCameraIdle = true;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bnd, padding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // handle clicks
    private void onInfoWindowClick(Marker marker) {
        if (markerData.containsKey(marker)) {
            Object object = markerData.get(marker);

            if (object instanceof LocationInfo) {
                LocationInfo locationInfo = (LocationInfo) object;
                StopHistoryStore stopHistoryHandler = new StopHistoryStore();
                stopHistoryHandler.addLocation(locationInfo, StopType.BUS_STOP_RECENT);
                listener.onBusStopSelected(false, false, -1, locationInfo);
            } else if (object instanceof TubeLine) {
                listener.onTubeLineSelected(false, -1, (TubeLine) object);
            } else if (object instanceof RailStop) {
                listener.onTubeLineSelected(false, -1, ((RailStop) object).toTubeLine());
            }
        }
    }

    /**
     * Toggles the info window and schedules an arrival-time load. A tap on the open marker closes
     * its window and clears selectedMarker. A tap on another marker closes the old window and
     * opens the new one. Returning true tells the map not to run its default marker handling, so
     * this method alone controls the window.
     */
    private boolean onMarkerClick(Marker marker) {
        scheduleMarkerSelect(marker);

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
     * Collects the points into bounds, and also includes the user's position when it lies within
     * 3000 m of the points' centre. It then defers the animation until the map has loaded.
     * Exceptions are caught and printed.
     */
    private void fitCameraToLocations(ArrayList<LocationInfo> infos) {
        try {
            if (infos == null || infos.size() <= 0) return;

            LocationInfo info;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < infos.size(); i++) {
                info = infos.get(i);
                builder.include(new LatLng(Double.parseDouble(info.mLatitude), Double.parseDouble(info.mLongitude)));
            }

            LatLng center = builder.build().getCenter();
            Location centerLocation = new Location("center");
            centerLocation.setLatitude(center.latitude);
            centerLocation.setLongitude(center.longitude);
            if (getActivity() != null) {
                Location currentLocation = ((BaseMapConnection) getActivity()).currentLocation;

                // For example, a user 2 km from the centre is included in the view, while one 5 km
                // away is left out.
                if (currentLocation != null && centerLocation.distanceTo(currentLocation) < 3000) {
                    builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                }
            }

            // animate to bounds only if locations array has a minimum of 1 element
            if (infos.size() > 0) {
                // The callback runs once the map has finished loading. Setting it again replaces
                // the earlier callback, so only the latest builder is animated.
                googleMap.setOnMapLoadedCallback(() -> animateToBounds(builder));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes each marker off the map but leaves the entries in the map passed in, so callers clear
     * markerData themselves.
     */
    private void removeMarkers(HashMap<Marker, Object> markerData) {
        // remove all marker from the map before redrawing them

        for (Map.Entry<Marker, Object> markerDataEntry : markerData.entrySet()) {
            Marker marker = markerDataEntry.getKey();
            marker.remove();
        }
    }

    /**
     * Loads arrival times for one marker's model off the UI thread. One of three constructors sets
     * which of location, tubeLine or railStop is non-null, and run and applyTimes both branch on
     * that same order.
     */
    private class ArrivalTimesLoader implements Runnable {
        private LocationInfo location;
        private final Marker marker;
        private TubeLine tubeLine;
        private RailStop railStop;

        ArrivalTimesLoader(Marker marker, LocationInfo locationInfo) {
            location = locationInfo;
            this.marker = marker;
        }

        ArrivalTimesLoader(Marker marker, TubeLine tubeLine) {
            this.tubeLine = tubeLine;
            this.marker = marker;
        }

        ArrivalTimesLoader(Marker marker, RailStop railStop) {
            this.railStop = railStop;
            this.marker = marker;
        }

        /**
         * Runs on the UI thread. It does nothing if the map is gone or the window has been closed.
         * Otherwise it schedules a repeat, replaces the model's times, and reopens the window so
         * the adapter redraws it.
         */
        private void applyTimes(DorteNexData dorteNexData) {
            if (googleMap == null) return;
            // Once the user closes the window, no repeat is posted, so the periodic refresh stops.
            if (!marker.isInfoWindowShown()) {
                return;
            }
            // Posts the latest selection task again after 41,000 ms, so times keep refreshing
            // while a window stays open.
            handler.postDelayed(markerSelectRunnable, 1000 * 41);
            if (location != null) {
                // Location is LocationInfo
                location.arrTimes.clear();
                location.arrTimes.addAll(dorteNexData.arrCombinedEventInfos);
                location.isAPICalled = true;
                // Calling showInfoWindow on a shown window makes the adapter render it again with
                // the new times.
                marker.showInfoWindow();
            } else if (tubeLine != null) {
                // Location is TubeLine
                tubeLine.arrTimes.clear();
                tubeLine.arrTimes.addAll(dorteNexData.arrCombinedEventInfos);
                tubeLine.isAPICalled = true;
                marker.showInfoWindow();
            } else if (railStop != null) {
                // Location is RailStop
                railStop.arRailTimes.clear();
                railStop.arRailTimes.addAll(dorteNexData.arRailTimes);
                railStop.isAPICalled = true;
                marker.showInfoWindow();
            }

            int zoom = (int) googleMap.getCameraPosition().zoom;
            // Moves the target 90 / 2^zoom degrees north of the marker, at the current whole zoom,
            // which places the marker below the screen centre. For example, zoom 14 gives 90 /
            // 16384, about 0.0055 degrees.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude + 90 / Math.pow(2, zoom), marker.getPosition().longitude), zoom);
            googleMap.animateCamera(cu);
        }

        private void postTimesToUi(DorteNexData dorteNexData) {
            // Drops the result if the fragment has been detached, since no activity is then
            // available to reach the UI thread.
            if (!isAdded() || getActivity() == null) return;
            getActivity().runOnUiThread(() -> applyTimes(dorteNexData));
        }

        @Override
        public void run() {
            // The loader reports through postTimesToUi. The getActivity call is made on the
            // executor thread when the task runs.
            DorteNexLoader.ResultListener l = this::postTimesToUi;
            if (location != null) {
                new DorteNexLoader(getActivity(), location, null, l).loadTimes();
            } else if (tubeLine != null) {
                new DorteNexLoader(getActivity(), tubeLine, l).loadTimes();
            } else if (railStop != null){
                new DorteNexLoader(getActivity(), railStop, l).loadTimes();
            }
        }
    }

    /**
     * Holds the fragment weakly, so that waiting in the background does not keep a discarded
     * fragment reachable. It then runs updateMap with the flags captured at construction.
     */
    private static class MapReadyWaiter extends AsyncTaskRunner<Void> {
        private final WeakReference<BusLocationMapFragment> mapRef;
        private final boolean tubeMode;
        private final boolean fitBoundsOnLoad;

        MapReadyWaiter(WeakReference<BusLocationMapFragment> mapRef, boolean tubeMode, boolean fitBoundsOnLoad) {
            this.mapRef = mapRef;
            this.tubeMode = tubeMode;
            this.fitBoundsOnLoad = fitBoundsOnLoad;
        }

        @Override
        protected Void doInBackground() {
            // Polls once a second until a map is set or the fragment has been collected. If the
            // map never arrives, the loop never ends.
            while (mapRef.get() != null && mapRef.get().googleMap == null) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // When the fragment has been collected, nothing is drawn.
            if (mapRef.get() != null) {
                mapRef.get().updateMap( tubeMode, fitBoundsOnLoad);
            }
        }
    }

    /**
     * Starts an arrival-time load for its marker on the executor, but only if the marker's info
     * window is still shown when the task runs. Markers absent from markerData start nothing.
     */
    private class MarkerSelectRunnable implements Runnable {
        Marker marker;

        MarkerSelectRunnable(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void run() {
            if (marker.isInfoWindowShown()) {
                Object object = markerData.get(marker);
                if (object instanceof LocationInfo) {
                    LocationInfo locationInfo = (LocationInfo) object;
                    executor.execute(new ArrivalTimesLoader(marker, locationInfo));
                } else if (object instanceof TubeLine) {
                    TubeLine tubeLine = (TubeLine) object;
                    executor.execute(new ArrivalTimesLoader(marker, tubeLine));
                } else if (object instanceof RailStop) {
                    RailStop railStop = (RailStop) object;
                    executor.execute(new ArrivalTimesLoader(marker, railStop));
                }
            }
        }
    }

    /**
     * Sets the nearby prompt and crosshair to the given View visibility. It does nothing until
     * both views have been found.
     */
    public void setSheetState(int visibility) {
        if (nearbyStopsText != null && crosshair != null) {
            nearbyStopsText.setVisibility(visibility);
            crosshair.setVisibility(visibility);
        }
    }

    /**
     * Draws bus stops with pins rotated by heading, and SPI text inside a custom layout when
     * present, then tube and rail markers from their own list. The camera is fitted to the bus
     * stops only when fitBounds is true.
     */
    private void showTubeAndLocationMarkers(ArrayList<LocationInfo> arrLocationInfos, ArrayList<TubeLine> arrTubeLines, boolean fitBounds) {
        // remove all previous markers
        removeMarkers(markerData);

        if (arrLocationInfos.size() > 0) {
            markerData.clear();

            int heading;
            int drawableId = R.drawable.pin_0;

            for (int i = 0; i < arrLocationInfos.size(); i++) {
                LocationInfo info = arrLocationInfos.get(i);
                // Entries with empty coordinates are skipped, so they get no marker.
                if (!TextUtils.isEmpty(info.mLatitude) && !TextUtils.isEmpty(info.mLongitude)) {
                    LatLng latLng = new LatLng(Double.parseDouble(info.mLatitude), Double.parseDouble(info.mLongitude));
                    // -1 stays when mHeading is missing or not an integer, and it falls outside 8
                    // to 352, so the north pin is used.
                    heading = -1;

                    try {
                        heading = Integer.parseInt(info.mHeading);
                    } catch (Exception ignored) {
                    }

                    // Headings from 8 to 352 fall into 15-degree bands, each named by its centre.
                    // For example, 100 lies in 98 to 112 and gives pin_105, while 355, 0 and 7
                    // give pin_0. Every value in the range sets drawableId, so no value carries
                    // over from the previous stop.
                    if (heading < 353 && heading > 7) { // Not North
                        if (heading > 7 && heading <= 22) { // North Northeast 15deg
                            drawableId = R.drawable.pin_15;
                        } else if (heading > 22 && heading <= 37) { // 30deg NE
                            drawableId = R.drawable.pin_30;
                        } else if (heading > 37 && heading <= 52) { // 45deg Northeast
                            drawableId = R.drawable.pin_45;
                        } else if (heading > 52 && heading <= 67) { // 60deg ENE
                            drawableId = R.drawable.pin_60;
                        } else if (heading > 67 && heading <= 82) { //75deg ENE
                            drawableId = R.drawable.pin_75;
                        } else if (heading > 82 && heading <= 97) { // East
                            drawableId = R.drawable.pin_90;
                        } else if (heading > 97 && heading <= 112) { //105deg ESE
                            drawableId = R.drawable.pin_105;
                        } else if (heading > 112 && heading <= 127) { // 120deg SE
                            drawableId = R.drawable.pin_120;
                        } else if (heading > 127 && heading <= 142) { // SouthEast
                            drawableId = R.drawable.pin_135;
                        } else if (heading > 142 && heading <= 157) { // 150deg SSE
                            drawableId = R.drawable.pin_150;
                        } else if (heading > 157 && heading <= 172) { // 165deg SSE
                            drawableId = R.drawable.pin_165;
                        } else if (heading > 172 && heading <= 187) { // South
                            drawableId = R.drawable.pin_180;
                        } else if (heading > 187 && heading <= 202) { // 195deg SSW
                            drawableId = R.drawable.pin_195;
                        } else if (heading > 202 && heading <= 217) { // 210deg SSW
                            drawableId = R.drawable.pin_210;
                        } else if (heading > 217 && heading <= 232) { // Southwest
                            drawableId = R.drawable.pin_225;
                        } else if (heading > 232 && heading <= 247) { // 240deg WSW
                            drawableId = R.drawable.pin_240;
                        } else if (heading > 247 && heading <= 262) { // 255deg WSW
                            drawableId = R.drawable.pin_255;
                        } else if (heading > 262 && heading <= 277) { // West
                            drawableId = R.drawable.pin_270;
                        } else if (heading > 277 && heading <= 292) { // 285deg WNW
                            drawableId = R.drawable.pin_285;
                        } else if (heading > 292 && heading <= 307) { // 300deg WNW
                            drawableId = R.drawable.pin_300;
                        } else if (heading > 307 && heading <= 322) { // NorthWest
                            drawableId = R.drawable.pin_315;
                        } else if (heading > 322 && heading <= 337) { // 330deg NNW
                            drawableId = R.drawable.pin_330;
                        } else if (heading > 337 && heading <= 352) { // 345deg NNW
                            drawableId = R.drawable.pin_345;
                        } // up to 352

                    } else {
                        drawableId = R.drawable.pin_0;
                    }

                    Marker marker;
                    if (info.mSPI != null && !info.mSPI.equals("")) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            // The layout is inflated detached, filled with the SPI text and pin
                            // image, and turned into a bitmap by TransitUtils.viewToBitmap.
                            View customPin = inflater.inflate(R.layout.custom_marker_layout, null);
                            TextView txtSPI = customPin.findViewById(R.id.txtSPI);
                            txtSPI.setText(TransitUtils.getSpiText(info));
                            ImageView imgMarker = customPin.findViewById(R.id.imgMarker);
                            imgMarker.setImageResource(drawableId);
                            marker = googleMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(info.mLocation_name)
                                    .snippet(info.mSubtitle)
                                    .icon(BitmapDescriptorFactory.fromBitmap(TransitUtils.viewToBitmap(context, customPin)))
                            );
                        } else {
                            // With no inflater service, the stop gets no marker and is left out of
                            // markerData.
                            marker = null;
                        }
                    } else {
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(info.mLocation_name)
                                .snippet(info.mSubtitle)
                                .icon(BitmapDescriptorFactory.fromResource(drawableId))
                        );
                    }

                    if (marker != null) {
                        markerData.put(marker, info);
                    }
                }
            }
        }

        if (arrTubeLines.size() > 0) {
            Marker marker;
            TubeLine tubeLine;
            for (int i = 0; i < arrTubeLines.size(); i++) {
                tubeLine = arrTubeLines.get(i);
                // A rail entry is stored as a RailStop, so selection loads rail times and
                // info-window taps convert it back with toTubeLine.
                if (tubeLine.isRailStop()) {
                    RailStop railStop = tubeLine.toRailStop();
                    marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(railStop.lat, railStop.lng))
                            .title(tubeLine.name)
                            .snippet(tubeLine.modes)
                            .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getPinIcon(tubeLine.name))));
                    markerData.put(marker, railStop);
                } else {
                    marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(tubeLine.lat, tubeLine.lng))
                            .title(tubeLine.name)
                            .snippet(tubeLine.modes)
                            .icon(BitmapDescriptorFactory.fromResource(TransitUtils.getPinIcon(tubeLine.name)))
                    );
                    markerData.put(marker, tubeLine);
                }
            }
        }

        // Installed after both lists are drawn, with true as the third argument where
        // showLocationMarkers passes false.
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(context, markerData, true));
        if (fitBounds) fitCameraToLocations(arrLocationInfos);
    }

    /**
     * Stores the lists and flags, then draws at once if a map is set, or else waits for one with
     * MapReadyWaiter. It finally updates the nearby prompt. Every exception, including the one
     * thrown for null locationInfos, is caught and printed.
     */
    public void updateLocations(ArrayList<LocationInfo> locationInfos, ArrayList<TubeLine> tubeLines, boolean isTubeMode, boolean fitToBounds) {
        try {
            // Throwing before the assignments means a null list leaves the previously stored data
            // unchanged.
            if (locationInfos == null) throw new NullPointerException("Location info cannot be null");
            this.locations = locationInfos;
            this.tubeLines = tubeLines;
            this.showTubeLines = isTubeMode;
            this.fitBounds = fitToBounds;

            if (googleMap != null) {
                updateMap(isTubeMode, fitToBounds);
            } else {
                // executeInParallel comes from AsyncTaskRunner. The waiter's poll loop runs in
                // doInBackground, and updateMap runs in onPostExecute.
                new MapReadyWaiter(new WeakReference<>(this), isTubeMode, fitToBounds).executeInParallel();
            }
            // Runs after the tube list has been stored, because the prompt rule depends on whether
            // that list is empty.
            updateNearbyVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
