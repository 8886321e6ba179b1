// Stand-in for the Huawei PPS kit utility k_2 (file helpers).
package com.huawei.openalliance.ad.ppskit.utils;

import java.io.File;

public class k_2 {
    /** Creates the directory and its parents. */
    public static boolean H(File dir) {
        return dir.mkdirs() || dir.isDirectory();
    }
}
