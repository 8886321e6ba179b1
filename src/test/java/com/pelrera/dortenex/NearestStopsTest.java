package com.pelrera.dortenex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.buslocation.map.NearestStopsFragment;

import static org.junit.Assert.assertEquals;

/** J8: the nearest tab lists the server's stops around the device, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class NearestStopsTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void nearestStopsAreListedByDistance() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);

        NearestStopsFragment list = StartSupport.nearestList(main);
        StartSupport.waitUntil("the nearest stops", () -> StartSupport.busStopNames(list).size() == 3);
        assertEquals(Arrays.asList("Oxford Circus Station", "Tottenham Court Road Station", "Holborn Station"),
                StartSupport.busStopNames(list));
    }
}
