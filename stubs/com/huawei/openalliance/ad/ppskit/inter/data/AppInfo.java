// Stand-in for the Huawei PPS kit's advertised app info bean (inter.data.AppInfo).
package com.huawei.openalliance.ad.ppskit.inter.data;

public class AppInfo {
    private String uniqueId;
    private String packageName;

    public String getUniqueId() { return uniqueId; }
    public String getPackageName() { return packageName; }
}
