package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

/** Looks up the ad content that the kit keeps for a caller in its content records. */
public class ContentHandler {
    private static ContentHandler instance;
    private final j_2 contentDao;

    private ContentHandler(Context context) {
        contentDao = j_2.e0(context);
    }

    public static synchronized ContentHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ContentHandler(context);
        }
        return instance;
    }

    public ContentRecord queryContentRecord(String pkg, String contentId) {
        return contentDao.e(pkg, contentId);
    }

    public void prepareForCaller(String pkg) {
    }

    /** The caller's latest updated content of the slot and ad type. */
    public ContentRecord queryCachedSplash(String pkg, String slotId, int orientation, String frequencyKey, int adType) {
        ContentRecord latest = null;
        for (ContentRecord record : contentDao.selectByPackage(pkg)) {
            if (TextUtils.equals(record.a(), slotId) && String.valueOf(adType).equals(record.getAdType())
                    && (latest == null || record.d2() > latest.d2())) {
                latest = record;
            }
        }
        return latest;
    }
}
