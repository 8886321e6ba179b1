package com.pelrera.dortenex;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.buslocation.map.NearestStopsFragment;

import static org.junit.Assert.assertTrue;

/** J9: the stops are marked on the map, and a long press loads the stops around that point. */
@RunWith(RobolectricTestRunner.class)
public class MapLongPressTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void longPressLoadsTheStopsAroundThatPoint() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);
        NearestStopsFragment list = StartSupport.nearestList(main);
        StartSupport.waitUntil("the nearest stops", () -> StartSupport.busStopNames(list).size() == 3);
        GoogleMap map = StartSupport.map(main);
        StartSupport.waitUntil("the stop markers", () -> NewLayoutSupport.hasMarker(map, "Oxford Circus Station"));

        map.performLongClick(new LatLng(51.5175, -0.1198));

        StartSupport.waitUntil("the stops around Holborn",
                () -> StartSupport.busStopNames(list).indexOf("Holborn Station") == 0);
        assertTrue(NewLayoutSupport.hasMarker(map, "Holborn Station"));
    }
}
