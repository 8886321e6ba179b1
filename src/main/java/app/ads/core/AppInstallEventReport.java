/*
 * Handles the rptAppInstallEvt command: it parses the JSON content into an AdEventReport, passes
 * report fields to a download listener through onErrorDetail, then has an event reporter send that
 * listener's event data as an app install event and tells the callback it succeeded.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;

public class AppInstallEventReport extends AbstractEventCommand {
    public AppInstallEventReport() {
        super("rptAppInstallEvt");
    }

    @Override
    public void execute(Context context, String packageName, String sdkVersion, String content, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        AdEventReport report = j0_2.g(content, AdEventReport.class);
        DownloadListener downloadListener = createDownloadListener(context, packageName, sdkVersion, report);
        downloadListener.onErrorDetail(report.O(), null, null, report.r0(), null);
        EventReporter eventReporter = createReporter(context, packageName, sdkVersion, report);
        // The same report.r0() value goes both to onErrorDetail above and into this install event.
        eventReporter.reportAppInstallEvent(downloadListener.getEventData(), report.r0());
        notifySuccess(callback);
    }
}
