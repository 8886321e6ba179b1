package com.pelrera.dortenex;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;

/** J63, J64, J67: the banner slot, the consent flow and the rating prompt on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndConsentTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void bannerSlotIsRequestedAndHiddenWhenNothingFills() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS + ", 'remoteConfig': {'dfp_adunit_id': 'unit-1'}");
        StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the remote config", () ->
                "unit-1".equals(PreferenceManager.getDefaultSharedPreferences(app()).getString("dfp_ad_id", "")));

        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the nearest stops", () -> !StartSupport.busStopNames(StartSupport.nearestList(main)).isEmpty());

        FrameLayout slot = main.findViewById(R.id.flAdView);
        assertEquals(1, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void premiumUserGetsNoBanner() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("dfp_ad_id", "unit-1").apply();
        AppSettings.setPremium(app(), true);
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the nearest stops", () -> !StartSupport.busStopNames(StartSupport.nearestList(main)).isEmpty());

        assertEquals(0, ((FrameLayout) main.findViewById(R.id.flAdView)).getChildCount());
    }

    /** J64: consent asked at start is stored; J67: once the rating prompt was answered yes, the next main screen asks for the in-app review, once. */
    @Test
    public void consentAskedAtStartAndAYesToTheRatingPromptLeadsToOneInAppReview() throws Exception {
        AppSettings.markRatingShown(app());
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the consent answer", () ->
                UserMessagingPlatform.getConsentInformation(app()).getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED);
        StartSupport.waitUntil("the review", () -> !AppSettings.shouldRequestReview(app()));
    }
}
