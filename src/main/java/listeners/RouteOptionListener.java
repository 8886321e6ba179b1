package listeners;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

/** A recent bus stop or tube line was removed from the search lists. */
public interface RouteOptionListener {
    void onBusStopRemove(int position, LocationInfo location);

    void onTubeLineRemove(int position, TubeLine tubeLine);
}
