// Stand-in for the Huawei PPS kit utility u2_2 (factory of named daemon threads).
package com.huawei.openalliance.ad.ppskit.utils;

import java.util.concurrent.ThreadFactory;

public class u2_2 implements ThreadFactory {
    private final String name;

    public u2_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}
