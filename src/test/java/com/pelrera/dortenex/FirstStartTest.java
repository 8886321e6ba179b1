/*
 * Serves a regions list holding Dublin and the London entry from StartSupport, and turns location
 * off. The splash screen must then hand over to the region choice. That screen is built from the
 * splash's own intent, its list is awaited until it shows two rows, and the first row is clicked.
 * Finally the test checks that Dublin was saved, that the main screen was started, and that the
 * region screen finishes; the server is stopped after the test.
 */
package com.pelrera.dortenex;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first start, with no region chosen and location off, lands on the region choice; picking a region saves it and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void firstStartShowsTheRegionsFromTheServerAndPickingOneOpensTheMainScreen() throws Exception {
        // Taking LONDON from its first '{' drops whatever precedes that brace, so London's region
        // object is appended as the second entry of the array after Dublin.
        StartSupport.serve("'regions': [{'r': 'Dublin', 'minlt': 53.2, 'maxlt': 53.5, 'minlg': -6.5, 'maxlg': -6.0,"
                + " 'a': [{'src': 'db', 'a': 'db', 'an': 'Dublin Bus'}]}, " + StartSupport.LONDON.substring(StartSupport.LONDON.indexOf('{')));
        StartSupport.locationOff();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = StartSupport.startedBy(splash);
        assertEquals(AllRegionsActivity.class.getName(), next.getComponent().getClassName());

        AllRegionsActivity regions = Robolectric.buildActivity(AllRegionsActivity.class, next).setup().get();
        RecyclerView list = regions.findViewById(R.id.rvRegions);
        // Waiting for exactly two rows with London among them means both entries are bound.
        // Clicking child 0 relies on Dublin being first, which the saved-region assertion below
        // confirms.
        StartSupport.waitUntil("the regions", () -> StartSupport.shows(list, "London") && list.getChildCount() == 2);
        list.getChildAt(0).performClick();

        assertEquals("Dublin", AppSettings.getSelectedRegion(regions).r);
        assertEquals(MainActivityVersion3.class.getName(), StartSupport.startedBy(regions).getComponent().getClassName());
        assertTrue(regions.isFinishing());
    }
}
