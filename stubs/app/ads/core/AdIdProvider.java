// Stand-in for the ad kit's advertising id (OAID) service: the id is the one Google Play services' AdvertisingIdClient stand-in answers.
package app.ads.core;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** The advertising id (OAID) and its limit-tracking flag. */
public class AdIdProvider {
    private static final AdIdProvider INSTANCE = new AdIdProvider();

    public static AdIdProvider getInstance() {
        return INSTANCE;
    }

    /** The device's advertising id and whether ad tracking is limited, or null when there is none. */
    public Pair<String, Boolean> getAdIdInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new Pair<>(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }
}
