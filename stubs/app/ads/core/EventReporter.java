// Stand-in for the ad kit's event report server: each event is written as one line to the kit's log.
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.client.ConfirmResultReq;
import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.sourcefetch.SourceParam;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import java.util.List;

/**
 * Reports the kit's ad events. There is no ad event server, so each event is written as one line
 * to the kit's log with the slot, SDK version, source and event it was set up with.
 */
public class EventReporter implements ContentCallback {
    private static final String TAG = "EventReporter";

    private final Context context;
    private String slotId;
    private String sdkVersion;
    private String source;
    private String event;
    private String callerPkg;
    private AdEventReport eventReport;

    public EventReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /** The caller and report that the event commands' reports belong to. */
    void setEventReport(String callerPkg, AdEventReport eventReport) {
        this.callerPkg = callerPkg;
        this.eventReport = eventReport;
    }

    private void log(String type, String detail) {
        AppLog.info(TAG, type + " slot=" + slotId + " sdk=" + sdkVersion + " source=" + source + " event=" + event
                + " caller=" + callerPkg + " " + detail);
    }

    private static String id(ContentRecord record) {
        return record == null ? "null" : record.h();
    }

    public void reportEvent(String pkg, String eventType, String extra1, String extra2, String extra3) {
        log("event " + eventType, "pkg=" + pkg + " " + extra1 + " " + extra2 + " " + extra3);
    }

    public void reportEvent(String reportInfo, String taskId, String extra) {
        log("event", "info=" + reportInfo + " task=" + taskId + " extra=" + extra);
    }

    public void reportLanding(String openEvent, String finalUrl, boolean redirectFailed) {
        log("landing", "open=" + openEvent + " url=" + finalUrl + " redirectFailed=" + redirectFailed);
    }

    public void reportClose(Integer x, Integer y, List<String> reasons, Boolean autoClose) {
        log("close", "x=" + x + " y=" + y + " reasons=" + reasons + " auto=" + autoClose);
    }

    public void reportWebLoadFinish() {
        log("webLoadFinish", j0_2.z(eventReport));
    }

    public void reportAppInstallEvent(String eventData, String url) {
        log("appInstall", "url=" + url + " data=" + eventData);
    }

    public void reportArLandingPageResult(String pkg, ContentRecord record, String extra) {
        log("arLandingPageResult", "pkg=" + pkg + " content=" + id(record) + " extra=" + extra);
    }

    public void reportInvalidEvent(String pkg, String eventType, ContentRecord record, String extra) {
        log("invalid " + eventType, "pkg=" + pkg + " content=" + id(record) + " extra=" + extra);
    }

    public void reportPlacePlayError(String pkg, String code, String message, String extra, ContentRecord record) {
        log("placePlayError", "pkg=" + pkg + " code=" + code + " msg=" + message + " extra=" + extra
                + " content=" + id(record));
    }

    public void reportStartSpareSplash(String pkg, ContentRecord record, String message, boolean flag) {
        log("startSpareSplash", "pkg=" + pkg + " content=" + id(record) + " msg=" + message + " flag=" + flag);
    }

    public void reportByType(ContentRecord record, String type) {
        log("type " + type, "content=" + id(record));
    }

    public void reportPlayEvent(ContentRecord record, long adType, int action) {
        log("play", "content=" + id(record) + " adType=" + adType + " action=" + action);
    }

    public void reportLoaded(String requestId, ContentRecord record, int status) {
        log("loaded", "request=" + requestId + " content=" + id(record) + " status=" + status);
    }

    public void reportVideoStartCostTime(String pkg, ContentRecord record, long startTime, long costTime) {
        log("videoStartCost", "pkg=" + pkg + " content=" + id(record) + " start=" + startTime + " cost=" + costTime);
    }

    @Override
    public void onConfirmResult(String packageName, String requestId, ConfirmResultReq request, ConfirmListener listener) {
        log("confirmResult", "pkg=" + packageName + " request=" + requestId);
    }

    @Override
    public void onContentClick(String packageName, ContentRecord record, String extra) {
        log("click", "pkg=" + packageName + " content=" + id(record) + " extra=" + extra);
    }

    @Override
    public void onContentClose(String packageName, ContentRecord record, String extra) {
        log("close", "pkg=" + packageName + " content=" + id(record) + " extra=" + extra);
    }

    @Override
    public void onContentExpose(String packageName, ContentRecord record, int type) {
        log("expose", "pkg=" + packageName + " content=" + id(record) + " type=" + type);
    }

    @Override
    public void onContentResult(ContentRecord record, int code, int type, String message, boolean success) {
        log("contentResult", "content=" + id(record) + " code=" + code + " type=" + type + " msg=" + message
                + " success=" + success);
    }

    @Override
    public void onContentShow(String packageName, Integer showId, String extra, ContentRecord record, boolean success) {
        log("show", "pkg=" + packageName + " show=" + showId + " content=" + id(record) + " success=" + success);
    }

    @Override
    public void onDownloadStart(String packageName) {
        log("downloadStart", "pkg=" + packageName);
    }

    @Override
    public void onError(Throwable error) {
        log("error", String.valueOf(error));
    }

    @Override
    public void onFetchFailed(String packageName, String url, long duration, String reason, String extra, int code) {
        log("fetchFailed", "pkg=" + packageName + " url=" + url + " reason=" + reason + " code=" + code);
    }

    @Override
    public void onMaterialLoad(String packageName, ContentRecord record, String extra, MaterialParam param) {
        log("materialLoad", "pkg=" + packageName + " content=" + id(record));
    }

    @Override
    public void onMaterialResult(String packageName, MaterialParam param, int code, boolean success, String message,
            String extra) {
        log("materialResult", "pkg=" + packageName + " code=" + code + " success=" + success);
    }

    @Override
    public void onReportResult(String packageName, String eventType, int code, String message, int type,
            boolean success, boolean retry) {
        log("reportResult " + eventType, "pkg=" + packageName + " code=" + code + " success=" + success);
    }

    @Override
    public void onSourceCached(CacheDownloadTask task, String eventType, long time) {
        log("sourceCached " + eventType, "task=" + task.getTaskId() + " time=" + time);
    }

    @Override
    public void onSourceFetched(SourceParam param, String path, long startTime, long endTime, int code, String message) {
        log("sourceFetched", "path=" + path + " code=" + code);
    }
}
