// Stand-in for Google's older Consent SDK ConsentInformation: keeps the user's ad consent choice in preferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE);
    }

    /**
     * Makes a new instance on each call, unlike the Consent SDK, which keeps one shared instance.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        store.edit().putString(KEY_STATUS, status.name()).apply();
    }
}
