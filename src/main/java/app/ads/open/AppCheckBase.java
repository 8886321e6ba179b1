package app.ads.open;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.inter.data.AppInfo;

/** Checks whether an advertised app may be opened and whether it is installed. */
public abstract class AppCheckBase {
    protected abstract boolean isAppAllowed(Context context, AppInfo appInfo, String pkgName);

    protected abstract boolean isPackageInstalled(Context context, String pkgName);
}
