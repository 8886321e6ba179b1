package app.listeners;

import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RouteLine;

import java.util.ArrayList;

/** The host opens a vehicle journey chosen at a stop. */
public interface BusRouteListener {
    void onRouteSelected(AllRoutes route, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo location);
}
