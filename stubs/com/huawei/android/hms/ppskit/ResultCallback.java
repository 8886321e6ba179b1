// Stand-in for the HMS PPS kit's IPC callback (ResultCallback) that answers a named call.
package com.huawei.android.hms.ppskit;

public interface ResultCallback {
    void onRemoteCallResult(String callName, int code, String result);
}
