// Stand-in for the Huawei PPS kit's video info bean (beans.metadata.VideoInfo).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class VideoInfo {
    private String videoUrl;
    private String fileDigest;
    private long fileSize;
    private int checkMode;
    private Float ratio;

    public Float y() { return ratio; }
    public String getVideoUrl() { return videoUrl; }
    public String getFileDigest() { return fileDigest; }
    public long getFileSize() { return fileSize; }
    public int getCheckMode() { return checkMode; }
}
