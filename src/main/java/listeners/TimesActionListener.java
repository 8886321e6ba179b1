/*
 * Holds two fall-through chains of default methods, one for a tube event and one for a rail
 * departure with its stop, each ending in an empty method.
 */
package listeners;

import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailStop;

/** A tube arrival or a rail departure was tapped in a times list; the host opens it. */
public interface TimesActionListener {

    default void onEventClicked(EventInfo event) {
        onEventClick(event);
    }

    default void onEventClick(EventInfo event) {
        onEventSelected(event);
    }

    default void onEventSelected(EventInfo event) {
        onTimesEventClick(event);
    }

    /**
     * Ends the event chain: without an override at or above this name, a tap does nothing.
     */
    default void onTimesEventClick(EventInfo event) {
    }

    default void onRailDepartureClicked(RailDepartures departures, RailStop stop) {
        onRailDepartureClick(departures, stop);
    }

    default void onRailDepartureClick(RailDepartures departures, RailStop stop) {
        onRailStopSelected(departures, stop);
    }

    default void onRailStopSelected(RailDepartures departures, RailStop stop) {
        onRailDeparturesSelected(departures, stop);
    }

    /**
     * Ends the rail chain in the same way.
     */
    default void onRailDeparturesSelected(RailDepartures departures, RailStop stop) {
    }
}
