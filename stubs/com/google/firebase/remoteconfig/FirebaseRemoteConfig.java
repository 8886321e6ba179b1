// Stand-in for Firebase Remote Config: the app's values fetched from the service's REST endpoint (here the replacement server), over the defaults of its XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    /** The values of the last fetch, which stand over the defaults. */
    private final Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are stored here but never read, so each fetchAndActivate call fetches
        // whatever the minimum fetch interval is; in Firebase Remote Config, a fetch made within
        // that interval is served from its cache.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Reads {@code <defaultsMap><entry><key/><value/></entry>...</defaultsMap>} from the app's XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /**
     * Fetches the app's values off the main thread and activates them: true when they differ from
     * those in force. A failed fetch fails the task and leaves the values in force.
     */
    public Task<Boolean> fetchAndActivate() {
        String project = app.getApplicationContext().getPackageName();
        return Tasks.call(command -> new Thread(command, "remote-config").start(), () -> {
            HttpURLConnection c = (HttpURLConnection) new URL("https://firebaseremoteconfig.googleapis.com/v1/projects/"
                    + project + "/namespaces/firebase:fetch").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("{\"packageName\":\"" + project + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            Map<String, String> fetched = new HashMap<>();
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject entries = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entries");
                if (entries != null) {
                    for (Map.Entry<String, JsonElement> e : entries.entrySet()) fetched.put(e.getKey(), e.getValue().getAsString());
                }
            }
            synchronized (defaults) {
                // Activated values live only in this object's memory, so a new process or a new
                // FirebaseApp starts again from the defaults alone; Firebase Remote Config keeps
                // its activated values on the device across restarts.
                boolean changed = !fetched.equals(activated);
                activated.clear();
                activated.putAll(fetched);
                return changed;
            }
        });
    }

    public String getString(String key) {
        synchronized (defaults) {
            String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
            return value != null ? value : DEFAULT_VALUE_FOR_STRING;
        }
    }
}
