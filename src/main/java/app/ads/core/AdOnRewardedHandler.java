/*
 * Handles the adOnRewarded command. It parses the JSON response into an AdEventReport, passes its
 * report info, task id and event extra to a reporter built for this call, and then notifies the
 * IPC callback.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.RemoteCallback;
import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;
import com.huawei.openalliance.ad.ppskit.utils.JsonUtils;

import org.json.JSONException;

/**
 * Handles the adOnRewarded command by reporting the event.
 */
public class AdOnRewardedHandler extends AbstractEventCommand {

    public AdOnRewardedHandler() {
        super("adOnRewarded");
    }

    @Override
    public void handle(Context context, String str, String action, String response,
            RemoteCallback ipcCall) throws JSONException {
        AdEventReport adEventReport =
                JsonUtils.fromJson(response, AdEventReport.class);
        String reportInfo = adEventReport.getReportInfo();
        String taskId = adEventReport.getTaskId();
        createReporter(context, str, action, adEventReport).reportEvent(reportInfo,
                taskId, adEventReport.getEventExtra());

        // Runs only after reportEvent returns, so an exception while parsing or reporting skips
        // the notification.
        notifyResult(ipcCall);
    }
}
