/*
 * Drives the traffic-camera screens under Robolectric using the camera data in CAMS, with the
 * device beside the Oxford St camera. Each test opens the screen through openCams, takes a list
 * page through page and reads the shown names through names. The tests cover nearest-first order
 * and search, a camera's clip and saving it as a favourite, and reloading the nearby cameras
 * around a map long press in the new layout.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.buslocation.map.TrafficCamsFragment;
import app.dortenex.AppSettings;
import app.launchers.TrafficCamsLauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Traffic cameras near me, by search and among favourites, and one camera's clip. */
@RunWith(RobolectricTestRunner.class)
public class TrafficCamsTest {
    /**
     * A key list written with single quotes and no enclosing braces, holding an image base and
     * three available cameras at increasing distances from the tests' point.
     */
    static final String CAMS = "'cameraImageBase': 'https://5.ridetracker.example/cams/img/', 'cameras': ["
            + "{'cam_id': '00001.01251', 'location': 'Oxford St / Regent St', 'corridor': 'Central', 'lat': 51.5152, 'lng': -0.142,"
            + " 'available': 'true', 'currentView': 'Looking east', 'image': '00001.01251.jpg', 'video': '00001.01251.mp4'},"
            + "{'cam_id': '00001.02151', 'location': 'Holborn / Kingsway', 'corridor': 'Central', 'lat': 51.5172, 'lng': -0.1196,"
            + " 'available': 'true', 'currentView': 'Looking south', 'image': '00001.02151.jpg', 'video': '00001.02151.mp4'},"
            + "{'cam_id': '00001.03752', 'location': 'A40 Westway / Wood Lane', 'corridor': 'West', 'lat': 51.5203, 'lng': -0.2236,"
            + " 'available': 'true', 'currentView': 'Looking west', 'image': '00001.03752.jpg', 'video': '00001.03752.mp4'}]";

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    /** The cameras screen that the launcher opens, with the device at the point. */
    static FragmentActivity openCams(double lat, double lng) throws Exception {
        // The camera data, the launcher call and both list-screen classes go to StartSupport with
        // the point; every test here uses 51.5153, -0.1417.
        return StartSupport.openFromLauncher(CAMS, TrafficCamsLauncher::openTrafficCams,
                TrafficCamsListActivity.class, TrafficCamsListActivityV2.class, lat, lng);
    }

    static View page(FragmentActivity activity, int position) {
        // Position 0 is the nearby list and 1 the favourites, since the favourites test selects
        // tab 1 and then reads page 1.
        return StartSupport.page(activity, TrafficCamsFragment.class, position).getView();
    }

    /** The camera names that a list shows, top to bottom. */
    static List<String> names(View page) {
        RecyclerView rows = page.findViewById(R.id.rvTrafficCams);
        List<String> names = new ArrayList<>();
        // Only rows the RecyclerView has laid out are its children, so this reads what is on
        // screen, and an empty list gives an empty result.
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtCamName)).getText().toString());
        }
        return names;
    }

    @Test
    public void camerasNearMeNearestFirstAndBySearch() throws Exception {
        FragmentActivity cams = openCams(51.5153, -0.1417);
        View nearest = page(cams, 0);

        // The point is 0.0001 lat and 0.0003 lng from Oxford St, 0.0019 and 0.0221 from Holborn,
        // and 0.0050 and 0.0819 from the A40 camera, so nearest-first gives exactly this order.
        StartSupport.waitUntil("the cameras near me", () -> names(nearest).equals(
                List.of("Oxford St / Regent St", "Holborn / Kingsway", "A40 Westway / Wood Lane")));

        // Of the three locations, only the A40 one contains Westway.
        StartSupport.search(cams, "Westway");
        StartSupport.waitUntil("the camera found", () -> names(nearest).equals(List.of("A40 Westway / Wood Lane")));

        // No camera found: the other ways are offered, and one of them opens the favourites.
        StartSupport.search(cams, "Nowhere Lane");
        View options = nearest.findViewById(R.id.llLocationOffOptions);
        StartSupport.waitUntil("the other ways", () -> options.getVisibility() == View.VISIBLE && names(nearest).isEmpty());
        nearest.findViewById(R.id.llFavouriteStops).performClick();
        StartSupport.waitUntil("the favourites tab", () -> ((TabLayout) cams.findViewById(R.id.tabs)).getSelectedTabPosition() == 1);
    }

    @Test
    public void aCameraPlaysItsClipAndSavedAsFavouriteIsListed() throws Exception {
        FragmentActivity cams = openCams(51.5153, -0.1417);
        View nearest = page(cams, 0);
        StartSupport.waitUntil("the cameras near me", () -> names(nearest).size() == 3);

        ((RecyclerView) nearest.findViewById(R.id.rvTrafficCams)).getChildAt(0).performClick();
        // The top row is the nearest camera; its click starts the camera screen, which is built by
        // hand from the recorded intent.
        Intent intent = shadowOf(cams).getNextStartedActivity();
        TrafficCamActivity cam = Robolectric.buildActivity(TrafficCamActivity.class, intent).setup().get();

        // The heading joins location and currentView with " | ", and the clip is the image base
        // followed by the camera's video name, not its image name.
        assertEquals("Oxford St / Regent St | Looking east", ((TextView) cam.findViewById(R.id.txtLocation)).getText().toString());
        assertEquals("https://5.ridetracker.example/cams/img/00001.01251.mp4",
                shadowOf((VideoView) cam.findViewById(R.id.vvTrafficCams)).getVideoURIString());
        cam.findViewById(R.id.imgFav).performClick();
        cam.finish();

        ((TabLayout) cams.findViewById(R.id.tabs)).getTabAt(1).select();
        View favourites = page(cams, 1);
        StartSupport.waitUntil("the favourite camera", () -> names(favourites).equals(List.of("Oxford St / Regent St")));
    }

    @Test
    public void newLayoutLoadsTheCamerasAroundALongPress() throws Exception {
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        FragmentActivity cams = openCams(51.5153, -0.1417);
        View nearest = page(cams, 0);
        StartSupport.waitUntil("the cameras near me", () -> names(nearest).size() == 3);

        SupportMapFragment mapView = (SupportMapFragment) cams.getSupportFragmentManager().findFragmentById(R.id.map_dortenex);
        // The press lands 0.0003 lat and 0.0006 lng from the A40 camera, so a reload around it
        // must put that camera first rather than Oxford St.
        mapView.getMapAsync(map -> map.performLongClick(new LatLng(51.5200, -0.2230)));

        StartSupport.waitUntil("the cameras at the press", () -> !names(nearest).isEmpty()
                && names(nearest).get(0).equals("A40 Westway / Wood Lane"));
    }
}
