// Stand-in for HarmonyOS AbilityUtils: no abilities exist here, so launches go to Android's own activity start.
package com.huawei.ohos.localability;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AbilityUtils {
    public static List<Intent> getLaunchIntents(String packageName) {
        return new ArrayList<>();
    }

    public static void startAbility(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
