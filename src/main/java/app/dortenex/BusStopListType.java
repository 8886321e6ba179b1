/*
 * Re-exports six StopType constants as static fields; each field is the very same enum value as
 * its StopType counterpart, so comparisons against either name match.
 */
package app.dortenex;

/**
 * The stop lists by their StopType.
 */
public final class BusStopListType {

    public static final StopType BUS_STOP_FAV = StopType.BUS_STOP_FAV;
    public static final StopType BUS_STOP_RECENT = StopType.BUS_STOP_RECENT;
    public static final StopType BUS_STOP_SEARCH = StopType.BUS_STOP_SEARCH;
    public static final StopType TUBE_STOP_FAV = StopType.TUBE_STOP_FAV;
    public static final StopType TUBE_STOP_RECENT = StopType.TUBE_STOP_RECENT;
    public static final StopType TUBE_STOP_RECENT_SEARCHED = StopType.TUBE_STOP_RECENT_SEARCHED;

    private BusStopListType() {
    }
}
