// Stand-in for the Huawei PPS kit's reduce-disturb rule bean (beans.metadata.Rule): days, close-count range, disturb time.
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class Rule {
    private int days;
    private int minCloseTimes;
    private int maxCloseTimes;
    private long disturbTime;

    public int a() { return days; }
    public int k() { return minCloseTimes; }
    public int p() { return maxCloseTimes; }
    public long d() { return disturbTime; }
}
