/*
 * Ad service that only keeps the context passed at construction.
 */
package app.ads.core;

import android.content.Context;

public class AlternateAdService implements AdService {
    private final Context context;

    public AlternateAdService(Context context) {
        this.context = context;
    }
}
