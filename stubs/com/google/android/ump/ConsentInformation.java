// Stand-in for Google's User Messaging Platform ConsentInformation: consent is required until the form has been shown once, then obtained.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("com.google.android.ump", Context.MODE_PRIVATE);
    }

    /** UNKNOWN until the first update; then REQUIRED until a consent form has been shown, and OBTAINED after. */
    public int getConsentStatus() {
        return store.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() != ConsentStatus.UNKNOWN;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Every device becomes REQUIRED and the failure listener is never called, unlike UMP,
        // which asks its server and may answer NOT_REQUIRED.
        if (getConsentStatus() == ConsentStatus.UNKNOWN) {
            store.edit().putInt(KEY_STATUS, ConsentStatus.REQUIRED).apply();
        }
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    void obtained() {
        store.edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
    }
}
