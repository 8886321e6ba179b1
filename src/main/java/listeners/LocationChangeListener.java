package listeners;

import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RouteLine;

import java.util.ArrayList;

import app.callbacks.ActivityCallback;
import app.callbacks.DataListener;
import app.listeners.BusRouteListener;
import app.listeners.NearbyActionListener;

/**
 * Host side of the stop fragments: a vehicle journey to open, and a stop whose favourite state
 * changed. Fragments call these under their own names; each call falls through to the name the
 * host implements.
 */
public interface LocationChangeListener extends ActivityCallback, BusRouteListener, DataListener, NearbyActionListener {

    @Override
    default void onEventSelected(AllRoutes route, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo location) {
        onRouteSelected(route, routeLine, vehicleIds, location);
    }

    @Override
    default void onRouteSelected(AllRoutes route, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo location) {
        onJourneySelected(route, routeLine, vehicleIds, location);
    }

    default void onJourneySelected(AllRoutes route, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo location) {
        openJourney(route, routeLine, vehicleIds, location);
    }

    default void openJourney(AllRoutes route, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo location) {
    }

    @Override
    default void onNearbyRequested(LocationInfo location, boolean isFavourite) {
        onFavouriteChanged(location, isFavourite);
    }

    @Override
    default void onFavouriteChanged(LocationInfo location, boolean isFavourite) {
        onLocationSelected(location, isFavourite);
    }

    default void onLocationSelected(LocationInfo location, boolean isFavourite) {
    }
}
