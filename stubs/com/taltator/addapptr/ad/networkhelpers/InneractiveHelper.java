// Stand-in for the AATKit mediation SDK's Inneractive set-up helper.
package com.taltator.addapptr.ad.networkhelpers;

import android.app.Activity;

public class InneractiveHelper {
    private static boolean initialized;

    public static void initializeInneractiveAdManager(Activity activity) {
        initialized = true;
    }

    public static void destroyInneractiveAdManager() {
        initialized = false;
    }
}
