/*
 * Subclass that forwards everything to StopListFragment. newInstance borrows the argument Bundle
 * that StopListFragment.newInstance builds, setCurrentLocation passes through to setLocation, and
 * refreshMap and refreshStops both run the same refreshJourney.
 */
package app.buslocation.map;

import android.location.Location;

import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RouteLine;

import java.util.ArrayList;

/**
 * The vehicle journey (StopListFragment) under the name its hosts open it by.
 */
public class BusJourneyFragment extends StopListFragment {

    public static BusJourneyFragment newInstance(AllRoutes routes, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo locationInfo) {
        BusJourneyFragment fragment = new BusJourneyFragment();
        // A temporary StopListFragment is built only for its arguments, so this fragment gets
        // exactly the keys the parent class reads.
        fragment.setArguments(StopListFragment.newInstance(routes, routeLine, vehicleIds, locationInfo).getArguments());
        return fragment;
    }

    public void setCurrentLocation(Location location) {
        setLocation(location);
    }

    public void refreshMap() {
        refreshJourney();
    }

    public void refreshStops() {
        refreshJourney();
    }
}
