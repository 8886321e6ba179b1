/*
 * Handles the "apiReqConfig" command by reading the caller package and slot ID from the JSON body
 * and passing them on to ApiCommand's handling, under the name CmdApiReqSdkConfig.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;

import org.json.JSONException;
import org.json.JSONObject;

class ApiReqConfigCmd extends ApiCommand {

    public ApiReqConfigCmd() {
        super("apiReqConfig");
    }

    @Override
    public void handleRequest(final Context context, String callerPkgName, String param, String cmdContent, final a_2 callback) throws JSONException {
        JSONObject cmdObj = new JSONObject(cmdContent);
        final String pkgName = cmdObj.optString("caller_package_name");
        final String slotId = cmdObj.optString("slotid");
        // The JSON package name replaces callerPkgName, and the slot ID goes in the cmdContent
        // position; missing keys become empty strings through optString.
        super.handleRequest(context, pkgName, param, slotId, callback);
    }

    @Override
    protected String getCmdName() {
        return "CmdApiReqSdkConfig";
    }
}
