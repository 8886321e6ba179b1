/*
 * Handles rptSplashAdTagClick by reporting event code 145 for the caller package and slot with
 * three empty fields, then signalling completion to the callback.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;

public class ReportSplashTagClickCmd extends BaseCommand {
    public ReportSplashTagClickCmd() {
        super("rptSplashAdTagClick");
    }

    @Override
    public void execute(Context context, String packageName, String slotId, String json, a_2 callback) {
        EventReporter eventReporter = new EventReporter(context);
        eventReporter.setSlotId(slotId);
        eventReporter.reportEvent(packageName, "145", "", "", "");
        notifyFinished(callback);
    }
}
