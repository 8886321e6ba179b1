/*
 * Builds an AdContentTask from the given context, record, flag, type and extra map, and calls
 * setEnabled(true) on it right after construction.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.Map;

public class ContentAdRequest extends AdContentTask {
    public ContentAdRequest(Context context, ContentRecord contentRecord, boolean flag, String type,
            Map<String, String> extra) {
        super(context, contentRecord, flag, type, extra);
        setEnabled(true);
    }
}
