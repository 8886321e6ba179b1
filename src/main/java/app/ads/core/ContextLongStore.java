/*
 * Event reporter of type 7 whose long lookups read the given key from the PreferenceHandler
 * obtained for its context.
 */
package app.ads.core;

import android.content.Context;

/**
 * Reads long values of type 7 through the preference handler.
 */
public class ContextLongStore extends AbstractEventReporter {

    public ContextLongStore(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public long getLongValue(String str) {
        // Fetches the handler for the stored context on every call.
        return com.huawei.openalliance.ad.ppskit.handlers.PreferenceHandler.getInstance(context).getLong(str);
    }

}
