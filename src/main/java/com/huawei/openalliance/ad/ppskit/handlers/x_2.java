/*
 * Keeps user-close records in one in-memory list behind a single instance, whatever context b0 is
 * given. Every method is synchronized on that instance.
 */
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.db.bean.UserCloseRecord;

import java.util.ArrayList;
import java.util.List;

import app.ads.core.EventRecordStore;

/** The kit's stored user-close records, kept in memory and found by slot and close time. */
public class x_2 implements EventRecordStore {
    private static final x_2 INSTANCE = new x_2();
    private final List<UserCloseRecord> records = new ArrayList<>();

    public static x_2 b0(Context context) {
        return INSTANCE;
    }

    @Override
    public synchronized List<UserCloseRecord> queryUserCloseRecords(String slotId, long start, long end) {
        List<UserCloseRecord> found = new ArrayList<>();
        for (UserCloseRecord record : records) {
            // Both ends are inclusive: with start 100 and end 200, close times 100 and 200 are
            // found, but 201 is not.
            if (TextUtils.equals(record.getSlotId(), slotId) && record.getCloseTime() >= start
                    && record.getCloseTime() <= end) {
                found.add(record);
            }
        }
        return found;
    }

    @Override
    public synchronized void insertUserCloseRecord(UserCloseRecord record) {
        records.add(record);
    }

    @Override
    public synchronized void deleteUserCloseRecordsBefore(long time) {
        // Only records closed strictly before the given time are removed; a record closed exactly
        // at that time is kept.
        records.removeIf(record -> record.getCloseTime() < time);
    }
}
