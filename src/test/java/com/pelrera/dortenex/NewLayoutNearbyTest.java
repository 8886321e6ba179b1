package com.pelrera.dortenex;

import android.widget.ListView;

import com.pelrera.dortenex.models.CombinedStops;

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

    /** A tube station in the nearby list opens its times (MapRefreshListener passes the tap to the name this host implements). */
    @Test
    public void aNearbyTubeStationOpensItsTimes() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);
        StartSupport.waitUntil("the nearby stops", () -> NewLayoutSupport.busStopNames(main, 0).size() == 3);
        ListView rows = main.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.lv_location_list);
        int tube = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((CombinedStops) rows.getAdapter().getItem(i)).stopType != CombinedStops.CombineStopType.BUS_STOP) tube = i;
        }
        rows.performItemClick(null, tube, tube);
        StartSupport.waitUntil("the tube times", () ->
                main.getSupportFragmentManager().findFragmentByTag("bus_stop_fragment") instanceof app.buslocation.map.TubeTimesFragment);
    }
}
