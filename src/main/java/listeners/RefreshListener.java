package listeners;

/** The host refreshes its nearest stops and map. */
public interface RefreshListener {

    default void onNearestRefreshRequested() {
        onMapRefresh();
    }

    default void onMapRefresh() {
    }
}
