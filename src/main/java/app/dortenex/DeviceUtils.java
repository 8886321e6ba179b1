package app.dortenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device facts put into analytics events.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isLocationEnabled(Context context) {
        return TransitUtils.isLocationEnabled(context);
    }

    /** Type name of the active network ("WIFI", "MOBILE"...), or "none" when offline. */
    public static String getNetworkName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }

    public static int getVersionCode(Context context) {
        return AppSettings.versionCode(context);
    }
}
