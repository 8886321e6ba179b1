// Stand-in for Google Play services' wearable Node: a connected device, as listed by NodeClient.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
