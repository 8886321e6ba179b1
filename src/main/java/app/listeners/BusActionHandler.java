package app.listeners;

/** A row of the my-buses lists was removed. */
public interface BusActionHandler {
    void onEventRemoved(boolean isOldAdapter, int routePosition, int eventPosition);
}
