/*
 * Handles the oaidSettingException command. It parses the JSON payload and lets the payload's
 * package name and SDK version override the caller's when they are non-empty. It then requires a
 * non-empty exception id and content, passes them to an ExceptionReporter and signals success
 * through the callback. Empty required fields produce a 500 error through the callback instead.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OaidSettingExceptionCmd extends BaseCommand {

    public OaidSettingExceptionCmd() {
        super("oaidSettingException");
    }

    @Override
    public int getCommandFlag() {
        return 1;
    }

    @Override
    public void execute(Context context, String callerPkg, String callerSdk,
                  String data, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        // getString throws JSONException when a key is missing, so all four keys must be present
        // even though pkg and sdk may be empty; that exception leaves this method instead of
        // becoming a callback error.
        String exceptionId = jsonObject.getString("exception_id");
        String content = jsonObject.getString("content");
        String pkg = jsonObject.getString("package_name");
        String sdk = jsonObject.getString("sdk_version");
        if (!TextUtils.isEmpty(pkg)) {
            callerPkg = pkg;
        }
        if (!TextUtils.isEmpty(sdk)) {
            callerSdk = sdk;
        }
        if (TextUtils.isEmpty(exceptionId) || TextUtils.isEmpty(content)) {
            notifyError(callback, "oaidSettingException", 500, " param is invalid");
            return;
        }
        AppLog.printFormatted("OaidSettingExceptionCmd", " callerPkgName=%s", callerPkg);
        AppLog.printFormatted("OaidSettingExceptionCmd", " callerSdkVersion=%s", callerSdk);
        AppLog.printFormatted("OaidSettingExceptionCmd", " eventId=%s", exceptionId);

        ExceptionReporter helper = new ExceptionReporter(context);
        helper.setSdkVersion(callerSdk);
        helper.reportException(exceptionId, content);
        notifySuccess(callback);
    }
}
