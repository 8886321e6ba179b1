// Stand-in for the Huawei PPS kit's ad content bean passed to callers (beans.inner.AdContentData).
package com.huawei.openalliance.ad.ppskit.beans.inner;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.metadata.MetaData;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public class AdContentData {
    private String contentId;
    private MetaData metaData;
    private String startSpareTag;
    private String startSpareExtra;
    private int priority;
    private long lastShowTime;
    private int displayCount;

    /** The data of a stored record, or null without one. */
    public static AdContentData create(Context context, ContentRecord record) {
        if (record == null) {
            return null;
        }
        AdContentData data = new AdContentData();
        data.contentId = record.h();
        data.metaData = record.y1();
        return data;
    }

    public MetaData p() { return metaData; }
    public String getContentId() { return contentId; }
    public String v() { return contentId; }
    public String d() { return startSpareTag; }
    public String m() { return startSpareExtra; }
    public int F() { return priority; }
    public long x() { return lastShowTime; }
    public int A() { return displayCount; }
}
