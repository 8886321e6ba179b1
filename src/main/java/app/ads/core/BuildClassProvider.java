/*
 * One eagerly made shared instance gives a fixed class name, written in binary form with '$'
 * marking the nested VERSION class.
 */
package app.ads.core;

import android.content.Context;

/** Names the ROM's extended build class. */
public class BuildClassProvider {
    private static final BuildClassProvider INSTANCE = new BuildClassProvider();

    public static BuildClassProvider getInstance(Context context) {
        return INSTANCE;
    }

    public String getBuildExClassName() {
        return "com.huawei.android.os.BuildEx$VERSION";
    }
}
