/*
 * Download task for content cached on disk, keyed by a digest of its URL. The Builder collects the
 * URL, package, retry count, silent flag, content id and cache path. build then derives the cache
 * key, asks CacheManager for the local file path, and fills both the base DownloadTask fields and
 * this class's own fields. Total and loaded byte counts and a result code are mutable state set
 * after construction.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.download.DownloadTask;
import com.huawei.openalliance.ad.ppskit.utils.DigestUtil;

public class CacheDownloadTask extends DownloadTask {
    private String cacheKey;
    private String cachePath;
    private String extraTag;
    private String contentId;
    private Long totalBytes;
    private Long loadedBytes;
    /**
     * Stays -1 until setResultCode is called.
     */
    private int resultCode = -1;
    private boolean silent = false;

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * The task id is the cache key, so two tasks for the same URL share an id; it is null until
     * setCacheKey runs, which build does.
     */
    @Override
    public String getTaskId() {
        return cacheKey;
    }

    /**
     * Equality and hashing delegate unchanged to DownloadTask and do not consider the fields added
     * here.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public String getContentId() {
        return contentId;
    }

    public boolean isSilent() {
        return silent;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public Long getLoadedBytes() {
        return loadedBytes;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getExtraTag() {
        return extraTag;
    }

    public void setTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setLoadedBytes(Long loadedBytes) {
        this.loadedBytes = loadedBytes;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Every setter returns this, so calls can be chained before build(context).
     */
    public static class Builder {
        private String url;
        private String appPackage;
        private boolean silent = false;
        private String cachePath;
        private int retries;
        private String contentId;

        public Builder() {}

        public Builder setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public Builder setCachePath(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setAppPackage(String appPackage) {
            this.appPackage = appPackage;
            return this;
        }

        public CacheDownloadTask build(Context context) {
            CacheDownloadTask task = new CacheDownloadTask();
            // The builder's silent flag goes to the base class's setSilentDownload; isSilent reads
            // a separate field that build leaves at false.
            task.setSilentDownload(silent);
            // Equal URLs give the same digest, and so the same cache key, local path and diskcache
            // URI.
            String cacheKey = DigestUtil.digest(url);
            task.setCacheKey(cacheKey);
            // The local download path comes from CacheManager for the key and is separate from
            // cachePath, which keeps the builder's value unchanged.
            String cachePathValue = CacheManager.getInstance(context).getCachePath(cacheKey);
            task.setLocalPath(cachePathValue);
            task.setCacheUri("diskcache://" + cacheKey);
            task.setUrl(url);
            task.setAppPackage(appPackage);
            task.setRetries(retries);
            // Every built task starts at zero progress.
            task.setProgress(0);
            task.setContentId(contentId);
            task.setCachePath(cachePath);
            return task;
        }
    }
}
