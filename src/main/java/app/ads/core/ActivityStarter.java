/*
 * Builds explicit intents that open the kit's ad activity or its AR ad activity for a content
 * record, copying the record's identifiers, caller package and display options into extras. Before
 * each launch, a GlobalShareData built from the same record is handed to ShareDataHolder. A
 * non-Activity context is launched as a new task, while an Activity context uses
 * startActivityForResult with request code 1. Any failure is logged and swallowed, so callers get
 * no signal that the launch failed.
 */
package app.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.openalliance.ad.ppskit.activity.InnerPPSActivity;
import com.huawei.openalliance.ad.ppskit.activity.InnerPPSArActivity;
import com.huawei.openalliance.ad.ppskit.beans.metadata.GlobalShareData;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.inter.data.AppInfo;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;
import com.huawei.openalliance.ad.ppskit.utils.k0_2;
import com.huawei.openalliance.ad.ppskit.utils.s1_2;

import java.util.Map;

public class ActivityStarter {

    /**
     * Opens the AR ad activity. arlinkedParams may be null or empty, in which case no
     * "arLinkedParams" extra is added.
     */
    public static void startArActivity(Context context, ContentRecord content, String sdkVersion,
                                       boolean needAppDownload, Map<String, String> arlinkedParams) {
        try {
            Intent intent = new Intent(context, InnerPPSArActivity.class);
            GlobalShareData shareData = new GlobalShareData(content.h(), sdkVersion,
                    content.Q0(), false);
            intent.putExtra("content_id", content.h());
            intent.putExtra("sdk_version", sdkVersion);
            intent.putExtra("caller_package_name", content.Q0());
            intent.putExtra("need_app_download", needAppDownload);
            intent.putExtra("request_id", content.X0());
            intent.putExtra("show_id", content.K1());
            intent.putExtra("custom_data_key", content.E0());
            intent.putExtra("user_id_key", content.F0());
            // True when the record asks for a new task or when the context is not an Activity,
            // which matches the flag added before startActivity below.
            intent.putExtra("add_flag_activity_new_task",
                    content.C0() || !(context instanceof Activity));
            putArLinkedParams(intent, arlinkedParams);
            // Only a value of exactly 1 adds the splash_type extra; any other value leaves the
            // extra absent rather than set to that number.
            if (1 == content.c1()) {
                intent.putExtra("splash_type", 1);
            }
            // Set before the launch call, so the share data is already stored when the started
            // activity runs.
            ShareDataHolder.setShareData(shareData);
            // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
            // is added only on this branch.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                ((Activity) context).startActivityForResult(intent, 1);
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps any error, including one from a null content, from reaching
            // the caller; only the exception class name is logged at info level.
            AppLog.logStackTrace(3, ex);
            AppLog.infoFormat("ActivityStarter", "startArActivity error, %s", ex.getClass()
                    .getSimpleName());
        }
    }

    /**
     * Opens the regular ad activity. fullScreen forces the new-task extra and flags even when the
     * context is an Activity.
     */
    public static void startAdActivity(final Context context, ContentRecord content,
                                       String sdkVersion, boolean needAppDownload,
                                       LinkedAdConfig linkedAdConfig, boolean fullScreen) {
        try {
            Intent intent = new Intent(context, InnerPPSActivity.class);
            GlobalShareData shareData = new GlobalShareData(content.h(), sdkVersion,
                    content.Q0(), false);
            intent.putExtra("content_id", content.h());
            intent.putExtra("sdk_version", sdkVersion);
            intent.putExtra("caller_package_name", content.Q0());
            intent.putExtra("need_app_download", needAppDownload);
            intent.putExtra("request_id", content.X0());
            intent.putExtra("show_id", content.K1());
            intent.putExtra("custom_data_key", content.E0());
            intent.putExtra("user_id_key", content.F0());
            intent.putExtra("add_flag_activity_new_task",
                    content.C0() || !(context instanceof Activity) || fullScreen);
            // With fullScreen or a non-Activity context, the intent gets NEW_TASK and
            // NEW_DOCUMENT. For example, an Activity context with fullScreen=true still adds both
            // flags and is then launched through startActivityForResult below.
            if (!(context instanceof Activity) || fullScreen) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            // The unique_id extra is added only when the record carries app info; otherwise it is
            // omitted.
            AppInfo appInfo = content.i0();
            if (appInfo != null) {
                intent.putExtra("unique_id", appInfo.getUniqueId());
            }
            putLinkedAdConfig(intent, linkedAdConfig);
            // The whole record is serialized into the "contentRecord" extra only when k0_2.a
            // returns false for the record's i1() value.
            if (!k0_2.a(content.i1())) {
                intent.putExtra("contentRecord", j0_2.z(content));
            }
            if (1 == content.c1()) {
                intent.putExtra("splash_type", 1);
            }
            ShareDataHolder.setShareData(shareData);
            if (!(context instanceof Activity)) {
                context.startActivity(intent);
            } else {
                ((Activity) context).startActivityForResult(intent, 1);
            }
        } catch (Throwable ex) {
            AppLog.logStackTrace(3, ex);
            AppLog.infoFormat("ActivityStarter", "startAdActivity error, %s", ex.getClass()
                    .getSimpleName());
        }
    }

    /**
     * Copies only the "arLinkedParams" entry and ignores other keys. The extra is skipped when the
     * map is null or empty, or when s1_2.l holds for the value.
     */
    private static void putArLinkedParams(Intent intent, Map<String, String> arlinkedParams) {
        if (arlinkedParams != null && !arlinkedParams.isEmpty()) {
            String arLinkedParams = arlinkedParams.get("arLinkedParams");
            if (!s1_2.l(arLinkedParams)) {
                intent.putExtra("arLinkedParams", arLinkedParams);
            }
        }
    }

    /**
     * A null intent or config leaves the intent unchanged; otherwise all five linked_custom_*
     * extras are written from the config getters.
     */
    private static void putLinkedAdConfig(Intent intent, LinkedAdConfig linkedAdConfig) {
        AppLog.debug("ActivityStarter", "parseLinkedAdConfig");
        if (intent == null || linkedAdConfig == null) {
            return;
        }

        intent.putExtra("linked_custom_linked_video_mode", linkedAdConfig.getLinkedVideoMode());
        intent.putExtra("linked_custom_show_id", linkedAdConfig.getShowId());
        intent.putExtra("linked_custom_video_progress", linkedAdConfig.getVideoProgress());
        intent.putExtra("linked_custom_return_ad_direct", linkedAdConfig.getReturnAdDirect());
        intent.putExtra("linked_custom_mute_state", linkedAdConfig.getMuteState());
    }
}
