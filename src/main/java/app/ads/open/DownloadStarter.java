/*
 * Builds a JSON request for an app download and passes it to the HMS API service manager as the
 * startFatDownloadApp remote call, along with the caller's callback and result class. Fields taken
 * from the content record are added only when a record is given. Without a record nothing is sent
 * and the callback is never invoked. A JSONException while building is reported to the callback as
 * a response with code -1.
 */
package app.ads.open;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.utils.d2_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import app.ads.core.AppLog;
import app.ads.core.ApiResponse;
import app.ads.core.HmsApiServiceManager;
import app.ads.core.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStarter {

    public static <T> void startDownload(
            Context context,
            String content,
            ContentRecord record,
            String unique_id,
            ResponseCallback<T> resultCallBack,
            Class<T> resultClass) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (AppLog.isDebugEnable()) {
                AppLog.debug("ApReDnApi", "appDownloadTask: %s", content);
            }

            jsonObject.put("content", content);
            // The request is only sent when a content record is available
            if (record != null) {
                String paramFromServer = record.m1(context);
                jsonObject.put("paramFromServer", paramFromServer);
                String monitorStr = j0_2.z(record.s1(context));
                jsonObject.put("monitor", monitorStr);

                if (AppLog.isDebugEnable()) {
                    AppLog.debug("ApReDnApi", "pfs: %s", d2_2.a(paramFromServer));
                    AppLog.debug("ApReDnApi", "monitors: %s", d2_2.a(monitorStr));
                }

                String recordStr = j0_2.z(record);
                jsonObject.put("contentRecord", recordStr);
                // A null unique_id leaves this key out, because JSONObject.put with a null value
                // removes the name.
                jsonObject.put("unique_id", unique_id);

                AppLog.info("ApReDnApi", "content: %s", d2_2.a(recordStr));
                HmsApiServiceManager.getInstance(context).callRemote("startFatDownloadApp", jsonObject.toString(),
                        resultCallBack, resultClass);
            }
        } catch (JSONException e) {
            AppLog.warn("ApReDnApi", "startDownload JSONException");

            // The callback may be null, in which case the failure is only logged.
            if (resultCallBack != null) {
                ApiResponse<T> errResponse = new ApiResponse<>();
                errResponse.setCode(-1);
                errResponse.setMessage("startDownload JSONException");
                resultCallBack.onResponse("startFatDownloadApp", errResponse);
            }
        }
    }
}
