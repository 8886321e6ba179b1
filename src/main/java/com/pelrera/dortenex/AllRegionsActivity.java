/*
 * Lists transit regions for the user to choose from. The "i_f_r" extra picks one of two modes:
 * pick mode only saves the choice and closes, while the other mode also opens the main screen. The
 * saved region is shown above the list and defaults to a London region with one tfl agency when
 * none is saved or its name is empty. Tapping it, or any list row, saves that region. Regions come
 * from RegionLoader, seeded with the current location, and refill the list the adapter shares.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.Agency;
import com.pelrera.dortenex.models.Region;

import app.dortenex.AppSettings;
import app.dortenex.RegionLoader;
import app.launchers.MainActivityLauncher;
import app.ui.RegionAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AllRegionsActivity extends BaseMapConnection {
    private final ArrayList<Region> regions = new ArrayList<>();
    private RegionAdapter regionsAdapter;
    private Region selectedRegion;
    private ProgressBar loadingProgress;
    /**
     * When true, choosing a region just returns to the caller, and only then does the toolbar show
     * an up arrow.
     */
    private boolean pickRegionMode = false;

    private void readIntent(Intent intent) {
        pickRegionMode = intent.getBooleanExtra("i_f_r", false);
        selectedRegion = AppSettings.getSelectedRegion(this);
    }

    private void initViews() {
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.pick_region);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && pickRegionMode) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView tvCurrentRegion = findViewById(R.id.txtRegionName);

        // Default region: its minimum and maximum bounds are equal, so it covers the single point
        // 51.5074, -0.1278.
        if (selectedRegion == null || TextUtils.isEmpty(selectedRegion.r)) {
            Agency agency = new Agency();
            agency.a = "tfl";
            agency.an = "Transport for London";
            agency.src = "tfl";
            ArrayList<Agency> list = new ArrayList<>();
            list.add(agency);
            selectedRegion = new Region();
            selectedRegion.r = "London";
            selectedRegion.a = list;
            selectedRegion.maxlt = 51.5074;
            selectedRegion.maxlg = -0.1278;
            selectedRegion.minlt = 51.5074;
            selectedRegion.minlg = -0.1278;
        }
        tvCurrentRegion.setText(selectedRegion.r);
        tvCurrentRegion.setOnClickListener(this::onCurrentRegionClick);
        RecyclerView regionsView = findViewById(R.id.rvRegions);
        regionsView.setLayoutManager(new LinearLayoutManager(this));
        // Row clicks are mapped back to a Region through the clicked view's adapter position.
        regionsAdapter = new RegionAdapter(this, regions, selectedRegion, view -> onRegionClick(regionsView, view));
        regionsView.setAdapter(regionsAdapter);
        loadingProgress = findViewById(R.id.pbLoading);
    }

    private void onRegionClick(RecyclerView regionsView, View view) {
        int position = regionsView.getChildAdapterPosition(view);
        Region region = regionsAdapter.getRegion(position);
        selectRegion(region);
    }

    private void loadRegions() {
        // Without a location fix the loader is given 0, 0; currentLocation comes from
        // BaseMapConnection.
        double lat = 0;
        double lng = 0;
        if (currentLocation != null) {
            lat = currentLocation.getLatitude();
            lng = currentLocation.getLongitude();
        }
        RegionLoader loader = new RegionLoader(new WeakReference<>(this), lat, lng, new RegionLoader.RegionCallback() {
            @Override
            public void onRegions(ArrayList<Region> list) {
                // Both callbacks hide the progress bar; on error the list keeps its previous
                // contents, which are empty on first load.
                hideLoading();
                regions.clear();
                regions.addAll(list);
                regionsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                hideLoading();
            }
        });
        loader.executeInParallel();
    }

    private void selectRegion(Region region) {
        // Saved before finishing, so whichever screen comes next reads the new region.
        AppSettings.saveSelectedRegion(this, region);
        if (!pickRegionMode) {
            MainActivityLauncher.openMainActivity(this);
        }
        finish();
    }

    /**
     * pickRegion is passed as "i_f_r" and read back by readIntent; the default transition is
     * turned off.
     */
    public static void start(Activity activity, boolean pickRegion) {
        Intent intent = new Intent(activity, AllRegionsActivity.class);
        intent.putExtra("i_f_r", pickRegion);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppSettings.isNewAppLayout(this) ? R.layout.activity_all_region_v2 : R.layout.activity_all_region);
        setCurrentScreenName(AllRegionsActivity.class.getSimpleName());
        // Must run before initViews, which reads pickRegionMode and selectedRegion.
        readIntent(getIntent());
        initViews();
        loadRegions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
    }

    private void onCurrentRegionClick(View view) {
        // Re-saves the region shown at the top, including the London default when nothing was
        // saved.
        selectRegion(selectedRegion);
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

}
