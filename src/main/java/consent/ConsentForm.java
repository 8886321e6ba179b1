package consent;

import android.app.Activity;

/**
 * A loaded consent form of the User Messaging Platform.
 */
public class ConsentForm {

    private final com.google.android.ump.ConsentForm form;

    ConsentForm(com.google.android.ump.ConsentForm form) {
        this.form = form;
    }

    public void show(Activity activity, com.google.android.ump.ConsentForm.OnConsentFormDismissedListener listener) {
        form.show(activity, listener);
    }
}
