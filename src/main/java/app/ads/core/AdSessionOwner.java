/*
 * Maps this enum's three owner kinds onto the OMID library's Owner values, but only if the Owner
 * class was found on the classpath when the enum was initialized; otherwise toOwner returns null.
 * toString gives the lowercase label.
 */
package app.ads.core;

import com.iab.omid.library.huawei.adsession.Owner;

public enum AdSessionOwner {
    NATIVE("native"),
    JAVASCRIPT("javascript"),
    NONE("none");

    private static boolean ownerAvailable;
    private final String label;

    static {
        ownerAvailable = false;
        ownerAvailable = OmsdkCheckUtil.isClassAvailable("com.iab.omid.library.huawei.adsession.Owner");
    }
    private AdSessionOwner(String label) {
        this.label = label;
    }
    public static Owner toOwner(AdSessionOwner adSessionOwner) {
        // With the library absent, every input yields null, so callers must handle null even for
        // valid constants.
        if (!ownerAvailable) {
            return null;
        }
        switch (adSessionOwner) {
            case NATIVE: {
                return Owner.NATIVE;
            }
            case JAVASCRIPT: {
                return Owner.JAVASCRIPT;
            }
            case NONE: {
                return Owner.NONE;
            }
        }
        return null;
    }
    public static boolean isOwnerAvailable() {
        return ownerAvailable;
    }
    @Override
    public String toString() {
        return label;
    }
}
