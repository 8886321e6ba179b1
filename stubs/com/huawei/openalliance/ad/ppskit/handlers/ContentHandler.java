// Stand-in for the Huawei PPS kit's content handler (handlers.ContentHandler): no ad content is cached here.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public class ContentHandler {
    private static final ContentHandler INSTANCE = new ContentHandler();

    public static ContentHandler getInstance(Context context) {
        return INSTANCE;
    }

    public ContentRecord queryContentRecord(String pkg, String contentId) {
        return null;
    }

    public void prepareForCaller(String pkg) {
    }

    public ContentRecord queryCachedSplash(String pkg, String slotId, int orientation, String frequencyKey, int adType) {
        return null;
    }
}
