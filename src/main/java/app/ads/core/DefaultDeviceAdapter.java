/*
 * Lazily created shared adapter, built on the first caller's application context, that reads
 * device facts from system services.
 */
package app.ads.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Device facts read from Android itself. */
public class DefaultDeviceAdapter implements DeviceAdapter {
    private static DefaultDeviceAdapter instance;
    protected final Context context;

    protected DefaultDeviceAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultDeviceAdapter(context);
        }
        return instance;
    }

    @Override
    public boolean isNonWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for a connected non-Wi-Fi network: mobile data gives true, while Wi-Fi, no
        // network or a missing service all give false.
        return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI;
    }
}
