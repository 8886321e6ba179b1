// Stand-in for the AATKit mediation SDK's consent helper: no consent is collected here, so it is withheld.
package com.taltator.addapptr;

public class ConsentHelper {
    public static boolean isConsentRequired() {
        return true;
    }

    public static AATKit.Consent getConsentForNetwork(AdNetwork network) {
        return AATKit.Consent.WITHHELD;
    }
}
