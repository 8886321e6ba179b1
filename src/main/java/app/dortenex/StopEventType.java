package app.dortenex;

/**
 * The stop lists by their StopType.
 */
public final class StopEventType {

    public static final StopType BUS_STOP_RECENT = StopType.BUS_STOP_RECENT;
    public static final StopType TUBE_STOP_FAV = StopType.TUBE_STOP_FAV;

    private StopEventType() {
    }
}
