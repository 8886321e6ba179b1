package com.pelrera.dortenex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.connection.BaseMapConnection;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.wearable.Wearable;
import com.pelrera.dortenex.models.Region;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import json.JsonMapper;

import app.dortenex.AppSettings;
import app.dortenex.Logger;
import app.dortenex.RegionLoader;
import app.dortenex.TransitUtils;
import app.launchers.MainActivityLauncher;

import androidx.preference.PreferenceManager;

/**
 * Splash screen activity. Checks whether a region is set and opens
 * MainActivity, else opens AllRegionsActivity (welcome screen).
 */
public class SplashActivity extends BaseMapConnection {

    /**
     * Sets old app layout, opens MainActivity, and finishes splash screen.
     */
    private void navigateToMain() {
        // Clears the new-layout flag before launching, so every path through the splash screen
        // opens MainActivity with the old layout.
        AppSettings.setNewAppLayout(this, false);
        MainActivityLauncher.openMainActivity(this);
        finish();
    }

    /**
     * Checks region and navigates accordingly.
     * If region set, navigate to MainActivity.
     * If UMP shown, set default region if needed and navigate.
     * Else open AllRegionsActivity and finish.
     */
    private void checkRegionAndNavigate() {
        // Order matters: a stored region always wins. The privacy dialog check is only reached
        // when no region name is stored.
        Region selectedRegion = AppSettings.getSelectedRegion(this);

        // If region already set, go to MainActivity
        if (!TextUtils.isEmpty(selectedRegion.r)) {
            navigateToMain();
        }
        // If PP dialog not shown, open AllRegionsActivity
        else if (!AppSettings.isPpDialogShownUmp(this)) {
            AllRegionsActivity.start(this, false);
            finish();
        }
        // UMP shown, set default region if needed and go to MainActivity
        else {
            if (TextUtils.isEmpty(AppSettings.getSelectedRegion(this).r)) {
                // Fallback region whose bounds collapse to one point (min and max are both
                // 51.5074, -0.1278), so MainActivity always starts with a non-empty region name.
                Region londonRegion = new JsonMapper().fromJson("{\n  \"r\": \"London\",\n  \"maxlt\": 51.5074,\n  \"maxlg\": -0.1278,\n  \"minlt\": 51.5074,\n  \"minlg\": -0.1278,\n  \"a\": [\n    {\n      \"src\": \"tfl\",\n      \"an\": \"Transport for London\",\n      \"a\": \"tfl\"\n    }\n  ]\n}", Region.class);
                AppSettings.saveSelectedRegion(this, londonRegion);
            }
            navigateToMain();
        }
    }

    /**
     * Starts the thread that talks to connected wearable nodes.
     */
    private void startNodeListener() {
        NodeListenerService.NodeMessageSender nodeListenerService =
                new NodeListenerService.NodeMessageSender(
                        PreferenceManager.getDefaultSharedPreferences(this),
                        Wearable.getNodeClient(this),
                        Wearable.getMessageClient(this));

        nodeListenerService.start();
    }

    /**
     * Patches the security provider through Google Play services.
     */
    private void installSecurityProvider() {
        try {
            // Failures are only logged; startup continues whether or not the provider could be
            // patched.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.debug("SecurityException", "Google Play Services not available.");
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Stops updates first so only the first fix starts a region lookup; a later fix would
        // start a second loader and navigate twice.
        stopLocationUpdates();
        super.onLocationChanged(location);
        // The weak reference lets the activity be released while the lookup runs.
        new RegionLoader(new WeakReference<>(this),
                location.getLatitude(),
                location.getLongitude(),
                new RegionLoader.RegionCallback() {
                    @Override
                    public void onRegions(ArrayList<Region> regions) {
                        LatLng locLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // Prefer London region if available at start of list
                        if (regions.size() > 0 && regions.get(0).r.equalsIgnoreCase("London")) {
                            AppSettings.saveSelectedRegion(SplashActivity.this, regions.get(0));
                        } else {
                            for (int index = 0; index < regions.size(); index++) {
                                Region region = regions.get(index);
                                // The builder orders the two corners itself, so the box is correct
                                // whichever corner holds the larger values.
                                LatLngBounds.Builder builder = LatLngBounds.builder();
                                builder.include(new LatLng(region.maxlt, region.maxlg));
                                builder.include(new LatLng(region.minlt, region.minlg));
                                LatLngBounds latLngBounds = builder.build();
                                if (latLngBounds.contains(locLatLng)) {
                                    AppSettings.saveSelectedRegion(SplashActivity.this, region);
                                    break;
                                }
                            }
                        }
                        checkRegionAndNavigate();
                    }

                    @Override
                    public void onError() {
                        checkRegionAndNavigate();
                    }
                }).executeInParallel();
    }

    @Override
    public void onLocationUpdatesStarted(boolean fromResume) {
        super.onLocationUpdatesStarted(fromResume);
        // Tracking is restarted only for a start from resume; the restart itself reports false,
        // so it does not start again.
        if (fromResume) resumeLocationTracking();
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        // Without permission there is no fix to wait for, so navigation goes ahead with whatever
        // region is stored.
        checkRegionAndNavigate();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installSecurityProvider();

        setContentView(R.layout.activity_splash);

        setCurrentScreenName(SplashActivity.class.getSimpleName());

        // If region already set or location disabled, proceed with navigation
        if (!TextUtils.isEmpty(AppSettings.getSelectedRegion(this).r)
                || !TransitUtils.isLocationEnabled(this)) {
            checkRegionAndNavigate();
        } else {
            // Request location permission if not granted
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission(false);
            } else {
                // Permission already granted: the fix arrives through onLocationChanged.
                resumeLocationTracking();
            }
        }

        // Runs on every onCreate, including the branches that already called finish(), because
        // finish() does not end this method.
        startNodeListener();
    }
}
