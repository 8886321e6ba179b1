/*
 * Runs the tube and rail times, tube map, line status and line detail screens under Robolectric,
 * against one ReplacementServer for the whole class that is fed from a bundled JSON resource.
 * Before each test the database is reset and London is saved as the region. After each test
 * StartSupport.settle runs. Tests read what is shown through texts and build the station to show
 * either from the nearest-stops result or by hand. Robolectric only records started activities, so
 * each test launches the next screen itself from the recorded intent. With the main looper paused,
 * time moves only through idle and idleFor, and the countdown, delayed-load and menu checks depend
 * on that.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeLine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import app.buslocation.map.StatusUpdatesFragment;
import app.dortenex.AppSettings;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tube and rail times, the tube map, line status and a line's detail, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class TubeRailStatusTest {

    /** Background tasks of a test finish within it. */
    @After
    public void settle() {
        StartSupport.settle();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // ReplacementServer.start takes a File, so the classpath resource is copied out first;
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file.
        File data = File.createTempFile("tube-rail-status", ".json");
        try (InputStream in = TubeRailStatusTest.class.getResourceAsStream("/tube-rail-status-data.json")) {
            Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ReplacementServer.start(data);
    }

    @AfterClass
    public static void stopServer() {
        ReplacementServer.stop();
    }

    @Before
    public void freshDatabase() throws Exception {
        StartSupport.freshDatabase();
    }

    @Before
    public void chooseLondon() {
        // Saved before every test so the screens start in London; the Ontario test overwrites it
        // with its own region.
        Region london = new Region();
        london.r = "London";
        AppSettings.saveSelectedRegion(RuntimeEnvironment.getApplication(), london);
    }

    /**
     * Collects visible text depth first, with each TextView's text followed by '|'. A view that is
     * INVISIBLE or GONE returns "" and hides its whole subtree. A row showing Tube, Central and
     * Minor Delays gives "Tube|Central|Minor Delays|", the prefix the search test expects.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static TubeLine station(String id, String name, String modes, String tid, String... lines) {
        TubeLine line = new TubeLine();
        line.id = id;
        line.name = name;
        line.modes = modes;
        line.tid = tid;
        for (String l : lines) {
            // Each extra argument is "id:name": "victoria:V" passes "victoria" to the Route
            // constructor and names the route V; a string without ':' throws
            // ArrayIndexOutOfBoundsException at index 1.
            Route route = new Route(l.split(":")[0]);
            route.name = l.split(":")[1];
            line.routes.add(route);
        }
        return line;
    }

    /** The station as the nearest-stops list hands it on. */
    static TubeLine nearest(String id) {
        // Runs the app's own nearest-stops request at 51.5154, -0.1415, so the station carries
        // every field that list fills in, including the station code that the rail test needs. An
        // unknown id fails by name instead of with a null.
        for (TubeLine line : new app.transit.TflApi().getNearestLocations(RuntimeEnvironment.getApplication(),
                app.transit.BusApiUrls.nearestStops(51.5154, -0.1415)).arrTubeLines) {
            if (id.equals(line.id)) return line;
        }
        throw new AssertionError("no station " + id);
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so callers get a
        // screen that is showing.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent timesIntent(TubeLine line) {
        return new Intent(RuntimeEnvironment.getApplication(), TubeRailTimesActivity.class).putExtra("tube_line", line);
    }

    @Test
    public void tubeTimesAtAStationByPlatformCountDownAndADepartureOpensItsLine() throws Exception {
        TubeRailTimesActivity activity = launch(TubeRailTimesActivity.class, timesIntent(nearest("940GZZLUOXC")));
        RecyclerView list = activity.findViewById(R.id.elvList);
        StartSupport.waitUntil("departures", () -> texts(list).contains("Brixton"));
        // The whole shown text is the failure message, so a miss reports what was on screen.
        assertTrue(texts(list), texts(list).contains("Southbound - Platform 4"));

        com.pelrera.dortenex.views.ProgressWheel wheel = activity.findViewById(R.id.pwTimer);
        // One second of looper time gives the first reading. After five more seconds the shown
        // number must be smaller, and parseInt fails the test if the wheel shows anything that is
        // not a number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String before = wheel.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(before + " then " + wheel.getText(), Integer.parseInt(wheel.getText()) < Integer.parseInt(before));
        // A departure opens its line's detail.
        list.getChildAt(0).performClick();
        // The departure's click starts the line detail, which the helper launches and checks
        // against the Victoria line.
        showsTheVictoriaLinesStops(activity);
    }

    @Test
    public void railDeparturesThenCallingPoints() throws Exception {
        // The rail board is asked for by the station's code, which the nearest list carries.
        TubeRailTimesActivity activity = launch(TubeRailTimesActivity.class, timesIntent(nearest("910GVICTRIC")));
        RecyclerView list = activity.findViewById(R.id.elvList);
        StartSupport.waitUntil("rail departures", () -> texts(list).contains("East Croydon"));
        View first = list.getChildAt(0);
        String due = ((TextView) first.findViewById(R.id.txtArrivalTime)).getText().toString();
        // The status is expected to be the due time plus two minutes in LocalTime's own format: a
        // due of 10:15 parses, and 10:17 is printed without seconds, because they are zero.
        assertEquals("two minutes late", java.time.LocalTime.parse(due).plusMinutes(2).toString(),
                ((TextView) first.findViewById(R.id.txtStatus)).getText().toString());

        list.getChildAt(0).performClick();
        // The click must start the calling-points screen, which is then launched from that intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RailJourneyActivity.class.getName(), next.getComponent().getClassName());
        RailJourneyActivity journey = launch(RailJourneyActivity.class, next);
        RecyclerView stops = journey.findViewById(R.id.list);
        StartSupport.waitUntil("calling points", () -> texts(stops).contains("Clapham Junction"));
    }

    /** Calling points that land after the screen is left still show, but the refresh countdown waits for the return. */
    @Test
    public void railCallingPointsLoadedWhileLeftCountDownOnlyOnReturn() throws Exception {
        TubeRailTimesActivity activity = launch(TubeRailTimesActivity.class, timesIntent(nearest("910GVICTRIC")));
        RecyclerView list = activity.findViewById(R.id.elvList);
        StartSupport.waitUntil("rail departures", () -> texts(list).contains("East Croydon"));
        list.getChildAt(0).performClick();
        ActivityController<RailJourneyActivity> journey = Robolectric.buildActivity(RailJourneyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The first load starts half a second after the screen opens; the screen is left while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        journey.pause();
        RecyclerView stops = journey.get().findViewById(R.id.list);
        StartSupport.waitUntil("calling points", () -> stops.getAdapter().getItemCount() > 0);
        // With the screen paused, another second of looper time passes, and the countdown wheel
        // must stay INVISIBLE; it becomes VISIBLE only after resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View wheel = journey.get().findViewById(R.id.pwTimer);
        assertEquals(View.INVISIBLE, wheel.getVisibility());
        journey.resume();
        StartSupport.waitUntil("the countdown", () -> wheel.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tubeMapZoomsWithTwoFingers() {
        TubeRailMapActivity activity = launch(TubeRailMapActivity.class, new Intent());
        ImageView map = activity.findViewById(R.id.iv_tfl_map);
        long t = SystemClock.uptimeMillis();
        // Pointer ids 0 (the default) and 1 keep the two fingers apart across the events.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = 100; a.y = 100; b.x = 200; b.y = 100;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The second pointer's index, 1, is shifted into the action bits so that the view knows
        // which pointer went down; all events share downtime t.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pp, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointers start 100 px apart (x 100 and 200). Moving the second one to x 300 makes
        // the gap 200 px, a factor of 2, which the test expects in matrix value 0, the x scale.
        b.x = 300;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        float[] m = new float[9];
        map.getImageMatrix().getValues(m);
        assertEquals(2f, m[0], 0.01f);
    }

    /** On a tablet the status item opens the status beside the tube map, which stays. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void onATabletTheStatusOpensBesideTheTubeMap() {
        // The 800dp-wide qualifiers above make this a tablet run.
        TubeRailMapActivity activity = launch(TubeRailMapActivity.class, new Intent());
        ((BottomNavigationView) activity.findViewById(R.id.bottomView)).setSelectedItemId(R.id.menuStatus);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time, the map activity must still be running, and its second
        // pane (frame2) must hold the status fragment.
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame2) instanceof StatusUpdatesFragment);
    }

    @Test
    public void lineStatusFromTheServerByModeAndASearchedLineAlone() throws Exception {
        StatusUpdateActivity activity = launch(StatusUpdateActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.rvStatusUpdate);
        StartSupport.waitUntil("line status", () -> texts(list).contains("Minor Delays"));
        String shown = texts(list);
        // Order by mode is checked through first positions in the joined text: Victoria before
        // DLR, and DLR before Southern.
        assertTrue(shown, shown.indexOf("Victoria") < shown.indexOf("DLR") && shown.indexOf("DLR") < shown.indexOf("Southern"));
        EditText search = activity.findViewById(R.id.editSearch);
        search.setText("central");
        // The query is submitted through the IME search action; the result must begin with the
        // Tube heading, then Central and its status.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StartSupport.waitUntil("the searched line", () -> texts(list).contains("Central") && !texts(list).contains("Victoria"));
        assertTrue(texts(list), texts(list).startsWith("Tube|Central|Minor Delays|"));
    }

    /** Picks an entry of the status screen's time menu (Live / Weekend / Custom). */
    static void pickTime(StatusUpdateActivity activity, int position) {
        activity.findViewById(R.id.llSetTime).performClick();
        // The menu is a popup window. Idling lets it appear before the latest popup is fetched,
        // and the second idle lets the chosen entry's work run.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The row view, its position, and the position again as id; 0 is Live, 1 Weekend, 2
        // Custom.
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChosenDayAndTheWeekendAskForTheirOwnStatus() throws Exception {
        StatusUpdateActivity activity = launch(StatusUpdateActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.rvStatusUpdate);
        StartSupport.waitUntil("line status", () -> texts(list).contains("Minor Delays"));

        pickTime(activity, 2);
        // next(WEDNESDAY) is strictly after today, so the chosen day is always one to seven days
        // ahead.
        java.time.LocalDate wednesday = java.time.LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.WEDNESDAY));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, hence getMonthValue() - 1: a March day goes in as
        // month 2.
        picker.updateDate(wednesday.getYear(), wednesday.getMonthValue() - 1, wednesday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartSupport.waitUntil("that day's status", () -> !texts(list).contains("Minor Delays") && texts(list).contains("Central"));
        // The chosen day must give a status without Minor Delays and without Part Closure; the
        // Weekend pick must then bring Part Closure, so each choice gets its own answer.
        assertFalse(texts(list), texts(list).contains("Part Closure"));

        pickTime(activity, 1);
        StartSupport.waitUntil("the weekend's status", () -> texts(list).contains("Part Closure"));
        assertEquals("Weekend", ((TextView) activity.findViewById(R.id.txtSetTime)).getText().toString());
    }

    /** A day picked in the picker after the screen was turned is still used. */
    @Test
    public void aDayPickedAfterTheScreenIsRecreatedIsStillUsed() throws Exception {
        ActivityController<StatusUpdateActivity> controller = Robolectric.buildActivity(StatusUpdateActivity.class, new Intent()).setup();
        StartSupport.waitUntil("line status", () -> texts(controller.get().findViewById(R.id.rvStatusUpdate)).contains("Minor Delays"));
        pickTime(controller.get(), 2);
        // The activity is recreated while the picker is open. The latest dialog is then confirmed,
        // and the new activity's label must read Custom.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Custom", ((TextView) controller.get().findViewById(R.id.txtSetTime)).getText().toString());
    }

    /** In the new layout, a departure at the station tapped in the nearby list opens its line's detail. */
    @Test
    public void inTheNewLayoutADepartureAtTheNearbyStationOpensItsLine() throws Exception {
        MainActivityVersion4 main = NewLayoutSupport.openNewLayout(51.5154, -0.1415);
        // The nearby list lives in the fragment tagged f0, which may not exist yet, so the wait
        // checks that it exists and that its list is non-empty.
        StartSupport.waitUntil("the nearby stations", () -> main.getSupportFragmentManager().findFragmentByTag("f0") != null
                && ((ListView) main.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.lv_location_list)).getCount() > 0);
        ListView rows = main.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.lv_location_list);
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row whose CombinedStops id equals the station id is clicked with a null view;
            // the tap must show the tube times in the fragment tagged bus_stop_fragment.
            if ("940GZZLUOXC".equals(((com.pelrera.dortenex.models.CombinedStops) rows.getItemAtPosition(i)).id)) rows.performItemClick(null, i, i);
        }
        StartSupport.waitUntil("the tube times", () -> main.getSupportFragmentManager().findFragmentByTag("bus_stop_fragment") instanceof app.buslocation.map.TubeTimesFragment
                && texts(main.getSupportFragmentManager().findFragmentByTag("bus_stop_fragment").requireView()).contains("Brixton"));
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("bus_stop_fragment").requireView().findViewById(R.id.elvList);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StatusUpdateDetailsActivityV2.class.getName(), next.getComponent().getClassName());
        // In the new layout the departure opens the V2 detail with an EventInfo under "e_u" whose
        // event id is victoria; its map must then hold three stop markers.
        assertEquals("victoria", ((com.pelrera.dortenex.models.EventInfo) next.getSerializableExtra("e_u")).mEventid);
        StatusUpdateDetailsActivityV2 detail = launch(StatusUpdateDetailsActivityV2.class, next);
        StartSupport.waitUntil("the line's stops on the map", () -> StartSupport.markerTitles(detail, R.id.map_dortenex).size() == 3);
    }

    @Test
    public void aStatusRowOpensTheWholeLine() throws Exception {
        StatusUpdateActivity status = launch(StatusUpdateActivity.class, new Intent());
        RecyclerView list = status.findViewById(R.id.rvStatusUpdate);
        StartSupport.waitUntil("line status", () -> texts(list).contains("Victoria"));
        // Row 1 is tapped with real touch events at its centre, and the started detail must be the
        // Victoria line's.
        tapRow(list, 1);
        androidx.viewpager.widget.ViewPager pager = showsTheVictoriaLinesStops(status);
        // Page 0 of the detail holds the line's posts, checked after the helper has shown the
        // stops on page 1.
        pager.setCurrentItem(0);
        StartSupport.waitUntil("the line's tweets", () -> texts(pager).contains("Victoria line: good service this morning."));
    }

    @Test
    public void inTheNewLayoutTheLinesStopsAndRouteAreOnTheMap() throws Exception {
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        StatusUpdateActivity status = launch(StatusUpdateActivity.class, new Intent());
        RecyclerView list = status.findViewById(R.id.rvStatusUpdate);
        StartSupport.waitUntil("line status", () -> texts(list).contains("Victoria"));
        tapRow(list, 1);
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(StatusUpdateDetailsActivityV2.class.getName(), next.getComponent().getClassName());

        StatusUpdateDetailsActivityV2 detail = launch(StatusUpdateDetailsActivityV2.class, next);
        com.google.android.gms.maps.GoogleMap map = StartSupport.map(detail, R.id.map_dortenex);
        StartSupport.waitUntil("the line on the map", () -> map.getMarkers().size() == 3);
        // The V2 detail draws the line's three stops as markers and its route as one polyline.
        assertEquals(1, map.getPolylines().size());
    }

    static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // getX and getY are relative to the row's parent, the RecyclerView, so the centre is
        // already in the coordinates of the list that receives the events; UP follows DOWN by 50
        // ms, a short tap.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The line detail that the activity started shows, on its second page, the Victoria line's stops. */
    static androidx.viewpager.widget.ViewPager showsTheVictoriaLinesStops(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(StatusUpdateDetailsActivity.class.getName(), next.getComponent().getClassName());

        StatusUpdateDetailsActivity activity = launch(StatusUpdateDetailsActivity.class, next);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // Page 1 holds the stops: Green Park is waited for, and Oxford Circus must be there as
        // well.
        StartSupport.waitUntil("the line's stops", () -> texts(pager).contains("Green Park"));
        assertTrue(texts(pager), texts(pager).contains("Oxford Circus"));
        // The stops are marked on the map with the pin of the line's mode.
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        // The map sits two fragment levels below the pages, so each page's children are searched
        // by map id. The one-element array lets the async callback pass the map out of the lambda.
        for (androidx.fragment.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment part : page.getChildFragmentManager().getFragments()) {
                androidx.fragment.app.Fragment m = part.getChildFragmentManager().findFragmentById(R.id.map_dortenex);
                if (m != null) ((com.google.android.gms.maps.SupportMapFragment) m).getMapAsync(googleMap -> map[0] = googleMap);
            }
        }
        // The map can arrive later, so the wait checks both that it exists and that it has three
        // markers.
        StartSupport.waitUntil("the stops on the map", () -> map[0] != null && map[0].getMarkers().size() == 3);
        // Returned so that callers can switch the detail to another page.
        return pager;
    }

    @Test
    public void oysterBalanceOpensInTheBrowser() {
        StatusUpdateActivity activity = launch(StatusUpdateActivity.class, new Intent());
        activity.findViewById(R.id.txtBalance).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The balance link must open the in-app browser with the card-balance page in the "url"
        // extra, and the browser's WebView must load exactly that address.
        assertEquals("https://oyster.tfl.gov.uk/oyster/showCards.do?method=display", next.getStringExtra("url"));
        BrowserActivity browser = launch(BrowserActivity.class, next);
        assertEquals(next.getStringExtra("url"), shadowOf((android.webkit.WebView) browser.findViewById(R.id.wvDorteNex)).getLastLoadedUrl());
    }

    @Test
    public void tflBusStatusPageOpensInTheBrowser() {
        StartSupport.chooseLondon();
        MoreActivityVersion2 more = launch(MoreActivityVersion2.class, new Intent());
        more.findViewById(R.id.btn_view_bus_route_disc).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The bus-status button on the More screen opens the in-app browser with the bus status
        // page.
        assertEquals("https://www.tfl.gov.uk/bus/status/", next.getStringExtra("url"));
    }

    @Test
    public void ontarioListsItsAgencysMessagesAndOffersTheTtcMaps() throws Exception {
        Region ontario = new Region();
        ontario.r = "Ontario";
        com.pelrera.dortenex.models.Agency ttc = new com.pelrera.dortenex.models.Agency();
        ttc.a = "ttc";
        ttc.an = "TTC";
        ontario.a.add(ttc);
        // A region with one agency replaces the London region saved before the test.
        AppSettings.saveSelectedRegion(RuntimeEnvironment.getApplication(), ontario);
        StatusUpdateActivity activity = launch(StatusUpdateActivity.class, new Intent());
        // The top-up row must be hidden for this region.
        assertEquals(View.GONE, activity.findViewById(R.id.llTopUp).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rvStatusUpdate);
        StartSupport.waitUntil("the agency's messages", () -> texts(list).contains("504 King: diversion at Spadina."));
        // Next to the agency's message, the list must show the string that asks the user to tap
        // for status updates.
        assertTrue(texts(list), texts(list).contains(activity.getString(R.string.tap_to_see_status_updates)));
        activity.findViewById(R.id.llTTCSystemMap).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The system map opens through the browser, with a url extra that ends in a url= parameter
        // naming the map document.
        assertTrue(next.getStringExtra("url"), next.getStringExtra("url").endsWith("url=http://www.ttc.ca/PDF/Maps/TTC_SystemMap.pdf"));
    }

    @Test
    public void stationTheServerDoesNotKnowShowsNoDepartures() throws Exception {
        // A hand-built station whose id is not in the served data, with one route, victoria, named
        // V.
        TubeRailTimesActivity activity = launch(TubeRailTimesActivity.class,
                timesIntent(station("940GZZLUXXX", "Nowhere Underground Station", "tube", "XXX", "victoria:V")));
        View none = activity.findViewById(R.id.llNoBuses);
        StartSupport.waitUntil("no departures", () -> none.getVisibility() == View.VISIBLE);
        // The empty state must show, and no departure from the served data may appear.
        assertFalse(texts(activity.findViewById(R.id.elvList)).contains("Brixton"));
    }

    @Test
    public void weekendStatusAsksForSaturdayToSundayNight() throws Exception {
        // The regex takes each date up to the next &; with null second and third arguments, the
        // query is expected to span the weekend.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("startDate=([^&]+)&endDate=([^&]+)")
                .matcher(app.transit.BusApiUrls.lineStatusByQuery("mode/tube", null, null));
        assertTrue(m.find());
        java.time.LocalDateTime from = java.time.LocalDateTime.parse(m.group(1)), to = java.time.LocalDateTime.parse(m.group(2));
        // ISO day values 6 and 7 are Saturday and Sunday, so the start must be a weekend day at
        // midnight. The end must be Sunday at 23:59:59 and not before today, which rules out a
        // past weekend.
        assertTrue(from.toString(), from.getDayOfWeek().getValue() >= 6 && from.toLocalTime().equals(java.time.LocalTime.MIDNIGHT));
        assertEquals(java.time.DayOfWeek.SUNDAY, to.getDayOfWeek());
        assertEquals(java.time.LocalTime.of(23, 59, 59), to.toLocalTime());
        assertFalse(to.isBefore(java.time.LocalDate.now().atStartOfDay()));
    }
}
