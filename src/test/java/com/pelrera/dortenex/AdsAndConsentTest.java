/*
 * Opens the main screen and a stop screen against StartSupport's replacement server and checks the
 * banner and box ad slots, the premium case with no banner, and the consent and rating flow. Each
 * test serves its own answer and uses StartSupport.waitUntil to wait for asynchronous state such
 * as stored remote config, nearest stops or consent status. The server is stopped after every
 * test.
 */
package com.pelrera.dortenex;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.ump.ConsentInformation;
import com.pelrera.dortenex.models.WFData;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The banner slot, the consent flow and the rating prompt on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndConsentTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A stop screen opened from the main screen requests its box ad too, and stays open when nothing fills. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bannerSlotIsRequestedAndHiddenWhenNothingFills() throws Exception {
        // The served remote config names ad unit unit-1 and one MPU_BANNER provider entry for it.
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS + ", 'remoteConfig': {'dfp_adunit_id': 'unit-1',"
                + " 'ad_wf': {'MPU_BANNER': [{'adu': 'unit-1', 'bn': 0}]}}");
        // The first main screen fetches the remote config; the wait below holds until its ad id
        // and MPU_BANNER providers are stored.
        StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the remote config", () ->
                "unit-1".equals(PreferenceManager.getDefaultSharedPreferences(app()).getString("dfp_ad_id", ""))
                        && !AppSettings.getAdProviders(app(), WFData.WFDataType.MPU_BANNER).isEmpty());

        // A second main screen then starts with that config already stored.
        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the nearest stops", () -> !StartSupport.busStopNames(StartSupport.nearestList(main)).isEmpty());

        FrameLayout slot = main.findViewById(R.id.flAdView);
        // The banner slot holds one ad view but stays GONE because nothing fills it.
        assertEquals(1, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());

        ListView rows = StartSupport.nearestList(main).requireView().findViewById(R.id.lv_location_list);
        // Tapping the first nearest stop starts the stop screen, which is built here from the
        // intent the main screen started.
        rows.performItemClick(null, 0, 0);
        BusStopActivity stop = Robolectric.buildActivity(BusStopActivity.class, StartSupport.startedBy(main)).setup().get();
        FrameLayout box = stop.findViewById(R.id.flAd300x250);
        // The stop screen's box gets an AdManagerAdView and is then hidden when no ad fills, while
        // the screen keeps running.
        StartSupport.waitUntil("the stop's ad request", () -> box.getChildCount() == 1 && box.getChildAt(0) instanceof AdManagerAdView);
        StartSupport.waitUntil("the stop's box hidden", () -> box.getVisibility() == View.GONE);
        assertFalse(stop.isFinishing());
    }

    @Test
    public void premiumUserGetsNoBanner() throws Exception {
        // An ad unit id is stored first, so only the premium flag keeps the banner slot empty.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("dfp_ad_id", "unit-1").apply();
        AppSettings.setPremium(app(), true);
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the nearest stops", () -> !StartSupport.busStopNames(StartSupport.nearestList(main)).isEmpty());

        assertEquals(0, ((FrameLayout) main.findViewById(R.id.flAdView)).getChildCount());
    }

    /** Consent asked at start is stored; once the rating prompt was answered yes, the next main screen asks for the in-app review, once. */
    @Test
    public void consentAskedAtStartAndAYesToTheRatingPromptLeadsToOneInAppReview() throws Exception {
        // Marked before the main screen opens; after consent reaches OBTAINED the test waits for
        // shouldRequestReview to turn false.
        AppSettings.markRatingShown(app());
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the consent answer", () ->
                UserMessagingPlatform.getConsentInformation(app()).getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED);
        StartSupport.waitUntil("the review", () -> !AppSettings.shouldRequestReview(app()));
    }
}
