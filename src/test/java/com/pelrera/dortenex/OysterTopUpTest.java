/*
 * Tests of the Oyster top-up shops screen under both layouts. openShops serves the three shops in
 * SHOPS and turns location on. It then opens the old or the new screen depending on the new-layout
 * setting, and moves the device last. names reads the shop names from the expanList adapter. The
 * first test checks nearest-first order on the list and the markers, then tries an empty search,
 * an unmatched one and a matching one. The new-layout tests set the setting before calling
 * openShops so that it picks the V2 screen.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.pelrera.dortenex.models.OysterTopUpLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Oyster top-up shops near me, on the list and the map, and by search. */
@RunWith(RobolectricTestRunner.class)
public class OysterTopUpTest {
    static final String SHOPS = "'shops': ["
            + "{'id': '1', 'name': 'Holborn Food and Wine', 'address': '3 High Holborn', 'postcode': 'WC1V 6AA', 'lat': 51.5175, 'lon': -0.1195},"
            + "{'id': '2', 'name': 'Regent News', 'address': '12 Regent Street', 'postcode': 'W1B 5TA', 'lat': 51.5148, 'lon': -0.1412},"
            + "{'id': '3', 'name': 'Soho Newsagent', 'address': '5 Old Compton Street', 'postcode': 'W1D 5JE', 'lat': 51.5133, 'lon': -0.1318}]";
    /**
     * The order the list and the markers must show for the device position every test here uses;
     * it differs from the order of the shops in SHOPS.
     */
    static final List<String> NEAREST_FIRST = List.of("Regent News", "Soho Newsagent", "Holborn Food and Wine");

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    /** The top-up screen as the status screen's "Locations" link opens it, with the device at the point. */
    static FragmentActivity openShops(double lat, double lng) throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + SHOPS);
        StartSupport.locationOn();
        // The screen class is chosen at open time, so a test must switch the layout before calling
        // openShops.
        Class<? extends FragmentActivity> screen = AppSettings.isNewAppLayout(RuntimeEnvironment.getApplication())
                ? OysterTopupLocationsActivityV2.class : OysterTopupLocationsActivity.class;
        FragmentActivity activity = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        StartSupport.moveTo(lat, lng);
        return activity;
    }

    /**
     * Every adapter item is cast to OysterTopUpLocation; a new list is built on each call, so each
     * poll of a wait compares a fresh snapshot.
     */
    static List<String> names(Activity activity) {
        ListView rows = activity.findViewById(R.id.expanList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((OysterTopUpLocation) rows.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void shopsNearMeNearestFirstOnTheListAndTheMapAndBySearch() throws Exception {
        FragmentActivity shops = openShops(51.5150, -0.1410);

        StartSupport.waitUntil("the shops near me", () -> names(shops).equals(NEAREST_FIRST));
        // The map's marker titles must come in the same nearest-first order as the list.
        assertEquals(NEAREST_FIRST, StartSupport.markerTitles(shops, R.id.map_oyster_top_up_locations));

        // The search action is opened from the menu before any query is entered.
        shadowOf(shops).clickMenuItem(R.id.action_search);
        // An empty search asks for a name.
        StartSupport.search(shops, "");
        // An empty query only shows a toast asking for a name; the next line checks that the three
        // shops stay listed.
        assertEquals(shops.getString(R.string.val_oyster_search), ShadowToast.getTextOfLatestToast());
        assertEquals(NEAREST_FIRST, names(shops));

        StartSupport.search(shops, "Nowhere Lane");
        StartSupport.waitUntil("the message", () -> shops.getString(R.string.err_no_top_up_location_found).equals(ShadowToast.getTextOfLatestToast()));
        // A query with no match empties the list instead of keeping the earlier shops.
        assertEquals(List.of(), names(shops));

        StartSupport.search(shops, "Holborn");
        StartSupport.waitUntil("the shop found", () -> names(shops).equals(List.of("Holborn Food and Wine")));
        // A match narrows both the list and the markers to that one shop.
        assertEquals(List.of("Holborn Food and Wine"), StartSupport.markerTitles(shops, R.id.map_oyster_top_up_locations));
    }

    @Test
    public void newLayoutShowsTheShopsNearMeNearestFirst() throws Exception {
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        FragmentActivity shops = openShops(51.5150, -0.1410);

        StartSupport.waitUntil("the shops near me", () -> names(shops).equals(NEAREST_FIRST));
        assertEquals(NEAREST_FIRST, StartSupport.markerTitles(shops, R.id.map_oyster_top_up_locations));
    }

    @Test
    public void newLayoutWithTheMapHiddenTakesATapOnAShop() throws Exception {
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        // commit writes at once and returns only after storing, so hide_map is set before
        // openShops builds the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_map", true).commit();
        FragmentActivity shops = openShops(51.5150, -0.1410);

        StartSupport.waitUntil("the shops near me", () -> names(shops).equals(NEAREST_FIRST));
        ((ListView) shops.findViewById(R.id.expanList)).performItemClick(null, 0, 0);
        // With the map hidden, tapping the first row must leave the screen open; the click passes
        // a null view and uses 0 as both position and id.
        assertFalse(shops.isFinishing());
    }
}
