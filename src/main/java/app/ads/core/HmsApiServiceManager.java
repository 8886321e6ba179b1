/*
 * Lazily created, process-wide service manager. It names itself HmsApiServiceManager and takes its
 * app id from PackageUtils for the stored context.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.utils.PackageUtils;

public class HmsApiServiceManager extends BaseApiServiceManager {

    private static HmsApiServiceManager instance;

    private static final byte[] LOCK = new byte[0];

    private HmsApiServiceManager(Context context) {
        super(context);
    }

    /**
     * Only the first caller's context is kept; later calls get the existing instance under LOCK
     * and their context is ignored.
     */
    public static HmsApiServiceManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new HmsApiServiceManager(context);
            }
            return instance;
        }
    }

    @Override
    public String getServiceName() {
        return "HmsApiServiceManager";
    }

    @Override
    protected String getAppId() {
        return PackageUtils.getServiceAppId(context);
    }
}
