package consent;

import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The User Messaging Platform's consent status and form.
 */
public class ConsentInformationProvider {

    public static ConsentInformation getInstance(Context context) {
        return UserMessagingPlatform.getConsentInformation(context);
    }

    public static void loadForm(Context context, OnFormLoadedListener successListener,
                                UserMessagingPlatform.OnConsentFormLoadFailureListener failureListener) {
        UserMessagingPlatform.loadConsentForm(context,
                form -> successListener.onFormLoaded(new ConsentForm(form)), failureListener);
    }

    public interface OnFormLoadedListener {
        void onFormLoaded(ConsentForm form);
    }
}
