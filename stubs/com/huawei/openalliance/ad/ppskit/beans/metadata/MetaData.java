// Stand-in for the Huawei PPS kit's ad metadata bean (beans.metadata.MetaData).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class MetaData {
    private ApkInfo apkInfo;
    private VideoInfo videoInfo;
    private MediaFile mediaFile;

    public ApkInfo f0() { return apkInfo; }
    public VideoInfo M() { return videoInfo; }
    public MediaFile h0() { return mediaFile; }
}
