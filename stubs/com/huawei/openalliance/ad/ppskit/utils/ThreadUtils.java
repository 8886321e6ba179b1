// Stand-in for the Huawei PPS kit utility ThreadUtils (background task runner).
package com.huawei.openalliance.ad.ppskit.utils;

public class ThreadUtils {
    public static void submit(Runnable task) {
        t2_2.c(task);
    }

    public static void execute(Runnable task) {
        t2_2.c(task);
    }
}
