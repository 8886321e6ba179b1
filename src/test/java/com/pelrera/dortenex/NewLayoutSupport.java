package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.dortenex.AppSettings;
import app.launchers.MainActivityLauncher;

import static org.robolectric.Shadows.shadowOf;

/** The new-layout main screen as the launcher opens it once the layout switch is on. */
final class NewLayoutSupport {

    private NewLayoutSupport() {
    }

    /** Switches the new layout on, as the Settings switch does, and opens the main screen through the launcher. */
    static MainActivityVersion4 openNewLayout(double lat, double lng) throws Exception {
        StartSupport.freshDatabase();
        StartSupport.chooseLondon();
        AppSettings.setNewAppLayout(RuntimeEnvironment.getApplication(), true);
        StartSupport.locationOn();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivityLauncher.openMainActivity(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        MainActivityVersion4 main = Robolectric.buildActivity(MainActivityVersion4.class, intent).setup().get();
        StartSupport.moveTo(lat, lng);
        return main;
    }

    /** The names of the bus stops listed on one page of the stops tabs (0 nearby, 1 favourites, 2 recent). */
    static List<String> busStopNames(MainActivityVersion4 main, int page) {
        Fragment list = main.getSupportFragmentManager().findFragmentByTag("f" + page);
        return list == null || list.getView() == null ? new ArrayList<>() : StartSupport.busStopNames(list);
    }

    static boolean hasMarker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return true;
            }
        }
        return false;
    }
}
