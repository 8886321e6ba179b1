// Stand-in for a named client of the ad kit's ad service: releasing it is logged.
package app.ads.core;

import android.content.Context;

/** A named client of the kit's ad service. */
public class AdClient {
    private final String name;

    public AdClient(Context context, String name) {
        this.name = name;
    }

    public void release() {
        AppLog.info("AdClient", "release " + name);
    }
}
