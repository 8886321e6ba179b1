/*
 * Runs the permission, click, privacy and install reporters, in that order, over one data string
 * with a shared EventReporter2, but only when both y0_2 checks, h and f, return true for the
 * context.
 */
package app.ads.core;

import android.content.Context;

public class MultiEventReporter {
    public static void reportAllEvents(Context context, String data, EventReporter2 reporter) {
        if (AppLog.isDebugEnabled()) {
            AppLog.debug("MultiEventReporter", "reportAllEvents");
        }
        // If either check fails nothing is reported and the caller is not told.
        if (com.huawei.openalliance.ad.ppskit.utils.y0_2.h(context) && com.huawei.openalliance.ad.ppskit.utils.y0_2.f(context))
            reportEventsWithReporters(context, data, reporter);
    }

    private static void reportEventsWithReporters(Context context, String data, EventReporter2 reporter) {
        // Each reporter is built fresh per call and none is kept between calls.
        PermissionReporter permissionReporter = new PermissionReporter(context, reporter);
        permissionReporter.report(data);
        ClickEventReporter clickEventReporter = new ClickEventReporter(context, reporter);
        clickEventReporter.report(data);
        PrivacyEventReporter privacyEventReporter = new PrivacyEventReporter(context, reporter);
        privacyEventReporter.report(data);
        InstallEventReporter installEventReporter = new InstallEventReporter(context, reporter);
        installEventReporter.report(data);
    }
}
