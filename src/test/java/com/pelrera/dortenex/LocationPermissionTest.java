/*
 * Serves the region and stop data, turns location on, and denies both location permissions before
 * the main screen starts. The screen must then request them. The test grants them, delivers the
 * permission callback by hand, reports a position, and waits until the nearest-stops list shows
 * three stops; the server is stopped after the test.
 */
package com.pelrera.dortenex;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.buslocation.map.NearestStopsFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Without the location permission the main screen asks for it, and once given it finds the stops. */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void grantingThePermissionLoadsTheNearestStops() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS);
        StartSupport.locationOn();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The denial is set before the activity is built, so the screen's first check finds no
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);

        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();
        // A permission request shows up as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, StartSupport.startedBy(main).getAction());

        // Granting in the shadow does not call the activity back, so onRequestPermissionsResult is
        // invoked directly with both results granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        main.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The position is reported after the grant, so it arrives once the screen may use
        // location.
        StartSupport.moveTo(51.5153, -0.1417);

        NearestStopsFragment list = StartSupport.nearestList(main);
        StartSupport.waitUntil("the nearest stops", () -> StartSupport.busStopNames(list).size() == 3);
    }
}
