/*
 * Obtains an AnalysisEventReport from the json argument through j0_2.g and passes its fields to
 * EventReporter.reportArLandingPageResult, using the caller's target or source wherever the
 * report's value is empty, then completes the command through finish.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.beans.inner.AnalysisEventReport;

import org.json.JSONException;

public class ArLandingPageResultReporter extends BaseCommand {
  public ArLandingPageResultReporter() {
    super("rptArLandingPageResult");
  }
  
  @Override
  public void report(Context context, String target, String source, String json, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
    
      AnalysisEventReport analysisEventReport = com.huawei.openalliance.ad.ppskit.utils.j0_2.g(json, AnalysisEventReport.class);
    // A null report ends the command early, so finish is not called and the callback hears nothing
    // from this method.
    if (analysisEventReport == null)
      return; 
    EventReporter eventReporter = new EventReporter(context);
    eventReporter.setSource(source);
    String adId = analysisEventReport.u();
      String extraData = analysisEventReport.n();
    String reportedTarget = analysisEventReport.v();
    String reportedSource = analysisEventReport.w();
      // fall back to the caller's values when the report leaves them empty
      String targetUrl = reportedTarget;
    if (TextUtils.isEmpty(reportedTarget))
        targetUrl = target;
    if (TextUtils.isEmpty(reportedSource))
      reportedSource = source; 
    eventReporter.setSource(reportedSource);
      // The middle argument is null when adId is empty; otherwise it is what j_2.e0(context).e
      // returns for the chosen target and adId.
      eventReporter.reportArLandingPageResult(targetUrl, !TextUtils.isEmpty(adId) ? com.huawei.openalliance.ad.ppskit.handlers.j_2.e0(context).e(targetUrl, adId) : null, extraData);
    
    finish(callback);
  }
}
