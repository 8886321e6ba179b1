package com.pelrera.dortenex;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: picking a region saves it and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RegionChoiceTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void pickingARegionOpensTheMainScreen() throws Exception {
        StartSupport.serve("'regions': [{'r': 'Dublin', 'minlt': 53.2, 'maxlt': 53.5, 'minlg': -6.5, 'maxlg': -6.0,"
                + " 'a': [{'src': 'db', 'a': 'db', 'an': 'Dublin Bus'}]}, {'r': 'London', 'minlt': 51.28, 'maxlt': 51.70, 'minlg': -0.51,"
                + " 'maxlg': 0.33, 'a': [{'src': 'tfl', 'a': 'tfl', 'an': 'Transport for London'}]}]");
        StartSupport.locationOff();

        AllRegionsActivity regions = Robolectric.buildActivity(AllRegionsActivity.class).setup().get();
        RecyclerView list = regions.findViewById(R.id.rvRegions);
        StartSupport.waitUntil("the regions", () -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();

        assertEquals("Dublin", AppSettings.getSelectedRegion(regions).r);
        assertEquals(MainActivityVersion3.class.getName(), StartSupport.startedBy(regions).getComponent().getClassName());
        assertTrue(regions.isFinishing());
    }
}
