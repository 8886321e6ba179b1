package listeners;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

/**
 * The host map shows a bus stop or a tube line chosen in a fragment. Fragments call one name,
 * hosts implement another; each call falls through to the implemented one.
 */
public interface MapRefreshListener {

    default void showBusStop(boolean isRecent, boolean isFavourite, int position, LocationInfo location) {
        showStopOnMap(isRecent, isFavourite, position, location);
    }

    default void showStopOnMap(boolean isRecent, boolean isFavourite, int position, LocationInfo location) {
        onBusStopSelected(isRecent, isFavourite, position, location);
    }

    default void onBusStopSelected(boolean isRecent, boolean isFavourite, int position, LocationInfo location) {
        onLocationSelected(isRecent, isFavourite, position, location);
    }

    default void onLocationSelected(boolean isRecent, boolean isFavourite, int position, LocationInfo location) {
        onLocationInfo(isRecent, isFavourite, position, location);
    }

    default void onLocationInfo(boolean isRecent, boolean isFavourite, int position, LocationInfo location) {
        onStopSelected(isRecent, isFavourite, position, location);
    }

    default void onStopSelected(boolean isRecent, boolean isFavourite, int position, LocationInfo location) {
    }

    default void showTubeLine(boolean isFavourite, int position, TubeLine tubeLine) {
        onTubeLineSelected(isFavourite, position, tubeLine);
    }

    default void onTubeLineSelected(boolean isFavourite, int position, TubeLine tubeLine) {
        onTubeStopSelected(isFavourite, position, tubeLine);
    }

    default void onTubeStopSelected(boolean isFavourite, int position, TubeLine tubeLine) {
        onLineSelected(isFavourite, position, tubeLine);
    }

    /**
     * Closes the ring of tube names: every host implements one of the four, so a call to any of
     * them goes round until it reaches that one.
     */
    default void onLineSelected(boolean isFavourite, int position, TubeLine tubeLine) {
        showTubeLine(isFavourite, position, tubeLine);
    }
}
