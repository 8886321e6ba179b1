/*
 * Lazily builds one process-wide AdService and picks one of three implementations from a device
 * check and two utility checks.
 */
package app.ads.core;

import android.content.Context;

public class AdServiceHolder {
    private static volatile AdService instance = null;
    private static final byte[] lock = new byte[0];

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built service,
     * and the second null check inside the lock stops two threads from each creating one. The
     * context from the first call decides the choice, and later contexts are ignored.
     */
    public static AdService getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    if (DeviceManager.isHuaweiDevice(context) && com.huawei.openalliance.ad.ppskit.utils.n_2.c()) {
                        instance = new PrimaryAdService(context);
                    } else if (com.huawei.openalliance.ad.ppskit.utils.n_2.a()) {
                        instance = new AlternateAdService(context);
                    } else {
                        instance = new DefaultAdService(context);
                    }
                }
            }
        }
        return instance;
    }
}
