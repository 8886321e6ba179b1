/*
 * Declares the callbacks a download reports through: task and record creation, lifecycle changes
 * such as start, pause, cancel and finish, notification updates, events for each block and byte
 * range, network and address changes, progress, file details, and errors. Besides receiving
 * events, an implementation holds a ContentRecord through a getter and setter pair and exposes
 * event data as a string. It also receives permission results.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.inner.DownloadBlockInfo;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.List;

import u9.DatabaseHolder;

/**
 * 下载监听器 — 响应下载进度/状态
 */
public interface DownloadListener {

    void onResumeState(Long status, Boolean paused);

    void setFlag(boolean enabled);

    void onStatusChanged(Integer status);

    void onStart();

    void onCancel();

    void onFinish();

    void onWaiting();

    void onReset();

    void onCleanup();

    void onDestroy();

    void onPause();

    void onNotifyShow();

    void onNotifyProgress();

    void onNotifyFail();

    /**
     * Carries the task's setup values in one call, including the database holder and the target
     * file path.
     */
    void onTaskCreated(int taskId, int threadNum,
                       String url, Integer notificationId, DatabaseHolder db,
                       String filePath, int downloadType, int creditsNum, int creditsType);

    /**
     * Reports the persisted record's values. The boxed parameters allow a null for any value that
     * is not known.
     */
    void onRecordCreated(Long totalBytes, Integer status, Integer progress,
                         String errorCode, Long downloadedBytes, Boolean notified);

    void onFilesChanged(int count, int type, List<String> files, Boolean changed);

    void onStoreBytes(Long bytes, Integer type);

    void onBlockCreated(Integer code, String message, int index, DownloadBlockInfo blockInfo, String url, String path, String extra);

    void onBlockStart(Integer code, String message, int index, DownloadBlockInfo blockInfo, String url, String path, String extra);

    void onBlockPaused(Integer code, String message, DownloadBlockInfo blockInfo, String url, String path, String extra);

    void onBlockFailed(Integer code, String message, DownloadBlockInfo blockInfo, String url, String path, String extra);

    void onNetworkChanged(Integer code, String reason, String url, String detail, String extra);

    void onAddressChanged(Integer code, String reason, String url, String detail, String extra);

    /**
     * The range and retry callbacks share one shape: a start and end offset plus the position of
     * the range and the total range count.
     */
    void onRangeUpdate(long start, long end, int index, int count);

    void onRangeRetry(long start, long end, int index, int count);

    void onRangeSkipped(long start, long end, int index, int count);

    void onUrlInfo(String url, Integer code, Integer type);

    void onProgress(int percentage, long speedKbps);

    void onFileInfo(String fileName, String filePath, String mimeType);

    void onErrorDetail(Integer code, Integer type, String message, String url, String extra);

    String getEventData();

    /**
     * The getter and setter share one ContentRecord held by the implementation.
     */
    ContentRecord getContentRecord();

    void setContentRecord(ContentRecord contentRecord);

    void onPermissionResult(String permission, String packageName, boolean granted);

}
