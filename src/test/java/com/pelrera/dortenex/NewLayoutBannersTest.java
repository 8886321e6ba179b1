/*
 * Tests of the new layout's safety alert and update banner. Each test serves the London and stop
 * data and opens the new-layout main screen at the same position. The safety-alert test opens the
 * close dialog twice through chooseSafetyAlertItem, picking the first item and then the second,
 * and reads hide_safety_alert after each pick. The update test stores the largest possible latest
 * version so the banner shows. It then checks the store intent, and checks that closing hides the
 * banner and turns the prompt off.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In the new layout: hiding the safety alert, and the update banner. */
@RunWith(RobolectricTestRunner.class)
public class NewLayoutBannersTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void safetyAlertIsHiddenForeverOnlyWhenAskedTo() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);

        chooseSafetyAlertItem(main, 0);
        // The default read here is also false, so this holds whether item 0 writes false or writes
        // nothing; only item 1 must set the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("hide_safety_alert", false));
        chooseSafetyAlertItem(main, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("hide_safety_alert", false));
    }

    @Test
    public void updateBannerOpensTheStoreAndCanBeDismissed() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        // Integer.MAX_VALUE as the latest version is above any real version code, so the banner is
        // expected to be visible on opening.
        AppSettings.saveLatestAndroidVersion(RuntimeEnvironment.getApplication(), Integer.MAX_VALUE);
        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);
        View banner = main.findViewById(R.id.llUpdate);
        assertEquals(View.VISIBLE, banner.getVisibility());

        main.findViewById(R.id.btnUpdate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The expected store link is built from the running package name, so it matches whatever
        // package the test runs as.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        main.findViewById(R.id.imgCloseUpdateOption).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Checks that the dismissal is remembered in settings, not only that the view is hidden.
        assertFalse(AppSettings.shouldShowUpdatePrompt(main));
    }

    /**
     * Taps the alert's close icon, takes the newest dialog as an AlertDialog, and clicks the list
     * item at the given position; it relies on that tap opening a list dialog.
     */
    private static void chooseSafetyAlertItem(MainActivityVersion4 main, int item) {
        main.findViewById(R.id.imgClose).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        shadowOf(items).performItemClick(item);
    }
}
