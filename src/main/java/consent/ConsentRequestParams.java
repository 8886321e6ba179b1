package consent;

import com.google.android.ump.ConsentRequestParameters;

/**
 * The parameters of a consent status update (no under-age tag), handed to
 * ConsentInformation.requestConsentInfoUpdate as they are.
 */
public class ConsentRequestParams extends ConsentRequestParameters {

    private ConsentRequestParams() {
        super(false);
    }

    public static class Builder {
        public ConsentRequestParams build() {
            return new ConsentRequestParams();
        }
    }
}
