/*
 * Robolectric tests of the old main screen's nearest-stops tab. Each test serves the London and
 * stop data and opens the main screen at a fixed device position, then waits for the list to hold
 * three stops before acting. The first test checks the order and the map markers, then
 * long-presses the map to reload around another point. The second runs at a tablet screen size: it
 * taps a row, checks that arrivals replace the map in the side pane, and checks that back restores
 * the map.
 */
package com.pelrera.dortenex;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.models.CombinedStops;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.buslocation.map.BusLocationMapFragment;
import app.buslocation.map.NearestStopsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nearest tab lists the server's stops around the device, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class NearestStopsTest {

    @After
    public void tearDown() {
        // Runs after every test, so the server started by serve does not carry over into the next
        // test.
        StartSupport.stopServer();
    }

    /** The stops are marked on the map, and a long press loads the stops around that point. */
    @Test
    public void nearestStopsAreListedByDistanceAndALongPressLoadsTheStopsAroundThatPoint() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);

        NearestStopsFragment list = StartSupport.nearestList(main);
        // The order is only asserted once three names are present, because the list fills after
        // the screen has opened.
        StartSupport.waitUntil("the nearest stops", () -> StartSupport.busStopNames(list).size() == 3);
        assertEquals(Arrays.asList("Oxford Circus Station", "Tottenham Court Road Station", "Holborn Station"),
                StartSupport.busStopNames(list));
        GoogleMap map = StartSupport.map(main);
        // Markers are waited for separately from the list, since they appear on the map on their
        // own schedule.
        StartSupport.waitUntil("the stop markers", () -> NewLayoutSupport.hasMarker(map, "Oxford Circus Station"));

        // The test only waits until Holborn Station heads the list, not for an exact list, so
        // extra or reordered neighbours do not matter.
        map.performLongClick(new LatLng(51.5175, -0.1198));

        StartSupport.waitUntil("the stops around Holborn",
                () -> StartSupport.busStopNames(list).indexOf("Holborn Station") == 0);
        assertTrue(NewLayoutSupport.hasMarker(map, "Holborn Station"));
    }

    /** On a tablet, a tapped stop shows its arrivals in the side pane, and back puts the map there again. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void onATabletATappedStopShowsItsArrivalsInTheSidePane() throws Exception {
        // A schedule for route 25 is served so that the tapped stop has arrivals, because the wait
        // below needs at least one arrival row.
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS
                + ", 'schedule': [{'route': '25', 'run': 0, 'first': '00:00', 'last': '23:59', 'every': 8, 'stopMinutes': 3}]");
        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);
        NearestStopsFragment list = StartSupport.nearestList(main);
        StartSupport.waitUntil("the nearest stops", () -> StartSupport.busStopNames(list).size() == 3);

        ListView rows = list.requireView().findViewById(R.id.lv_location_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The row is found by its CombinedStops name rather than by position, and
            // performItemClick gets a null view with the index as both position and id.
            if ("Oxford Circus Station".equals(((CombinedStops) rows.getAdapter().getItem(i)).name)) rows.performItemClick(null, i, i);
        }
        StartSupport.waitUntil("the stop's arrivals in the side pane", () -> {
            // The arrivals list is looked up inside frame2 on every poll, because the fragment in
            // that pane gets replaced; a null view or adapter means it is not there yet.
            RecyclerView arrivals = main.findViewById(R.id.frame2).findViewById(R.id.elvList);
            return arrivals != null && arrivals.getAdapter() != null && arrivals.getAdapter().getItemCount() > 0;
        });
        // No activity may be started: at this width the stop opens in the pane rather than as a
        // new screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Back is sent through the OnBackPressedDispatcher, and frame2 must then hold a
        // BusLocationMapFragment again.
        main.getOnBackPressedDispatcher().onBackPressed();
        StartSupport.waitUntil("the map in the side pane again",
                () -> main.getSupportFragmentManager().findFragmentById(R.id.frame2) instanceof BusLocationMapFragment);
    }
}
