/*
 * Callbacks for reporting on ad content and its resources: confirmation, click, close, exposure
 * and show events, downloads, material loads, report results, and the caching or fetching of
 * sources. Most calls carry the calling package name, and several take a ContentRecord for the
 * content concerned.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.client.ConfirmResultReq;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.sourcefetch.SourceParam;

public interface ContentCallback {
    /**
     * Returns nothing, so any answer to the confirm request goes back through the given listener.
     */
    void onConfirmResult(String packageName, String requestId, ConfirmResultReq request, ConfirmListener listener);

    void onContentClick(String packageName, ContentRecord record, String extra);

    void onContentClose(String packageName, ContentRecord record, String extra);

    void onContentExpose(String packageName, ContentRecord record, int type);

    void onContentResult(ContentRecord record, int code, int type, String message, boolean success);

    void onContentShow(String packageName, Integer showId, String extra, ContentRecord record, boolean success);

    void onDownloadStart(String packageName);

    /**
     * Takes only the Throwable, with no package or record.
     */
    void onError(Throwable error);

    void onFetchFailed(String packageName, String url, long duration, String reason, String extra, int code);

    void onMaterialLoad(String packageName, ContentRecord record, String extra, MaterialParam param);

    void onMaterialResult(String packageName, MaterialParam param, int code, boolean success, String message, String extra);

    void onReportResult(String packageName, String eventType, int code, String message, int type, boolean success, boolean retry);

    void onSourceCached(CacheDownloadTask task, String path, long size);

    void onSourceFetched(SourceParam param, String path, long startTime, long endTime, int code, String message);
}
