/*
 * Ad service that only keeps the context passed at construction.
 */
package app.ads.core;

import android.content.Context;

public class DefaultAdService implements AdService {
    private final Context context;

    public DefaultAdService(Context context) {
        this.context = context;
    }
}
