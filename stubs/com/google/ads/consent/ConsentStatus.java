// Stand-in for Google's older Consent SDK ConsentStatus: whether ads may be personalised.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
