/*
 * Wraps AbilityUtils so callers can look up a package's launch intents and start abilities, either
 * from a ready intent or from a package and ability name. startAbilityForPackage builds the
 * explicit intent itself before handing it to AbilityUtils. isAbilityUtilsAvailable reports
 * whether AbilityUtils can be constructed at runtime.
 */
package app.ads.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.huawei.ohos.localability.AbilityUtils;

import java.util.List;

public class AbilityApiAgent {
    private static final String TAG = "AbilityApiAgent";

    public List<Intent> queryLaunchIntents(String pkgName) {
        return AbilityUtils.getLaunchIntents(pkgName);
    }

    public void startAbility(Context context, Intent targetIntent) {
        AbilityUtils.startAbility(context, targetIntent);
    }

    public void startAbilityForPackage(Context context, String pkg, String ability) {
        Intent jumpIntent = new Intent();
        ComponentName component = new ComponentName(pkg, ability);
        jumpIntent.setComponent(component);
        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK when starting from it.
        if (!(context instanceof Activity)) {
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        jumpIntent.putExtra("ohos.extra.param.key.INSTALL_ON_DEMAND", true);

        AbilityUtils.startAbility(context, jumpIntent);
    }

    public boolean isAbilityUtilsAvailable() {
        try {
            // Catching Throwable also covers NoClassDefFoundError, which is thrown when the class
            // is absent at runtime; any failure is logged and yields false.
            new AbilityUtils();
            return true;
        } catch (Throwable e) {
            AppLog.error(TAG, "AbilityUtils not found.");
        }
        return false;
    }
}
