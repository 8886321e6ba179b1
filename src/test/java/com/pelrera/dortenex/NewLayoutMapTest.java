package com.pelrera.dortenex;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** J9 in the new layout: the map marks the nearby stops, and a long press loads the stops around that point. */
@RunWith(RobolectricTestRunner.class)
public class NewLayoutMapTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void mapMarksTheStopsAndLongPressReloadsAroundThePoint() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);
        StartSupport.waitUntil("the nearby stops", () -> NewLayoutSupport.busStopNames(main, 0).size() == 3);
        GoogleMap map = StartSupport.map(main);
        StartSupport.waitUntil("the stop markers", () -> NewLayoutSupport.hasMarker(map, "Oxford Circus Station"));

        map.performLongClick(new LatLng(51.5175, -0.1198));

        StartSupport.waitUntil("the stops around Holborn",
                () -> NewLayoutSupport.busStopNames(main, 0).indexOf("Holborn Station") == 0);
        assertTrue(NewLayoutSupport.hasMarker(map, "Holborn Station"));
    }
}
