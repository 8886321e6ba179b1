/*
 * Contract for a store of cached ad content. It covers spare-slot checks, deletion by id, status
 * or timestamp, inserts and updates, token lookup by timestamp, and saveContent, which takes a
 * record plus raw bytes and returns a String. setEnabled exposes an on/off switch whose effect is
 * left to implementations.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.metadata.SpareCheckResult;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.List;

public interface ContentRecordStore {
    SpareCheckResult checkSpare(String key, String slotId);

    void clearCache();

    void deleteAll();

    void deleteBefore(long timestamp);

    void deleteByIds(List<String> list);

    void deleteByStatus(int status);

    void deleteExpired(long timestamp);

    void deleteById(String key);

    String getToken(long timestamp);

    void insert(ContentRecord contentRecord);

    ContentRecord queryRecord(String adId, int auctionId, String key, long timestamp);

    void removeByIds(List<String> list);

    void removeStale(long timestamp);

    String saveContent(ContentRecord contentRecord, long timestamp, byte[] data);

    void setEnabled(boolean enabled);

    void updateRecord(ContentRecord contentRecord, String key);

    void updateRecords(List<ContentRecord> list, String token, long timestamp);

    void updateStatus(List<ContentRecord> list, List<String> keys);

    void updateTime(String key, long timestamp);
}
