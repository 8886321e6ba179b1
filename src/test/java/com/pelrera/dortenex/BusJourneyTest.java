/*
 * Builds the stop, journey, more and guide screens with Robolectric against StartSupport's
 * replacement server, which serves route 25 and London, and checks what a rider sees. That covers
 * the stops ahead of a tapped vehicle, tracking a bus by registration, and the step-by-step guide
 * of a journey. Static helpers shared with other tests serve the data, walk from the stop screen
 * to the journey screen through the intent a tap starts, open the guide at a page, and read back
 * laid-out rows. Asynchronous loads are awaited with waitUntil, and timers are driven by idling or
 * stepping the main looper.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.views.ProgressWheel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.buslocation.map.JourneyRouteFragment;
import app.transit.BusApiUrls;
import app.transit.TflApi;

import static com.pelrera.dortenex.StartSupport.LONDON;
import static com.pelrera.dortenex.StartSupport.serve;
import static com.pelrera.dortenex.StartSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One vehicle's journey (old layout, phone), opened from an arrival at a stop; and the step-by-step guide of a bus journey. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BusJourneyTest {

    /** The replacement server with route 25, and London chosen as the region. */
    static void serveLondon() throws Exception {
        serve(BusRouteTest.ROUTE + ", " + LONDON);
        StartSupport.chooseLondon();
    }

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    /**
     * Lays the list out first so children exist, then reads the text of one view id from each
     * child; only rows that got a view are read, not every adapter item.
     */
    static List<String> rows(RecyclerView list, int id) {
        StartSupport.layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /** BusJourneyActivity as the stop screen starts it when an arrival row is tapped. */
    static BusJourneyActivity tapFirstArrival(String naptanId) {
        // The extras give the stop built by BusStopScreenTest.stop for the given NaPTAN id, along
        // with the is_n, is_f_o_r and is_fav flags.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BusStopActivity.class)
                .putExtra("sel_location_info", BusStopScreenTest.stop(RuntimeEnvironment.getApplication(), naptanId)).putExtra("is_n", true).putExtra("is_f_o_r", false).putExtra("is_fav", false);
        BusStopActivity stopScreen = Robolectric.buildActivity(BusStopActivity.class, open).setup().get();
        RecyclerView arrivals = stopScreen.findViewById(R.id.elvList);
        waitUntil("the arrivals", () -> arrivals.getAdapter() != null && arrivals.getAdapter().getItemCount() > 0);
        // Layout is needed so the first arrival row exists as a child that can be clicked.
        StartSupport.layout(arrivals);
        arrivals.getChildAt(0).performClick();
        // The tap only records a started intent; the journey screen is then built from it by hand.
        Intent journey = shadowOf(stopScreen).getNextStartedActivity();
        assertEquals(BusJourneyActivity.class.getName(), journey.getComponent().getClassName());
        return Robolectric.buildActivity(BusJourneyActivity.class, journey).setup().get();
    }

    @Test
    public void tappingAnArrivalShowsTheVehiclesStopsAheadWithTimesAndCountsDownToTheRefresh() throws Exception {
        serveLondon();
        BusJourneyActivity screen = tapFirstArrival("490000077E");
        View journey = screen.getSupportFragmentManager().findFragmentByTag("journey_fragment").requireView();
        RecyclerView stops = journey.findViewById(R.id.list);
        waitUntil("the journey's stops", () -> stops.getAdapter().getItemCount() >= 3);
        // The first three stops ahead match route 25's eastward stops, in order.
        assertEquals(BusRouteTest.EASTWARDS, rows(stops, R.id.spName).subList(0, 3));
        // Every laid-out time reads like "4 min" or "due", case ignored.
        for (String time : rows(stops, R.id.time_laps)) assertTrue(time, time.matches("\\d+ min") || time.equalsIgnoreCase("due"));
        assertTrue(((TextView) journey.findViewById(R.id.txtRegPlate)).getText().toString().startsWith("LX11AA"));
        assertEquals("25", ((TextView) journey.findViewById(R.id.txtRoute)).getText().toString());

        ProgressWheel wheel = journey.findViewById(R.id.pwTimer);
        // The refresh wheel shows whole seconds left; after the looper idles 10 s, a reading of 30
        // must become 20, give or take one.
        int secondsLeft = Integer.parseInt(wheel.getText());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(secondsLeft - 10, Integer.parseInt(wheel.getText()), 1);
    }
    @Test
    public void trackingABusByItsRegistrationOpensItsJourneyFromTheMainScreen() throws Exception {
        serveLondon();
        MoreActivityVersion2 more = Robolectric.buildActivity(MoreActivityVersion2.class).setup().get();
        // A registration with no predictions is named in a message.
        ((EditText) more.findViewById(R.id.etTrackMyBus)).setText("LX99ZZZ");
        more.findViewById(R.id.imgSearch).performClick();
        waitUntil("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(more.getString(R.string.no_active_bus_track, "LX99ZZZ"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(more).getNextStartedActivity());

        ((EditText) more.findViewById(R.id.etTrackMyBus)).setText("lx11 aaa");
        more.findViewById(R.id.imgSearch).performClick();
        // The more screen starts the main screen, which in turn starts the journey screen.
        Intent main = StartSupport.startedBy(more);
        MainActivityVersion3 mainScreen = Robolectric.buildActivity(MainActivityVersion3.class, main).setup().get();
        Intent journey = StartSupport.startedBy(mainScreen);
        assertEquals(BusJourneyActivity.class.getName(), journey.getComponent().getClassName());
        BusJourneyActivity screen = Robolectric.buildActivity(BusJourneyActivity.class, journey).setup().get();
        View view = screen.getSupportFragmentManager().findFragmentByTag("journey_fragment").requireView();
        RecyclerView stops = view.findViewById(R.id.list);
        waitUntil("the bus's stops", () -> stops.getAdapter().getItemCount() > 0);
        assertEquals("LX11AAA", ((TextView) view.findViewById(R.id.txtRegPlate)).getText().toString());
        List<String> names = rows(stops, R.id.spName);
        // The bus may already be past the first stops, so its rows are matched against the end of
        // EASTWARDS: with two rows, names 0 and 1 must equal EASTWARDS 1 and 2.
        assertEquals(BusRouteTest.EASTWARDS.subList(3 - names.size(), 3), names.subList(0, Math.min(3, names.size())));
    }

    /** The step-by-step guide of the bus journey from near Oxford Circus to near Holborn, opened at that page. */
    static ActivityController<JourneyRouteActivity> guide(int page) {
        Journey bus = null;
        // Keeps the last journey with exactly three routes; bus stays null if none has three.
        for (Journey j : new TflApi().getJourneys(RuntimeEnvironment.getApplication(), BusApiUrls.journeyResultsDetailed(51.5140, -0.1425, 51.5185, -0.1190))) {
            if (j.arrJourneyRoutes.size() == 3) bus = j;
        }
        // pos picks the guide page the screen opens at.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), JourneyRouteActivity.class)
                .putExtra("journey", bus).putExtra("start", "Oxford Circus").putExtra("end", "Holborn").putExtra("pos", page);
        return Robolectric.buildActivity(JourneyRouteActivity.class, open).setup();
    }

    /** The stop rows of the guide's ride page, the one page that lists stops. */
    static int rideRows(JourneyRouteActivity guide) {
        // Takes the largest child count of llInBetweenStops over all fragments that have a view,
        // since only the ride page has that list.
        int rows = 0;
        for (Fragment page : guide.getSupportFragmentManager().getFragments()) {
            ViewGroup stops = page.getView() == null ? null : page.getView().findViewById(R.id.llInBetweenStops);
            if (stops != null) rows = Math.max(rows, stops.getChildCount());
        }
        return rows;
    }

    @Test
    public void theGuidesRideListsTheBoardingStopOnceAfterTheScreenIsRecreated() throws Exception {
        serveLondon();
        ActivityController<JourneyRouteActivity> guide = guide(0);
        waitUntil("the ride's stops", () -> rideRows(guide.get()) > 0);
        // Three ride rows both before and after recreate means the boarding stop is not added a
        // second time.
        assertEquals(3, rideRows(guide.get()));
        guide.recreate();
        waitUntil("the ride's stops again", () -> rideRows(guide.get()) > 0);
        assertEquals(3, rideRows(guide.get()));
    }

    @Test
    public void arrivalsThatLandAfterTheWaitPageIsLeftArmNoFurtherRefresh() throws Exception {
        serveLondon();
        ActivityController<JourneyRouteActivity> guide = guide(1);
        // Array slot so the wait lambda can keep the page it finds.
        JourneyRouteFragment[] wait = new JourneyRouteFragment[1];
        waitUntil("the arrivals", () -> {
            for (Fragment page : guide.get().getSupportFragmentManager().getFragments()) {
                // The wait page is the JourneyRouteFragment whose isWaitFor is true; the wait ends
                // once its arrival time text is filled.
                if (page instanceof JourneyRouteFragment && ((JourneyRouteFragment) page).isWaitFor()) wait[0] = (JourneyRouteFragment) page;
            }
            return wait[0] != null && wait[0].getView() != null && ((TextView) wait[0].getView().findViewById(R.id.txtArrivalTime)).getText().length() > 0;
        });
        // The private handler and refresh runnable are read by reflection so the test can see
        // whether a refresh is still posted.
        Field handlerField = JourneyRouteFragment.class.getDeclaredField("handler"), tickField = JourneyRouteFragment.class.getDeclaredField("refreshRunnable");
        handlerField.setAccessible(true);
        tickField.setAccessible(true);
        Handler handler = (Handler) handlerField.get(wait[0]);
        Runnable tick = (Runnable) tickField.get(wait[0]);
        // The refresh 45 s on starts loading, and the screen is left before its arrivals land.
        while (handler.hasCallbacks(tick)) shadowOf(Looper.getMainLooper()).runOneTask();
        // Pausing leaves the page; settle lets the pending load finish, and the assertion requires
        // that no new refresh was posted by it.
        guide.pause();
        StartSupport.settle();
        assertFalse(handler.hasCallbacks(tick));
    }
}
