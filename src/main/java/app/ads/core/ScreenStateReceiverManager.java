/*
 * Shares one system receiver for screen on, screen off, user present and connectivity broadcasts
 * among any number of receivers, each stored with its own filter. The system receiver is
 * registered when the first receiver is added and unregistered when the map becomes empty. Every
 * map change, registration step and dispatch runs as a Runnable passed to b2_2.a, not directly on
 * the caller's thread. An incoming broadcast is forwarded to each stored receiver whose filter
 * matches its action.
 */
package app.ads.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.openalliance.ad.ppskit.utils.b2_2;

import java.util.HashMap;
import java.util.Map;

public class ScreenStateReceiverManager {
    private static ScreenStateReceiverManager instance;
    private static  final byte[] lock = new byte[0];
    private Context appContext;
    private BroadcastReceiver screenReceiver;

    private Map<BroadcastReceiver, IntentFilter> receiverFilters = new HashMap<>();

    private ScreenStateReceiverManager(Context context) {
        // use application context
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns null until getInstance has been called at least once.
     */
    public static ScreenStateReceiverManager peekInstance() {
        return instance;
    }

    /**
     * Creates the single instance lazily under the lock; only the first caller's context is kept,
     * and later contexts are ignored.
     */
    public static ScreenStateReceiverManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ScreenStateReceiverManager(context);
            }
            return instance;
        }
    }

    /**
     * Any existing system receiver is unregistered before a new one is created, so repeated calls
     * do not stack registrations for the four actions.
     */
    private void registerScreenReceiver() {
        b2_2.a(
                new Runnable() {
                    public void run() {
                        if (screenReceiver != null) {
                            unregisterScreenReceiver();
                        }
                        screenReceiver = new ScreenStateReceiver();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("android.intent.action.SCREEN_ON");
                        intentFilter.addAction("android.intent.action.SCREEN_OFF");
                        intentFilter.addAction("android.intent.action.USER_PRESENT");
                        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        if (appContext != null) {
                            appContext.registerReceiver(screenReceiver, intentFilter);
                        }
                    }
                });
    }

    private void unregisterScreenReceiver() {
        b2_2.a(
                new Runnable() {
                    public void run() {
                        // Returns early when nothing is registered, so a removal that empties the
                        // map twice does not unregister twice.
                        if (screenReceiver == null) {
                            return;
                        }
                        if (appContext != null) {
                            appContext.unregisterReceiver(screenReceiver);
                        }
                        screenReceiver = null;
                    }
                });
    }

    /**
     * Removing a receiver that was never added still unregisters the system receiver if the map is
     * empty afterwards.
     */
    public void removeReceiver(final BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        b2_2.a(
                new Runnable() {
                    public void run() {
                        receiverFilters.remove(receiver);
                        if (receiverFilters.isEmpty()) {
                            unregisterScreenReceiver();
                        }
                    }
                });
    }

    /**
     * The emptiness check comes before the put, so the system receiver is registered only for the
     * first receiver; adding the same receiver again just replaces its filter.
     */
    public void addReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (receiver == null) {
            return;
        }
        b2_2.a(
                new Runnable() {
                    public void run() {
                        if (receiverFilters.isEmpty()) {
                            registerScreenReceiver();
                        }
                        receiverFilters.put(receiver, filter);
                    }
                });
    }

    public Context getAppContext() {
        return this.appContext;
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            b2_2.a(
                    new Runnable() {
                        public void run() {
                            String action = intent.getAction();

                            for(Map.Entry<BroadcastReceiver, IntentFilter> entry : receiverFilters.entrySet()) {
                                BroadcastReceiver receiver = entry.getKey();
                                IntentFilter filter = entry.getValue();
                                // Receivers stored with a null filter never get broadcasts.
                                // Matching uses the action only, so a filter's categories and data
                                // are not checked.
                                if (filter != null && filter.matchAction(action)) {
                                    receiver.onReceive(context, intent);
                                }
                            }
                        }
                    });
        }
    }
}
