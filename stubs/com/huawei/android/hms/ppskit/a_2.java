// Stand-in for the HMS PPS kit's IPC callback (obfuscated name a_2); usable wherever the kit takes a RemoteCallback or ResultCallback.
package com.huawei.android.hms.ppskit;

public interface a_2 extends RemoteCallback, ResultCallback {
}
