/*
 * Declares storage operations for ContentResource entries: batch save, lookups by key, by ad id,
 * or by url with key, time and status updates by key and type, and deletion by key.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentResource;

import java.util.List;

public interface ContentResourceDao {
    void saveResources(List<ContentResource> resources);

    List<ContentResource> queryResources(String key);

    List<ContentResource> queryResourcesByAdId(String adId);

    List<ContentResource> queryResourcesByUrl(String url, String key);

    void updateTime(String key, long time, String type);

    void updateStatus(String key, int status, String type);

    void deleteResources(String key);
}
