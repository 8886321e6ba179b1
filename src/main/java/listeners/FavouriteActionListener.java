/*
 * Holds two chains of default methods, one for a removed bus stop and one for a removed tube line.
 * Each method passes its four arguments down to the next name until the chain reaches an empty
 * last method.
 */
package listeners;

import android.content.Context;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

/**
 * A favourite bus stop or tube line was removed from a list. Adapters call one name, the screens
 * implement another; each call falls through to the implemented one.
 */
public interface FavouriteActionListener {

    /**
     * A host that overrides a later name in this chain still gets calls made to this one, but it
     * does not get calls made to names below its override.
     */
    default void onBusStopRemoved(Context context, int position, int count, LocationInfo location) {
        onRemoveLocation(context, position, count, location);
    }

    default void onRemoveLocation(Context context, int position, int count, LocationInfo location) {
        onLocationAction(context, position, count, location);
    }

    default void onLocationAction(Context context, int position, int count, LocationInfo location) {
        onRemoveBusStop(context, position, count, location);
    }

    /**
     * Last link: a call that reaches here without meeting an override on the way is dropped.
     */
    default void onRemoveBusStop(Context context, int position, int count, LocationInfo location) {
    }

    default void onTubeStopRemoved(Context context, int position, int count, TubeLine tubeLine) {
        onRemoveTube(context, position, count, tubeLine);
    }

    default void onRemoveTube(Context context, int position, int count, TubeLine tubeLine) {
        onTubeLineAction(context, position, count, tubeLine);
    }

    default void onTubeLineAction(Context context, int position, int count, TubeLine tubeLine) {
        onRemoveTubeLine(context, position, count, tubeLine);
    }

    default void onRemoveTubeLine(Context context, int position, int count, TubeLine tubeLine) {
    }
}
