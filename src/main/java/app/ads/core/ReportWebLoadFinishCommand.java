package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;

public class ReportWebLoadFinishCommand extends AbstractEventCommand {
    public ReportWebLoadFinishCommand() {
        super("reportWebLoadFinish");
    }

    @Override // app.ads.core.AbstractEventCommand, app.ads.core.BaseCommand
    public void execute(Context arg, String event, String adId, String data, a_2 cb) throws JSONException {
        // If this throws JSONException, respond(cb) below is never reached and cb gets the error answer.
        createEventProcessor(arg, event, adId, j0_2.g(data, AdEventReport.class)).reportWebLoadFinish();
        // The reply goes out only after the report call has returned.
        respond(cb);
    }
}
