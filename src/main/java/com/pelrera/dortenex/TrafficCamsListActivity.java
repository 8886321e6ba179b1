package com.pelrera.dortenex;

import com.google.android.material.appbar.AppBarLayout;

/**
 * The traffic-cams list and map that TrafficCamsLauncher opens while the new layout is off. Its
 * lists take the old layout, and their location-off options open the search bar, show the map for
 * a tap and hold, and switch to the favourites tab.
 */
public class TrafficCamsListActivity extends TrafficCamsListActivityV2 {

    public void openSearch() {
        toggleSearchBar();
    }

    /**
     * Expands the app bar so the whole map is shown, ready for a long press.
     */
    public void showTapAndHold() {
        AppBarLayout appBar = findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setExpanded(true, true);
        }
    }
}
