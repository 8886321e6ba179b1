/*
 * Concrete checker that fills in AppCheckBase's two hooks, the allowed check and the installed
 * check, by handing each call unchanged to the matching r_2 method.
 */
package app.ads.open;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.inter.data.AppInfo;
import com.huawei.openalliance.ad.ppskit.utils.r_2;

public class DefaultAppChecker extends AppCheckBase {

    @Override
    protected boolean isAppAllowed(Context context, AppInfo appInfo, String pkgName) {
        return r_2.c(context, appInfo, pkgName);
    }

    @Override
    protected boolean isPackageInstalled(Context context, String pkgName) {
        return r_2.h(context, pkgName);
    }
}
