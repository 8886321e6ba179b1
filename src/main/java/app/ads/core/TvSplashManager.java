/*
 * Process-wide singleton for splash-screen caching, created lazily under a lock. It holds the
 * application context and config loaded through ConfigSpHandler. startCache() queries the splash
 * content provider and logs, rather than throws, any exception.
 */
package app.ads.core;

import android.content.Context;
import android.database.Cursor;

import com.huawei.openalliance.ad.ppskit.handlers.ConfigSpHandler;

import app.ads.provider.SplashProviderContract;

/**
 * 开屏管理
 */
public class TvSplashManager {

    private static TvSplashManager tvSplashManager = null;
    private static final byte[] LOCK = new byte[0];
    private Context context;

    private AppConfig config;

    private TvSplashManager(Context context) {
        // Keeping only the application context stops the singleton from holding a caller's
        // Activity alive.
        this.context = context.getApplicationContext();
        config = ConfigSpHandler.i(this.context);
    }

    /**
     * Only the first caller's context is used; contexts passed in later calls are ignored.
     */
    public static TvSplashManager getInstance(Context context) {
        synchronized (LOCK) {
            if (tvSplashManager == null) {
                tvSplashManager = new TvSplashManager(context);
            }
            return tvSplashManager;
        }
    }

    public void startCache() {
        AppLog.info("TvSplashManager", "startCache");
        try {
            // The query result is closed without being read.
            Cursor cursor = context.getContentResolver().query(SplashProviderContract.CONTENT_URI, null, null, null, null);
            // query may return null, so the cursor is closed only when one came back.
            if (cursor != null) {
                cursor.close();
            }
        } catch (IllegalArgumentException e) {
            AppLog.warn("TvSplashManager", "startCache IllegalArgumentException");
        } catch (Exception e) {
            AppLog.warn("TvSplashManager", "startCache " + e.getClass().getSimpleName());
        }
    }
}
