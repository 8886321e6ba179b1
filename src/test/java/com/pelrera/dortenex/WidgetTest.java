/*
 * Drives the home-screen widget end to end under Robolectric by creating a widget on the shadow
 * AppWidgetManager, taking WidgetService's row factory and then running, by hand, the
 * DorteNexService that the widget queued. The service's results reach the rows through the default
 * shared preference "bus_times". The tests wait on that preference before calling the factory's
 * onCreate and reading rows. Each user action that should fetch again (refresh, next stop) is
 * followed by another run of the queued service, because Robolectric only records service starts
 * and doesn't run them.
 */
package com.pelrera.dortenex;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import com.pelrera.dortenex.widgets.CollectionWidget;
import com.pelrera.dortenex.widgets.DorteNexService;
import com.pelrera.dortenex.widgets.WidgetService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import androidx.preference.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, as the launcher's host updates and binds it, lists my buses' next arrivals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetTest {
    /**
     * Robolectric gives each test a fresh application, so the preferences written here start empty
     * in the next test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An ExternalResource rule, so JUnit runs its setup before each test method and its teardown
     * after it.
     */
    @Rule
    public final ExternalResource busStops = StartSupport.busStopData();

    /** Runs the data service the widget started, as the system would. */
    private void runStartedDataService() {
        // getNextStartedService removes the oldest recorded start, so each call consumes one. If
        // the widget queued nothing, the intent is null and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails if the queued start was for some service other than the data service.
        assertEquals(DorteNexService.class.getName(), started.getComponent().getClassName());
        // The test builds the service from the captured intent and drives onCreate, then
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(DorteNexService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theWidgetListsMyBusesTimesAndRefreshes() {
        // Saves route 25 at Oxford Circus before the widget exists, so its first update has a
        // saved stop.
        MyBusesTest.addRoute25AtOxfordCircus();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget makes the provider, gives it a new widget id and calls its onUpdate, after
        // which a data service start is expected in the queue.
        int widget = host.createWidget(CollectionWidget.class, R.layout.collection_widget);

        // The factory is taken now, but its onCreate waits until the times are stored.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        runStartedDataService();
        // The service's result lands in the "bus_times" preference. The wait ends once it is
        // non-empty, so the factory below reads stored times.
        StartSupport.waitUntil("the widget's times", () -> !PreferenceManager.getDefaultSharedPreferences(context).getString("bus_times", "").isEmpty());
        rows.onCreate();
        assertTrue(rows.getCount() > 0);
        // A RemoteViews only describes a view, so apply inflates it into a real View under a
        // throwaway FrameLayout, letting the text be searched.
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        assertTrue(StartSupport.shows(row, "25"));
        // The stop name is checked on the widget's own host view, not on a list row.
        assertTrue(StartSupport.shows(host.getViewFor(widget), "Oxford Circus Station"));

        // With one saved stop, the next-stop arrow stays hidden. The third test shows it turning
        // visible with two.
        assertEquals(View.GONE, host.getViewFor(widget).findViewById(R.id.imgNext).getVisibility());

        // Clearing "bus_times" with a synchronous commit makes the later wait prove a fresh fetch
        // rather than pass on the old value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bus_times", "").commit();
        // The refresh tap should queue one more start of the data service, which the next line
        // consumes.
        host.getViewFor(widget).findViewById(R.id.imgTapToRefresh).performClick();
        runStartedDataService();
        StartSupport.waitUntil("the refreshed times", () -> !PreferenceManager.getDefaultSharedPreferences(context).getString("bus_times", "").isEmpty());
    }

    /** Stops of other feeds (here transportapi.com's, src "tapi") get their times from that feed. */
    @Test
    public void aStopOfAnotherFeedGetsItsTimesFromThatFeed() throws Exception {
        StartSupport.stopServer();
        // The same stop data is served with "src": "tapi" spliced in after Oxford Circus's name.
        // replace matches that exact text only; if the spacing differs, nothing is spliced and the
        // test no longer covers the other feed.
        BusStopScreenTest.serve(BusStopScreenTest.data().replace("\"name\": \"Oxford Circus Station\",",
                "\"name\": \"Oxford Circus Station\", \"src\": \"tapi\","));
        MyBusesTest.addRoute25AtOxfordCircus();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        host.createWidget(CollectionWidget.class, R.layout.collection_widget);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        runStartedDataService();
        StartSupport.waitUntil("the widget's times", () -> !PreferenceManager.getDefaultSharedPreferences(context).getString("bus_times", "").isEmpty());
        rows.onCreate();
        assertTrue(rows.getCount() > 0);
        assertTrue(StartSupport.shows(rows.getViewAt(0).apply(context, new FrameLayout(context)), "25"));
    }

    @Test
    public void theNextButtonShowsTheNextSavedStop() {
        MyBusesTest.addRoute25AtOxfordCircus();
        MyBusesTest.addRoute25At("Holborn");
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        int widget = host.createWidget(CollectionWidget.class, R.layout.collection_widget);
        Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        runStartedDataService();
        // The wait is on the next arrow rather than the times, since that arrow turns visible only
        // once two saved stops are shown.
        StartSupport.waitUntil("the first stop", () -> host.getViewFor(widget).findViewById(R.id.imgNext).getVisibility() == View.VISIBLE);
        // The next-arrow tap queues another data service start, and running it should move the
        // widget to Holborn.
        host.getViewFor(widget).findViewById(R.id.imgNext).performClick();
        runStartedDataService();
        StartSupport.waitUntil("the next stop", () -> StartSupport.shows(host.getViewFor(widget), "Holborn Station"));
        // Once past the first stop, the previous-stop arrow is shown.
        assertEquals(View.VISIBLE, host.getViewFor(widget).findViewById(R.id.imgPrev).getVisibility());
    }

    @Test
    public void withoutMyBusesTheWidgetLeadsToAddingThem() {
        // No buses are saved in this test.
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
        int widget = host.createWidget(CollectionWidget.class, R.layout.collection_widget);
        Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        runStartedDataService();
        StartSupport.waitUntil("the message", () -> StartSupport.shows(host.getViewFor(widget), context.getString(R.string.no_my_buses_widget)));
        host.getViewFor(widget).findViewById(R.id.txtMessage).performClick();
        // getNextStartedActivity reads the intent Robolectric recorded for the message tap; the
        // activity itself is not launched.
        assertEquals(AddMyBusesActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
