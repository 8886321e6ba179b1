/*
 * Shows live service status and acts as a navigation hub to the app's other screens. onCreate
 * picks one of two layouts by the new-app-layout setting, records this screen as the last one,
 * then setupViews wires the toolbar, drawer, status fragment and refresh and camera icons, and
 * location tracking is resumed. onResume sets the title and fills the service banner, using
 * containers that setupViews looked up earlier. The drawer (onMenuOptionSelected) and, in the new
 * layout only, the bottom bar (handleBottomMenuItem) lead to many of the same screens.
 */
package com.pelrera.dortenex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.connection.BaseMapConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelrera.dortenex.fragment.FragmentDrawer;

import app.dortenex.AppSettings;
import app.dortenex.Constants;
import app.dortenex.TransitUtils;
import app.buslocation.map.StatusUpdatesFragment;
import app.launchers.JourneyPlannerLauncher;
import app.launchers.MainActivityLauncher;
import app.launchers.SantanderCyclesLauncher;
import app.launchers.TrafficCamsLauncher;

import listeners.DrawerItemListener;

public class StatusUpdateActivity extends BaseMapConnection implements DrawerItemListener {

    /**
     * Assigned only by setupBottomNavigation, which runs only under the new layout; otherwise it
     * stays null, which is why onResume checks it before use.
     */
    private BottomNavigationView bottomNavigationView;

    /**
     * Looked up in setupViews during onCreate and handed to the banner methods in onResume, so
     * they are set before they are read.
     */
    private LinearLayout messageContainer;
    private LinearLayout serviceContainer;

    /**
     * Setup views in this activity.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // After recreation the fragment manager may already hold a StatusUpdatesFragment in this
        // container; reusing it avoids stacking a second instance on top.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.llContainer);
        final StatusUpdatesFragment fragment = existing instanceof StatusUpdatesFragment
                ? (StatusUpdatesFragment) existing : new StatusUpdatesFragment();

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        // If the layout has no drawer fragment, the drawer is simply not wired and drawer
        // callbacks never reach this activity.
        setupNavigationDrawer(toolBar);

        // Adds the fragment unless it was restored; the refresh button below refers to this
        // instance.
        if (fragment != existing) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.llContainer, fragment).commitAllowingStateLoss();
        }

        messageContainer = findViewById(R.id.llServiceMessageContainer);
        serviceContainer = findViewById(R.id.llService);

        ImageView imageView = findViewById(R.id.ivStatusRefresh);
        // The refresh icon may be absent from the chosen layout; without it no refresh listener is
        // attached.
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.refresh();
                }
            });
        }

        ImageView ivTrafficCamera = findViewById(R.id.ivTrafficCamera);
        ivTrafficCamera.setOnClickListener(this::onTrafficCameraClick);

        // The bottom bar only exists in the v2 layout, so it is wired only when the new layout is
        // active.
        if (AppSettings.isNewAppLayout(this)) {
            setupBottomNavigation();
        }

    }

    /**
     * Returning true marks the tapped item as selected; any id not matched here returns false and
     * the selection stays unchanged.
     */
    private boolean handleBottomMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.menuBusStops) {
            // The main-activity tag is saved as the last screen before leaving, replacing the
            // status tag that onCreate stored.
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityWithFlag(StatusUpdateActivity.this, true);
            return true;
        }

        if (item.getItemId() == R.id.menuMyRoutes) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityClearTop(StatusUpdateActivity.this, true, true);
            return true;
        }

        // Status is this screen, so nothing opens; returning true just keeps the tab highlighted.
        if (item.getItemId() == R.id.menuStatus) {
            return true;
        }

        if (item.getItemId() == R.id.menuJourneyPlanner) {
            JourneyPlannerLauncher.openJourneyPlannerNewTask(StatusUpdateActivity.this);
            return true;
        }

        if (item.getItemId() == R.id.menuMore) {
            openMoreScreen();
            return true;
        }

        return false;
    }

    private void openMoreScreen() {
        startActivity(new Intent(StatusUpdateActivity.this, MoreActivityVersion2.class));
        // Passing 0 for both animations makes the switch to the More screen appear without a
        // transition.
        overridePendingTransition(0, 0);
    }

    private void setupNavigationDrawer(Toolbar toolBar) {
        FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout), toolBar);
            drawerFragment.setDrawerListener(this);
        }
    }

    private void setupBottomNavigation() {
        bottomNavigationView = findViewById(R.id.bottomView);
        bottomNavigationView.setOnItemSelectedListener(this::handleBottomMenuItem);
    }

    /*
    Invoked when drawer item is selected.
     */
    @Override
    public void onMenuOptionSelected(View view, int menuId) {
        // Cases 1 and 5 do the same as the bus-stops and my-routes bottom items, 4 matches journey
        // planner and 9 matches More; any id not listed is ignored.
        switch (menuId) {
            case 1:
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityWithFlag(StatusUpdateActivity.this, true);
                break;

            case 5:
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                MainActivityLauncher.openMainActivityClearTop(StatusUpdateActivity.this, true, true);
                break;

            case 4:
                JourneyPlannerLauncher.openJourneyPlannerNewTask(StatusUpdateActivity.this);
                break;

            case 2:
                // Case 2 only sends a broadcast whose action comes from the nt_brcst_exit string;
                // this activity does not finish itself here.
                sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
                break;

            case 9:
                startActivity(new Intent(StatusUpdateActivity.this, MoreActivityVersion2.class));
                overridePendingTransition(0, 0);
                break;

            case 7:
                TrafficCamsLauncher.openTrafficCams(this);
                break;

            case 8:
                SantanderCyclesLauncher.openSantanderCycles(this);
                break;

            case 16:
                startActivity(new Intent(StatusUpdateActivity.this, OffersActivity.class));
                overridePendingTransition(0, 0);
                break;

            case 3:
                ManageSchedulersActivity.launch(StatusUpdateActivity.this);
                break;

            case 19:
                showEmptyReportDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout chosen here decides which views setupViews and onResume can find, such as the
        // bottom bar present only in the v2 layout.
        setContentView(AppSettings.isNewAppLayout(this) ? R.layout.activity_status_update_v2 : R.layout.activity_status_update);

        setCurrentScreenName(StatusUpdateActivity.class.getSimpleName());

        // Stores the status tag as the last screen on each creation, so leaving through the bottom
        // bar or drawer later overwrites it with the main tag.
        TransitUtils.saveLastScreen(prefs, Constants.statusUpdateTag);

        setupViews();

        logPage(this.getClass().getSimpleName());

        resumeLocationTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // New layout: the title is live_status and the Status tab is highlighted. Old layout: a
        // TfL region gets status_updates, any other region status_updates_only.
        if (AppSettings.isNewAppLayout(this)) {
            ((TextView) findViewById(R.id.txtTitle)).setText(R.string.live_status);

            if (bottomNavigationView != null) {
                // setSelectedItemId runs the item listener, which for menuStatus returns true
                // without navigating, so reselecting the tab on each resume does nothing else.
                bottomNavigationView.setSelectedItemId(R.id.menuStatus);
            }
        } else if (AppSettings.isTflRegion(this)) {
            ((TextView) findViewById(R.id.txtTitle)).setText(R.string.status_updates);
        } else {
            ((TextView) findViewById(R.id.txtTitle)).setText(R.string.status_updates_only);
        }

        // The new layout shows the banner with detail across both containers; the old layout uses
        // only the message container.
        if (AppSettings.isNewAppLayout(this)) {
            showServiceBannerWithDetail(messageContainer, serviceContainer);
        } else {
            showServiceBannerFor(messageContainer);
        }
    }

    /**
     * Same action as drawer case 7, reached through the camera icon set up in setupViews.
     */
    private void onTrafficCameraClick(View view) {
        TrafficCamsLauncher.openTrafficCams(this);
    }
}
