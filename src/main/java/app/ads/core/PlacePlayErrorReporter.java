/*
 * Handles the rptPlacePlayErr command: it parses params into an AnalysisEventReport, fetches a
 * ContentRecord through j_2 using the app id and a value from the ad content, and has an
 * EventReporter bound to the slot report the play error. When the parsed report carries no ad
 * content, nothing is reported, but the callback is still notified.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.beans.inner.AnalysisEventReport;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.j_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;

public class PlacePlayErrorReporter extends BaseCommand {

  public PlacePlayErrorReporter() {
    super("rptPlacePlayErr");
  }

  @Override
  public void execute(Context context, String appId, String slotId, String params, a_2 dataCallback)
      throws JSONException {

    AnalysisEventReport report =
        j0_2.g(params, AnalysisEventReport.class);
    EventReporter reporter = new EventReporter(context);
    reporter.setSlotId(slotId);

    AdContentData adContentData = report.h();
    if (adContentData != null) {
      ContentRecord contentRecord = j_2.e0(context).e(appId, adContentData.v());
      reporter.reportPlacePlayError(appId, report.a(), report.b(), report.e(), contentRecord);
    }
    notifyCallback(dataCallback);
  }
}
