package com.pelrera.dortenex;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The journey-planner tests' server data, device location and waiting for background work. */
final class JourneySupport {
    static {
        System.setProperty("jdk.net.hosts.file", "tools/server-hosts");
        System.setProperty("javax.net.ssl.trustStore", "target/server/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Route 25 from Oxford Circus past Tottenham Court Road to Holborn, a bus every 8 minutes all day. */
    static final String DATA = "{'stops': ["
            + "{'id': '490000077E', 'code': '47847', 'name': 'Oxford Circus Station', 'lat': 51.5152, 'lon': -0.1418, 'bearing': 'E', 'indicator': 'OE', 'towards': 'Holborn'},"
            + "{'id': '490000235Z', 'code': '73430', 'name': 'Tottenham Court Road Station', 'lat': 51.5163, 'lon': -0.1305, 'bearing': 'E', 'indicator': 'H', 'towards': 'Holborn'},"
            + "{'id': '490000173RB', 'code': '52003', 'name': 'Holborn Station', 'lat': 51.5174, 'lon': -0.1200, 'bearing': 'E', 'indicator': 'B', 'towards': 'Chancery Lane'}],"
            + " 'routes': [{'id': '25', 'name': '25', 'mode': 'bus', 'colour': 'd30a2e', 'textColour': 'ffffff', 'fare': 175,"
            + " 'runs': [{'direction': 'outbound', 'startn': 'Oxford Circus', 'destn': 'Ilford', 'stops': ['490000077E', '490000235Z', '490000173RB']}]}],"
            + " 'schedule': [{'route': '25', 'run': 0, 'first': '00:00', 'last': '23:59', 'every': 8, 'stopMinutes': 3}],"
            + " 'places': [{'title': 'British Museum', 'category': 'museum', 'vicinity': 'London WC1B 3DG', 'lat': 51.5194, 'lon': -0.1270}]}";

    private JourneySupport() {
    }

    static void serve() throws Exception {
        File data = File.createTempFile("server-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), DATA.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        ReplacementServer.start(data);
    }

    /** Location services on, allowed, and the device at the given point. */
    static void locateAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Runs the main looper (100 ms a turn) and lets background threads work until the condition holds. */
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
}
