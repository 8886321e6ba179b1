// Stand-in for the AATKit mediation SDK's Inneractive set-up helper.
package com.taltator.addapptr.ad.networkhelpers;

import android.app.Activity;

public class InneractiveHelper {
    public static void initializeInneractiveAdManager(Activity activity) {
    }

    public static void destroyInneractiveAdManager() {
    }
}
