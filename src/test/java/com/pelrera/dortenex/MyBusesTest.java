/*
 * Stop data is provided by a rule around every test. A route is added by searching a stop in
 * AddMyBusesActivity and ticking route 25. The main screen is then opened on the My buses tab,
 * whose fragment is read from the pager adapter's cache at position 3. The tests check live times
 * and removal leaving the hint, that a filter keeps a group's collapsed state, and that times
 * arriving after the screen is paused leave the countdown stopped. The fixed screen qualifiers
 * keep the layout the same in every test.
 */
package com.pelrera.dortenex;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.views.ProgressWheel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.buslocation.map.MyBusesFragment;
import app.db.LocationTable;
import app.ui.MainPagerAdapter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My buses: a route added at a searched stop shows its live times on the My buses tab and can be removed, leaving the hint. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyBusesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * ExternalResource runs StartSupport's set-up before each test and its clean-up after it.
     */
    @Rule
    public final ExternalResource busStops = StartSupport.busStopData();

    /** AddMyBusesActivity as the add button opens it: search the stop, tick route 25. */
    static void addRoute25AtOxfordCircus() {
        addRoute25At("Oxford Circus");
    }

    static void addRoute25At(String stop) {
        Context context = RuntimeEnvironment.getApplication();
        // The activity is started with the reveal extras that the add button passes to it.
        Intent intent = new Intent(context, AddMyBusesActivity.class)
                .putExtra("EXTRA_CIRCULAR_REVEAL_X", 100).putExtra("EXTRA_CIRCULAR_REVEAL_Y", 100);
        AddMyBusesActivity add = Robolectric.buildActivity(AddMyBusesActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.editSearch)).setText(stop);
        add.findViewById(R.id.imgSearch).performClick();
        ListView stops = add.findViewById(R.id.listBusStops);
        StartSupport.waitUntil("stops found", () -> stops.getAdapter().getCount() > 0);
        // Only the first stop found is used, through a detached row built by the adapter. No save
        // step follows the tick, and the next test finds the route already stored, so ticking the
        // checkbox stores it.
        View row = stops.getAdapter().getView(0, null, stops);
        ViewGroup routes = row.findViewById(R.id.llMyBusesToAdd);
        for (int i = 0; i < routes.getChildCount(); i++) {
            if (StartSupport.shows(routes.getChildAt(i), "25")) {
                ((CheckBox) routes.getChildAt(i).findViewById(R.id.chkAddMyBus)).setChecked(true);
            }
        }
    }

    private static MyBusesFragment myBuses(MainActivityVersion3 main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The cast fails if position 3 holds another fragment type. The result may be null until
        // the pager has created that page, which openMyBuses waits out.
        return (MyBusesFragment) ((MainPagerAdapter2) pager.getAdapter()).getCachedFragment(3);
    }

    /** The main screen in London, opened on the My buses tab. */
    private ActivityController<MainActivityVersion3> openMyBuses() {
        StartSupport.chooseLondon();
        ActivityController<MainActivityVersion3> controller = Robolectric.buildActivity(MainActivityVersion3.class,
                new Intent(context, MainActivityVersion3.class).putExtra("open_my_buses_as_default", true)).setup();
        // Waits for both the fragment and its view, because requireView throws until the view
        // exists.
        StartSupport.waitUntil("the My buses tab", () -> myBuses(controller.get()) != null && myBuses(controller.get()).getView() != null);
        return controller;
    }

    @Test
    public void anAddedRouteShowsItsLiveTimesAndCanBeRemoved() {
        addRoute25AtOxfordCircus();
        ArrayList<MyRoutes> saved = new LocationTable().getAllRoutes();
        assertEquals(1, saved.size());

        MainActivityVersion3 main = openMyBuses().get();
        ExpandableListView list = myBuses(main).requireView().findViewById(R.id.elvYourBuses);
        StartSupport.waitUntil("live times", () -> list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) > 0);
        CombinedEventInfo first = (CombinedEventInfo) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals("25", first.mEventname);
        // The whole first arrival text must match, ignoring case: "Due", "3 min" and "12min" pass,
        // while "3 mins" fails.
        assertTrue(first.mArrDetailText.get(0), first.mArrDetailText.get(0).matches("(?i)due|\\d+ ?min"));

        // Edit mode is switched on first so that the child rows offer the delete button clicked
        // below.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit));
        // The child view is built fresh by the adapter, and its delete click must remove the route
        // from the table directly.
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        child.findViewById(R.id.imgDelete).performClick();
        assertTrue(new LocationTable().getAllRoutes().isEmpty());
        TextView hint = myBuses(main).requireView().findViewById(R.id.txtHintToAddMyBuses);
        StartSupport.waitUntil("the hint", () -> hint.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.no_my_buses_widget), hint.getText().toString());
    }

    @Test
    public void aFilterShowsEachGroupAsItsOwnRouteWasLeft() {
        addRoute25AtOxfordCircus();
        // A second, tube, group is inserted straight into the table as a live-times stop,
        // bypassing the add screen.
        new LocationTable().insertRow("940GZZLUOXC", "Oxford Circus Underground Station", "", "", "51.5154", "-0.1415", "", "", "Bakerloo", "Platform 1",
                "940GZZLUOXC", "", "tube", "Elephant & Castle", "OXC", "tfl", "tfl", CombinedStops.CombineStopType.LIVE_TIMES_STOP);
        MainActivityVersion3 main = openMyBuses().get();
        ExpandableListView list = myBuses(main).requireView().findViewById(R.id.elvYourBuses);
        StartSupport.waitUntil("both groups open", () -> list.getExpandableListAdapter().getGroupCount() == 2
                && list.isGroupExpanded(0) && list.isGroupExpanded(1));
        // Group 1 is collapsed by its indicator before filtering to tubes; the assertion below
        // expects the single remaining group still collapsed.
        list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.imgIndicator).performClick();
        myBuses(main).requireView().findViewById(R.id.llTubes).performClick();
        // Waits until the filter leaves one group and that group's times have loaded, so the
        // expansion state checked next is settled.
        StartSupport.waitUntil("the tube group", () -> list.getExpandableListAdapter().getGroupCount() == 1
                && ((MyRoutes) list.getExpandableListAdapter().getGroup(0)).isMyBusesLoaded);
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void timesArrivingAfterTheScreenIsLeftLeaveTheCountdownStopped() {
        addRoute25AtOxfordCircus();
        ActivityController<MainActivityVersion3> controller = openMyBuses();
        MainActivityVersion3 main = controller.get();
        ExpandableListView list = myBuses(main).requireView().findViewById(R.id.elvYourBuses);
        StartSupport.waitUntil("live times", () -> list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) > 0);
        ProgressWheel wheel = myBuses(main).requireView().findViewById(R.id.pwTimer);
        // Clicking the wheel asks for new times; pausing right after means they arrive while the
        // screen is left.
        wheel.performClick();
        controller.pause();
        StartSupport.waitUntil("the refreshed times", () -> ((MyRoutes) list.getExpandableListAdapter().getGroup(0)).isMyBusesLoaded);
        String shown = wheel.getText();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Three idle seconds leave the text unchanged, so the late times did not restart the
        // countdown.
        assertEquals(shown, wheel.getText());
    }
}
