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

import java.util.concurrent.TimeUnit;

import app.dortenex.AppSettings;
import app.dortenex.RatingReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("dfp_ad_id", "unit-1").apply();
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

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

    @Test
    public void consentAskedAtStartIsStoredAndReadBack() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        StartSupport.openMainScreen(51.5153, -0.1417);
        StartSupport.waitUntil("the consent answer", () ->
                UserMessagingPlatform.getConsentInformation(app()).getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED);
    }

    @Test
    public void personalisedAdsSwitchedOffIsSavedAsNonPersonalised() throws Exception {
        StartSupport.freshDatabase();
        PersonaliseAdsActivity screen = org.robolectric.Robolectric.buildActivity(PersonaliseAdsActivity.class).setup().get();
        StartSupport.waitUntil("the vendors", () -> screen.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        com.google.ads.consent.ConsentInformation.getInstance(app())
                .setConsentStatus(com.google.ads.consent.ConsentStatus.PERSONALIZED);
        androidx.appcompat.widget.SwitchCompat personalised = screen.findViewById(R.id.swGoogleAdMob);
        if (personalised.isChecked()) {
            screen.findViewById(R.id.llGoogleAdMob).performClick();
        }
        screen.findViewById(R.id.imgSave).performClick();
        StartSupport.waitUntil("the screen to close", screen::isFinishing);
        assertEquals(com.google.ads.consent.ConsentStatus.NON_PERSONALIZED,
                com.google.ads.consent.ConsentInformation.getInstance(app()).getConsentStatus());
    }

    @Test
    public void ratingPromptComesAfterTenVisitsOverThreeDaysAndOnlyThen() {
        RatingReminder.Callback callback = new RatingReminder.Callback() {
            @Override
            public void onPositive() {
            }

            @Override
            public void onNegative() {
            }
        };
        RatingReminder reminder = null;
        for (int i = 0; i < 10; i++) {
            reminder = RatingReminder.create(app(), callback);
        }
        assertFalse(reminder.shouldShow());
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("rating_first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).apply();
        assertTrue(reminder.shouldShow());
        reminder.getPrompt();
        assertFalse(RatingReminder.create(app(), callback).shouldShow());
    }
}
