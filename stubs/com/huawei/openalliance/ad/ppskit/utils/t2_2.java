// Stand-in for the Huawei PPS kit utility t2_2 (background task runner).
package com.huawei.openalliance.ad.ppskit.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class t2_2 {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new u2_2("pps-task"));

    public static void h(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void c(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void e(Runnable task) {
        EXECUTOR.execute(task);
    }
}
