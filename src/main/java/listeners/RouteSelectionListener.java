package listeners;

import com.pelrera.dortenex.models.BusRouteSearch;

/** A recent bus route was removed from the search list. */
public interface RouteSelectionListener {
    void onBusRouteRemove(int position, BusRouteSearch route);
}
