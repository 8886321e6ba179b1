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

/** J13: when a newer version is out, the main screen's banner leads to the store page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBannerTest {

    /** Background tasks of a test finish within it. */
    @After
    public void settle() {
        StartSupport.settle();
    }

    @Test
    public void updateBannerOpensTheStorePage() {
        AppSettings.saveLatestAndroidVersion(RuntimeEnvironment.getApplication(), Integer.MAX_VALUE);
        StartSupport.locationOff();

        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.llUpdate).getVisibility());
        main.findViewById(R.id.btnUpdate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.pelrera.dortenex", store.getDataString());
    }
}
