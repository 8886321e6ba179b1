/*
 * Sends the old-times setting to each connected Wear OS node as a one-character message, "1" or
 * "0", on a fixed path. The thread form takes the node and message clients from the application
 * context and calls the static send, which NodeMessageSender also calls directly. send blocks on
 * every task with Tasks.await, so it has to run off the main thread. The first failure ends the
 * loop and is logged as a warning.
 */
package app.dortenex;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * Tells every connected watch whether the old times view is on ("1") or off ("0").
 */
public class SendMessageThread extends Thread {

    private static final String PATH = "/pathis_old_times";

    private final Context context;
    private final boolean oldTimes;

    public SendMessageThread(Context context, boolean oldTimes) {
        this.context = context.getApplicationContext();
        this.oldTimes = oldTimes;
    }

    @Override
    public void run() {
        send(Wearable.getNodeClient(context), Wearable.getMessageClient(context), oldTimes);
    }

    public static void send(NodeClient nodeClient, MessageClient messageClient, boolean oldTimes) {
        String text = oldTimes ? "1" : "0";
        try {
            List<Node> nodes = Tasks.await(nodeClient.getConnectedNodes());
            for (Node node : nodes) {
                Integer result = Tasks.await(messageClient.sendMessage(node.getId(), PATH, text.getBytes()));
                Logger.verbose("Data", "Message sent: " + result);
            }
        } catch (Exception e) {
            Logger.warningWithCause("SendMessageThread", e.getMessage(), e);
        }
    }
}
