package app.db;

/**
 * Caches the raw route-lines response under its key and treats entries older than a week as gone,
 * in a table of its own with TimeTableRoutesDao's code.
 */
public class RouteLineCache extends TimeTableRoutesDao {

    public RouteLineCache() {
        super("RouteLinesTable");
    }

    /**
     * Returns null for a missing or expired entry, and also on a query error.
     */
    public String getRouteLines(String key) {
        return getRoute(key);
    }

    /**
     * Replaces any earlier entry for the key and stamps it with the current time.
     */
    public void saveRouteLines(String key, String res) {
        saveRoute(key, res);
    }
}
