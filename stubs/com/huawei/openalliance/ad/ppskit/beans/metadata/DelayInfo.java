// Stand-in for the Huawei PPS kit's request delay bean (beans.metadata.DelayInfo).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class DelayInfo {
    private final Timing timing = new Timing();

    public Timing C() { return timing; }

    public static class Timing {
        private long responseTime;

        public void l(long responseTime) { this.responseTime = responseTime; }
    }
}
