/*
 * Shows the bus stop map screen. The selected stop, the favourite flag and a second boolean come
 * from the intent and go to a BusStopFragment placed in the container. The toolbar controls act on
 * that fragment through the fragment manager: the route chip dialog, the times view dialog, the
 * countdown wheel and the refresh icon. The public show, hide and title methods and the countdown
 * callbacks update the toolbar views. The times dialog and the message thread it starts share the
 * stored old_times_view preference.
 */
package com.pelrera.dortenex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.views.ProgressWheel;

import app.ui.RouteLineAdapter;

import app.buslocation.map.BusStopFragment;

import listeners.CountdownListener;
import ka.CountdownResetListener;
import ka.LocationSelectListener;

import app.launchers.MainActivityLauncher;

import app.dortenex.Constants;
import app.dortenex.SendMessageThread;
import app.dortenex.TransitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BusStopActivity extends BaseMapConnection implements LocationSelectListener,
        CountdownListener, CountdownResetListener {

    private TextView routeText;
    private LinearLayout routesLayout;
    private ProgressWheel progressWheel;
    /**
     * Shown in place of the progress wheel while nothing is loading; showLoading and hideLoading
     * swap the two.
     */
    private ImageView tapToRefreshView;

    /**
     * Set from the intent's is_fav extra or by onLocationSelected, and passed to the fragment when
     * it is created.
     */
    private boolean isFavourite;

    /**
     * Acts only when the intent carries sel_location_info, so an intent without it leaves the
     * current fragment in place. replace() swaps out any fragment already in the container, which
     * lets onNewIntent show a new stop in the same activity. A failure while reading the extras or
     * committing is printed, and the screen stays as it was.
     */
    private void showMapFromIntent(Intent intent) {
        if (intent.hasExtra("sel_location_info")) {
            try {
                LocationInfo locationInfo = intent.getParcelableExtra("sel_location_info");
                isFavourite = intent.getBooleanExtra("is_fav", false);
                boolean isFor = intent.getBooleanExtra("is_f_o_r", false);
                BusStopFragment fragment = BusStopFragment.newInstance(locationInfo, "", "", currentLocation, isFavourite(), isFor);
                getSupportFragmentManager().beginTransaction().replace(R.id.clContainer, fragment, "bus_stop_map_fragment").commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run after setContentView, because every lookup expects the activity layout to be in
     * place.
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = findViewById(R.id.txtTitle);
        title.setText(R.string.app_name);

        routeText = findViewById(R.id.txtRoute);
        // Marked selected so that a marquee ellipsize in the layout can scroll a long list of line
        // names.
        routeText.setSelected(true);
        routesLayout = findViewById(R.id.llRoutes);
        routesLayout.setOnClickListener((View v) -> showRouteSelectionDialog(v));

        ImageView imgSettings = findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener((View v) -> showTimesViewDialog(v));

        progressWheel = findViewById(R.id.pwTimer);
        progressWheel.setOnClickListener((View v) -> onProgressWheelClicked(v));

        tapToRefreshView = findViewById(R.id.imgTapToRefresh);
        tapToRefreshView.setOnClickListener((View v) -> onRefreshClicked(v));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The grid shows the fragment's own route objects, so the fragment's toggle is the chip's new
     * state and the grid only redraws that chip.
     */
    private static void onRouteItemClicked(RecyclerView rvRoutes, BusStopFragment fragment, RouteLineAdapter adapter, View view) {
        int position = rvRoutes.getChildAdapterPosition(view);
        final RouteLine route = adapter.getRouteLine(position);
        fragment.toggleRoute(route);
        adapter.notifyItemChanged(position);
    }

    /**
     * Dismisses first, then pushes the adapter's selected ids to the fragment. The title text
     * comes back from the fragment rather than from the adapter.
     */
    private void onRouteDone(Dialog routeDialog, BusStopFragment fragment, RouteLineAdapter adapter, View view) {
        routeDialog.dismiss();
        fragment.onLinesSelected(adapter.getSelectedLineIds());
        routeText.setText(fragment.getSelectedLinesText());
    }

    /**
     * Clears the fragment's own selection and then sends every line id shown in the dialog, so all
     * lines display again. The title is set to the all string directly instead of being asked from
     * the fragment.
     */
    private void onRouteReset(Dialog routeDialog, BusStopFragment fragment, RouteLineAdapter adapter, View view) {
        routeDialog.dismiss();
        fragment.clearLineSelection();
        fragment.onLinesSelected(adapter.getLineIds());
        routeText.setText(R.string.all);
    }

    /**
     * Does nothing unless the container holds a BusStopFragment. An outside tap does not close the
     * dialog, so it normally ends through Done or Reset.
     */
    private void showRouteSelectionDialog(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.clContainer);
        if (fragment instanceof BusStopFragment) {
            final Dialog routeDialog = new Dialog(this);
            routeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            routeDialog.setCanceledOnTouchOutside(false);
            routeDialog.setContentView(R.layout.layout_pop_up_route_selection);

            ArrayList<RouteLine> routeList = new ArrayList<>();
            final BusStopFragment frag = (BusStopFragment) fragment;
            final HashMap<String, RouteLine> routeMap = frag.getRouteMap();
            if (routeMap != null) {
                // keep only one route per line id
                for (Map.Entry<String, RouteLine> entry : routeMap.entrySet()) {
                    boolean exists = false;
                    // Does a linear scan of the routes kept so far and compares line ids ignoring
                    // case, so two entries for N5 and n5 give a single chip. Which route object
                    // survives depends on the HashMap's iteration order. A null map gives an empty
                    // grid.
                    for (int i = 0; i < routeList.size(); i++) {
                        if (routeList.get(i).lineId.equalsIgnoreCase(entry.getValue().lineId)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        routeList.add(entry.getValue());
                    }
                }
            }

            final RecyclerView rvRoutes = routeDialog.findViewById(R.id.rvSelRoutes);
            // Four chips per row.
            rvRoutes.setLayoutManager(new GridLayoutManager(this, 4));
            final RouteLineAdapter adapter = new RouteLineAdapter(this, routeList);
            adapter.setClickListener((View view1) -> onRouteItemClicked(rvRoutes, frag, adapter, view1));

            rvRoutes.setAdapter(adapter);

            Button btnDone = routeDialog.findViewById(R.id.btnDone);
            btnDone.setOnClickListener((View view1) -> onRouteDone(routeDialog, frag, adapter, view1));

            Button btnReset = routeDialog.findViewById(R.id.btnReset);
            btnReset.setOnClickListener((View view1) -> onRouteReset(routeDialog, frag, adapter, view1));
            routeDialog.show();
        }
    }

    /**
     * Checks the two buttons by hand so that only the chosen one shows as checked. It then stores
     * old_times_view as false, starts a SendMessageThread with the same flag and reloads times
     * with false, the same argument the refresh icon passes.
     */
    private void onNewTimesSelected(RadioButton optionOldTimes, RadioButton optionNewTimes, Dialog dialog, View view) {
        optionOldTimes.setChecked(false);
        optionNewTimes.setChecked(true);
        dialog.dismiss();
        prefs.edit().putBoolean("old_times_view", false).apply();
        new SendMessageThread(BusStopActivity.this, false).start();
        BusStopFragment fragment = getMapFragment();
        fragment.reloadTimes(false);
    }

    /**
     * Mirror of onNewTimesSelected with the flag set to true. The stored preference is what
     * showTimesViewDialog reads the next time to pre-check a button.
     */
    private void onOldTimesSelected(RadioButton optionNewTimes, RadioButton optionOldTimes, Dialog dialog, View view) {
        optionNewTimes.setChecked(false);
        optionOldTimes.setChecked(true);
        dialog.dismiss();
        prefs.edit().putBoolean("old_times_view", true).apply();
        new SendMessageThread(BusStopActivity.this, true).start();
        BusStopFragment fragment = getMapFragment();
        fragment.reloadTimes(false);
    }

    /**
     * Choosing either row closes the dialog and applies the choice at once; Cancel only dismisses.
     */
    private void showTimesViewDialog(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.popup_new_old_times);
        final RadioButton optionNewTimes = dialog.findViewById(R.id.rbOptionNewTimes);
        final RadioButton optionOldTimes = dialog.findViewById(R.id.rbOptionOldTimes);

        // A missing key counts as false, so the new view is pre-checked by default.
        if (prefs.getBoolean("old_times_view", false)) {
            optionOldTimes.setChecked(true);
        } else {
            optionNewTimes.setChecked(true);
        }

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener((View v) -> dismissDialog2(dialog, v));

        LinearLayout llOptionNewTimes = dialog.findViewById(R.id.llOptionNewTimes);
        llOptionNewTimes.setOnClickListener((View v) -> onNewTimesSelected(optionOldTimes, optionNewTimes, dialog, v));

        LinearLayout llOptionOldTimes = dialog.findViewById(R.id.llOptionOldTimes);
        llOptionOldTimes.setOnClickListener((View v) -> onOldTimesSelected(optionNewTimes, optionOldTimes, dialog, v));

        dialog.show();
    }

    /**
     * Unlike the null-checked title and routes methods, both loading methods expect setupViews to
     * have run.
     */
    public void showLoading() {
        progressWheel.setVisibility(View.VISIBLE);
        tapToRefreshView.setVisibility(View.GONE);
    }

    /**
     * The null check turns a call made before setupViews has bound the view into a no-op.
     */
    public void setRouteTitle(@NonNull String title) {
        if (routeText != null) {
            routeText.setText(title);
        }
    }

    public void resetRouteTitle() {
        if (routeText != null) {
            routeText.setText(R.string.all);
        }
    }

    public void hideLoading() {
        progressWheel.setVisibility(View.GONE);
        tapToRefreshView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves tab 0 and the main screen as the last opened, opens the main activity with the
     * location, then finishes so this screen leaves the back stack.
     */
    @Override
    public void onLocationSelected(LocationInfo location, boolean isFavourite) {
        this.isFavourite = isFavourite;
        TransitUtils.saveLastOpenedTab(prefs, 0);
        TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
        MainActivityLauncher.openMainActivityWithLocation(this, true, location, isFavourite);
        finish();
    }

    @Override
    public void onCountdownTick(long millisUntilFinished) {
        // Maps the time left in a 41-second window to wheel progress. With 20,500 ms left, 100 ×
        // 20,500 / 41,000 = 50, so progress is 50 and the text shows 20. At 0 ms the wheel is
        // full. Seconds are truncated, so 999 ms shows 0.
        int percent = (int) (100 * millisUntilFinished) / 41000;
        try {
            int progress = 100 - percent;
            progressWheel.setProgress(progress);
            int seconds = (int) millisUntilFinished / 1000;
            progressWheel.setText(String.valueOf(seconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busstop);
        setCurrentScreenName(BusStopActivity.class.getSimpleName());
        setupViews();
        showMapFromIntent(getIntent());
        logPage(getClass().getSimpleName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showMapFromIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu items count as handled. Up at the root of the
        // task navigates to the declared parent through NavUtils; otherwise finishing returns to
        // whatever started this screen.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (isTaskRoot()) {
                androidx.core.app.NavUtils.navigateUpFromSameTask(BusStopActivity.this);
            } else {
                finish();
            }
        }
        return true;
    }

    @Override
    public void onCountdownReset() {
        // Shows a full wheel reading 0, the same state onCountdownTick reaches when no time is
        // left.
        progressWheel.setProgress(100);
        progressWheel.setText("0");
    }

    /**
     * Opens the journey screen for the chosen route without closing this one.
     */
    @Override
    public void onJourneySelected(AllRoutes routes, RouteLine route, ArrayList<String> currentStops, LocationInfo location) {
        BusJourneyActivity.start(this, routes, route, currentStops, location);
    }

    /**
     * Casts whatever the container holds; callers rely on it being the BusStopFragment that
     * showMapFromIntent put there.
     */
    private BusStopFragment getMapFragment() {
        return (BusStopFragment) getSupportFragmentManager().findFragmentById(R.id.clContainer);
    }

    private static void dismissDialog2(final Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The wheel passes true and the refresh icon passes false to reloadTimes.
     */
    private void onProgressWheelClicked(View view) {
        BusStopFragment fragment = getMapFragment();
        fragment.reloadTimes(true);
    }

    private void onRefreshClicked(View view) {
        BusStopFragment fragment = getMapFragment();
        fragment.reloadTimes(false);
    }

    private boolean isFavourite() {
        return isFavourite;
    }

    /**
     * Null-checked like the title methods, so hiding or showing the route picker before setupViews
     * has no effect.
     */
    public void hideRoutes() {
        if (routesLayout != null) {
            routesLayout.setVisibility(View.GONE);
        }
    }

    public void showRoutes() {
        if (routesLayout != null) {
            routesLayout.setVisibility(View.VISIBLE);
        }
    }
}
