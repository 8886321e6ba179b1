package consent;

import com.google.android.ump.ConsentRequestParameters;

/**
 * The parameters of a consent status update, handed to ConsentInformation.requestConsentInfoUpdate
 * as they are.
 */
public class ConsentRequestParams extends ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParams build() {
            return new ConsentRequestParams();
        }
    }
}
