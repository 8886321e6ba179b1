package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;

import org.json.JSONException;

/** Base of the API commands: logs the call under the command's log name and answers success. */
public abstract class ApiCommand extends BaseCommand {
    public ApiCommand(String commandName) {
        super(commandName);
    }

    @Override
    protected void handleRequest(Context context, String callerPkg, String sdkVersion, String slotId,
            a_2 callback) throws JSONException {
        AppLog.info(getCmdName(), "call from " + callerPkg + ", slot " + slotId);
        notifySuccess(callback);
    }

    protected abstract String getCmdName();
}
