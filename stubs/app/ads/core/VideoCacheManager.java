// Stand-in for the ad kit's video cache service: no ad video can be downloaded here, so the call is logged.
package app.ads.core;

import android.content.Context;

/** Starts caching the videos of a scene for a caller; nothing can be downloaded here, so it is logged. */
public class VideoCacheManager {
    public static void startCache(Context context, String callerPkg, Integer sceneId) {
        AppLog.info("VideoCacheManager", "cache scene " + sceneId + " for " + callerPkg + ": no ad server");
    }
}
