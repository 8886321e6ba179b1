/*
 * Drives the stop screen through Robolectric against a local server fed with the stop10 fixture,
 * covering arrivals, disruptions, route filters, timetables, reminders, favourites, street view,
 * directions, reports, deletion and the times view. setUp serves the fixture and turns location on
 * before each test, and tests that need other data call serve again with an edited copy of data().
 * stop looks the stop up through TflApi as the nearest list would, open builds BusStopActivity
 * from an Intent carrying it, and await pumps the main looper until an asynchronous result shows.
 * texts and rowText flatten a view tree into one string so rows can be matched by their text.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.service.VoiceOverService;
import com.pelrera.dortenex.views.ProgressWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.buslocation.map.NearestStopsFragment;
import app.db.StopHistoryStore;
import app.dortenex.StopType;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.CombinedEventAdapter;
import app.ui.EventListAdapter;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old-layout stop screen (BusStopActivity with BusStopFragment) as the main screen opens it,
 * against the replacement server and the stops of stop10/stop-data.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BusStopScreenTest {
    /**
     * Stop id that most tests open; several tests edit this same id inside the served JSON.
     */
    static final String OXFORD_CIRCUS = "490000077E";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so a test that calls serve again replaces this data only from
        // that point on.
        serve(data());
        StartSupport.locationOn();
    }

    @After
    public void tearDown() {
        ReplacementServer.stop();
    }

    /**
     * The path is relative to the working directory, so the tests have to run from the module
     * folder for the fixture to be found.
     */
    static String data() throws Exception {
        return new String(Files.readAllBytes(new File("src/test/resources/stop10/stop-data.json").toPath()),
                StandardCharsets.UTF_8);
    }

    static void serve(String json) throws Exception {
        // Each call writes a new temporary file and starts the server on it; the file is not
        // deleted here.
        File file = File.createTempFile("stop-data", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        ReplacementServer.start(file);
    }

    /** The stop as the nearest-stops list hands it to the main screen. */
    static LocationInfo stop(Context context, String naptanId) {
        // Queries the stops near one fixed point and returns the first whose mNapTanId equals
        // naptanId.
        for (LocationInfo li : new TflApi().getNearestLocations(context, BusApiUrls.nearestStops(51.5152, -0.1418)).arrLocationInfos) {
            if (naptanId.equals(li.mNapTanId)) return li;
        }
        // A stop missing from the answer fails the test at once instead of passing null on.
        throw new AssertionError("no stop " + naptanId);
    }

    /** MainActivityVersion3.openBusStop on a phone. */
    private BusStopActivity open(LocationInfo stop) {
        // The extra keys and values copy what the main screen sends for a phone, so they must stay
        // in step with it.
        Intent intent = new Intent(context, BusStopActivity.class)
                .putExtra("sel_location_info", stop).putExtra("is_n", true)
                .putExtra("is_f_o_r", false).putExtra("is_fav", false);
        return Robolectric.buildActivity(BusStopActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, so about ten seconds in all before failing.
        for (int i = 0; i < 200; i++) {
            // Pending main-looper tasks run before each check, so UI updates posted by background
            // work have landed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static RecyclerView arrivals(Activity activity) {
        // The arrivals list of the stop screen.
        return activity.findViewById(R.id.elvList);
    }

    private static String rowText(RecyclerView list, int row) {
        // A RecyclerView has no child views until laid out, so layout comes first; row is a child
        // index, so only rows on screen can be read.
        StartSupport.layout(list);
        return texts(list.getChildAt(row));
    }

    /**
     * Joins the text of every visible TextView under view, depth first, each followed by one
     * space: a row showing "73" and "5 min" gives "73 5 min ".
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // GONE and INVISIBLE children are skipped with their whole subtree; the root's own
                // visibility is not checked.
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private BusStopActivity openWithArrivals(String naptanId) throws InterruptedException {
        BusStopActivity activity = open(stop(context, naptanId));
        // Returns only after the first load has put at least one arrival row in the list.
        await(() -> arrivals(activity).getAdapter() != null && arrivals(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    @Test
    public void listsTheServersArrivalsAndCountsDownToTheNextRefresh() throws Exception {
        // A tap on the stop in the main screen's nearest list opens it.
        MainActivityVersion3 main = StartSupport.openMainScreen(51.5152, -0.1418);
        NearestStopsFragment nearest = StartSupport.nearestList(main);
        StartSupport.waitUntil("the nearest stops", () -> StartSupport.busStopNames(nearest).contains("Oxford Circus Station"));
        ListView rows = nearest.requireView().findViewById(R.id.lv_location_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // performItemClick is called for every row with that name, with no row view.
            if ("Oxford Circus Station".equals(((CombinedStops) rows.getAdapter().getItem(i)).name)) rows.performItemClick(null, i, i);
        }
        // The Intent the main screen started for the tapped stop, used to build the stop screen as
        // it would open.
        Intent intent = StartSupport.startedBy(main);
        BusStopActivity activity = Robolectric.buildActivity(BusStopActivity.class, intent).setup().get();
        await(() -> arrivals(activity).getAdapter() != null && arrivals(activity).getAdapter().getItemCount() > 0);
        String first = rowText(arrivals(activity), 0);
        // The first row may be either route serving this stop, so both are accepted; the row text
        // is the failure message.
        assertTrue(first, first.contains("25") || first.contains("73"));
        ProgressWheel wheel = activity.findViewById(R.id.pwTimer);
        // Ten seconds into the countdown the wheel reads 30.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("30", wheel.getText());
        // At the end of the 41-second countdown the times are fetched again, 41 s later.
        RecyclerView.Adapter<?> before = arrivals(activity).getAdapter();
        // The 10 s already passed plus these 31 s reach the 41-second mark.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        await(() -> arrivals(activity).getAdapter() != before && arrivals(activity).getAdapter().getItemCount() > 0);
    }

    @Test
    public void showsTheStopsDisruptionsAndListsThemOnTap() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        TextView summary = activity.findViewById(R.id.txt_serviceMessage);
        // The disruption summary arrives after the arrivals, so it is waited for separately.
        await(() -> summary.getText().toString().contains("Stop OE will be closed overnight."));
        // Tapping the summary fills the message list below it.
        activity.findViewById(R.id.llDis).performClick();
        android.view.ViewGroup rows = activity.findViewById(R.id.llDisMsgs);
        // Exactly one disruption message row is expected for this stop.
        assertEquals(1, rows.getChildCount());
        assertTrue(texts(rows).contains("Stop OE will be closed overnight."));
    }

    @Test
    public void takesTheCountdownTimesWhenTheArrivalsApiAnswersNothing() throws Exception {
        // The stop is fetched before the data is changed, so it still carries the id 490000077E.
        LocationInfo stop = stop(context, OXFORD_CIRCUS);
        // The StopPoint API no longer knows the stop; the countdown still finds it by its code.
        serve(data().replace("\"490000077E\"", "\"490000077X\"").replace("\"code2\": \"490000077X\"", "\"code2\": \"490000077E\""));
        BusStopActivity activity = open(stop);
        await(() -> arrivals(activity).getAdapter() != null && arrivals(activity).getAdapter().getItemCount() > 0);
    }

    @Test
    public void filtersTheArrivalsByTheRouteChosenInTheDialog() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        View routes = activity.findViewById(R.id.llRoutes);
        // The routes panel appears only once the stop's routes are known.
        await(() -> routes.getVisibility() == View.VISIBLE);
        routes.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView chips = dialog.findViewById(R.id.rvSelRoutes);
        // Read only for its layout side effect, so the chips exist as children.
        rowText(chips, 0);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Every chip whose text contains 73 is tapped.
            if (texts(chips.getChildAt(i)).contains("73")) chips.getChildAt(i).performClick();
        }
        dialog.findViewById(R.id.btnDone).performClick();
        // Waits until the filtered list has rows and its first row shows text.
        await(() -> arrivals(activity).getAdapter().getItemCount() > 0 && !rowText(arrivals(activity), 0).isEmpty());
        assertEquals("73", ((TextView) activity.findViewById(R.id.txtRoute)).getText().toString());
        RecyclerView list = arrivals(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // texts puts a space after each text, so "73 " matches a first text of exactly 73 and
            // rejects 730 or 173.
            assertTrue(rowText(list, i).startsWith("73 "));
        }
        // Once a filter is set the Show all control appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llShowAll).getVisibility());
    }

    @Test
    public void opensTheTimetableOfARouteAndShowsTheServersTimes() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        RecyclerView grid = activity.findViewById(R.id.rvTimeTableRoutes);
        // The timetable routes load after the arrivals, hence the wait.
        await(() -> grid.getAdapter().getItemCount() > 0);
        assertTrue(grid.isShown());
        // Lays out the grid so that child 0 exists.
        rowText(grid, 0);
        grid.getChildAt(0).findViewById(R.id.text).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeTableActivityV2.class.getName(), next.getComponent().getClassName());
        // The route name travels as a Route parcelable under the "route" extra.
        String route = ((Route) next.getParcelableExtra("route")).name;
        TimeTableActivityV2 timetable = Robolectric.buildActivity(TimeTableActivityV2.class, next).setup().get();
        RecyclerView table = timetable.findViewById(R.id.rvTimeTable);
        await(() -> table.getAdapter() != null && table.getAdapter().getItemCount() > 0);
        assertEquals(route, ((TextView) timetable.findViewById(R.id.txtTitleRoute)).getText().toString());
        // The server's schedule for the route at the stop: its name and first to last journey.
        assertTrue(texts(table), texts(table).startsWith("Monday - Sunday ") && texts(table).matches(".*\\d:\\d\\d.*- .*\\d:\\d\\d.*"));
    }

    /** With "Hide timetables" on, the stop screen shows no timetable routes. */
    @Test
    public void hiddenTimetablesHideTheRouteButtons() throws Exception {
        // apply updates the in-memory preferences at once, so the screen opened next already sees
        // hide_tt as true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hide_tt", true).apply();
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        assertFalse(activity.findViewById(R.id.rvTimeTableRoutes).isShown());
    }

    /** An arrival's "Add reminder ▸ Bus" offers the voice countdown; tracking with it ticked starts the spoken countdown. */
    @Test
    public void aBusReminderTracksWithTheVoiceCountdown() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        // Lays out the list so the first row's options icon can be tapped.
        rowText(arrivals(activity), 0);
        arrivals(activity).getChildAt(0).findViewById(R.id.imgOptions).performClick();
        // The options icon opens a popup window, whose Add reminder entry opens the reminder
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtAddReminder).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rgChoice)).check(R.id.rbBus);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvTimes)).performItemClick(null, 0, 0);
        // Choosing the first time opens the reminder settings dialog, now the latest one.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox voice = settings.findViewById(R.id.chkVC);
        assertEquals("Voice countdown", voice.getText().toString());
        voice.setChecked(true);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the OK button runs before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VoiceOverService.class.getName(), started.getComponent().getClassName());
        // The voice countdown choice reaches the service as the i_v_o_e extra.
        assertTrue(started.getBooleanExtra("i_v_o_e", false));
    }

    @Test
    public void aTappedRowOfTheCombinedTimesOpensItsOwnRoute() throws Exception {
        // Route 25 every minute and a single 73 in five minutes: the 73 has a row of its own after
        // the 25's, while the arrivals in time after the first are more 25s.
        StartSupport.freshDatabase();
        SimpleDateFormat london = new SimpleDateFormat("HH:mm", Locale.UK);
        london.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        // The time five minutes from now in London as HH:mm, e.g. 14:02 when it is 13:57 there.
        String at = london.format(new Date(System.currentTimeMillis() + 5 * 60_000L));
        // Every "every": 6 becomes 1, and the schedule entry running 00:02 to 23:59 shrinks to a
        // single journey at that time.
        serve(data().replace("\"every\": 6", "\"every\": 1")
                .replace("\"first\": \"00:02\", \"last\": \"23:59\"", "\"first\": \"" + at + "\", \"last\": \"" + at + "\""));
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        RecyclerView list = arrivals(activity);
        StartSupport.layout(list);
        // Row 0 is skipped; each later row whose text contains 73 is tapped.
        for (int i = 1; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("73")) list.getChildAt(i).performClick();
        }
        // The tapped row is stored as JSON under curEvent, whose mEventname must be the 73.
        String event = PreferenceManager.getDefaultSharedPreferences(activity).getString("curEvent", "");
        assertTrue(event, event.contains("\"mEventname\":\"73\""));
    }

    @Test
    public void favouriteStarSavesTheStopInTheFavourites() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        // The first tap on the star saves the stop as a favourite.
        activity.findViewById(R.id.btn_favourite).performClick();
        boolean found = false;
        for (LocationInfo li : new StopHistoryStore().getLocations(StopType.BUS_STOP_FAV)) {
            // The stop counts as found if any saved favourite has its id.
            found |= OXFORD_CIRCUS.equals(li.mNapTanId);
        }
        assertTrue(found);
        // A second tap on the star removes it again.
        activity.findViewById(R.id.btn_favourite).performClick();
        assertFalse(new StopHistoryStore().isLocationSaved(activity.getIntent().<LocationInfo>getParcelableExtra("sel_location_info").mLocation_id, OXFORD_CIRCUS, StopType.BUS_STOP_FAV));
    }

    @Test
    public void streetViewOpensAtTheStopAfterConfirming() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        activity.findViewById(R.id.btn_street_view).performClick();
        // The confirmation is a framework AlertDialog, not the appcompat one.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work start the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), next.getComponent().getClassName());
        LatLng at = next.getParcelableExtra("coordinates");
        // The street view opens at the stop's latitude, within 1e-6.
        assertEquals(51.5152, at.latitude, 1e-6);
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, streetView.findViewById(R.id.rlDetail).getVisibility());
    }

    @Test
    public void directionsHandTheStopToThePickOnMapScreen() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(51.5163);
        here.setLongitude(-0.1305);
        // The device is placed at another stop, so start and end of the directions differ.
        DorteNex.getInstance(context).updateLocation(here);
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        activity.findViewById(R.id.btn_getdirection).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickFromMapActivity.class.getName(), next.getComponent().getClassName());
        // The stop is the end point and the device location the start point.
        assertEquals(51.5152, next.<LatLng>getParcelableExtra("end_location").latitude, 1e-6);
        assertEquals(51.5163, next.<LatLng>getParcelableExtra("start_location").latitude, 1e-6);
    }

    @Test
    public void noBusesPanelOpensTheStopsWebPageInTheBrowser() throws Exception {
        // No route serves the stop any more.
        serve(data().replace("\"stops\": [\"490000077E\", ", "\"stops\": ["));
        BusStopActivity activity = open(stop(context, OXFORD_CIRCUS));
        View noBuses = activity.findViewById(R.id.llNoBuses);
        // The no-buses panel appears only after the screen finds no route for the stop.
        await(() -> noBuses.getVisibility() == View.VISIBLE);
        noBuses.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The address must begin with the stop page followed by the stop id.
        assertTrue(next.getStringExtra("url").startsWith("https://tfl.gov.uk/bus/stop/" + OXFORD_CIRCUS));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        WebView web = browser.findViewById(R.id.wvDorteNex);
        // The browser screen loads exactly the address it was given.
        assertEquals(next.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void reportWithAPhotoUploadsThePhotoToTheServer() throws Exception {
        // Refreshes TflApi's cache before the screen opens.
        TflApi.refreshCache(context);
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        // The remote config's default ("1") that the screen applied turns the report icon on.
        assertTrue(app.dortenex.AppSettings.isReportIconShown(context));
        activity.findViewById(R.id.imgSendReport).performClick();
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        RecyclerView grid = options.findViewById(R.id.rvReportOptions);
        // "Driver" has no sub-categories: it sends with none.
        rowText(grid, 1);
        grid.getChildAt(1).performClick();
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        // Without an e-mail nothing is sent.
        ((TextView) details.findViewById(R.id.etEmail)).setText("");
        // Clearing the log means only logs from the sends below can match.
        ShadowLog.clear();
        details.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter email", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(details.isShowing());
        // The dialog stays open and nothing is logged as a user report.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("user_report")));
        // The camera app writes its photo where the screen asks, then returns.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        // Registers an activity for the image capture action, so the screen's capture request has
        // somewhere to go.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        details.findViewById(R.id.imgAddPhoto).performClick();
        // Item 1 of the photo source list is the camera choice that starts the capture.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The photo file is named by the last path segment of the output URI the screen handed to
        // the camera, inside the app's Pictures folder.
        File photo = new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
                ((Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // Writes a 1600 by 1200 JPEG at quality 90 where the screen expects the photo.
            android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the recorded capture request, as the camera would on return.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        RecyclerView photos = details.findViewById(R.id.rvImages);
        // The returned photo shows as the one image in the report.
        assertEquals(1, photos.getAdapter().getItemCount());
        ((TextView) details.findViewById(R.id.etEmail)).setText("rider@mail.example");
        details.findViewById(R.id.btnSend).performClick();
        // The upload is checked through the log: a user_report line naming the Driver category,
        // the server host and the uploads path.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("user_report") && l.msg.contains("cat=Driver") && l.msg.contains("stopfeed.example") && l.msg.contains("uploads")));
    }

    @Test
    public void deleteRemovesTheStopFromRecentsAndFavouritesAndCloses() throws Exception {
        LocationInfo stop = stop(context, OXFORD_CIRCUS);
        // Saved in both lists before the screen opens, so deletion has something to remove from
        // each.
        new StopHistoryStore().addLocation(stop, StopType.BUS_STOP_RECENT);
        new StopHistoryStore().addLocation(stop, StopType.BUS_STOP_FAV);
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        activity.findViewById(R.id.llDelete).performClick();
        assertFalse(new StopHistoryStore().isLocationSaved(stop.mLocation_id, OXFORD_CIRCUS, StopType.BUS_STOP_RECENT));
        assertFalse(new StopHistoryStore().isLocationSaved(stop.mLocation_id, OXFORD_CIRCUS, StopType.BUS_STOP_FAV));
        // Deleting also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timesViewSwitchChangesTheArrivalRows() throws Exception {
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        // The combined view is the default without the old_times_view preference.
        assertTrue(arrivals(activity).getAdapter() instanceof CombinedEventAdapter);
        activity.findViewById(R.id.imgSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llOptionOldTimes).performClick();
        // The old view sets an EventListAdapter and loads rows again.
        await(() -> arrivals(activity).getAdapter() instanceof EventListAdapter && arrivals(activity).getAdapter().getItemCount() > 0);
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("old_times_view", false));
    }

    @Test
    public void reportNeedsLocationServices() throws Exception {
        // With location off the report must not open.
        StartSupport.locationOff();
        BusStopActivity activity = openWithArrivals(OXFORD_CIRCUS);
        // Records the latest dialog, so any new one would show as a different instance.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.imgSendReport).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(context.getString(R.string.R_string_val_no_loc_send_report), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
