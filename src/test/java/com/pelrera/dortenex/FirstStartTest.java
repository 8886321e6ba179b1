package com.pelrera.dortenex;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** J1: the first start, with no region chosen and location off, lands on the region choice. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void firstStartShowsTheRegionsFromTheServer() throws Exception {
        StartSupport.serve(StartSupport.LONDON);
        StartSupport.locationOff();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = StartSupport.startedBy(splash);
        assertEquals(AllRegionsActivity.class.getName(), next.getComponent().getClassName());

        AllRegionsActivity regions = Robolectric.buildActivity(AllRegionsActivity.class, next).setup().get();
        RecyclerView list = regions.findViewById(R.id.rvRegions);
        StartSupport.waitUntil("the regions", () -> StartSupport.shows(list, "London"));
    }
}
