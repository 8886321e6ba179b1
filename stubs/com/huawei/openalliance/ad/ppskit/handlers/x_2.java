// Stand-in for the Huawei PPS kit's event record database handler (handlers.x_2): records nothing, finds nothing.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.UserCloseRecord;

import java.util.ArrayList;
import java.util.List;

import app.ads.core.EventRecordStore;

public class x_2 implements EventRecordStore {
    private static final x_2 INSTANCE = new x_2();

    public static x_2 b0(Context context) {
        return INSTANCE;
    }

    @Override
    public List<UserCloseRecord> queryUserCloseRecords(String slotId, long start, long end) {
        return new ArrayList<>();
    }

    @Override
    public void insertUserCloseRecord(UserCloseRecord record) {
    }

    @Override
    public void deleteUserCloseRecordsBefore(long time) {
    }
}
