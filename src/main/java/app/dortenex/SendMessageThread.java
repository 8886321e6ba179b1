package app.dortenex;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;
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
        String text = oldTimes ? "1" : "0";
        try {
            HashSet<String> connectedNodes = new HashSet<>();
            List<Node> nodes = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
            for (Node node : nodes) {
                connectedNodes.add(node.getId());
            }
            for (String node : connectedNodes) {
                Integer result = Tasks.await(Wearable.getMessageClient(context).sendMessage(node, PATH, text.getBytes()));
                Logger.verbose("Data", "Message sent: " + result);
            }
        } catch (Exception e) {
            Logger.warningWithCause("SendMessageThread", e.getMessage(), e);
        }
    }
}
