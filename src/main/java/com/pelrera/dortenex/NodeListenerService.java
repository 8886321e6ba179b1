package com.pelrera.dortenex;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;

import java.util.List;

import app.dortenex.Logger;

/**
 * Talks to the connected Wear OS watches.
 */
public class NodeListenerService {

    /**
     * Started with the app: tells every connected watch whether the old times view is on ("1") or
     * off ("0"), as the settings do when it changes.
     */
    public static class NodeMessageSender extends Thread {
        private static final String PATH = "/pathis_old_times";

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
            String text = prefs.getBoolean("old_times_view", false) ? "1" : "0";
            try {
                List<Node> nodes = Tasks.await(nodeClient.getConnectedNodes());
                for (Node node : nodes) {
                    Integer result = Tasks.await(messageClient.sendMessage(node.getId(), PATH, text.getBytes()));
                    Logger.verbose("Data", "Message sent: " + result);
                }
            } catch (Exception e) {
                Logger.warningWithCause("NodeMessageSender", e.getMessage(), e);
            }
        }
    }
}
