// Stand-in for the Huawei PPS kit utility u2_2 (named thread factory).
package com.huawei.openalliance.ad.ppskit.utils;

import java.util.concurrent.ThreadFactory;

public class u2_2 implements ThreadFactory {
    private final String name;

    public u2_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(task, name);
    }
}
