/*
 * Starts from an empty database with location off and opens the main screen. It then stores one
 * stop, built by holborn(), as a bus-stop favourite through StopHistoryStore and selects tab 1.
 * The fragment cached by the pager adapter at that same position is read, and the test waits until
 * its list holds exactly one stop before checking the stop's name.
 */
package com.pelrera.dortenex;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrera.dortenex.models.LocationInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.buslocation.map.NearestStopsFragment;
import app.db.StopHistoryStore;
import app.dortenex.StopType;
import app.ui.MainPagerAdapter2;

import static org.junit.Assert.assertEquals;

/** A stop kept as a favourite is listed on the Favourites tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteStopsTest {

    /** Background tasks of a test finish within it. */
    @After
    public void settle() {
        StartSupport.settle();
    }

    @Test
    public void favouritesTabListsTheSavedStop() throws Exception {
        StartSupport.freshDatabase();
        StartSupport.locationOff();
        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();
        // The favourite is written after the activity is already set up, so the list has to pick
        // it up later; the wait below gives it time to do so.
        new StopHistoryStore().addLocation(holborn(), StopType.BUS_STOP_FAV);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();

        ViewPager pager = main.findViewById(R.id.viewpager);
        // Position 1 must match the tab selected above. The casts fail if the pager uses another
        // adapter or caches another fragment type there.
        NearestStopsFragment favourites = (NearestStopsFragment) ((MainPagerAdapter2) pager.getAdapter()).getCachedFragment(1);
        // Waiting on the count first and comparing the names afterwards means a wrong name fails
        // with a clear difference rather than a timeout.
        StartSupport.waitUntil("the favourites", () -> StartSupport.busStopNames(favourites).size() == 1);
        assertEquals(Collections.singletonList("Holborn Station"), StartSupport.busStopNames(favourites));
    }

    /**
     * Every field is set as a string, including the coordinates, because that is how LocationInfo
     * holds them.
     */
    static LocationInfo holborn() {
        LocationInfo stop = new LocationInfo();
        stop.mLocation_id = "52003";
        stop.mNapTanId = "490000173RB";
        stop.mLocation_name = "Holborn Station";
        stop.mLatitude = "51.5174";
        stop.mLongitude = "-0.1200";
        stop.src = "tfl";
        return stop;
    }
}
