package ka;

import listeners.LocationChangeListener;

/** The stop screen's side of the stop fragments (see LocationChangeListener). */
public interface LocationSelectListener extends LocationChangeListener {
}
