/*
 * Fans out download lifecycle callbacks for cached ad resources to the listeners registered under
 * each task's resource id. For success, failure and cancel it also records a cache event through
 * an EventReporter. Each callback looks up the listener set by task.getResourceId() and calls the
 * same method on every member of that set. A resource id with no entry is silently ignored.
 * Reporting happens before the listeners are notified, and the event time is captured on the
 * calling thread.
 */
package app.ads.core;

import android.content.Context;

import download.DownloadListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdEventDispatcher implements DownloadListener<CacheDownloadTask> {

    private ContentCallback reporter;
    /**
     * Each value is the set of listeners for one resource id; a null lookup means nothing is
     * registered for that resource and the callback reaches no listener.
     */
    private Map<String, Set<DownloadListener<CacheDownloadTask>>> listeners =
            new ConcurrentHashMap<>();

    /**
     * Package-private; the Context is used only to build the EventReporter that receives cache
     * events.
     */
    AdEventDispatcher(Context context) {
        reporter = new EventReporter(context);
    }

    private synchronized Set<DownloadListener<CacheDownloadTask>> getListeners(
            String resourceId) {
        return listeners.get(resourceId);
    }

    /**
     * The time is taken before the Runnable is handed to h, so the time passed to onSourceCached
     * is when the event arrived here, whenever the Runnable itself runs; eventType is an opaque
     * code chosen by each caller.
     */
    private void reportEvent(final String eventType,
                             final CacheDownloadTask task) {
        if (reporter != null) {
            final long time = System.currentTimeMillis();
            com.huawei.openalliance.ad.ppskit.utils.t2_2.h(new Runnable() {

                @Override
                public void run() {
                    reporter.onSourceCached(task, eventType, time);
                }
            });
        }
    }

    @Override
    public void onDownloadWaiting(CacheDownloadTask task) {
        // Waiting, deleted, paused, progress, resumed and start events are only forwarded to
        // listeners, never reported.
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadWaiting(task);
            }
        }
    }

    @Override
    public void onDownloadDeleted(CacheDownloadTask task, boolean flag) {
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadDeleted(task, flag);
            }
        }
    }

    @Override
    public void onDownloadSuccess(CacheDownloadTask task) {
        // Overwrites the task's total bytes with the value from r first, so both the reported
        // event and the listeners see the updated value.
        task.setTotalBytes(com.huawei.openalliance.ad.ppskit.utils.t_2.r());
        reportEvent("72", task);
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadSuccess(task);
            }
        }
    }

    @Override
    public void onDownloadPaused(CacheDownloadTask task, boolean flag) {
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadPaused(task, flag);
            }
        }
    }

    @Override
    public void onDownloadProgress(CacheDownloadTask task) {
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadProgress(task);
            }
        }
    }

    @Override
    public void onDownloadResumed(CacheDownloadTask task, boolean flag) {
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadResumed(task, flag);
            }
        }
    }

    @Override
    public void onDownloadFail(CacheDownloadTask task) {
        // Failure is reported before the listener loop, so a listener that throws cannot stop the
        // report from being made.
        reportEvent("5", task);
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadFail(task);
            }
        }
    }

    @Override
    public void onDownloadStart(CacheDownloadTask task) {
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadStart(task);
            }
        }
    }

    @Override
    public void onDownloadCancel(CacheDownloadTask task) {
        // Cancellation is also reported ahead of the listener loop, with its own event code.
        reportEvent("2", task);
        Set<DownloadListener<CacheDownloadTask>> listenerSet = getListeners(task.getResourceId());
        if (listenerSet != null) {
            for (DownloadListener<CacheDownloadTask> listener : listenerSet) {
                listener.onDownloadCancel(task);
            }
        }
    }
}
