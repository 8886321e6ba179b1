/*
 * Opens the map picker for choosing trip start and end points, picking one of two activity
 * versions from the layout setting. The three methods differ in which endpoint extras they add.
 * The first sets both points with a fixed start label. The second skips null coordinates. The
 * third follows a TripEndpoint mode. The last two also pass the search time and date.
 */
package app.launchers;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.PickFromMapActivity;
import com.pelrera.dortenex.PickFromMapActivityV2;

import java.util.Calendar;

import app.dortenex.AppSettings;
import app.dortenex.TripEndpoint;

public class PickFromMapLauncher {
    public static void openPickFromMap(Activity activity, LatLng latLngStart, LatLng latLngEnd, String endAddress) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, PickFromMapActivityV2.class);
        } else {
            intent = new Intent(activity, PickFromMapActivity.class);
        }
        intent.putExtra("start_location", latLngStart);
        // The start label is always the fixed text "My Location", whatever point latLngStart
        // holds.
        intent.putExtra("start_address", "My Location");
        intent.putExtra("end_location", latLngEnd);
        intent.putExtra("end_address", endAddress);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void openPickFromMapWithAddresses(Activity activity, LatLng latLngStart, LatLng latLngEnd,
                                                     String startAddress, String endAddress, String searchTime, Calendar searchedDate) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, PickFromMapActivityV2.class);
        } else {
            intent = new Intent(activity, PickFromMapActivity.class);
        }
        // A null coordinate leaves out both its location and its address, so an address paired
        // with a null point is dropped. For example, a null latLngStart with a set latLngEnd adds
        // only the end pair.
        if (latLngStart != null) {
            intent.putExtra("start_location", latLngStart);
            intent.putExtra("start_address", startAddress);
        }
        if (latLngEnd != null) {
            intent.putExtra("end_location", latLngEnd);
            intent.putExtra("end_address", endAddress);
        }
        // Time and date are added even when null. The Calendar goes in as a Serializable extra.
        intent.putExtra("adtime", searchTime);
        intent.putExtra("s_date", searchedDate);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    public static void openPickFromMapForMode(Activity activity, TripEndpoint editMode, LatLng latLngStart,
                                               LatLng latLngEnd, String startAddress, String endAddress,
                                               String searchTime, Calendar searchedDate) {
        Intent intent;
        if (AppSettings.isNewAppLayout(activity)) {
            intent = new Intent(activity, PickFromMapActivityV2.class);
        } else {
            intent = new Intent(activity, PickFromMapActivity.class);
        }
        // Each mode adds its endpoint pairs as given, with no null checks: BOTH adds four extras,
        // and START or END adds two. A mode matching none of the three, null included, adds no
        // endpoints, leaving only the time and date.
        if (editMode == TripEndpoint.BOTH) {
            intent.putExtra("start_location", latLngStart);
            intent.putExtra("start_address", startAddress);
            intent.putExtra("end_location", latLngEnd);
            intent.putExtra("end_address", endAddress);
        }
        if (editMode == TripEndpoint.START) {
            intent.putExtra("start_location", latLngStart);
            intent.putExtra("start_address", startAddress);
        }
        if (editMode == TripEndpoint.END) {
            intent.putExtra("end_location", latLngEnd);
            intent.putExtra("end_address", endAddress);
        }
        intent.putExtra("adtime", searchTime);
        intent.putExtra("s_date", searchedDate);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
