/*
 * Opens the cycle docks screen from its launcher with the device at a chosen point and checks
 * which docks the nearest and favourites pages list, with bike and space counts and map markers.
 * openCycles hands DOCKS to StartSupport.openFromLauncher, page picks a SantanderCyclesFragment by
 * tab position, and names and rows read back its docks and its list view. Each test waits on the
 * screen's asynchronous loads through StartSupport.waitUntil, and tearDown stops the server after
 * every test.
 */
package com.pelrera.dortenex;


import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.buslocation.map.SantanderCyclesFragment;
import app.dortenex.AppSettings;
import app.launchers.SantanderCyclesLauncher;
import com.pelrera.dortenex.models.SantanderCycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cycle docks near me, by name and among favourites, with their bikes and spaces. */
@RunWith(RobolectricTestRunner.class)
public class CycleDocksTest {
    /**
     * Four docks, in each of which bikes plus empty equals docks: 7 + 12 = 19, 3 + 20 = 23, 0 + 15
     * = 15 and 9 + 2 = 11.
     */
    static final String DOCKS = "'docks': ["
            + "{'id': 'BikePoints_1', 'name': 'Great Marlborough Street, Soho', 'lat': 51.514, 'lon': -0.1395, 'bikes': 7, 'empty': 12, 'docks': 19},"
            + "{'id': 'BikePoints_2', 'name': 'Broadwick Street, Soho', 'lat': 51.5136, 'lon': -0.1362, 'bikes': 3, 'empty': 20, 'docks': 23},"
            + "{'id': 'BikePoints_3', 'name': 'Holborn Circus, Holborn', 'lat': 51.5179, 'lon': -0.1063, 'bikes': 0, 'empty': 15, 'docks': 15},"
            + "{'id': 'BikePoints_4', 'name': 'Trafalgar Square, Charing Cross', 'lat': 51.5077, 'lon': -0.128, 'bikes': 9, 'empty': 2, 'docks': 11}]";

    @After
    public void tearDown() {
        // JUnit runs this after every test, so no server outlives the test that started it.
        StartSupport.stopServer();
    }

    /** The cycles screen that the launcher opens from the main screen, with the device at the point. */
    static FragmentActivity openCycles(double lat, double lng) throws Exception {
        // Both cycles activity classes are passed, and the launcher's choice among them is started
        // with the device at lat, lng.
        return StartSupport.openFromLauncher(DOCKS, SantanderCyclesLauncher::openSantanderCycles,
                SantanderCyclesActivity.class, SantanderCyclesActivityV2.class, lat, lng);
    }

    static SantanderCyclesFragment page(FragmentActivity activity, int position) {
        // Position 0 is the nearest page and 1 the favourites page.
        return StartSupport.page(activity, SantanderCyclesFragment.class, position);
    }

    static List<String> names(SantanderCyclesFragment page) {
        List<String> names = new ArrayList<>();
        // Names come from the page's loaded docks, not from its views, so they are in load order.
        for (SantanderCycle cycle : page.getCycles()) {
            names.add(cycle.commonName);
        }
        return names;
    }

    static RecyclerView rows(SantanderCyclesFragment page) {
        return page.requireView().findViewById(R.id.rvSantander);
    }

    @Test
    public void docksNearMeShowTheirBikesAndSpacesOnTheListAndTheMapAndOneIsFoundByName() throws Exception {
        // The device stands among the two Soho docks; the Holborn and Trafalgar Square docks lie
        // farther off.
        FragmentActivity cycles = openCycles(51.5139, -0.1385);
        SantanderCyclesFragment nearest = page(cycles, 0);
        // Exactly the two Soho docks are expected, so the wait ends on that count.
        StartSupport.waitUntil("the docks near me", () -> names(nearest).size() == 2);

        assertEquals(List.of("Great Marlborough Street, Soho", "Broadwick Street, Soho"), names(nearest));
        // The first dock's bikes, 7, show in the list as "7 Bikes".
        StartSupport.waitUntil("the first row", () -> StartSupport.shows(rows(nearest), "7 Bikes"));
        // Its empty docks, 12, show as "12 Spaces".
        assertTrue(StartSupport.shows(rows(nearest), "12 Spaces"));
        // Each listed dock must also have a map marker; other markers may exist too.
        StartSupport.waitUntil("the markers", () -> StartSupport.markerTitles(cycles, R.id.map_dortenex).containsAll(names(nearest)));

        // A name of two letters is not searched.
        StartSupport.search(cycles, "Ho");
        StartSupport.waitUntil("the hint", () -> StartSupport.shows(cycles.getWindow().getDecorView(),
                cycles.getString(R.string.santander_stop_name_length)));
        // The list is left as it was when the name is too short.
        assertEquals(List.of("Great Marlborough Street, Soho", "Broadwick Street, Soho"), names(nearest));

        StartSupport.search(cycles, "Holborn");
        // Only dock 3 has Holborn in its name.
        StartSupport.waitUntil("the dock found", () -> names(nearest).equals(List.of("Holborn Circus, Holborn")));
    }

    @Test
    public void favouriteDockIsListedWithTheBikesAndSpacesOfThePlace() throws Exception {
        FragmentActivity cycles = openCycles(51.5139, -0.1385);
        SantanderCyclesFragment nearest = page(cycles, 0);
        StartSupport.waitUntil("the first row", () -> StartSupport.shows(rows(nearest), "Great Marlborough Street, Soho"));
        RecyclerView list = rows(nearest);
        // Taps the favourite star on the first row, the Great Marlborough Street dock.
        list.getChildAt(0).findViewById(R.id.imgFav).performClick();

        ((SantanderCyclesActivity) cycles).selectTab(1);

        SantanderCyclesFragment favourites = page(cycles, 1);
        // The favourite shows with the same 7 bikes as in the nearest list.
        StartSupport.waitUntil("the favourite with its bikes", () -> StartSupport.shows(rows(favourites), "7 Bikes"));
        assertEquals(List.of("Great Marlborough Street, Soho"), names(favourites));
    }

    @Test
    public void newLayoutLoadsTheDocksAroundALongPress() throws Exception {
        // The layout setting is stored before the screen opens, so the new layout is in use from
        // the start.
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        FragmentActivity cycles = openCycles(51.5139, -0.1385);
        SantanderCyclesFragment nearest = page(cycles, 0);
        StartSupport.waitUntil("the docks near me", () -> names(nearest).size() == 2);

        SupportMapFragment mapView = (SupportMapFragment) cycles.getSupportFragmentManager().findFragmentById(R.id.map_dortenex);
        // The press lands beside the Trafalgar Square dock at 51.5077, -0.128.
        mapView.getMapAsync(map -> map.performLongClick(new LatLng(51.5078, -0.1282)));

        // The nearest page then holds only the docks around the press, which is that one dock.
        StartSupport.waitUntil("the docks at the press", () -> names(nearest).equals(List.of("Trafalgar Square, Charing Cross")));
    }

    @Test
    public void farFromAnyDockTheDocksOfCentralLondonAreShown() throws Exception {
        // The point lies well west of all four docks.
        FragmentActivity cycles = openCycles(51.60, -0.45);
        SantanderCyclesFragment nearest = page(cycles, 0);

        // Far from every dock, the page lists only the Trafalgar Square dock.
        StartSupport.waitUntil("the docks of the centre", () -> names(nearest).equals(List.of("Trafalgar Square, Charing Cross")));
    }
}
