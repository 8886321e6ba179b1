/*
 * Handles the "message_notify_send" command. It reads the target package and message name from the
 * JSON params, builds an Intent from the same params string, and passes all three to
 * PersistentMessageCenter.
 */
package app.ads.core;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.hms.ppskit.RemoteCallback;
import com.huawei.openalliance.ad.ppskit.msgnotify.PersistentMessageCenter;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.msgnotify.IntentHelper;

/**
 * message_notify_send — 消息通知命令
 * 解析请求参数，交由 PersistentMessageCenter 向目标应用发送消息
 */
public class MessageNotifyCommand extends BaseCommand {

    public MessageNotifyCommand() {
        super("message_notify_send");
    }

    @Override
    public void execute(Context context, String packageName, String apiName, String params, RemoteCallback callback) throws JSONException {
        // getString throws JSONException if either key is missing, and execute propagates it, so
        // nothing is sent.
        JSONObject obj = new JSONObject(params);
        String toApp = obj.getString("to_app_pkgname");
        String msg = obj.getString("msg_name");
        Intent intent = IntentHelper.createIntent(params);
        PersistentMessageCenter.getInstance().notifyMessage(toApp, msg, intent);
    }
}
