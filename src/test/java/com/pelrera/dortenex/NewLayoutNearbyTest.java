/*
 * Tests of the new layout's nearby tab, the fragment tagged "f0", and its map. The first test
 * checks the three served stops nearest first, their markers, and a reload after a long press. It
 * then stops the server and presses again, so the tab shows the cannot-connect message and the
 * try-again row while keeping the last three stops. The second test sets hide_map before opening
 * and checks that frame2 holds no fragment.
 */
package com.pelrera.dortenex;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** In the new layout: the launcher opens the tabbed main screen, whose nearby tab and map show the server's stops. */
@RunWith(RobolectricTestRunner.class)
public class NewLayoutNearbyTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    /** Nearest first; a long press loads the stops around that point; without an answer the last stops show as stale. */
    @Test
    public void nearbyTabAndMapShowTheServersStopsAndALongPressReloadsAroundThePoint() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);

        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);

        // Page 0 is the nearby tab; busStopNames gives an empty list until that fragment and its
        // view exist, so the wait can begin before the tab is built.
        StartSupport.waitUntil("the nearby stops", () -> NewLayoutSupport.busStopNames(main, 0).size() == 3);
        assertEquals(Arrays.asList("Oxford Circus Station", "Tottenham Court Road Station", "Holborn Station"),
                NewLayoutSupport.busStopNames(main, 0));
        GoogleMap map = StartSupport.map(main);
        StartSupport.waitUntil("the stop markers", () -> NewLayoutSupport.hasMarker(map, "Oxford Circus Station"));

        map.performLongClick(new LatLng(51.5175, -0.1198));

        StartSupport.waitUntil("the stops around Holborn",
                () -> NewLayoutSupport.busStopNames(main, 0).indexOf("Holborn Station") == 0);
        assertTrue(NewLayoutSupport.hasMarker(map, "Holborn Station"));

        // The server is stopped before the second press, so that reload gets no answer.
        StartSupport.stopServer();
        // Calls onMapLongPress directly with true as its second argument, instead of going through
        // the map.
        main.onMapLongPress(new LatLng(51.60, -0.30), true);

        Fragment nearby = main.getSupportFragmentManager().findFragmentByTag("f0");
        TextView message = nearby.requireView().findViewById(R.id.txtOptionsMessage);
        StartSupport.waitUntil("the cannot-connect message",
                () -> main.getString(R.string.cannot_connect).contentEquals(message.getText()));
        // A failed reload leaves the previous three stops listed rather than clearing them.
        assertEquals(3, NewLayoutSupport.busStopNames(main, 0).size());
        assertEquals(View.VISIBLE, nearby.requireView().findViewById(R.id.llTryAgain).getVisibility());
    }

    @Test
    public void noMapIsMadeWhenTheMapIsHidden() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        // apply updates the in-memory preferences at once, so the screen opened next already reads
        // hide_map as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hide_map", true).apply();

        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);

        StartSupport.waitUntil("the nearby stops", () -> NewLayoutSupport.busStopNames(main, 0).size() == 3);
        // With the map hidden, frame2 holds no fragment at all.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frame2));
    }
}
