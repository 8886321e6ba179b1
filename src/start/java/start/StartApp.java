/*
 * A Robolectric test that walks the app from its launcher activity. Runner reads
 * target/android/AndroidManifest.xml, checks that both the Application and launcher classes are
 * compiled, starts server.ReplacementServer and only then runs the test. start() builds and sets
 * up one activity at a time and lets settle() advance the main looper until that activity launches
 * another. show() then prints the screen's visible texts and map marker titles and saves PNGs of
 * the screen and of its opened drawer. The launched intent becomes the next screen's intent, up to
 * MAX_SCREENS, and the manifest is read with plain regular expressions in applicationOf,
 * launcherOf and find.
 */
package start;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the activity that the manifest's launcher intent names, as a
 * phone's launcher would, follows each activity that it starts, prints each screen's visible texts
 * and writes a PNG of each screen under target/screens/.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Hard bound on the activity chain, so two screens that start each other cannot loop forever.
     */
    private static final int MAX_SCREENS = 8;
    /**
     * Each step is 100 ms of looper time, so settle() gives a screen up to 10 s of its clock.
     */
    private static final int SETTLE_STEPS = 100;
    private static final String MANIFEST = "target/android/AndroidManifest.xml";

    /**
     * Runs the start once the manifest's Application and launcher activity are in the build, with the
     * replacement server started before Robolectric creates the Application.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        @Override
        public void run(org.junit.runner.notification.RunNotifier notifier) {
            // When either check fails, run returns before super.run, so the test method never
            // runs.
            try {
                String manifest = new String(Files.readAllBytes(new File(MANIFEST).toPath()), StandardCharsets.UTF_8);
                for (String cls : new String[] {applicationOf(manifest), launcherOf(manifest)}) {
                    if (!new File("target/classes/" + cls.replace('.', '/') + ".class").exists()) {
                        System.out.println("start: " + cls + " is not in the build yet (README, files still out"
                                + " of the build): there is nothing to start");
                        return;
                    }
                }
                String data = System.getProperty("start.data", "stubs/server/sample-data.json");
                server.ReplacementServer.start(new File(data));
                System.out.println("start: replacement server started with " + data);
            } catch (Exception e) {
                // Any failure here, such as an unreadable manifest or one without a package
                // attribute, comes out of run as IllegalStateException.
                throw new IllegalStateException(e);
            }
            super.run(notifier);
        }
    }

    /**
     * -Dstart.data=FILE: the replacement server's data (default stubs/server/sample-data.json);
     * -Dstart.location=LAT,LNG: the device is there with location on and allowed (default: location
     * off, as on a first run without it); -Dstart.qualifiers=...: another device, e.g. a tablet
     * w800dp-h1280dp-mdpi.
     */
    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(new File(MANIFEST).toPath()), StandardCharsets.UTF_8);
        String launcher = launcherOf(manifest);
        // Set before the first buildActivity, so every screen in the chain uses the same device
        // configuration.
        if (System.getProperty("start.qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        // Called once before any activity is built, so providers and permissions are already in
        // place when the launcher activity first checks them.
        Location location = deviceLocation(System.getProperty("start.location", ""));
        System.out.println("start: launcher activity " + launcher);
        Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int n = 1; cls != null && n <= MAX_SCREENS; n++) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            Activity activity = c.get();
            if (location != null) {
                // Delivered after setup(), so location listeners that the activity registers while
                // it is created receive this fix; each new screen gets it again.
                shadowOf(locationManager()).simulateLocation(location);
            }
            Intent next = settle(activity);
            show(n, activity, dir);
            // An intent without a component, such as an implicit view action, has no class to
            // build, so the walk stops there.
            if (next == null || next.getComponent() == null) {
                cls = null;
            } else {
                System.out.println("start: it starts " + next.getComponent().getClassName());
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The started intent itself is reused, so its action and extras reach the next
                // activity as the app sent them.
                intent = next;
            }
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location on at the given "lat,lng" with the app allowed to use it, or off when none is given. */
    private static Location deviceLocation(String latLng) {
        ShadowLocationManager shadow = shadowOf(locationManager());
        // Only a comma switches location on: the default empty string, or any value without a
        // comma, leaves GPS, network and the system switch off and grants no permission.
        boolean on = latLng.contains(",");
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        shadow.setLocationEnabled(on);
        if (!on) {
            System.out.println("start: location off (give one with -Dstart.location=LAT,LNG)");
            return null;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each half is trimmed before parsing, so "10.5, -3.25" gives 10.5 and -3.25; a non-number
        // throws NumberFormatException and stops the run.
        location.setLatitude(Double.parseDouble(latLng.split(",")[0].trim()));
        location.setLongitude(Double.parseDouble(latLng.split(",")[1].trim()));
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        System.out.println("start: device at " + location.getLatitude() + "," + location.getLongitude());
        return location;
    }

    /**
     * Lets the screen's work finish (the main looper's clock and the app's own background threads)
     * for up to 10 s of the looper's time, or until the screen starts another one, which it returns.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < SETTLE_STEPS; i++) {
            // Advances the main looper's clock by 100 ms and runs whatever falls due in that time,
            // including delayed posts.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // getNextStartedActivity removes the intent from the shadow's queue, so the first
            // launch found is the one returned.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // A real-time pause, so the app's background threads can post their results to the
            // main looper before the next step.
            Thread.sleep(30);
        }
        return null;
    }

    static String applicationOf(String manifest) {
        // Matches android:name only inside the first application tag; the lazy [^>]*? keeps the
        // search from running into later tags.
        Matcher m = Pattern.compile("<application\\b[^>]*?android:name=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) return android.app.Application.class.getName();
        // A name starting with a dot is relative to the package attribute: package com.example
        // with .App gives com.example.App; any other name is taken as written.
        return m.group(1).startsWith(".") ? find(manifest, "package=\"([^\"]+)\"") + m.group(1) : m.group(1);
    }

    static String launcherOf(String manifest) {
        String pkg = find(manifest, "package=\"([^\"]+)\"");
        // DOTALL lets group 2 span the activity's multi-line body, where its intent filters are;
        // the first body naming the LAUNCHER category wins.
        Matcher m = Pattern.compile("<activity\\b([^>]*)>(.*?)</activity>", Pattern.DOTALL).matcher(manifest);
        while (m.find()) {
            if (m.group(2).contains("android.intent.category.LAUNCHER")) {
                String name = find(m.group(1), "android:name=\"([^\"]+)\"");
                return name.startsWith(".") ? pkg + name : name;
            }
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    private static String find(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        if (!m.find()) throw new IllegalStateException("not found: " + re);
        return m.group(1);
    }

    private static void show(int n, Activity activity, File dir) throws Exception {
        String name = activity.getClass().getSimpleName();
        // "(finishing)" marks a screen that has already called finish().
        System.out.println("=== screen " + n + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String t : texts) System.out.println("  " + t);
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                markers(fragment);
            }
        }
        picture(root, new File(dir, n + "-" + name + ".png"));
        DrawerLayout drawer = drawer(root);
        if (drawer != null) {
            // Opened without animation, then the looper is idled so the drawer is laid out open
            // before its texts are read and drawn.
            drawer.openDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            System.out.println("  --- its drawer, opened:");
            List<String> drawerTexts = new ArrayList<>();
            for (int i = 0; i < drawer.getChildCount(); i++) {
                // Gravity 0 marks the content child; only the sliding panes, which have a nonzero
                // gravity, are read, so the main screen's texts are not printed twice.
                if (((DrawerLayout.LayoutParams) drawer.getChildAt(i).getLayoutParams()).gravity != 0) texts(drawer.getChildAt(i), drawerTexts);
            }
            for (String t : drawerTexts) System.out.println("  " + t);
            picture(root, new File(dir, n + "-" + name + "-drawer.png"));
            // Closed again so the activity is left as it was found.
            drawer.closeDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    private static void picture(View root, File png) throws Exception {
        // An unmeasured root (width or height 0) falls back to 720 × 1280, the default 360 × 640
        // dp screen at xhdpi (2×).
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // White first, so areas that nothing draws come out white rather than transparent in the
        // PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + png.getPath() + ")");
    }

    /** Prints the titles of the markers on the maps that a fragment (or one inside it) shows. */
    private static void markers(Fragment fragment) {
        if (fragment instanceof SupportMapFragment) {
            List<GoogleMap> maps = new ArrayList<>();
            ((SupportMapFragment) fragment).getMapAsync(maps::add);
            // Runs the map callback if it was posted to the main looper; a map that is not ready
            // by then leaves maps empty and prints nothing.
            ShadowLooper.idleMainLooper();
            for (GoogleMap map : maps) {
                List<String> titles = new ArrayList<>();
                for (Marker marker : map.getMarkers()) {
                    // Markers with no title or a blank one are skipped, so the printed count
                    // covers titled markers only.
                    if (marker.getTitle() != null && marker.getTitle().trim().length() > 0) titles.add(marker.getTitle());
                }
                System.out.println("  [map: " + titles.size() + " markers] " + String.join(" | ", titles));
            }
        }
        // getChildFragmentManager throws IllegalStateException on a fragment that is not attached,
        // hence the isAdded check.
        if (fragment.isAdded()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) markers(child);
        }
    }

    private static DrawerLayout drawer(View v) {
        // Depth-first, returning the first DrawerLayout found, the root included.
        if (v instanceof DrawerLayout) return (DrawerLayout) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                DrawerLayout d = drawer(g.getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    private static void texts(View v, List<String> out) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so none of its descendants are
        // read.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Buttons and edit fields are TextViews too, so their labels and contents are listed
            // as well, trimmed and in child order.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
