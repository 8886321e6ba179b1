package listeners;

import com.google.android.gms.maps.model.LatLng;

/** The host loads the stops around a point chosen on a fragment's map. */
public interface MapActivityListener {

    default void loadStopsNear(LatLng latLng, boolean moveCamera) {
        onMapLocationChanged(latLng, moveCamera);
    }

    default void onMapLocationChanged(LatLng latLng, boolean moveCamera) {
        onMapLatLngSelected(latLng, moveCamera);
    }

    default void onMapLatLngSelected(LatLng latLng, boolean moveCamera) {
        onMapLongPress(latLng, moveCamera);
    }

    default void onMapLongPress(LatLng latLng, boolean moveCamera) {
    }
}
