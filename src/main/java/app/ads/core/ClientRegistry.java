/*
 * Keeps one AdClient per name in a static map, creating clients on demand and releasing them all
 * together.
 */
package app.ads.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ClientRegistry {
    private static Map<String, AdClient> clients = new HashMap<>();

    /**
     * Releases every stored client, skipping null entries, then empties the map, so later get
     * calls build fresh clients.
     */
    public static synchronized void releaseAll() {
        for (String key : clients.keySet()) {
            AdClient client = clients.get(key);
            if (client != null) {
                client.release();
            }
        }
        clients.clear();
    }

    public static synchronized AdClient get(Context context, String str) {
        // An empty name falls back to the default client.
        if (com.huawei.openalliance.ad.ppskit.utils.s1_2.l(str)) {
            str = "normal";
        }
        AdClient client = clients.get(str);
        if (client == null) {
            client = new AdClient(context, str);
        }
        // The put also runs for an existing client, where it just rewrites the same entry.
        clients.put(str, client);
        return client;
    }
}
