/*
 * Chain rule that blocks an app while its stored last-disturb time has not yet passed, and
 * otherwise defers to the next rule.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.handlers.AppConfigHandler;
import com.huawei.openalliance.ad.ppskit.utils.TimeUtil;

public class AppDayFrequencyRule extends AdRule {
    private FrequencyStore frequencyStore;

    public AppDayFrequencyRule(Context context) {
        this.frequencyStore = AppConfigHandler.getInstance(context);
    }

    @Override
    public boolean isDisturbed(String appPackageName) {
        long currentTime = TimeUtil.now();
        long lastDisturbedTime = frequencyStore.getLastDisturbTime(appPackageName);
        // Example: stored 5000 and now 4000 gives true; only a stored time before now lets
        // checkNext decide.
        if (lastDisturbedTime >= currentTime) {
            AppLog.info("AppDayFcRule", "disturb is triggered");
            return true;
        }
        return checkNext(appPackageName);
    }
}
