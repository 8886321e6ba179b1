/*
 * Serves a remote config whose latest_version_android is '2' and checks that a main screen built
 * after the config arrives shows its update row, whose button starts the store link.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** When remote config names a newer version, the next main screen's banner leads to the store page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBannerTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void updateBannerOpensTheStorePage() throws Exception {
        StartSupport.serve("'remoteConfig': {'latest_version_android': '2'}");
        StartSupport.locationOff();
        // This first main screen, with location off, only fetches the served config; the wait ends
        // once the app records that an update is available.
        Robolectric.buildActivity(MainActivityVersion3.class).setup();
        StartSupport.waitUntil("the remote config", () -> AppSettings.isUpdateAvailable(RuntimeEnvironment.getApplication()));

        // A second main screen is built after the flag is set, and the banner is checked on this
        // one.
        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.llUpdate).getVisibility());
        main.findViewById(R.id.btnUpdate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The started intent's data must be a market URI for the app's own package.
        assertEquals("market://details?id=com.pelrera.dortenex", store.getDataString());
    }
}
