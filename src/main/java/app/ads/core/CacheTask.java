/*
 * Immutable description of one video download, apart from a source label that may be set later;
 * CacheTaskManager reads the URL and the local path.
 */
package app.ads.core;

/** A request to cache an ad's video. */
public class CacheTask {
    private final String url;
    private final String digest;
    private final boolean checkDigest;
    private final long fileSize;
    private final String localPath;
    private final boolean wifiOnly;
    private final int priority;
    private final String slotId;
    private final String contentId;
    private final int adType;
    private final boolean silent;
    private String source;

    public CacheTask(String url, String digest, boolean checkDigest, long fileSize, String localPath, boolean wifiOnly,
            int priority, String slotId, String contentId, int adType, boolean silent) {
        this.url = url;
        this.digest = digest;
        this.checkDigest = checkDigest;
        this.fileSize = fileSize;
        this.localPath = localPath;
        this.wifiOnly = wifiOnly;
        this.priority = priority;
        this.slotId = slotId;
        this.contentId = contentId;
        this.adType = adType;
        this.silent = silent;
    }

    public String getUrl() {
        return url;
    }

    /**
     * May be null; the manager then stores the file in the kit cache under the URL's digest.
     */
    public String getLocalPath() {
        return localPath;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Used in the manager's log lines; lists only the content id, slot id and source, and
        // source shows null until setSource runs.
        return "CacheTask{contentId=" + contentId + ", slotId=" + slotId + ", source=" + source + "}";
    }
}
