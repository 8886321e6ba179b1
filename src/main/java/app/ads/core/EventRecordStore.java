/*
 * Storage of UserCloseRecord rows: query by slot id within a start and end time, insert one
 * record, delete records before a time.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.UserCloseRecord;

import java.util.List;

public interface EventRecordStore {
    List<UserCloseRecord> queryUserCloseRecords(String slotId, long start, long end);

    void insertUserCloseRecord(UserCloseRecord record);

    void deleteUserCloseRecordsBefore(long time);
}
