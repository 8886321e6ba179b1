// Stand-in for the Huawei PPS kit's content record database handler (handlers.j_2): no ad content is ever stored here.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.ArrayList;
import java.util.List;

import app.ads.core.ContentRecordDao;

public class j_2 implements ContentRecordDao {
    private static final j_2 INSTANCE = new j_2();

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

    @Override public List<Long> selectIds(String adSource, int status, List<String> creativeIds) { return new ArrayList<>(); }
    @Override public List<String> selectIdsByType(String adType, int contentType, List<String> creativeIds) { return new ArrayList<>(); }
    @Override public List<String> selectIdsSince(String source, int count, List<String> creativeIds, long timeWindow) { return new ArrayList<>(); }
    @Override public List<String> selectKeys(String adType, int contentType, List<String> creativeIds) { return new ArrayList<>(); }
    @Override public List<String> selectContentIds(int type) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectByPackage(String packageName) { return new ArrayList<>(); }
    @Override public void deleteByPackage(String packageName) { }
    @Override public void deleteRecords(List<ContentRecord> recordIds) { }
    @Override public long countRecords(String field, String value) { return 0; }
    @Override public ContentRecord queryRecord(String key, String tag, int id) { return null; }
    @Override public ContentRecord queryRecordSince(String key, String tag, int id, long timeWindow) { return null; }
    @Override public ContentRecord queryLatest(String adId, int adType, String contentType, long timeWindow) { return null; }
    @Override public ContentRecord queryByKeys(String key, String token) { return null; }
    @Override public List<ContentRecord> selectByStatus(String adType, int contentType, long timeWindow) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectExpired(long timeWindow) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectRecent(long timeWindow) { return new ArrayList<>(); }
    @Override public List<ContentRecord> selectStale(long timeWindow) { return new ArrayList<>(); }
    @Override public void saveRecord(ContentRecord record, List<String> creativeIds, String adType) { }
    @Override public void insert(ContentRecord contentRecord) { }
    @Override public void saveRecordTags(ContentRecord record, List<String> creativeIds, String adType) { }
    @Override public void updateField(String table, String fieldName, String value) { }
    @Override public void updateTags(List<ContentRecord> recordIds, List<String> tags) { }
    @Override public void updateTime(String key, String token, long timestamp) { }
}
