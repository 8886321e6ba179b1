// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, lines, circles, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextId;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private final int[] padding = new int[4];
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private CancelableCallback pendingCallback;
    /** Counts camera changes, so that only the last one reports idle. */
    private int moves;

    /** Made by the SupportMapFragment stand-in; {@code view} is the map's view, whose size camera fits use. */
    GoogleMap(View view, CameraPosition camera) {
        this.view = view;
        this.camera = camera != null ? camera : new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
    }

    /**
     * No thread check here; the real map throws IllegalStateException when its methods are called
     * off the main thread.
     */
    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + nextId++, options);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, "pl" + nextId++, options);
        polylines.add(polyline);
        return polyline;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, "ci" + nextId++, options);
        circles.add(circle);
        return circle;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        cancelPending();
        camera = apply(update);
        int move = ++moves;
        handler.post(() -> {
            if (move == moves) {
                performCameraIdle();
            }
        });
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The camera takes its new place at once; the callback and the idle listener hear of it on the main looper. */
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelPending();
        CameraPosition next = apply(update);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        // The real map moves the camera gradually, reporting intermediate positions meanwhile.
        camera = next;
        pendingCallback = callback;
        int move = ++moves;
        handler.post(() -> {
            if (move == moves) {
                pendingCallback = null;
                if (callback != null) {
                    callback.onFinish();
                }
                // a move begun by onFinish reports idle when it ends
                if (move == moves) {
                    performCameraIdle();
                }
            }
        });
    }

    private void cancelPending() {
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private CameraPosition apply(CameraUpdate update) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Before layout the screen size is used; the real map throws IllegalStateException for
        // newLatLngBounds on a view of size zero.
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return update.move.apply(camera, (width - padding[0] - padding[2]) / density,
                (height - padding[1] - padding[3]) / density, density);
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /** Keeps the style and answers that it was applied. */
    public final boolean setMapStyle(MapStyleOptions style) {
        // The real map returns false when the style cannot be parsed.
        mapStyle = style;
        return true;
    }

    public final boolean setIndoorEnabled(boolean enabled) {
        // The real map returns false when another map already has indoor maps enabled.
        indoorEnabled = enabled;
        return true;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // No permission check; the real map throws SecurityException when location permission is
        // missing.
        myLocationEnabled = enabled;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        // The padding only narrows camera fits here; the real map also moves its controls and logo
        // inside it.
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** Nothing is drawn, so the map counts as loaded on the next turn of the main looper. */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    // What a user's touch would do, for tests and the start command; no real map exists to touch.

    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public final List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public final void performLongClick(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    public final void performCameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

}
