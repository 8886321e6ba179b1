package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;

import org.json.JSONException;

public class ReportCloseEventCmd extends AbstractEventCommand {
    public ReportCloseEventCmd() {
        super("rptCloseEvt");
    }

    /**
     * Any exception from parsing or reportClose skips notifyFinished, which runs last; the
     * caller gets the dispatch's error answer instead.
     */
    @Override
    public void execute(Context context, String packageName, String slotId, String json, a_2 callback) throws JSONException {
        AppLog.debug("CmdReportCloseEvent", "CmdReportCloseEvent");
        AdEventReport adEventReport = com.huawei.openalliance.ad.ppskit.utils.j0_2.g(json, AdEventReport.class);
        createEventHandler(context, packageName, slotId, adEventReport).reportClose(adEventReport.g0(), adEventReport.h0(), adEventReport.j0(), adEventReport.j());
        notifyFinished(callback);
    }
}
