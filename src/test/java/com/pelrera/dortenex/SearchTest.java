/*
 * Robolectric tests that drive SearchActivity against the replacement server, which serves the
 * London region, the shared stops and routes, and one place. Each test types into the search box
 * and polls until the expected rows appear in the result lists. It then clicks a row and checks
 * which screen was started, or what result was handed back. setUp serves the data and stores the
 * region before every test. tearDown stops the server so that no late result reaches the next
 * test.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.pelrera.dortenex.models.MyAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching stops, stations, bus routes and places on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        // The single place's title contains "Oxford", so the query used below matches it alongside
        // the stops.
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS
                + ", 'places': [{'title': 'Oxford Street', 'category': 'street', 'vicinity': 'London W1', 'lat': 51.5150, 'lon': -0.1420}]");
        // The region is stored before any activity is built, so each screen starts with London
        // already chosen.
        StartSupport.chooseLondon();
    }

    @After
    public void tearDown() {
        // stopServer also calls settle, which waits for the app's task pools and idles the main
        // looper.
        StartSupport.stopServer();
    }

    private static SearchActivity typeQuery(String query) {
        // setup() runs the activity up to resumed, so the views exist before the text is set;
        // results arrive asynchronously, which is why callers wait afterwards.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.editSearch)).setText(query);
        return search;
    }

    private static void waitForRow(SearchActivity search, int list, String text) {
        // waitUntil advances the main looper 100 ms per turn for up to 20 s, then fails naming the
        // text. shows needs a visible TextView whose whole text is equal, so "Oxford Circus
        // Station" does not match "Oxford Circus Underground Station".
        StartSupport.waitUntil(text, () -> StartSupport.shows(search.findViewById(list), text));
    }

    @Test
    public void queryListsMatchingStopsStationsAndPlacesAndOpensTheStop() {
        SearchActivity search = typeQuery("Oxford");
        waitForRow(search, R.id.listBusStops, "Oxford Circus Station");
        waitForRow(search, R.id.listStops, "Oxford Circus Underground Station");
        waitForRow(search, R.id.listPlaces, "Oxford Street");
        // Holborn Station comes from the same served stops but its name lacks "Oxford", so the
        // bus-stop list must filter it out.
        assertFalse(StartSupport.shows(search.findViewById(R.id.listBusStops), "Holborn Station"));

        ListView stops = search.findViewById(R.id.listBusStops);
        // Row 0 exists as a child only because waitForRow already found it shown.
        stops.performItemClick(stops.getChildAt(0), 0, 0);
        Intent next = StartSupport.startedBy(search);
        assertEquals(BusStopActivity.class.getName(), next.getComponent().getClassName());
        // Opening the stop also closes the search screen.
        assertTrue(search.isFinishing());
    }

    @Test
    public void routeNumberListsTheRouteAndOpensIt() {
        // Two characters search only from the keyboard's search key.
        SearchActivity search = typeQuery("25");
        ((EditText) search.findViewById(R.id.editSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Route 25's served name is "25", which is the row text matched here.
        waitForRow(search, R.id.listBusRoutes, "25");

        ListView routes = search.findViewById(R.id.listBusRoutes);
        routes.performItemClick(routes.getChildAt(0), 0, 0);
        Intent next = StartSupport.startedBy(search);
        assertEquals(BusRouteActivity.class.getName(), next.getComponent().getClassName());
    }

    /** In the new layout the chosen place goes back to the main screen instead of a new screen. */
    @Test
    public void newLayoutReturnsTheChosenPlace() {
        // The flag is stored before the activity is built, so the screen is created with the new
        // layout on.
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        SearchActivity search = typeQuery("Oxford");
        waitForRow(search, R.id.listPlaces, "Oxford Street");

        ListView places = search.findViewById(R.id.listPlaces);
        places.performItemClick(places.getChildAt(0), 0, 0);
        // No activity is started here, so the outcome is read from the activity's result instead
        // of through startedBy.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("search_type_place", result.getStringExtra("search_type"));
        assertEquals("Oxford Street", ((MyAddress) result.getParcelableExtra("my_address")).addressLine);
    }

    /** Before the device has a location, My Location still waits for one after a search; the city centre the places are searched near is not returned. */
    @Test
    public void myLocationWaitsForAFixAfterASearch() {
        SearchActivity search = typeQuery("Oxford");
        waitForRow(search, R.id.listPlaces, "Oxford Street");

        // locationOn and moveTo are never called in this test, so the device has no fix when the
        // button is pressed.
        search.findViewById(R.id.btnMyLocation).performClick();
        assertFalse(search.isFinishing());
    }

    /** With dark mode on, the screen's views are drawn in the search screen's dark colours. */
    @Test
    @Config(qualifiers = "night")
    public void darkModeColoursTheViews() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The tint is read for the enabled state, with 0 as the fallback when the tint list has no
        // colour for that state.
        assertEquals(ContextCompat.getColor(search, R.color.colorPrimaryDarkGray), search.findViewById(R.id.btnMyLocation)
                .getBackgroundTintList().getColorForState(new int[]{android.R.attr.state_enabled}, 0));
    }
}
