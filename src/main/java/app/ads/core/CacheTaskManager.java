/*
 * Singleton that takes cache tasks and hands each one to t2_2.c in a runnable that streams the
 * task's URL into its file.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.utils.DigestUtil;
import com.huawei.openalliance.ad.ppskit.utils.t2_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Runs the cache tasks: each task's file is downloaded to its local path, or to the kit's cache under its URL's digest. */
public class CacheTaskManager {
    private static CacheTaskManager instance;
    private final Context context;

    private CacheTaskManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheTaskManager(context);
        }
        return instance;
    }

    public void addTask(final CacheTask task) {
        AppLog.info("CacheTaskManager", "add " + task);
        t2_2.c(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    private void download(CacheTask task) {
        // An explicit local path wins; otherwise the file is named by DigestUtil.digest of the URL
        // inside the cache folder.
        File file = new File(task.getLocalPath() != null ? task.getLocalPath()
                : CacheManager.getInstance(context).getCachePath(DigestUtil.digest(task.getUrl())));
        // Creates missing parent folders, which CacheManager does not do.
        file.getParentFile().mkdirs();
        boolean opened = false;
        try (InputStream in = new URL(task.getUrl()).openStream(); OutputStream out = new FileOutputStream(file)) {
            // Reached only when both streams opened, so a failure to connect leaves an existing
            // file in place.
            opened = true;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            AppLog.warn("CacheTaskManager", "cache failed: " + task + " " + e.getClass().getSimpleName());
            if (opened) {
                // Runs after try-with-resources has closed both streams, so a partly written file
                // is removed rather than kept as a cached copy.
                file.delete();
            }
        }
    }
}
