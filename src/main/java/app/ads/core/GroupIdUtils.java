package app.ads.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.openalliance.ad.ppskit.handlers.KeyInfoHandler;
import com.huawei.openalliance.ad.ppskit.utils.AdUtils;
import com.huawei.openalliance.ad.ppskit.utils.IntervalUtils;
import com.huawei.openalliance.ad.ppskit.utils.KeystoreUtils;
import com.huawei.openalliance.ad.ppskit.utils.MaskUtils;
import com.huawei.openalliance.ad.ppskit.utils.ThreadUtils;

/**
 * Caches and exposes the current group identifier together with its status code.
 */
public class GroupIdUtils {

    private static final String TAG = "GroupIdUtils";

    /**
     * Millis in 12 Hour.
     */
    private static final long GROUP_ID_CACHE_MILLIS = 12 * 60 * 60 * 1000L;

    /**
     * Status code that indicates a successful retrieval of the group id.
     */
    private static final int STATUS_CODE_SUCCESS = 0;

    /**
     * Status code that indicates a failure due to empty context.
     */
    private static final int STATUS_CODE_CONTEXT_EMPTY = 1;

    /**
     * Status code that indicates a failure due to empty anonymous information.
     */
    private static final int STATUS_CODE_ANONYMOUS_INFO_EMPTY = 2;

    /**
     * Status code that indicates a failure due to blocked reporting.
     */
    private static final int STATUS_CODE_REPORT_BLOCKED = 6;

    /**
     * Status code that indicates a failure due to invalid anonymous information.
     */
    private static final int STATUS_CODE_ANONYMOUS_INFO_EXPIRED = 4;

    /**
     * Status code that indicates a failure due to an empty alias.
     */
    private static final int STATUS_CODE_ALIAS_EMPTY = 5;

    /**
     * Status code used before the group id has been fetched.
     */
    private static final int STATUS_CODE_SERVICE_UNAVAILABLE = 8;

    /**
     * Cached group id string.
     */
    private static volatile String groupId = "";

    /**
     * Cached group id status code.
     */
    private static volatile int groupIdStatusCode = STATUS_CODE_SERVICE_UNAVAILABLE;

    /**
     * get groupId
     *
     * @param context Context
     * @return pair.first means groupId; pair.second means status code.
     */
    public static Pair<String, Integer> getGroupId(Context context) {
        // When the 12-hour interval has elapsed, a refresh is submitted in the background and this
        // call does not wait for it. Until the first update finishes, callers get an empty id with
        // status 8.
        if (IntervalUtils.isIntervalElapsed("getGroupId", GROUP_ID_CACHE_MILLIS)) {
            refreshGroupIdAsync(context);
        }
        // Each volatile field is read once so the logs and the returned pair agree. The two reads
        // are separate, so the id and status may come from different updates.
        String tmpGroupId = groupId;
        int tmpGroupIdStatusCode = groupIdStatusCode;
        // The id is masked before logging.
        AppLog.debugFormat(TAG, "get groupId: %s", MaskUtils.mask(tmpGroupId));
        AppLog.infoFormat(TAG, "get grpIdStatusCode: %s", tmpGroupIdStatusCode);
        return new Pair<>(tmpGroupId, tmpGroupIdStatusCode);
    }

    /**
     * update groupId
     *
     * @param context Context
     */
    public static void updateGroupId(Context context) {
        Pair<String, Integer> groupIdInfo = fetchGroupId(context);
        // The two fields are written one after the other, not atomically. A concurrent reader may
        // briefly see the new id with the old status.
        groupId = groupIdInfo.first;
        groupIdStatusCode = groupIdInfo.second;
        AppLog.debugFormat(TAG, "update groupId: %s", MaskUtils.mask(groupId));
        AppLog.infoFormat(TAG, "update grpIdStatusCode: %s", groupIdStatusCode);
    }

    /**
     * fetch groupId
     *
     * @param context Context
     * @return pair.first means groupId; pair.second means status code.
     */
    public static Pair<String, Integer> fetchGroupId(Context context) {
        // Checks run in this order and the first failure wins. Every failure returns an empty id
        // with its own status code.
        if (context == null) {
            return new Pair<>("", STATUS_CODE_CONTEXT_EMPTY);
        }
        if (AdUtils.isReportBlocked(context)) {
            return new Pair<>("", STATUS_CODE_REPORT_BLOCKED);
        }
        Expirable anonymousInfo = KeyInfoHandler.getKeyInfo(context);
        String ansIv = anonymousInfo.getKey();
        if (TextUtils.isEmpty(ansIv)) {
            return new Pair<>("", STATUS_CODE_ANONYMOUS_INFO_EMPTY);
        }
        if (anonymousInfo.isExpired()) {
            return new Pair<>("", STATUS_CODE_ANONYMOUS_INFO_EXPIRED);
        }
        // The group id is a digest of the key under a fixed alias label. An empty digest is still
        // returned, with status 5.
        String alias = KeystoreUtils.digest("BFE_KS_ALIAS", ansIv);
        int statusCode = STATUS_CODE_SUCCESS;
        if (TextUtils.isEmpty(alias)) {
            statusCode = STATUS_CODE_ALIAS_EMPTY;
        }
        return new Pair<>(alias, statusCode);
    }

    /**
     * Runs updateGroupId on a pooled thread and captures the context as given.
     */
    private static void refreshGroupIdAsync(final Context context) {
        ThreadUtils.submit(new Runnable() {
            @Override
            public void run() {
                updateGroupId(context);
            }
        });
    }
}
