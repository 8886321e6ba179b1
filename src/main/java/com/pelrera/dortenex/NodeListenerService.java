package com.pelrera.dortenex;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.NodeClient;

import app.dortenex.SendMessageThread;

/**
 * Talks to the connected Wear OS watches.
 */
public class NodeListenerService {

    /**
     * Started with the app: tells every connected watch whether the old times view is on ("1") or
     * off ("0"), as the settings do when it changes.
     */
    public static class NodeMessageSender extends Thread {
        private final SharedPreferences prefs;
        private final NodeClient nodeClient;
        private final MessageClient messageClient;

        public NodeMessageSender(SharedPreferences prefs, NodeClient nodeClient, MessageClient messageClient) {
            this.prefs = prefs;
            this.nodeClient = nodeClient;
            this.messageClient = messageClient;
        }

        @Override
        public void run() {
            SendMessageThread.send(nodeClient, messageClient, prefs.getBoolean("old_times_view", false));
        }
    }
}
