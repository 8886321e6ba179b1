// Stand-in for Google's User Messaging Platform ConsentForm: showing it records consent as obtained, without a dialog.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    /** The form is dismissed on the main looper with no error, consent then being obtained. */
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        information.obtained();
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
