// Stand-in for the Huawei PPS kit's data shared with its ad activity (beans.metadata.GlobalShareData).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class GlobalShareData {
    private final String contentId;
    private final String sdkVersion;
    private final String callerPackage;
    private final boolean flag;

    public GlobalShareData(String contentId, String sdkVersion, String callerPackage, boolean flag) {
        this.contentId = contentId;
        this.sdkVersion = sdkVersion;
        this.callerPackage = callerPackage;
        this.flag = flag;
    }
}
