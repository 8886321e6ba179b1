/*
 * Lets a calling package subscribe to, or drop, named messages from PersistentMessageCenter.
 * handleEvent reads msg_name and msg_action from the JSON request. On msg_register it adds a
 * MessageListener bound to the package, this command's name and the caller's callback. On
 * msg_unregister it removes all listeners for that package and name, and any other action is
 * ignored.
 */
package app.ads.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ads.msgnotify.IntentHelper;
import app.ads.msgnotify.IntentListener;

import com.huawei.openalliance.ad.ppskit.msgnotify.PersistentMessageCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNotifyHandler extends BaseCommand {

    /**
     * Carries the caller's identity and callback so each later message can be routed back to the
     * caller that registered.
     */
    private class MessageListener implements IntentListener {

        private com.huawei.android.hms.ppskit.a_2 listener;

        private String packageName;

        private String commandName;

        public MessageListener(String packageName, String commandName,
                com.huawei.android.hms.ppskit.a_2 listener) {
            this.listener = listener;
            this.packageName = packageName;
            this.commandName = commandName;
        }

        @Override
        public void onMessage(String name, Intent extra) {
            String data = IntentHelper.buildMessage(this.packageName, name, extra);
            // Messages whose built payload is empty are dropped; others go back with status 200
            // under this command's name.
            if (!TextUtils.isEmpty(data)) {
                BaseCommand.sendResult(this.listener, commandName, 200, data);
            }
        }
    }

    public MessageNotifyHandler() {
        super("message_notify_handler");
    }

    @Override
    public void handleEvent(Context context, String packageName, String event, String data,
            com.huawei.android.hms.ppskit.a_2 listener) throws JSONException {
        JSONObject params = new JSONObject(data);
        // getString throws JSONException when a key is missing, and handleEvent passes that on to
        // its caller.
        String msgName = params.getString("msg_name");
        String msgAction = params.getString("msg_action");
        if (TextUtils.equals(msgAction, "msg_register")) {
            PersistentMessageCenter.getInstance().a(packageName, msgName,
                    new MessageListener(packageName, this.commandName, listener));
        } else if (TextUtils.equals(msgAction, "msg_unregister")) {
            PersistentMessageCenter.getInstance().unregisterAll(packageName, msgName);
        }
    }
}
