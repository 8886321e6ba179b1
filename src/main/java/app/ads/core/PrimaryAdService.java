/*
 * AdService implementation that only stores the Context it is built with.
 */
package app.ads.core;

import android.content.Context;

public class PrimaryAdService implements AdService {
    private final Context context;

    public PrimaryAdService(Context context) {
        this.context = context;
    }
}
