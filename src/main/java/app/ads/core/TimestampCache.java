/*
 * Provides a lazily created singleton that returns per-key timestamps from a static map and
 * inserts 0 for a key on its first lookup. clear empties the map and resets the enabled flag.
 */
package app.ads.core;

import java.util.concurrent.ConcurrentHashMap;

public class TimestampCache {
    private static final byte[] classLock = new byte[0];
    private static TimestampCache instance;
    private static ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<String, Long>();
    private static boolean enabled = false;
    private final byte[] lock = new byte[0];

    private TimestampCache() {
        super();
    }

    public static TimestampCache getInstance() {
        return createInstance();
    }

    public static void setEnabled(boolean enabled) {
        TimestampCache.enabled = enabled;
    }

    /**
     * Synchronizing on classLock means only one instance is created, even when several threads
     * call getInstance at the same time.
     */
    private static TimestampCache createInstance() {
        synchronized (classLock) {
            if (instance == null) {
                instance = new TimestampCache();
            }
            return instance;
        }
    }

    /**
     * The containsKey check, the read and the insert all run under lock, so other calls through
     * this instance cannot interleave; for example, the first call for "a" stores 0 and returns 0.
     */
    public long getTimestamp(String key) {
        long time;
        synchronized (this.lock) {
            if (timestamps.containsKey(key)) {
                time = timestamps.get(key);
            } else {
                time = 0;
                timestamps.put(key, Long.valueOf(time));
            }
        }
        return time;
    }

    public void clear() {
        synchronized (this.lock) {
            timestamps.clear();
            setEnabled(false);
        }
    }
}
