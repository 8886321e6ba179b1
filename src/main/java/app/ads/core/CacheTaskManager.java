package app.ads.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Keeps the cache tasks to run; no ad resource can be downloaded here, so they wait in the list. */
public class CacheTaskManager {
    private static CacheTaskManager instance;
    private final List<CacheTask> tasks = new ArrayList<>();

    public static synchronized CacheTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheTaskManager();
        }
        return instance;
    }

    public synchronized void addTask(CacheTask task) {
        tasks.add(task);
        AppLog.info("CacheTaskManager", "add " + task);
    }
}
