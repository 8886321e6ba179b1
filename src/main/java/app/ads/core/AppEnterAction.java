/*
 * An event condition that passes when a utility check on the package named in the content record's
 * APK info succeeds, and otherwise defers to the parent condition.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.metadata.ApkInfo;
import com.huawei.openalliance.ad.ppskit.beans.metadata.MetaData;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public class AppEnterAction extends EventCondition {
    public AppEnterAction(Context context, ContentRecord contentRecord) {
        super(context, contentRecord);
    }

    @Override
    public boolean checkCondition() {
        // Missing metadata or missing APK info counts as a failed check, so the method falls
        // through to checkParentCondition.
        boolean appOpened;
        AppLog.info("AppEnterAction", "handle app enter action");
        MetaData metaData = this.contentRecord.y1();
        if (metaData != null) {
            ApkInfo apkInfo = metaData.f0();
            if (apkInfo != null) {
                appOpened = com.huawei.openalliance.ad.ppskit.utils.p2_2.p(this.context, apkInfo.u());
            } else {
                appOpened = false;
            }
        } else {
            appOpened = false;
        }
        if (appOpened) {
            // On success the condition is tagged as app, and an app-open event with value 1 is
            // reported only when the condition is enabled; true is returned either way.
            setTag("app");
            if (this.enabled) {
                AdEventReportHelper.reportAppOpen(this.context, this.contentRecord, 1);
            }
            return true;
        }
        return checkParentCondition();
    }
}
