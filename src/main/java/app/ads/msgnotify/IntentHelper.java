package app.ads.msgnotify;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** Turns the kit's message JSON into an Intent and a received Intent back into message JSON. */
public class IntentHelper {
    /** An Intent carrying the message's values as string extras. */
    public static Intent createIntent(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Intent intent = new Intent();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            intent.putExtra(key, obj.optString(key));
        }
        return intent;
    }

    /** The message as JSON: package, message name and the Intent's extras; "" when it can't be built. */
    public static String buildMessage(String pkg, String name, Intent intent) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("caller_package_name", pkg);
            obj.put("msg_name", name);
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    if (!obj.has(key)) {
                        obj.put(key, String.valueOf(extras.get(key)));
                    }
                }
            }
            return obj.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
