/*
 * Implements DownloadListener but acts on only one callback, onErrorDetail, which overwrites a
 * single string with the fields of the latest error. Every other callback has an empty body, so
 * download progress, block, range and status events change nothing here. The content record is
 * kept by a plain setter and getter pair and has no link to the error text. getEventData hands
 * back that text, which is an empty string until the first error detail arrives. Only the most
 * recent error survives, so earlier errors are lost once a new one is reported.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.inner.DownloadBlockInfo;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.List;

import u9.DatabaseHolder;

/** The download listener of an app install event: keeps the error detail it is told as its event data. */
class InstallEventListener implements DownloadListener {
    /**
     * Null until setContentRecord is called; nothing in this class reads it except the getter.
     */
    private ContentRecord contentRecord;
    /**
     * Starts as "" so getEventData never returns null before an error is reported; each
     * onErrorDetail replaces it rather than appending.
     */
    private String eventData = "";

    @Override
    public void onErrorDetail(Integer code, Integer type, String message, String url, String extra) {
        // Null arguments are concatenated as the text "null": code 5, type null, message
        // "timeout", url "u", extra null gives "code=5 type=null msg=timeout url=u extra=null".
        eventData = "code=" + code + " type=" + type + " msg=" + message + " url=" + url + " extra=" + extra;
    }

    @Override
    public String getEventData() {
        return eventData;
    }

    @Override
    public ContentRecord getContentRecord() {
        return contentRecord;
    }

    @Override
    public void setContentRecord(ContentRecord contentRecord) {
        this.contentRecord = contentRecord;
    }

    /**
     * From here on each callback is a no-op, so neither eventData nor the content record changes
     * whatever these events carry.
     */
    @Override public void onResumeState(Long status, Boolean paused) { }
    @Override public void setFlag(boolean enabled) { }
    @Override public void onStatusChanged(Integer status) { }
    @Override public void onStart() { }
    @Override public void onCancel() { }
    @Override public void onFinish() { }
    @Override public void onWaiting() { }
    @Override public void onReset() { }
    @Override public void onCleanup() { }
    @Override public void onDestroy() { }
    @Override public void onPause() { }
    @Override public void onNotifyShow() { }
    @Override public void onNotifyProgress() { }
    @Override public void onNotifyFail() { }
    @Override public void onTaskCreated(int taskId, int threadNum, String url, Integer notificationId, DatabaseHolder db,
            String filePath, int downloadType, int creditsNum, int creditsType) { }
    @Override public void onRecordCreated(Long totalBytes, Integer status, Integer progress, String errorCode,
            Long downloadedBytes, Boolean notified) { }
    @Override public void onFilesChanged(int count, int type, List<String> files, Boolean changed) { }
    @Override public void onStoreBytes(Long bytes, Integer type) { }
    @Override public void onBlockCreated(Integer code, String message, int index, DownloadBlockInfo blockInfo, String url,
            String path, String extra) { }
    @Override public void onBlockStart(Integer code, String message, int index, DownloadBlockInfo blockInfo, String url,
            String path, String extra) { }
    @Override public void onBlockPaused(Integer code, String message, DownloadBlockInfo blockInfo, String url, String path,
            String extra) { }
    @Override public void onBlockFailed(Integer code, String message, DownloadBlockInfo blockInfo, String url, String path,
            String extra) { }
    @Override public void onNetworkChanged(Integer code, String reason, String url, String detail, String extra) { }
    @Override public void onAddressChanged(Integer code, String reason, String url, String detail, String extra) { }
    @Override public void onRangeUpdate(long start, long end, int index, int count) { }
    @Override public void onRangeRetry(long start, long end, int index, int count) { }
    @Override public void onRangeSkipped(long start, long end, int index, int count) { }
    @Override public void onUrlInfo(String url, Integer code, Integer type) { }
    @Override public void onProgress(int percentage, long speedKbps) { }
    @Override public void onFileInfo(String fileName, String filePath, String mimeType) { }
    @Override public void onPermissionResult(String permission, String packageName, boolean granted) { }
}
