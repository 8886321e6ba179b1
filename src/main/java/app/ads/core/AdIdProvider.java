package app.ads.core;

import android.content.Context;
import android.util.Pair;

/** The advertising id (OAID) and its limit-tracking flag. */
public class AdIdProvider {
    private static final AdIdProvider INSTANCE = new AdIdProvider();

    public static AdIdProvider getInstance() {
        return INSTANCE;
    }

    /** No OAID service exists here, so there is no id: null. */
    public Pair<String, Boolean> getAdIdInfo(Context context) {
        return null;
    }
}
