package com.pelrera.dortenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.Region;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.buslocation.map.NearestStopsFragment;
import app.db.DatabaseManager;
import app.db.LocationDbHelper;
import app.dortenex.AppSettings;
import app.ui.MainPagerAdapter2;
import json.JsonMapper;
import server.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the start tests share: the replacement server answering the app's hosts with the data a
 * test gives, the device's location, and waiting for the app's background work.
 */
public final class StartSupport {
    /** The London region; {@link #json} turns the single quotes into JSON's. */
    static final String LONDON = "'regions': [{'r': 'London', 'displayName': 'London', 'minlt': 51.28, 'maxlt': 51.70,"
            + " 'minlg': -0.51, 'maxlg': 0.33, 'a': [{'src': 'tfl', 'a': 'tfl', 'an': 'Transport for London'}]}]";

    /** Three bus stops along route 25 (fare £1.75) between Oxford Circus and Holborn, and a tube station. */
    static final String STOPS = "'stops': ["
            + "{'id': '490000077E', 'code': '47847', 'name': 'Oxford Circus Station', 'lat': 51.5152, 'lon': -0.1418, 'bearing': 'E', 'indicator': 'OE', 'towards': 'Holborn'},"
            + "{'id': '490000235Z', 'code': '73430', 'name': 'Tottenham Court Road Station', 'lat': 51.5163, 'lon': -0.1305, 'bearing': 'E', 'indicator': 'H', 'towards': 'Holborn'},"
            + "{'id': '490000173RB', 'code': '52003', 'name': 'Holborn Station', 'lat': 51.5174, 'lon': -0.1200, 'bearing': 'E', 'indicator': 'B', 'towards': 'Chancery Lane'},"
            + "{'id': '940GZZLUOXC', 'code': 'OXC', 'tid': 'OXC', 'name': 'Oxford Circus Underground Station', 'lat': 51.5154, 'lon': -0.1415, 'mode': 'tube'}],"
            + " 'routes': [{'id': '25', 'name': '25', 'mode': 'bus', 'colour': 'd30a2e', 'textColour': 'ffffff', 'fare': 175,"
            + " 'runs': [{'direction': 'outbound', 'startn': 'Oxford Circus', 'destn': 'Ilford', 'stops': ['490000077E', '490000235Z', '490000173RB']}]}]";

    private StartSupport() {
    }

    /** JSON written with single quotes, so that tests stay readable. */
    static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /** Starts the replacement server with the given data (single-quoted JSON object members). */
    static void serve(String members) throws Exception {
        File data = File.createTempFile("server-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json("{" + members + "}").getBytes(StandardCharsets.UTF_8));
        ReplacementServer.start(data);
        // A snackbar of the last test whose timeout the looper reset dropped would hold every new one back.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    static void stopServer() {
        ReplacementServer.stop();
        settle();
    }

    /**
     * Lets the background tasks this test started finish and hands their results over now, so that
     * none reaches the main looper of the next test (the task pools outlive a test).
     */
    static void settle() {
        try {
            Field serial = app.dortenex.AsyncTaskRunner.class.getDeclaredField("SERIAL");
            Field pool = app.dortenex.AsyncTaskRunner.class.getDeclaredField("POOL");
            serial.setAccessible(true);
            pool.setAccessible(true);
            java.util.concurrent.Future<?> done = ((java.util.concurrent.ExecutorService) serial.get(null)).submit(() -> { });
            java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
            long end = System.currentTimeMillis() + 5000;
            while ((!done.isDone() || tasks.getActiveCount() > 0) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location services on and allowed for the app. */
    static void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Location services switched off on the device. */
    static void locationOff() {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager()).setLocationEnabled(false);
    }

    /** The device reports being at this point. */
    static void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    /**
     * Lets the main looper and the app's background threads run until the condition holds (at most
     * 20 s of real time); the main looper's clock moves on 100 ms per turn, so delayed posts run.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity that the given one started, waiting for it. */
    static Intent startedBy(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil("an activity to be started by " + activity.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * DatabaseManager keeps the first helper it is given for the whole run; the application of this
     * test gets its own database instead of one in an earlier test's folder.
     */
    public static LocationDbHelper freshDatabase() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocationDbHelper helper = new LocationDbHelper(RuntimeEnvironment.getApplication());
        DatabaseManager.initializeInstance(helper);
        return helper;
    }

    /** For each test: a fresh database and the bus stops' data served, stopped after it. */
    static org.junit.rules.ExternalResource busStopData() {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() throws Throwable {
                freshDatabase();
                BusStopScreenTest.serve(BusStopScreenTest.data());
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    /**
     * The screen that a launcher opens from another one (the new layout's or the old one's), with
     * the data served and the device at the point.
     */
    static androidx.fragment.app.FragmentActivity openFromLauncher(String data, java.util.function.Consumer<Activity> launcher,
            Class<? extends androidx.fragment.app.FragmentActivity> old, Class<? extends androidx.fragment.app.FragmentActivity> newLayout,
            double lat, double lng) throws Exception {
        serve(LONDON + ", " + data);
        locationOn();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        launcher.accept(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends androidx.fragment.app.FragmentActivity> screen = AppSettings.isNewAppLayout(from) ? newLayout : old;
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        androidx.fragment.app.FragmentActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        moveTo(lat, lng);
        return activity;
    }

    /** The page of the given type that the screen's pager shows at a position, once its view is made. */
    static <F extends Fragment> F page(androidx.fragment.app.FragmentActivity activity, Class<F> type, int position) {
        List<F> page = new ArrayList<>();
        waitUntil("page " + position, () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.requireArguments().getInt("position") == position) {
                    page.add(type.cast(f));
                }
            }
            return !page.isEmpty();
        });
        return page.get(0);
    }

    /** Types a query into the screen's search box (opening it first where a search button shows it) and searches. */
    static void search(androidx.fragment.app.FragmentActivity activity, String query) {
        View open = activity.findViewById(R.id.imgSearch);
        if (open != null) {
            open.performClick();
        }
        android.widget.EditText field = activity.findViewById(R.id.editSearch);
        field.setText(query);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    /** The map that the screen shows in mapId, once it is ready. */
    static GoogleMap map(androidx.fragment.app.FragmentActivity activity, int mapId) {
        SupportMapFragment mapView = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(mapId);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The titles of the markers on the map that the screen shows in mapId. */
    static List<String> markerTitles(androidx.fragment.app.FragmentActivity activity, int mapId) {
        List<String> titles = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker marker : map(activity, mapId).getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Lays a list out on a phone-wide screen, so its rows exist without a frame. */
    static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 4000);
    }

    /** London chosen as the region, as the region choice leaves it. */
    static void chooseLondon() {
        AppSettings.saveSelectedRegion(RuntimeEnvironment.getApplication(),
                new JsonMapper().fromJson(json(LONDON.substring(LONDON.indexOf('{'), LONDON.lastIndexOf(']'))), Region.class));
    }

    /** The main screen (old layout) with London chosen and the device at the given point. */
    static MainActivityVersion3 openMainScreen(double lat, double lng) throws Exception {
        freshDatabase();
        chooseLondon();
        locationOn();
        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();
        moveTo(lat, lng);
        return main;
    }

    /** The nearest-stops page of the main screen. */
    static NearestStopsFragment nearestList(MainActivityVersion3 main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        return (NearestStopsFragment) ((MainPagerAdapter2) pager.getAdapter()).getCachedFragment(0);
    }

    /** The names of the bus stops that a stop list shows, top to bottom. */
    static List<String> busStopNames(Fragment list) {
        ListView rows = list.requireView().findViewById(R.id.lv_location_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            CombinedStops stop = (CombinedStops) rows.getAdapter().getItem(i);
            if (stop.isBusStop()) {
                names.add(stop.name);
            }
        }
        return names;
    }

    /** The map of the main screen, once it is ready. */
    static GoogleMap map(androidx.fragment.app.FragmentActivity main) {
        Fragment mapPane = main.getSupportFragmentManager().findFragmentById(R.id.frame2);
        SupportMapFragment mapView = (SupportMapFragment) mapPane.getChildFragmentManager().findFragmentById(R.id.map_me_view);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** Whether a visible text view under the view shows the text. */
    static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
