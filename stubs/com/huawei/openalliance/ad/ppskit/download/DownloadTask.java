// Stand-in for the Huawei PPS kit's download task base class (download.DownloadTask).
package com.huawei.openalliance.ad.ppskit.download;

public abstract class DownloadTask {
    private boolean silentDownload;
    private String localPath;
    private String cacheUri;
    private String url;
    private String appPackage;
    private int retries;
    private int progress;

    public abstract String getTaskId();

    /** The id that listeners of this task are kept under. */
    public String getResourceId() {
        return getTaskId();
    }

    public void setSilentDownload(boolean silentDownload) { this.silentDownload = silentDownload; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public void setCacheUri(String cacheUri) { this.cacheUri = cacheUri; }
    public void setUrl(String url) { this.url = url; }
    public void setAppPackage(String appPackage) { this.appPackage = appPackage; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setProgress(int progress) { this.progress = progress; }
}
