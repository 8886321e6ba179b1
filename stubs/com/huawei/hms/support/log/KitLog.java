// Stand-in for the HMS support library's KitLog: writes to android.util.Log.
package com.huawei.hms.support.log;

import android.content.Context;
import android.util.Log;

public class KitLog {
    private String tag = "KitLog";

    public void init(Context context, int level, String tag) {
        this.tag = tag;
    }

    public void i(String tag, String msg) {
        Log.i(this.tag, tag + " " + msg);
    }
}
