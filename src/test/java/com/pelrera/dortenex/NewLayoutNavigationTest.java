/*
 * Walks the new layout's header buttons and bottom navigation in one test. Buttons and items that
 * open another screen are checked by the class name of the next started activity: clicked handles
 * header buttons and opened handles menu items. My routes and bus stops instead switch fragments
 * inside the screen, seen in frContainer and under the tags "1" and "2". The in-place items are
 * checked before status, journey planner and more, and each getNextStartedActivity call takes its
 * intent off Robolectric's queue.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.buslocation.map.MyBusesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The header buttons and bottom navigation of the new layout: search and the tube map; my routes and the stops tabs in place, status, journey planner and more as their screens. */
@RunWith(RobolectricTestRunner.class)
public class NewLayoutNavigationTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void eachButtonAndItemOpensItsScreenOrTab() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5153, -0.1417);
        BottomNavigationView nav = main.findViewById(R.id.bottomView);
        // Header buttons are checked first, while the stops tabs are showing.
        assertEquals(SearchActivity.class.getName(), clicked(main, R.id.ivSearch));
        assertEquals(TubeRailMapActivity.class.getName(), clicked(main, R.id.ivTflMap));

        nav.setSelectedItemId(R.id.menuMyRoutes);
        // Waits both for a MyBusesFragment in frContainer and for the tag "2" fragment to be
        // visible, since the switch does not happen at once.
        StartSupport.waitUntil("my routes", () -> main.getSupportFragmentManager().findFragmentById(R.id.frContainer) instanceof MyBusesFragment
                && main.getSupportFragmentManager().findFragmentByTag("2").isVisible());
        // My routes takes the stops tabs' place and keeps search, not the tube map.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("1").isHidden());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivSearch).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivTflMap).getVisibility());
        // Switching back hides tag "2" and shows tag "1" again, rather than removing either
        // fragment.
        nav.setSelectedItemId(R.id.menuBusStops);
        StartSupport.waitUntil("the stops tabs again", () -> main.getSupportFragmentManager().findFragmentByTag("2").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("1").isVisible());

        assertEquals(StatusUpdateActivity.class.getName(), opened(main, nav, R.id.menuStatus));
        assertEquals(JourneyPlannerActivityV3.class.getName(), opened(main, nav, R.id.menuJourneyPlanner));
        assertEquals(MoreActivityVersion2.class.getName(), opened(main, nav, R.id.menuMore));
    }

    /**
     * Clicks a view and returns the class of the activity it started; if nothing was started,
     * getNextStartedActivity returns null and this throws.
     */
    private static String clicked(MainActivityVersion4 main, int button) {
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * setSelectedItemId runs the item's selection listener as a tap would, and the intent started
     * by that item is read off the queue.
     */
    private static String opened(MainActivityVersion4 main, BottomNavigationView nav, int item) {
        nav.setSelectedItemId(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}
