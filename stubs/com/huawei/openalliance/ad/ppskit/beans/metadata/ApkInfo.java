// Stand-in for the Huawei PPS kit's app package info bean (beans.metadata.ApkInfo).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class ApkInfo {
    private String packageName;

    public String u() { return packageName; }
}
