/*
 * Callbacks a download task of type T reports as it waits, starts, progresses, pauses, resumes,
 * succeeds, fails, is cancelled or is deleted.
 */
package download;

/** Listens to the state of a download task. */
public interface DownloadListener<T> {
    void onDownloadWaiting(T task);

    void onDownloadDeleted(T task, boolean flag);

    void onDownloadSuccess(T task);

    void onDownloadPaused(T task, boolean flag);

    void onDownloadProgress(T task);

    void onDownloadResumed(T task, boolean flag);

    void onDownloadFail(T task);

    void onDownloadStart(T task);

    void onDownloadCancel(T task);
}
