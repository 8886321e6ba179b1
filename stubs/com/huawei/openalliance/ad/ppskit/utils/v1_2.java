// Stand-in for the Huawei PPS kit utility v1_2 (device information); phone numbers come from the device's telephony service.
package com.huawei.openalliance.ad.ppskit.utils;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class v1_2 {
    /** Screen density of the device. */
    public static String d(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    /** Phone number of SIM slot {@code slot}: none here. */
    public static String q(int slot) {
        return null;
    }

    /** Phone number of the SIM in slot {@code slot}, or null without one. */
    public static String M(Context context, int slot) {
        SubscriptionInfo sim = ((SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .getActiveSubscriptionInfoForSimSlotIndex(slot);
        return sim == null ? null : ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .createForSubscriptionId(sim.getSubscriptionId()).getLine1Number();
    }
}
