/*
 * A condition step that, when checked, tags itself with its type and opens the content record in
 * the ad activity, asking for app download when the flag says so.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.Map;

/** Opens an ad's content in the kit's ad activity. */
public class AdContentTask extends EventCondition {
    private final boolean needAppDownload;
    private final String type;

    public AdContentTask(Context context, ContentRecord contentRecord, boolean needAppDownload, String type,
            Map<String, String> extra) {
        super(context, contentRecord);
        this.needAppDownload = needAppDownload;
        this.type = type;
    }

    @Override
    public boolean checkCondition() {
        setTag(type);
        ActivityStarter.startAdActivity(context, contentRecord, null, needAppDownload, null, false);
        // Always reports the condition as met.
        return true;
    }
}
