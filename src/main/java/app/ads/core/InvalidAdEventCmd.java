/*
 * Command named "rptAdInvalidEvt" that parses its JSON content into an AnalysisEventReport. It
 * looks up the stored content record for the caller package and the report's content id, then
 * passes that record, the event type and the extra info to EventReporter for invalid-event
 * reporting. sendResult runs after this step whether or not the report carried ad content.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.ResultCallback;
import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.beans.inner.AnalysisEventReport;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.ContentHandler;
import com.huawei.openalliance.ad.ppskit.utils.JsonUtil;

import org.json.JSONException;

public class InvalidAdEventCmd extends BaseCommand {
    public InvalidAdEventCmd() {
        super("rptAdInvalidEvt");
    }

    @Override
    public void executeWithCallback(Context context, String pkgName, String sdkVersion,
                        String content, ResultCallback callback) throws JSONException {
        AnalysisEventReport report = JsonUtil.fromJson(content, AnalysisEventReport.class);
        // 构建EventReporter，进行无效事件的上报
        EventReporter reporter = new EventReporter(context);
        reporter.setSdkVersion(sdkVersion);
        AdContentData adContentData = report.getAdContentData();
        // Without ad content there is no content id to look up, so nothing is reported, but the
        // result is still sent below.
        if (adContentData != null) {
            ContentHandler contentHandler = ContentHandler.getInstance(context);
            ContentRecord record = contentHandler.queryContentRecord(pkgName, adContentData.getContentId());
            reporter.reportInvalidEvent(pkgName, report.getEventType(),
                    record, report.getExtraInfo());
        }
        sendResult(callback);
    }
}
