package app.ads.msgnotify;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns the kit's message JSON into an Intent and a received Intent back into message JSON. */
public class IntentHelper {
    /** An Intent with the message's action and its "msg_extra" object's values as extras. */
    public static Intent createIntent(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Intent intent = new Intent(obj.optString("msg_action"));
        JSONObject extra = obj.optJSONObject("msg_extra");
        if (extra != null) {
            java.util.Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, extra.optString(key));
            }
        }
        return intent;
    }

    /** The message as JSON: package, message name, action and extras; "" when it can't be built. */
    public static String buildMessage(String pkg, String name, Intent intent) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("caller_package_name", pkg);
            obj.put("msg_name", name);
            if (intent != null) {
                obj.put("msg_action", intent.getAction());
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    JSONObject extra = new JSONObject();
                    for (String key : extras.keySet()) {
                        extra.put(key, String.valueOf(extras.get(key)));
                    }
                    obj.put("msg_extra", extra);
                }
            }
            return obj.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
