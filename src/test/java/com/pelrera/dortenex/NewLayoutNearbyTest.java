package com.pelrera.dortenex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** J8 and J54 in the new layout: the launcher opens the tabbed main screen, whose nearby tab lists the server's stops. */
@RunWith(RobolectricTestRunner.class)
public class NewLayoutNearbyTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void nearbyTabListsTheServersStopsNearestFirst() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);

        StartSupport.waitUntil("the nearby stops", () -> NewLayoutSupport.busStopNames(main, 0).size() == 3);
        assertEquals(Arrays.asList("Oxford Circus Station", "Tottenham Court Road Station", "Holborn Station"),
                NewLayoutSupport.busStopNames(main, 0));
    }
}
