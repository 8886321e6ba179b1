/*
 * Handles rptLandingEvent: parses the JSON content into an AdEventReport, passes three of its
 * values to a reporter built for this context and package, then signals success.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;

public class LandingEventHandler extends AbstractEventCommand {
    public LandingEventHandler() {
        super("rptLandingEvent");
    }

    @Override
    public void handleEvent(Context context, String packageName, String event, String content, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        AdEventReport result = j0_2.g(content, AdEventReport.class);
        // A null b() is passed as false instead of being unboxed, which would throw.
        createReporter(context, packageName, event, result).reportLanding(result.U(), result.r0(), result.b() == null ? false : result.b());
        sendSuccess(callback);
    }
}
