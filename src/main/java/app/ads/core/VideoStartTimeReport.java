/*
 * Handles the rptVideoStartCostTime command. It parses an AnalysisEventReport from the content and
 * looks up the matching ContentRecord when a content id is given. It then reports the video start
 * cost time through a new EventReporter and notifies success.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.beans.inner.AnalysisEventReport;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.j_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;

public class VideoStartTimeReport extends BaseCommand {
    public VideoStartTimeReport() {
        super("rptVideoStartCostTime");
    }

    @Override
    public void execute(Context context, String packageName, String sdkVersion,
                             String content, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        AnalysisEventReport report = j0_2.g(content, AnalysisEventReport.class);
        // When parsing yields null, the method returns without notifying the callback.
        if (report == null) {
            return;
        }
        EventReporter eventReporter = new EventReporter(context);
        String contentId = report.u();
        String appId = report.v();
        String adId = report.w();
        if (TextUtils.isEmpty(appId)) {
            // An empty app id falls back to the calling package for the record lookup.
            appId = packageName;
        }
        // A non-empty adId is set as the reporter's sdk version in place of sdkVersion.
        eventReporter.setSdkVersion(TextUtils.isEmpty(adId) ? sdkVersion : adId);
        // With no content id, the report is sent with a null content record.
        ContentRecord otherContent = !TextUtils.isEmpty(contentId)
                ? j_2.e0(context).e(appId, contentId) : null;
        eventReporter.reportVideoStartCostTime(packageName, otherContent,
                report.s(), report.t());
        notifySuccess(callback);
    }
}
