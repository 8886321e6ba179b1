/*
 * Keeps content records in one in-memory list, shared through a single instance whatever context
 * e0 is given. Records are grouped by comparing Q0() with a package name and told apart by h().
 * insert replaces the record with the same pair, and e, d, saveRecord and saveRecordTags all lead
 * to queryByKeys or insert. The other interface queries return empty lists, null or zero, and the
 * update methods other than updateTime do nothing. Methods that touch the list are synchronized on
 * the instance.
 */
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.ArrayList;
import java.util.List;

import app.ads.core.ContentRecordDao;

/** The kit's stored ad content records, kept in memory and found by caller package and content id. */
public class j_2 implements ContentRecordDao {
    private static final j_2 INSTANCE = new j_2();
    /**
     * An ArrayList with no locking of its own; every read or write goes through a synchronized
     * method.
     */
    private final List<ContentRecord> records = new ArrayList<>();

    public static j_2 e0(Context context) {
        return INSTANCE;
    }

    /** The record of the caller's content id. */
    public ContentRecord e(String pkg, String contentId) {
        return queryByKeys(pkg, contentId);
    }

    /** Saves the record. */
    public void d(ContentRecord record) {
        insert(record);
    }

    // The kit calls none of the queries that answer nothing here.
    @Override public List<Long> selectIds(String adSource, int status, List<String> creativeIds) { return new ArrayList<>(); }
    @Override public List<String> selectIdsByType(String adType, int contentType, List<String> creativeIds) { return new ArrayList<>(); }
    @Override public List<String> selectIdsSince(String source, int count, List<String> creativeIds, long timeWindow) { return new ArrayList<>(); }
    @Override public List<String> selectKeys(String adType, int contentType, List<String> creativeIds) { return new ArrayList<>(); }
    @Override public List<String> selectContentIds(int type) { return new ArrayList<>(); }

    @Override
    public synchronized List<ContentRecord> selectByPackage(String packageName) {
        // A fresh list is returned, so callers can loop over it while the store changes.
        // TextUtils.equals counts two nulls as equal, so a null packageName finds the records
        // whose Q0() is null.
        List<ContentRecord> found = new ArrayList<>();
        for (ContentRecord record : records) {
            if (TextUtils.equals(record.Q0(), packageName)) {
                found.add(record);
            }
        }
        return found;
    }

    @Override public synchronized void deleteByPackage(String packageName) { records.removeAll(selectByPackage(packageName)); }
    @Override public synchronized void deleteRecords(List<ContentRecord> recordIds) { records.removeAll(recordIds); }
    @Override public long countRecords(String field, String value) { return 0; }
    @Override public ContentRecord queryRecord(String key, String tag, int id) { return null; }
    @Override public ContentRecord queryRecordSince(String key, String tag, int id, long timeWindow) { return null; }
    @Override public ContentRecord queryLatest(String adId, int adType, String contentType, long timeWindow) { return null; }

    @Override
    public synchronized ContentRecord queryByKeys(String key, String token) {
        // Returns the first match in insertion order, or null when there is none.
        for (ContentRecord record : selectByPackage(key)) {
            if (TextUtils.equals(record.h(), token)) {
                return record;
            }
        }
        return null;
    }

    @Override public List<ContentRecord> selectByStatus(String adType, int contentType, long timeWindow) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectExpired(long timeWindow) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectRecent(long timeWindow) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectStale(long timeWindow) { return new ArrayList<>(); }
    @Override public void saveRecord(ContentRecord record, List<String> creativeIds, String adType) { insert(record); }

    /** Saves the record in place of the caller's record of the same content id. */
    @Override
    public synchronized void insert(ContentRecord contentRecord) {
        // When nothing matches, remove(null) leaves the list unchanged, and either way the new
        // record goes to the end. Inserting two records with the same Q0() and h() leaves only the
        // second. The nested queryByKeys call takes the same monitor again, which Java allows.
        records.remove(queryByKeys(contentRecord.Q0(), contentRecord.h()));
        records.add(contentRecord);
    }

    @Override public void saveRecordTags(ContentRecord record, List<String> creativeIds, String adType) { insert(record); }
    @Override public void updateField(String table, String fieldName, String value) { }
    @Override public void updateTags(List<ContentRecord> recordIds, List<String> tags) { }

    @Override
    public synchronized void updateTime(String key, String token, long timestamp) {
        for (ContentRecord record : selectByPackage(key)) {
            if (TextUtils.equals(record.i(), token)) {
                record.setUpdateTime(timestamp);
            }
        }
    }
}
