package com.pelrera.dortenex;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import prefs.PrefsProvider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J70: the start's watch sync finds no watch connected, sends nothing and reports no failure. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {

    @Test
    public void noWatchNothingSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefsProvider.getInstance(app).edit().putBoolean("old_times_view", true).apply();

        NodeListenerService.NodeMessageSender sender = new NodeListenerService.NodeMessageSender(
                PrefsProvider.getInstance(app), Wearable.getNodeClient(app), Wearable.getMessageClient(app));
        sender.start();
        sender.join(5000);

        assertFalse(sender.isAlive());
        assertTrue(ShadowLog.getLogsForTag("Data").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("NodeMessageSender").isEmpty());
    }
}
