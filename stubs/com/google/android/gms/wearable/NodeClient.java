// Stand-in for Google Play services' NodeClient: no watch is connected, so the list of nodes is empty.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Collections.<Node>emptyList());
    }
}
