/*
 * Hosts the settings screen as the "More" tab of a bottom navigation bar. onCreate adds a
 * SettingsFragment under the tag "more_fragment", reusing the one restored after recreation, and
 * passes it the "openNewUI" flag from the launching intent. The other bottom-bar items leave by
 * launching their screens. Status is the exception in dual-pane layouts, where a
 * StatusUpdatesFragment goes into the second frame instead. Activity and permission results are
 * forwarded to the settings fragment.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.connection.BaseMapConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.buslocation.map.SettingsFragment;
import app.buslocation.map.StatusUpdatesFragment;

import app.launchers.JourneyPlannerLauncher;
import app.launchers.MainActivityLauncher;

import app.dortenex.Constants;
import app.dortenex.TransitUtils;

public class MoreActivityVersion2 extends BaseMapConnection {
    private BottomNavigationView bottomNavView;
    private SettingsFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_version_2);
        setCurrentScreenName(MoreActivityVersion2.class.getSimpleName());
        setupToolbar();
        // After recreation the manager has already restored the fragment, so it is looked up by
        // tag; adding another would stack two copies.
        if (savedInstanceState != null) {
            contentFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("more_fragment");
        }
        if (contentFragment == null) {
            contentFragment = new SettingsFragment();
            Bundle args = new Bundle();
            // A missing extra counts as false.
            args.putBoolean("openNewUI", getIntent().getBooleanExtra("openNewUI",false));
            contentFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.llContainer, contentFragment, "more_fragment").commit();
        }
        logPage(getClass().getSimpleName());

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.more);
        setupBottomNav();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSecondaryFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops every back-stack entry before adding the status page, so repeated taps leave a
            // single entry.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            StatusUpdatesFragment fragment = new StatusUpdatesFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupBottomNav() {
        bottomNavView = findViewById(R.id.bottomView);
        // More is selected before the listener is attached, so this call does not trigger any
        // navigation.
        bottomNavView.setSelectedItemId(R.id.menuMore);
        bottomNavView.setOnItemSelectedListener(this::onBottomNavItemSelected);
    }

    private boolean onBottomNavItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuBusStops) {
            // Both main-screen items record the main screen as the last one shown before launching
            // it.
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityWithFlag(this, true);
            return true;
        } else if (item.getItemId() == R.id.menuMyRoutes) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityClearTop(this, true, true);
            return true;
        } else if (item.getItemId() == R.id.menuStatus) {
            openStatus();
            return true;
        } else if (item.getItemId() == R.id.menuJourneyPlanner) {
            JourneyPlannerLauncher.openJourneyPlannerNewTask(this);
            return true;
        } else if (item.getItemId() == R.id.menuMore) {
            // Reselecting More stays on this screen.
            return true;
        } else {
            return false;
        }
    }

    private void openStatus() {
        // Single-pane opens the status screen without animation; dual-pane shows it in the second
        // frame after a 500 ms delay on the main thread.
        if (!dualPane) {
            startActivity(new Intent(this, StatusUpdateActivity.class));
            overridePendingTransition(0, 0);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(this::showSecondaryFragment, 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (contentFragment != null) {
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (contentFragment != null) {
            contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bottomNavView != null) {
            // Tapping another item moved the highlight away before launching it, so the highlight
            // is reset on return. This re-enters the listener, whose menuMore branch does nothing.
            bottomNavView.setSelectedItemId(R.id.menuMore);
        }
    }
}
