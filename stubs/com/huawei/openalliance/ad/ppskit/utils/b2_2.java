// Stand-in for the Huawei PPS kit utility b2_2 (single-thread task runner).
package com.huawei.openalliance.ad.ppskit.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b2_2 {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new u2_2("pps-serial"));

    public static void a(Runnable task) {
        EXECUTOR.execute(task);
    }
}
