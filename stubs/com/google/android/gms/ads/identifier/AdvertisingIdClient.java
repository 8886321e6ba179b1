// Stand-in for Google Play services' AdvertisingIdClient: there is no advertising id here, so it answers the zeroed id of a device that has none.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    private static final String NO_ID = "00000000-0000-0000-0000-000000000000";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(NO_ID);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** A device without an advertising id has ad tracking limited. */
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
