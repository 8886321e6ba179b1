// Stand-in for the Huawei PPS kit utility LogUtil (log text of a record).
package com.huawei.openalliance.ad.ppskit.utils;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public class LogUtil {
    public static String toLogString(ContentRecord record) {
        return record == null ? "null" : "contentId=" + record.h();
    }
}
