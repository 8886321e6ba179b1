/*
 * Turns reward ad playback and user actions into event reports for one content record. The
 * constructor stores the context and ad content and creates an EventReporter. onContentLoaded then
 * supplies the metadata and record that most calls read, so before it runs those calls see a null
 * record. Lifecycle hooks map to AdEventReportHelper calls. Clicks go through ClickHandler and are
 * reported only when the returned condition passes. release queues a background cache task for the
 * record's video.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.beans.metadata.VideoInfo;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.utils.AdUtils;
import com.huawei.openalliance.ad.ppskit.utils.MaskUtils;
import com.huawei.openalliance.ad.ppskit.utils.ThreadUtils;

import listener.RewardAdListener;
import model.AdMetaData;
import model.ReportParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Presenter that orchestrates reward ad lifecycle events.
 */
public class RewardAdPresenter extends BasePresenter<RewardAdContent>
        implements AdRecordListener2<RewardAdContent> {

    private Context context;

    /**
     * Set through onEvent; when present, it is told about each reported click.
     */
    private RewardAdListener eventListener;

    /**
     * Set by onContentLoaded; onCallback does nothing while it is null.
     */
    private AdMetaData metaData = null;

    /**
     * Together with negativeReported, this limits play reports: once both are true, onSuccess
     * returns early.
     */
    private boolean reported = false;

    private boolean negativeReported = false;

    private EventReporter eventReporter;

    /**
     * Constructor for reward ad presenter.
     *
     * @param context context
     * @param content Reward ad content
     */
    public RewardAdPresenter(Context context, RewardAdContent content) {
        this.context = context;
        setAdContent(content);
        // Created once here; onError, onSuccess and onAdLoaded all report through it.
        eventReporter = new EventReporter(context);
    }

    @Override
    public void onProgress(long time, int value, Integer extra) {
        AdEventReportHelper.reportShowEventWithParams(context, contentRecord, time, value, extra, "");
    }

    @Override
    public void onContentLoaded(AdMetaData metaData, ContentRecord contentRecord) {
        this.metaData = metaData;
        this.contentRecord = contentRecord;
    }

    @Override
    public void clear() {
        // Reports a show-start event for the current record.
        AdEventReportHelper.reportShowStartEvent(context, contentRecord);
    }

    @Override
    public void remove(String remark) {
        if (contentRecord == null) {
            return;
        }
        contentRecord.setRemark(remark);
    }

    @Override
    public void reset() {
    }

    @Override
    public void setEnabled(boolean isShow) {
        // Reports a close event with zero times and no extra, passing isShow through.
        AdEventReportHelper.reportCloseEvent(context, contentRecord, 0, 0, null, isShow);
    }

    @Override
    public void setMuted(boolean isMuted) {
        AdEventReportHelper.reportSoundButtonClick(context, contentRecord, isMuted);
    }

    @Override
    public void onError(String reportType) {
        // Only report types "127" to "130" are forwarded; anything else, including an empty
        // string, is logged and dropped.
        if (!isValidReportType(reportType)) {
            AppLog.warn("RewardAdPresenter", "invalid parameter");
            return;
        }
        AppLog.info("RewardAdPresenter", "report Type is " + reportType);
        eventReporter.reportByType(contentRecord, reportType);
    }

    @Override
    public void onSuccess(long adType, int action) {
        // Flags change even when nothing is reported. For example, action 3 sets reported, a later
        // action -2 sets negativeReported, and every call after that returns here.
        if (reported && negativeReported) {
            return;
        }
        if (action == -2) {
            negativeReported = true;
        } else {
            reported = true;
        }

        if ((eventReporter != null) && contentRecord != null) {
            // Also sets reported when the action is -2. So a first call with action -2 and a
            // loaded record sets both flags, and every later call returns early.
            reported = true;
            eventReporter.reportPlayEvent(contentRecord, adType, action);
        }
    }

    @Override
    public void onFailed(long time, int value) {
        AdEventReportHelper.reportShowEvent(context, contentRecord, time, value);
    }

    private boolean isValidReportType(String reportType) {
        if (TextUtils.isEmpty(reportType)) {
            return false;
        }

        boolean valid = false;
        // The switch compares exact strings, so "0127" or " 127" is rejected.
        switch (reportType) {
            case "127":
            case "128":
            case "129":
            case "130":
                valid = true;
                break;
            default:
                break;
        }
        return valid;
    }

    @Override
    public void flush() {
        AdEventReportHelper.reportClickPlay(context, contentRecord);
    }

    @Override
    public void release() {
        // contentRecord is read when the task runs, not when release is called, so the task uses
        // whatever record is current at that time.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                VideoInfo videoInfo =
                        contentRecord.getVideoInfo();
                AppLog.infoFormat("RewardAdPresenter", "online stream error, cache file:%s",
                        MaskUtils.mask(videoInfo.getVideoUrl()));
                // The checkMode flag is true only when the video's check mode is 0; the other
                // literals are passed as they stand.
                CacheTask cacheTask = new CacheTask(videoInfo.getVideoUrl(), videoInfo.getFileDigest(),
                        videoInfo.getCheckMode() == 0, videoInfo.getFileSize(), null, true, 1,
                        contentRecord.getSlotId(), contentRecord.getContentId(),
                        7, false);
                cacheTask.setSource("insre");
                CacheTaskManager.getInstance(
                        context.getApplicationContext()).addTask(cacheTask);
            }
        });
    }

    @Override
    public void onAdLoaded(String requestId, ContentRecord contentRecord, int status) {
        eventReporter.reportLoaded(requestId, contentRecord, status);
    }

    @Override
    public void onEvent(RewardAdListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Uses the tag of the condition that ClickHandler returned, whereas onResult always reports
     * "web".
     */
    private void reportClick(EventCondition eventCondition, int clickType,
            ReportParams reportParams) {
        AdEventReportHelper.reportClickEvent(context, contentRecord, 0, 0, eventCondition
                .getTag(), clickType, "", AdUtils.getClickExtra(getAdContent()), reportParams);
    }

    @Override
    public void onResult(int clickType, ReportParams callback) {
        AdEventReportHelper.reportClickEvent(context, contentRecord, 0, 0, "web", clickType, "",
                AdUtils.getClickExtra(getAdContent()), callback);
    }

    @Override
    public void onCallback(String referContentType, int clickPlace, ReportParams reportParams) {
        if (metaData == null) {
            return;
        }
        metaData.setClicked(true);
        AppLog.debug("RewardAdPresenter", "begin to deal click");
        // Passes the metadata's app id and third id to ClickHandler.
        Map<String, String> params = new HashMap<>();
        params.put("appId", metaData.getAppId());
        params.put("thirdId", metaData.getThirdId());
        EventCondition eventCondition =
                ClickHandler.handle(context, contentRecord, params, true);
        // An AdContentTask condition is disabled before checkCondition runs.
        if (eventCondition instanceof AdContentTask) {
            eventCondition.setEnabled(false);
        }
        // Only a passing condition is reported and passed on to the listener, if one is set.
        if (eventCondition.checkCondition()) {
            reportClick(eventCondition, clickPlace, reportParams);
            if (eventListener != null) {
                eventListener.onClicked();
            }
        }
    }

    @Override
    public void onDone(String referContentType, ReportParams reportParams) {
        // Routes through onCallback with click place 7.
        onCallback(referContentType, 7, reportParams);
    }
}
