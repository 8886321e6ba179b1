// Stand-in for the Huawei PPS kit's message center (msgnotify.PersistentMessageCenter): hands messages to the listeners registered for a package and message name.
package com.huawei.openalliance.ad.ppskit.msgnotify;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ads.msgnotify.IntentListener;

public class PersistentMessageCenter {
    private static final PersistentMessageCenter INSTANCE = new PersistentMessageCenter();
    private final Map<String, List<IntentListener>> listeners = new HashMap<>();

    public static PersistentMessageCenter getInstance() {
        return INSTANCE;
    }

    public void notifyMessage(String pkg, String msgName, Intent intent) {
        List<IntentListener> targets;
        synchronized (this) {
            List<IntentListener> list = listeners.get(pkg + "/" + msgName);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (IntentListener listener : targets) {
            listener.onMessage(msgName, intent);
        }
    }

    /** Registers a listener for the package's message name. */
    public synchronized void a(String pkg, String msgName, IntentListener listener) {
        List<IntentListener> list = listeners.get(pkg + "/" + msgName);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(pkg + "/" + msgName, list);
        }
        list.add(listener);
    }

    public synchronized void unregisterAll(String pkg, String msgName) {
        listeners.remove(pkg + "/" + msgName);
    }
}
