/*
 * Declares the persistence operations on ContentRecord rows. These are id and key lookups filtered
 * by source, type, status and creative ids, single-record queries with or without a time window,
 * and selection and deletion by package. It also covers inserts and updates of fields, tags and
 * timestamps. Only the contract is here, so implementations decide the queries and how each time
 * window is applied.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.List;

public interface ContentRecordDao {
    List<Long> selectIds(String adSource, int status, List<String> creativeIds);

    List<String> selectIdsByType(String adType, int contentType, List<String> creativeIds);

    /**
     * Takes the same creative-id filter as the other id selectors, plus a count and a time window.
     */
    List<String> selectIdsSince(String source, int count, List<String> creativeIds, long timeWindow);

    List<String> selectKeys(String adType, int contentType, List<String> creativeIds);

    List<String> selectContentIds(int type);

    List<ContentRecord> selectByPackage(String packageName);

    void deleteByPackage(String packageName);

    void deleteRecords(List<ContentRecord> recordIds);

    long countRecords(String field, String value);

    ContentRecord queryRecord(String key, String tag, int id);

    ContentRecord queryRecordSince(String key, String tag, int id, long timeWindow);

    ContentRecord queryLatest(String adId, int adType, String contentType, long timeWindow);

    ContentRecord queryByKeys(String key, String token);

    List<ContentRecord> selectByStatus(String adType, int contentType, long timeWindow);

    List<ContentRecord> selectExpired(long timeWindow);

    List<ContentRecord> selectRecent(long timeWindow);

    List<ContentRecord> selectStale(long timeWindow);

    void saveRecord(ContentRecord record, List<String> creativeIds, String adType);

    void insert(ContentRecord contentRecord);

    void saveRecordTags(ContentRecord record, List<String> creativeIds, String adType);

    /**
     * The table and field are passed as plain strings, so the caller picks which column gets the
     * value.
     */
    void updateField(String table, String fieldName, String value);

    void updateTags(List<ContentRecord> recordIds, List<String> tags);

    void updateTime(String key, String token, long timestamp);
}
