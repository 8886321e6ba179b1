/*
 * Announces that an app was opened by sending two intents: a generic open action carrying the
 * app's package name, then a PPS app-open action aimed at the package taken from the content
 * record and carrying the app info. notifyAppOpen is the single public entry and fixes that order.
 * Each helper picks its delivery path through the same t_2.o condition on the context.
 */
package app.ads.open;

import android.content.Context;
import android.content.Intent;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.inter.data.AppInfo;
import com.huawei.openalliance.ad.ppskit.msgnotify.PersistentMessageCenter;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;
import com.huawei.openalliance.ad.ppskit.utils.t_2;

public class AppOpenNotifier {

    private static void sendOpenBroadcast(final Context context, final AppInfo appInfo) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("huawei.intent.action.OPEN");
        broadCastIntent.putExtra("appPackageName", appInfo.getPackageName());

        // Either routed through the message center or sent as a plain broadcast
        if (!t_2.o(context)) {
            PersistentMessageCenter.getInstance()
                    .notifyMessage(context.getPackageName(), "appInnerNotification",
                            broadCastIntent);
        } else {
            context.sendBroadcast(broadCastIntent);
        }
    }

    /**
     * The content record is read only in the second step, so a null record fails after the generic
     * intent has already been delivered.
     */
    public static void notifyAppOpen(Context context, AppInfo appInfo, ContentRecord contentRecord) {
        sendOpenBroadcast(context, appInfo);
        sendPpsAppOpen(context, appInfo, contentRecord);
    }

    private static void sendPpsAppOpen(
            Context context, AppInfo appInfo, ContentRecord contentRecord) {
        Intent ppsOpenIntent = new Intent("com.huawei.hms.pps.action.PPS_APP_OPEN");
        // setPackage limits this intent to the one package named by the record, while the generic
        // open intent has no target package.
        ppsOpenIntent.setPackage(contentRecord.Q0());
        ppsOpenIntent.putExtra("appInfo", j0_2.z(appInfo));

        if (!t_2.o(context)) {
            PersistentMessageCenter.getInstance()
                    .notifyMessage(context.getPackageName(), "appInnerNotification",
                            ppsOpenIntent);
        } else {
            context.sendBroadcast(ppsOpenIntent);
        }
    }
}
