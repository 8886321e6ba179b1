/*
 * Opens the route screen the way the route search does and checks the stops it shows for the data
 * in ROUTE. routeIntent lets BusRouteLauncher run from a bare Activity and captures the Intent it
 * starts, and openRoute builds BusRouteActivity from that Intent. listed reads the stop names back
 * through the list's adapter. Each test serves ROUTE before it opens a route, and tearDown stops
 * the server after every test.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.launchers.BusRouteLauncher;

import static com.pelrera.dortenex.StartSupport.serve;
import static com.pelrera.dortenex.StartSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A bus route (old layout) as the route search opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BusRouteTest {
    /** Route 25 there and back over three stops. */
    static final String ROUTE = "'stops': ["
            + "{'id': '490000077E', 'code': '47847', 'name': 'Oxford Circus Station', 'lat': 51.5152, 'lon': -0.1418, 'bearing': 'E', 'indicator': 'OE', 'towards': 'Holborn'},"
            + "{'id': '490000235Z', 'code': '73430', 'name': 'Tottenham Court Road Station', 'lat': 51.5163, 'lon': -0.1305, 'bearing': 'E', 'indicator': 'H', 'towards': 'Holborn'},"
            + "{'id': '490000173RB', 'code': '52003', 'name': 'Holborn Station', 'lat': 51.5174, 'lon': -0.1200, 'bearing': 'W', 'indicator': 'B', 'towards': 'Oxford Circus'}],"
            + " 'routes': [{'id': '25', 'name': '25', 'mode': 'bus', 'colour': 'd30a2e', 'textColour': 'ffffff', 'runs': ["
            + "{'direction': 'outbound', 'startn': 'Oxford Circus', 'destn': 'Holborn', 'stops': ['490000077E', '490000235Z', '490000173RB']},"
            + "{'direction': 'inbound', 'startn': 'Holborn', 'destn': 'Oxford Circus', 'stops': ['490000173RB', '490000235Z', '490000077E']}]}],"
            + " 'schedule': [{'route': '25', 'run': 0, 'first': '00:00', 'last': '23:59', 'every': 6, 'stopMinutes': 3, 'vehicles': ['LX11AAA', 'LX11AAB']}]";
    /**
     * Stop names of the outbound run in its order, which both the list and the map markers must
     * match; the inbound run expects this list reversed.
     */
    static final List<String> EASTWARDS = Arrays.asList("Oxford Circus Station", "Tottenham Court Road Station", "Holborn Station");

    @After
    public void tearDown() {
        // JUnit runs this after each test, failing ones included, so a server left by one test
        // cannot answer the next.
        StartSupport.stopServer();
    }

    /** The Intent that SearchActivity starts for a chosen route. */
    private static Intent routeIntent(String route) {
        // Any plain Activity can act as the caller, since only the Intent it is asked to start is
        // used.
        Activity search = Robolectric.setupActivity(Activity.class);
        BusRouteLauncher.openBusRoute(search, route, route, route, "tfl");
        // Robolectric records the started Intent rather than launching it; this returns that
        // Intent, or null if the launcher started nothing.
        return shadowOf(search).getNextStartedActivity();
    }

    private static BusRouteActivity openRoute(String route) {
        // setup() runs the lifecycle through resume, so the screen has begun loading its route by
        // the time it is returned.
        return Robolectric.buildActivity(BusRouteActivity.class, routeIntent(route)).setup().get();
    }

    private static List<String> listed(BusRouteActivity screen) {
        ListView list = screen.findViewById(R.id.lv_bus_route);
        List<String> names = new ArrayList<>();
        // Each row view is built afresh from the adapter rather than read from the ListView's
        // children, so rows count even before the list is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id._location)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsTheStopsOfEachDirectionInOrderOnTheListAndTheMap() throws Exception {
        serve(ROUTE);
        BusRouteActivity screen = openRoute("25");
        // The stops arrive asynchronously, so the order is compared only once all three rows
        // exist.
        waitUntil("the route's stops", () -> listed(screen).size() == 3);
        assertEquals(EASTWARDS, listed(screen));
        assertEquals(EASTWARDS, StartSupport.markerTitles(screen, R.id.map_dortenex));
        // The header joins the chosen run's start and destination with " - ".
        assertEquals("Oxford Circus - Holborn", ((TextView) screen.findViewById(R.id.txtRoute)).getText().toString());

        // Opening the options and laying out the RecyclerView creates one child per run in ROUTE,
        // so child 1 is the inbound run.
        screen.findViewById(R.id.llChangeRoute).performClick();
        RecyclerView runs = screen.findViewById(R.id.rvRoutes);
        StartSupport.layout(runs);
        assertEquals(2, runs.getChildCount());
        runs.getChildAt(1).performClick();
        List<String> westwards = new ArrayList<>(EASTWARDS);
        Collections.reverse(westwards);
        // Picking a run refills the list at once in that run's stop order.
        assertEquals(westwards, listed(screen));
        assertEquals("Holborn - Oxford Circus", ((TextView) screen.findViewById(R.id.txtRoute)).getText().toString());
        // The markers change later than the list, hence the wait before comparing them.
        waitUntil("the other direction on the map", () -> StartSupport.markerTitles(screen, R.id.map_dortenex).equals(westwards));
        // Choosing a run closes the options panel again.
        assertEquals(View.GONE, screen.findViewById(R.id.llRouteOptions).getVisibility());
    }

    @Test
    public void saysNotFoundForARouteTheServerDoesNotKnow() throws Exception {
        serve(ROUTE);
        // ROUTE has no route with id 999.
        BusRouteActivity screen = openRoute("999");
        // Any toast ends the wait; the next line checks that it is the not-found text.
        waitUntil("the not-found message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.search_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, listed(screen).size());
    }
}
