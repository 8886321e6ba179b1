// Stand-in for Google Play services' MessageClient: with no watch connected, every send fails as not connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    /** The wearable status code for a node that is not connected. */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    MessageClient() {
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "no node " + nodeId)));
    }
}
