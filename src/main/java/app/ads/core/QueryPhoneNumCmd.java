/*
 * Answers the queryPhoneNum command with a phone number, or with "noNumPer" when READ_PHONE_STATE
 * is not granted. The lookup tries v1_2.M for indices 0 then 1, and if that yields nothing, v1_2.q
 * for 0 then 1. Each result is trimmed and has "+86" and hyphens removed. A failing lookup gives
 * an empty string, so the caller receives "" when no number is found.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.utils.e1_2;
import com.huawei.openalliance.ad.ppskit.utils.s1_2;
import com.huawei.openalliance.ad.ppskit.utils.v1_2;

public class QueryPhoneNumCmd extends BaseCommand {
    private static String[] requiredPermissions = new String[]{"android.permission.READ_PHONE_STATE"};

    /**
     * Stored by execute on each call and read by the lookup helpers, so those helpers must run
     * only after execute has set it.
     */
    private Context context;

    public QueryPhoneNumCmd() {
        super("queryPhoneNum");
    }

    @Override
    public String execute(Context context, String cmdName, String cmdContent, String callerPkgName) {
        this.context = context;
        if (!hasPhonePermission()) {
            return "noNumPer";
        }
        return getPhoneNum();
    }

    private boolean hasPhonePermission() {
        if (!e1_2.e(this.context, requiredPermissions)) {
            AppLog.info("CmdQueryPhoneNum", "no nu per");
            return false;
        }
        return true;
    }

    /**
     * Input that s1_2.l rejects gives "". Otherwise every "+86" and every hyphen is removed after
     * trimming; for example, "+86138-0000-0000" becomes "13800000000".
     */
    private String normalizePhoneNum(String phoneNum) {
        if (s1_2.l(phoneNum)) {
            return "";
        }

        String numTrim = phoneNum.trim();
        return numTrim.replaceAll("\\+86", "").replaceAll("-", "");
    }

    /**
     * A non-empty msim result wins. A failed msim lookup also returns "", so that case falls
     * through to the second lookup as well.
     */
    private String getPhoneNum() {
        String phoneNum = getMsimPhoneNum();
        if (!s1_2.l(phoneNum)) {
            return phoneNum;
        }

        return getHwPhoneNum();
    }

    private String getHwPhoneNum() {
        try {
            AppLog.debugFormat("CmdQueryPhoneNum", "get num, start time:%s", System.currentTimeMillis());
            // Index 1 is queried only when index 0 gives an empty result; the timestamps logged
            // around the calls are for debug timing.
            String phoneNum = v1_2.q(0);
            if (s1_2.l(phoneNum)) {
                phoneNum = v1_2.q(1);
            }
            AppLog.debugFormat("CmdQueryPhoneNum", "get num, end time:%s", System.currentTimeMillis());
            return normalizePhoneNum(phoneNum);
        } catch (Throwable t) {
            // Catching Throwable means any failure, including an Error, yields "" rather than
            // propagating.
            AppLog.error("CmdQueryPhoneNum", "get hw num err: " + t.getClass().getSimpleName());
            return "";
        }
    }

    private String getMsimPhoneNum() {
        try {
            AppLog.debugFormat("CmdQueryPhoneNum", "get msim num, start time:%s", System.currentTimeMillis());
            String phoneNum = v1_2.M(this.context, 0);
            if (s1_2.l(phoneNum)) {
                phoneNum = v1_2.M(this.context, 1);
            }
            AppLog.debugFormat("CmdQueryPhoneNum", "get msim num, end time:%s", System.currentTimeMillis());
            return normalizePhoneNum(phoneNum);
        } catch (Throwable t) {
            AppLog.error("CmdQueryPhoneNum", "get msim num err: " + t.getClass().getSimpleName());
            return "";
        }
    }


}
