/*
 * Lazily created singleton that maps cache keys to file paths under a "pps" folder of the app's
 * cache directory.
 */
package app.ads.core;

import android.content.Context;

import java.io.File;

/** Where the kit's downloaded ad resources are kept. */
public class CacheManager {
    private static CacheManager instance;
    private final File dir;

    private CacheManager(Context context) {
        dir = new File(context.getApplicationContext().getCacheDir(), "pps");
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /**
     * Only builds a path and does not create the folder; for example, key "k" gives <cache>/pps/k.
     */
    public String getCachePath(String key) {
        return new File(dir, key).getPath();
    }
}
