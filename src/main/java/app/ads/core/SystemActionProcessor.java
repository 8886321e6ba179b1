/*
 * Turns system broadcasts into plain action strings for one listener. register stores the listener
 * and, the first time, registers an ActionReceiver for close-system-dialogs and screen-off
 * broadcasts. unregister removes the receiver and clears the listener. The receiver forwards the
 * homekey and recentapps dialog-close reasons, and maps screen-off to screenoff or homekey
 * depending on e_2.K0.
 */
package app.ads.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.utils.e_2;

public class SystemActionProcessor {
    private Context context;
    private ActionListener listener;
    /**
     * Null means no receiver is registered, and register and unregister both use it as that flag.
     */
    ActionReceiver receiver;

    public interface ActionListener {

        void onAction(SystemActionProcessor processor, String action);
    }

    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    String systemReason = intent.getStringExtra("reason");
                    AppLog.debug("SystemActionProcessor", "systemReason:%s", systemReason);
                    // Intents without a reason, or with any other reason, produce no callback.
                    if (TextUtils.isEmpty(systemReason)) {
                        return;
                    }
                    // The match ignores case, so "HomeKey" also matches, and the reason is
                    // forwarded exactly as received.
                    if (systemReason.equalsIgnoreCase("homekey")) {
                        AppLog.info("SystemActionProcessor", "closedialog SYSTEM_HOME_KEY");
                        SystemActionProcessor.this.notifyListener(systemReason);
                    } else if (systemReason.equalsIgnoreCase("recentapps")) {
                        AppLog.info("SystemActionProcessor", "closedialog SYSTEM_RECENT_APPS");
                        SystemActionProcessor.this.notifyListener(systemReason);
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    AppLog.info("SystemActionProcessor", "receive screen off");
                    // e_2.K0(context) true gives "screenoff"; false reports the screen-off as
                    // "homekey".
                    if (e_2.K0(context)) {
                        SystemActionProcessor.this.notifyListener("screenoff");
                    } else {
                        SystemActionProcessor.this.notifyListener("homekey");
                    }
                }
            } catch (RuntimeException e) {
                AppLog.warn("SystemActionProcessor", "onReceive " + e.getClass().getSimpleName());
            } catch (Throwable e) {
                AppLog.warn("SystemActionProcessor", "onReceive ex: " + e.getClass().getSimpleName());
            }

        }
    }

    public SystemActionProcessor(Context context) {
        this.context = context;
    }

    private void notifyListener(String action) {
        // Broadcasts arriving before register or after unregister are dropped here.
        if (this.listener != null) {
            this.listener.onAction(this, action);
        }
    }

    public void unregister() {
        // A second unregister, or one before any register, does nothing.
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
            this.listener = null;
        }
    }

    public void register(ActionListener listener) {
        // A repeated register swaps in the new listener but keeps the existing receiver, so only
        // the latest listener is notified.
        this.listener = listener;
        if (this.receiver == null) {
            this.receiver = new ActionReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // only senders holding WRITE_SECURE_SETTINGS may deliver these broadcasts
            this.context
                    .registerReceiver(this.receiver, filter,
                            Manifest.permission.WRITE_SECURE_SETTINGS, null);
        }
    }
}
