// Stand-in for the HMS PPS kit's IPC callback (RemoteCallback) that answers a named call.
package com.huawei.android.hms.ppskit;

public interface RemoteCallback {
    void onRemoteCallResult(String callName, int code, String result);
}
