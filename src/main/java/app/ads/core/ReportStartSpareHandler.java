/*
 * Handles rptStartSpareSplashAd: parses an AnalysisEventReport, looks up the stored ContentRecord
 * for the calling package using a value from the report's content data, copies two content-data
 * values onto it, and reports a spare-splash start before sending success.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.beans.inner.AnalysisEventReport;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.j_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;

public class ReportStartSpareHandler extends BaseCommand {
    public ReportStartSpareHandler() {
        super("rptStartSpareSplashAd");
    }

    @Override
    public void handleEvent(Context context, String packageName, String event, String content, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        AnalysisEventReport report = j0_2.g(content, AnalysisEventReport.class);
        EventReporter reporter = new EventReporter(context);
        reporter.setEvent(event);
        AdContentData contentData = report.h();
        ContentRecord record = null;
        if (contentData != null) {
            record = j_2.e0(context).e(packageName, contentData.v());
        }
        // The record is null when the report has no content data or the lookup finds nothing, and
        // the report is still sent then. A non-null record implies contentData was non-null.
        if (record != null) {
            record.I(contentData.d());
            record.D1(contentData.m());
        }
        reporter.reportStartSpareSplash(packageName, record, report.b(), false);
        sendSuccess(callback);
    }
}
