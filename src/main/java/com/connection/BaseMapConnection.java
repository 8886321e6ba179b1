/*
 * Shared activity base that gives each screen its theme, location tracking, remote configuration,
 * ads, a rotating service-message banner and a user report flow with photo attachments. onCreate
 * picks the theme, builds the location request and starts the remote-config fetch;
 * applyRemoteConfig stores the fetched values and later schedules the banner. Location flows from
 * the fused provider through locationCallback into onLocationChanged, which updates
 * currentLocation for reports and banner filtering. The report flow goes from showReportDialog to
 * showReportDetailsDialog to submitReportForm and sendReportWithImages, with photos gathered
 * through onActivityResult into imagePaths or imageAttachments. The banner rotates unread messages
 * on the main-thread handler every 5 seconds until they are dismissed or read.
 */
package com.connection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.BusRouteActivityV2;
import com.pelrera.dortenex.BusStopActivity;
import com.pelrera.dortenex.DorteNex;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.OysterTopupLocationsActivityV2;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.SantanderCyclesActivityV2;
import com.pelrera.dortenex.StatusUpdateDetailsActivityV2;
import com.pelrera.dortenex.TrafficCamsListActivityV2;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.ReportOption;
import com.pelrera.dortenex.models.ServiceMessage;

import app.ui.PhotoPreviewAdapter;
import app.ui.ReportOptionAdapter;
import app.ui.SubCatAdapter;

import app.dortenex.AdsHelper;
import app.dortenex.AnalyticsTracker;
import app.dortenex.AppConfig;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.GridSpacingDecoration;
import app.dortenex.Logger;
import app.dortenex.RatingReminder;
import app.dortenex.TimesMode;
import app.dortenex.TransitUtils;

import app.launchers.MainActivityLauncher;
import app.transit.TflApi;
import json.JsonMapper;
import androidx.preference.PreferenceManager;
import imaging.Compressor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * Screens get this behaviour by subclassing, overriding onLocationChanged,
 * onLocationUpdatesStarted and onLocationPermissionDenied. loadAds calls equalsIgnoreCase on
 * currentScreenName, so setCurrentScreenName has to run before onResume reaches it.
 */
@SuppressLint("Registered")
public class BaseMapConnection extends AppCompatActivity {

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult branch on; the location
     * permission request uses the literal 1 instead, in requestLocationPermission and
     * onLocationPermissionAccepted alike.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 82;
    private static final int REQUEST_FROM_GALLERY = 83;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 84;
    /**
     * Created lazily in startLocationUpdates, only once a location permission is found granted, so
     * stopLocationUpdates has to null-check it.
     */
    public FusedLocationProviderClient fusedLocationClient;
    /**
     * Built in onCreate with a 40 s interval, a 20 s fastest interval and high accuracy;
     * startLocationUpdates passes it to every request.
     */
    public LocationRequest locationRequest;
    /**
     * currentLocation holds the last fix from onLocationChanged and stays null until the first
     * update arrives; service-message lookup and report sending read it as is.
     */
    public Location currentLocation = null,
            pendingLocation = null;
    /**
     * Read from the isDualPane boolean resource in onCreate, so it follows whichever resource
     * qualifiers match the current configuration.
     */
    public boolean dualPane = false;
    /**
     * Fetched lazily from DorteNex's data manager inside loadAds and destroyed with the current
     * screen name in onDestroy.
     */
    public AdsHelper adsHelper;
    public final AdsHelper controller = AdsHelper.getInstance(this);
    protected String logTag = "BaseMapConnection";
    protected SharedPreferences prefs;
    /**
     * Theme last passed to setTheme; onRestart compares it with a freshly computed theme to decide
     * whether to recreate.
     */
    private int themeResId;
    /**
     * Set by subclasses through setCurrentScreenName; read by loadAds, ad teardown, theme choice
     * and reportDeviceEvent.
     */
    private String currentScreenName;
    /**
     * Both permissions are requested together under code 1 by requestLocationPermission.
     */
    private final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Replaced each time showReportDetailsDialog builds a form, so getSelectedText in
     * sendReportWithImages reads the selection of the form currently open.
     */
    private SubCatAdapter subCatAdapter;

    /**
     * One final callback instance is registered by startLocationUpdates and removed by
     * stopLocationUpdates; removeLocationUpdates matches by this same object.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Logger.info("BTLocation", "onLocationResult called");
            super.onLocationResult(locationResult);
            // getLastLocation gives the newest fix in the delivered batch, which is the only one
            // passed on.
            Location location = locationResult.getLastLocation();

            Logger.info("BTLocation", "onLocationResult : calling onLocationChanged");
            onLocationChanged(location);
        }
    };
    /**
     * Set by showReportDetailsDialog and null before that, in which case onActivityResult falls
     * back to imagePaths. sendReportWithImages and deleteAttachedImages dereference it without a
     * check, so they rely on a details form having been shown.
     */
    private PhotoPreviewAdapter imageAttachments;
    /**
     * Main-thread handler that drives banner rotation. Every reschedule and every dismissal clears
     * it first so at most one rotation is pending, and onDestroy clears it so no posted runnable
     * reaches views of a destroyed activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between onResume and onPause; loadAds refuses to load ads while it is false.
     */
    public boolean resumed = false;
    /**
     * Absolute path of the file handed to the camera app. It is saved in onSaveInstanceState and
     * restored in onCreate because the system may recreate this activity while the camera is in
     * front.
     */
    private String photoPath;
    /**
     * Compressed photo paths collected while no adapter exists yet; the same list is handed to
     * each new PhotoPreviewAdapter and cleared after a report is sent.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Goes through MainActivityLauncher with its flag set and finishes this screen, so the stored
     * layout choice is applied by a freshly created activity.
     */
    private void restartActivity() {
        MainActivityLauncher.openMainActivityWithFlag(this, true);
        finish();
    }

    /**
     * Uploads the attached photos off the main thread, then records the report. The activity is
     * held only through a WeakReference and get() is checked before each use, so a task outliving
     * the activity does nothing further instead of keeping it alive.
     */
    private static class ReportSendTask extends AsyncTaskRunner<ArrayList<String>> {
        private final WeakReference<BaseMapConnection> activityRef;
        private final List<String> imagePathList;
        private final String reportLabel;
        private final String comment;
        private final String email;
        private final Dialog sendDialog;
        private final String subCategory;
        private final Location reportLocation;
        private final String reportField1;
        private final String reportField2;
        private final String reportField3;
        private final String reportField4;
        private final String reportField5;
        private final String reportField6;
        private Dialog progressDialog;

        /**
         * Arguments are stored as given; the label, sub-category, comment, email, location and six
         * report fields reach submitReport in this same order.
         */
        ReportSendTask(WeakReference<BaseMapConnection> mainActivity, List<String> imagePaths, String reportLabel, String subCategory, String comment, String email, Location reportLocation, String reportField1, String reportField2, String reportField3, String reportField4, String reportField5, String reportField6, Dialog sendDialog) {
            this.activityRef = mainActivity;
            this.imagePathList = imagePaths;
            this.reportLabel = reportLabel;
            this.subCategory = subCategory;
            this.comment = comment;
            this.email = email;
            this.reportLocation = reportLocation;
            this.reportField1 = reportField1;
            this.reportField2 = reportField2;
            this.reportField3 = reportField3;
            this.reportField4 = reportField4;
            this.reportField5 = reportField5;
            this.reportField6 = reportField6;
            this.sendDialog = sendDialog;
        }

        /**
         * Removes every file listed in the activity's imagePaths after an upload attempt; the
         * catch keeps any failure here from escaping onPostExecute.
         */
        private void deleteTempFiles() {
            try {
                if (activityRef.get() != null) {
                    for (String removedPhoto : activityRef.get().imagePaths) {
                        File file = new File(removedPhoto);
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The report form is closed and a blocking loading dialog shown; the dialog is kept in
            // progressDialog so onPostExecute can dismiss it.
            if (activityRef.get() != null) {
                if (sendDialog != null) {
                    sendDialog.dismiss();
                }
                progressDialog = activityRef.get().showLoadingDialog(activityRef.get());
            }
        }

        @Override
        protected ArrayList<String> doInBackground() {
            // Returning null when the activity is already gone tells onPostExecute to skip the
            // success path.
            if (activityRef.get() != null) {
                ArrayList<String> uploadedImages = TflApi.uploadImages(activityRef.get(), imagePathList);
                // Checked again because the upload can take long enough for the activity to be
                // collected in the meantime.
                if (activityRef.get() != null) {
                    activityRef.get().submitReport(uploadedImages, reportLabel, subCategory, comment, email, reportLocation, reportField1, reportField2, reportField3, reportField4, reportField5, reportField6);
                }
                // The uploaded list is returned even when the second check failed and no report
                // was recorded.
                return uploadedImages;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            // The loading dialog is dismissed and temp files removed whatever the result; the
            // "Report sent" toast and adapter file cleanup in deleteAttachedImages follow only a
            // non-null result. Null is passed because onPreExecute already dismissed the form.
            if (activityRef.get() != null) {
                activityRef.get().dismissDialogSafely(progressDialog);
                deleteTempFiles();
                if (result != null) {
                    activityRef.get().deleteAttachedImages(null);
                }
            }
        }
    }

    /**
     * Each analytics helper here creates a new AnalyticsTracker for this activity on every call
     * and forwards its arguments.
     */
    public void logScreen(String screen) {
        AnalyticsTracker.create(this).logPoliceBanner(screen);
    }

    public void logPage(String screen) {
        AnalyticsTracker.create(this).logScreenView(screen);
    }

    public void reportLocationEvent(String category, String action, String result, String locString, String query, long duration, double bestAcc, double worstAcc) {
        AnalyticsTracker.create(this).logLocationRequest(category, action, result, locString, query, duration, bestAcc, worstAcc);
    }

    /**
     * Adds getCurrentScreenName to the event, so whatever name is set at call time is what gets
     * logged.
     */
    @SuppressLint("HardwareIds")
    public void reportDeviceEvent(final boolean isDetected, float acuracy, final String appName, final String camId, String label, String area, String additional) {
        AnalyticsTracker.create(this).trackStopCall(isDetected, label, camId, appName, getCurrentScreenName(), area, acuracy, additional);
    }

    /**
     * An override that skips super leaves both currentLocation and DorteNex's stored location
     * unchanged.
     */
    public void onLocationChanged(Location location) {
        Logger.debug(logTag, "BTLocation changed " + location.getLatitude() + " : " + location.getLongitude());

        DorteNex.getInstance(this).updateLocation(location);
        currentLocation = location;
    }

    /**
     * Called by startLocationUpdates right after updates are requested, with the flag given to it;
     * empty here.
     */
    public void onLocationUpdatesStarted(boolean enableMapSetup) {
    }

    /**
     * Called when the user declines the rationale dialog, or directly when a rationale is needed
     * while onStart is false; empty here.
     */
    public void onLocationPermissionDenied() {
    }

    @SuppressLint("HardwareIds")
    public void logEventWithLocation(String query, boolean isSuccess, float totDur, String locString, String error) {
        AnalyticsTracker.create(this).trackApiCall(query, isSuccess, totDur, locString, error);
    }

    /**
     * Lets callers pass a dialog that may be null or already closed without checks of their own.
     */
    public void dismissDialogSafely(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Method for hiding the keyboard.
     *
     * @param edt The {@link EditText} to hide the keyboard for.
     */
    public void hideKeyboard(EditText edt) {
        // A null EditText throws inside the try and is logged rather than propagated.
        try {
            InputMethodManager inputMethodManager;
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.exception(getClass().getName(), e);
        }
    }

    /**
     * Full-screen translucent dialog that outside touches cannot close; the caller owns it and
     * must dismiss it, as ReportSendTask does.
     */
    public Dialog showLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Ads load when the screen is not BusStopActivity or forceLoad is set, and then only for
     * non-premium users while resumed. For example, onResume calls loadAds(false), so on
     * BusStopActivity nothing loads there unless something calls loadAds(true).
     */
    public void loadAds(boolean forceLoad) {
        if (!currentScreenName.equalsIgnoreCase(BusStopActivity.class.getSimpleName()) || forceLoad) {
            if (!AppSettings.hasPremium(this) && resumed) {
                Logger.debug("AdsHelper", "AdsHelper: " + currentScreenName);
                if (adsHelper == null) {
                    adsHelper = DorteNex.getInstance(this).getDataManager();
                }
                if (adsHelper != null) {
                    adsHelper.setupAds(this, findViewById(R.id.flAdView), findViewById(R.id.llLogs), findViewById(R.id.rvLogs), findViewById(R.id.nsvLogs), currentScreenName);
                    adsHelper.resume();
                }
            }
        }
    }

    /**
     * When the system reports that a rationale should be shown for fine location,
     * showLocationRationale decides between the dialog and the denial hook using onStart;
     * otherwise fine and coarse are requested together under code 1.
     */
    public void requestLocationPermission(final boolean onStart) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.info(logTag, "Displaying contacts permission rationale to provide additional context.");
            showLocationRationale(onStart);
        } else {
            ActivityCompat.requestPermissions(this, locationPermissions, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera branch: the camera app has written the full-size photo to photoPath through the
        // FileProvider URI set in captureImageFromCamera.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File file = new File(photoPath);
                    // Compresses to a maximum size of 1080 at JPEG quality 80 into internal files
                    // storage, named IMG_ plus the current milliseconds.
                    File compressedImageFile = new Compressor(this).setMaxSize(1080).setQuality(80).setFormat("JPEG").setFileName("IMG_" + System.currentTimeMillis()).setDestinationPath(getFilesDir().getAbsolutePath()).setSource(file).compress();
                    // With an open report form the photo goes straight to its adapter; otherwise
                    // it waits in imagePaths, which the next form's adapter is built from.
                    if (imageAttachments != null) {
                        imageAttachments.addPhoto(compressedImageFile.getAbsolutePath());
                    } else {
                        imagePaths.add(compressedImageFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    // Any failure while compressing is printed and the photo is not attached.
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // Gallery branch: only a returned URI with a non-empty path is processed; anything
                // else is ignored silently.
                if (data.getData() != null && !TextUtils.isEmpty(data.getData().getPath())) {
                    try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(data.getData(), "r")) {
                        if (parcelFileDescriptor != null) {
                            // The picked image is decoded into a Bitmap and written to an
                            // intermediate file, because the Compressor is given a File as its
                            // source.
                            Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                            File file = TransitUtils.saveBitmapToFile(this, image, "IMG_" + System.currentTimeMillis());
                            parcelFileDescriptor.close();
                            File compressedImageFile = new Compressor(this).setMaxSize(1080).setQuality(80).setFormat("JPEG").setFileName("IMG_" + System.currentTimeMillis()).setDestinationPath(getFilesDir().getAbsolutePath()).setSource(file).compress();
                            // The intermediate file is removed once compressed, leaving only the
                            // compressed copy in internal storage.
                            file.delete();
                            if (imageAttachments != null) {
                                imageAttachments.addPhoto(compressedImageFile.getAbsolutePath());
                            } else {
                                imagePaths.add(compressedImageFile.getAbsolutePath());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Any other request code belongs to the navigation drawer fragment and is forwarded to
            // it when present.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            if (fragment instanceof FragmentDrawer) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera target path so a photo taken while this activity was recreated
            // can still be found.
            photoPath = savedInstanceState.getString("photoPath");
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On Android 10 and later the system dark-mode state is copied into is_n_m. The first
        // time, when the secondary flag is not set, it is always copied and DMS is enabled;
        // afterwards it is refreshed only while DMS stays enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!AppSettings.isDmsSecondaryEnabled(this)) {
                prefs.edit().putBoolean("is_n_m", TransitUtils.isDarkMode(this)).apply();
                AppSettings.setDmsEnabled(this, true);
            } else {
                if (AppSettings.isDmsEnabled(this)) {
                    prefs.edit().putBoolean("is_n_m", TransitUtils.isDarkMode(this)).apply();
                }
            }
        }
        // The theme has to be set before any views are inflated. At this point currentScreenName
        // may still be null, and isTranslucentStatusActivity then returns false.
        setTheme(getAppThemeResId());
        dualPane = getResources().getBoolean(R.bool.isDualPane);
        checkPlayServices();
        // Requests a fix every 40 seconds at high accuracy, accepting one as often as every 20
        // seconds if another client triggers it.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(40000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(20000);
        // The fetch completes asynchronously, so showNewUiDialogIfNeeded below reads values stored
        // by an earlier applyRemoteConfig.
        setupRemoteConfig();
        DorteNex.getInstance(this).sendDeviceType();
        DorteNex.getInstance(this).checkOffers();
        showNewUiDialogIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Drops pending banner rotations before the views go away, then releases ads for this
        // screen.
        handler.removeCallbacksAndMessages(null);
        if (adsHelper != null) {
            adsHelper.destroy(currentScreenName);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // Cleared before stopping updates so loadAds cannot run while paused; any exception in
            // these steps is printed rather than thrown.
            resumed = false;
            Logger.debug(logTag, "onPause");
            stopLocationUpdates();
            DorteNex.getInstance(this).stopLocLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 covers both requestLocationPermission and the fine-only request from the
        // rationale dialog.
        if (requestCode == 1) {
            // Either fine location (first in locationPermissions) or coarse location (second)
            // is enough to start updates.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                startLocationUpdates(false);
            } else {
                // A denial brings the rationale dialog back, which the user can accept again or
                // decline through onLocationDeclined.
                showLocationRationale(true);
            }
        } else if (requestCode == REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            // Storage permission was requested from the image source dialog; once granted the
            // gallery opens straight away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                Toast.makeText(this, "Could not perform this action.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Unknown codes go to the superclass so fragments still receive their results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Despite its name, currentApiVersion holds a theme resource; if settings changed while
        // stopped so the computed theme differs, the activity is recreated to apply it.
        int currentApiVersion = getAppThemeResId();
        if (getThemeResId() != currentApiVersion) {
            recreate();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Set before loadAds, which refuses to run while resumed is false.
            resumed = true;
            loadAds(false);
            // Registers this screen as current with DorteNex and refreshes the drawer so it
            // reflects state changed elsewhere.
            DorteNex.getInstance(this).setCurrentActivity(this);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
            if (fragment instanceof FragmentDrawer) {
                ((FragmentDrawer) fragment).refreshDrawer();
            }
            // The positive callback marks the rating as shown only if a review should still be
            // requested.
            RatingReminder ratingReminder = RatingReminder.create(this, new RatingReminder.Callback() {
                @Override
                public void onPositive() {
                    if (AppSettings.shouldRequestReview(BaseMapConnection.this)) {
                        AppSettings.markRatingShown(BaseMapConnection.this);
                    }
                }

                @Override
                public void onNegative() {

                }
            });
            // The rating prompt goes through the drawer fragment and only for premium users for
            // whom the reminder says it should show.
            if (AppSettings.hasPremium(this) && ratingReminder.shouldShow()) {
                fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
                if (fragment instanceof FragmentDrawer) {
                    ((FragmentDrawer) fragment).showRatingPrompt(ratingReminder.getPrompt());
                }
            }
            // The whole body runs inside try, so an exception in an earlier step is printed and
            // skips the remaining steps, including resumeLocLog.
            DorteNex.getInstance(this).resumeLocLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only errors the user can resolve get a dialog, with request code 12354; other failures pass
     * silently.
     */
    public synchronized void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode, 12354);
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        themeResId = resId;
    }

    /**
     * method is called to show report dialog to user
     */
    public void showReportDialog(String stop, String info, String camType, String stopId, String refId, String video) {
        // Reports need location enabled; otherwise a toast explains why and no dialog is shown.
        // The six strings travel unchanged into showReportDetailsDialog and from there into the
        // sent report.
        if (TransitUtils.isLocationEnabled(this)) {
            final Dialog dialog = new Dialog(this, R.style.FullScreenDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_send_report);
            dialog.findViewById(R.id.imgClose).setOnClickListener(v -> dismissDialog(dialog, v));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            RecyclerView rvReportOptions = dialog.findViewById(R.id.rvReportOptions);
            // Lays report options out in two columns, with 50 passed as the spacing to the
            // decoration.
            rvReportOptions.setLayoutManager(new GridLayoutManager(this, 2));
            rvReportOptions.addItemDecoration(new GridSpacingDecoration(2, 50, false));
            ReportOptionAdapter reportAdapter = new ReportOptionAdapter(this, AppSettings.getReportOptions(this));
            // Choosing an option closes this dialog and opens the details form for it.
            reportAdapter.setOnOptionClickListener((position, option) -> onReportOptionSelected(dialog, stop, info, camType, stopId, refId, video, position, option));
            rvReportOptions.setAdapter(reportAdapter);
            dialog.show();
        } else {
            Toast.makeText(this, R.string.R_string_val_no_loc_send_report, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when Play Services reports SUCCESS; unlike checkPlayServices it never shows a
     * dialog.
     */
    public boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            Logger.verbose(logTag, getString(R.string.play_services_available));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Messages are fetched for currentLocation. A non-empty list shows the banner and binds from
     * position -1, so the search for an unread message starts at index 0; an empty list hides it.
     */
    public void showServiceBannerFor(final LinearLayout serviceBanner) {
        if (serviceBanner != null) {
            final ArrayList<ServiceMessage> tfLMessages = AppSettings.getServiceMessages(this, currentLocation, false);
            if (tfLMessages.size() > 0) {
                serviceBanner.setVisibility(View.VISIBLE);
                AppCompatImageView imgCloseLive = serviceBanner.findViewById(R.id.imgCloseServiceBanner);
                imgCloseLive.setOnClickListener(v -> onServiceMessageDismissed(tfLMessages, serviceBanner, v));
                bindServiceMessage(-1, tfLMessages, serviceBanner);
            } else {
                serviceBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wide variant that also shows a description container, filled with the text of the first
     * message in the list whatever its read state. bindServiceMessage then sets the down arrow's
     * visibility again from the message it picks.
     */
    public void showServiceBannerWithDetail(final LinearLayout serviceBanner, final LinearLayout llServiceMessageDescContainer) {
        if (serviceBanner != null && llServiceMessageDescContainer != null) {
            final ArrayList<ServiceMessage> tflMessages = AppSettings.getServiceMessages(this, currentLocation, false);
            if (tflMessages.size() > 0) {
                serviceBanner.setVisibility(View.VISIBLE);
                llServiceMessageDescContainer.setVisibility(View.VISIBLE);
                ImageView imgCloseServiceBanner = serviceBanner.findViewById(R.id.imgCloseServiceBanner);
                ImageView imgDown = serviceBanner.findViewById(R.id.imgDown);
                TextView txtMsg = llServiceMessageDescContainer.findViewById(R.id.txtMsgDesc);
                txtMsg.setText(tflMessages.get(0).msg);
                imgDown.setVisibility(View.GONE);
                imgCloseServiceBanner.setOnClickListener(v -> onServiceMessageDismissedWide(tflMessages, serviceBanner, llServiceMessageDescContainer, v));
                bindServiceMessage(-1, tflMessages, serviceBanner);
            } else {
                serviceBanner.setVisibility(View.GONE);
                llServiceMessageDescContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range and flags, so a tap logs a
     * privacy-policy click and opens the URL in BrowserActivity instead of an external browser.
     */
    protected void replaceUrlSpan(SpannableStringBuilder spannable, @NonNull final URLSpan urlSpan) {
        int start = spannable.getSpanStart(urlSpan);
        int end = spannable.getSpanEnd(urlSpan);
        int flags = spannable.getSpanFlags(urlSpan);

        ClickableSpan customURLSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ((DorteNex) getApplication()).logPrivacyPolicyClick();
                Intent browserIntent = new Intent(BaseMapConnection.this, BrowserActivity.class);
                browserIntent.putExtra("url", urlSpan.getURL());
                startActivity(browserIntent);
            }
        };
        spannable.setSpan(customURLSpan, start, end, flags);
        spannable.removeSpan(urlSpan);
    }

    public void setCurrentScreenName(String currentScreenName) {
        this.currentScreenName = currentScreenName;
    }

    public int getThemeResId() {
        return themeResId;
    }

    /**
     * Every URLSpan from the parsed HTML is replaced; LinkMovementMethod is what makes the
     * replacement spans respond to taps.
     */
    protected void setHtmlWithLinks(final TextView tv, final String htmlText) {
        CharSequence sequence = Html.fromHtml(htmlText);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            replaceUrlSpan(strBuilder, span);
        }
        tv.setText(strBuilder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Records the report through AnalyticsTracker.logUserReport, passing all arguments through
     * positionally.
     */
    private void submitReport(ArrayList<String> images, String stop, String info, String camType, String stopId, Location location, String f1, String f2, String f3, String f4, String comment, String email) {
        AnalyticsTracker.create(this).logUserReport(images, stop, info, camType, stopId, location, f1, f2, f3, f4, comment, email);
    }

    /**
     * Saves the new-layout choice and restarts 500 ms later; the no-argument Handler binds to the
     * calling thread's looper, the main one here.
     */
    private void onNewUiChosen(Dialog dialog, View v) {
        AppSettings.setNewAppLayout(this, true);
        new Handler().postDelayed(this::restartActivity, 500);
        dialog.dismiss();
    }

    private void onOldUiChosen(Dialog dialog, View v) {
        AppSettings.setNewAppLayout(this, false);
        dialog.dismiss();
    }

    /**
     * applyRemoteConfig runs even when the fetch failed, reading whatever values the config
     * instance holds at that point, including the defaults from setupRemoteConfig.
     */
    private void onRemoteConfigFetched(FirebaseRemoteConfig firebaseRemoteConfig, Task<Boolean> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            boolean updated = task.getResult();
            Logger.verbose(logTag, "Config params updated: " + updated);
        }
        applyRemoteConfig(firebaseRemoteConfig);
    }

    /**
     * Acts only on a banner that exists and is GONE, so a banner already on screen is not
     * restarted.
     */
    private void showServiceBanner() {
        LinearLayout serviceBanner = findViewById(R.id.llServiceMessageContainer);
        if (serviceBanner != null && serviceBanner.getVisibility() == View.GONE) {
            showServiceBannerFor(serviceBanner);
        }
    }

    private void onMoreInfoClicked(int positionx, ArrayList lex, androidx.appcompat.app.AlertDialog alertDialog, DialogInterface dialog, int which) {
        openServiceMessageLink(positionx, lex);
        alertDialog.dismiss();
    }

    /**
     * Only dismisses; the message stays unread.
     */
    private static void onCancelClicked(androidx.appcompat.app.AlertDialog alertDialog, DialogInterface dialog, int which) {
        alertDialog.dismiss();

    }

    /**
     * Asks for fine location alone under code 1, so the result arrives with a single grantResults
     * entry.
     */
    private void onLocationPermissionAccepted(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(BaseMapConnection.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Declining the rationale dialog goes to the overridable denial hook.
     */
    private void onLocationDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        onLocationPermissionDenied();
    }

    /**
     * which follows the order added in showImageSourceDialog: 0 is Gallery, 1 is Camera. Gallery
     * first needs READ_EXTERNAL_STORAGE; if missing, the request result opens the gallery from
     * onRequestPermissionsResult.
     */
    private void onImageSourceSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ_EXTERNAL_STORAGE);
                }
                break;
            case 1:
                captureImageFromCamera();
                break;
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Opens the report flow with all six context strings empty.
     */
    public void showEmptyReportDialog() {
        showReportDialog("", "", "", "", "", "");
    }

    private void onReportOptionSelected(Dialog dialog, String f1, String f2, String f3, String f4, String f5, String f6, int labelRes, ReportOption option) {
        // The option picker closes before the details form opens, so only one dialog is on screen.
        dialog.dismiss();
        showReportDetailsDialog(option, f1, f2, f3, f4, f5, f6);
    }

    private static void dismissDialogIfShown(Dialog dialog, View btnClose) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Clears both the field and the stored email, so the next form opens without it too.
     */
    private void clearEmail(EditText etEmail, View imgClear) {
        etEmail.setText("");
        AppSettings.clearEmail(this);
    }

    private void onAddPhotoClicked(View v) {
        showImageSourceDialog();
    }

    /**
     * Checks run in order: a description only when reportOption.desc is 1, then a non-blank email,
     * then a valid one; the first failure shows a toast and stops.
     */
    private void submitReportForm(ReportOption reportOption, EditText comment, EditText email, Dialog dialog, String f1, String f2, String f3, String f4, String f5, String f6, View btnSend) {
        if (reportOption.desc == 1 && TextUtils.isEmpty(comment.getText().toString().trim())) {
            Toast.makeText(BaseMapConnection.this, "Please enter description", Toast.LENGTH_SHORT).show();
        } else if (email.getText().toString().trim().isEmpty()) {
            Toast.makeText(BaseMapConnection.this, "Please enter email", Toast.LENGTH_SHORT).show();
        } else if (!TransitUtils.isValidEmail(email.getText().toString().trim())) {
            Toast.makeText(BaseMapConnection.this, "Please enter valid email", Toast.LENGTH_SHORT).show();
        } else {
            sendReportWithImages(reportOption.label, comment.getText().toString().trim(), email.getText().toString(), dialog, f1, f2, f3, f4, f5, f6);
        }
    }

    /**
     * The close icon carries the index of the shown message as its tag, set when
     * showServiceMessage swaps text. Without an Integer tag the banner is simply hidden.
     */
    private void onServiceMessageDismissed(ArrayList<ServiceMessage> tflMessages, LinearLayout serviceBanner, View v) {
        handler.removeCallbacksAndMessages(null); // cleared to make sure that handles does not override
        if (v.getTag() instanceof Integer) {
            int position = ((Integer) v.getTag());
            // Marks the message read and persists the whole list as JSON, so it stays dismissed on
            // later loads.
            tflMessages.get(position).isRead = true;
            AppSettings.saveServiceMessages(this, new JsonMapper().toJson(tflMessages), false);
            AnalyticsTracker.create(BaseMapConnection.this).logServiceMessage(tflMessages.get(position).id, "dismissed");
            TextView txtMsg = serviceBanner.findViewById(R.id.txtMsg);
            txtMsg.setSelected(true);
            // Creating the animation.
            Animation a = AnimationUtils.loadAnimation(this, R.anim.anim_up);
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    txtMsg.setText("");
                    showNextUnreadMessage(position, tflMessages, serviceBanner);
                }
            };
            a.setAnimationListener(listener);
            serviceBanner.startAnimation(a);
        } else {
            serviceBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as onServiceMessageDismissed; the only difference is that a missing tag also hides
     * the description container.
     */
    private void onServiceMessageDismissedWide(ArrayList<ServiceMessage> tfLMessages, LinearLayout serviceBanner, LinearLayout llServiceMessageDescContainer, View v) {
        handler.removeCallbacksAndMessages(null); // cleared to make sure that handles does not override
        if (v.getTag() instanceof Integer) {
            int position = ((Integer) v.getTag());
            tfLMessages.get(position).isRead = true;
            AppSettings.saveServiceMessages(this, new JsonMapper().toJson(tfLMessages), false);
            AnalyticsTracker.create(BaseMapConnection.this).logServiceMessage(tfLMessages.get(position).id, "dismissed");
            TextView txtMsg = serviceBanner.findViewById(R.id.txtMsg);
            txtMsg.setSelected(true);
            // Creating the animation.
            Animation a = AnimationUtils.loadAnimation(this, R.anim.anim_up);
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    txtMsg.setText("");
                    showNextUnreadMessage(position, tfLMessages, serviceBanner);
                }
            };
            a.setAnimationListener(listener);
            serviceBanner.startAnimation(a);
        } else {
            serviceBanner.setVisibility(View.GONE);
            llServiceMessageDescContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Taps on the text, arrow or logo all open the popup for the message bound at that moment.
     */
    private void onServiceMessageClicked(int position, ArrayList<ServiceMessage> tflMessages, View v) {
        showServiceMessagePopup(position, tflMessages);
    }

    /**
     * Fades the banner from 1 to 0 alpha over 200 ms and, with one reversed repeat, back to 1 over
     * another 200 ms, 400 ms in all. The content swap happens at the repeat, when the banner is
     * fully transparent.
     */
    private void showServiceMessage(final LinearLayout serviceBanner, View v, TextView txtMsg, ImageView imgClose, Button btnMoreInfo, ArrayList<ServiceMessage> tflMessages, int position) {
        AlphaAnimation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setDuration(200);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                imgClose.setVisibility(View.VISIBLE);
                // The tag lets the close handler know which message to mark read.
                imgClose.setTag(position);
                txtMsg.setText(tflMessages.get(position).msg);
                txtMsg.setOnClickListener(view -> onServiceMessageClicked(position, tflMessages, view));
                ImageView imgDown = serviceBanner.findViewById(R.id.imgDown);
                imgDown.setOnClickListener(view -> onServiceMessageClicked(position, tflMessages, view));
                imgDown.setVisibility(tflMessages.get(position).showDownArrowImg() ? View.VISIBLE : View.GONE);
                ImageView imgTfL = serviceBanner.findViewById(R.id.imgTfL);
                imgTfL.setOnClickListener(view -> onServiceMessageClicked(position, tflMessages, view));
                imgTfL.setVisibility(tflMessages.get(position).showTfLLogo() ? View.VISIBLE : View.GONE);
                btnMoreInfo.setVisibility(tflMessages.get(position).showMoreInfoBtn() ? View.VISIBLE : View.GONE);
                btnMoreInfo.setOnClickListener(view -> openMoreInfoLink(position, tflMessages, view));
                // Finds the message after this one. For example with unread indexes 0 and 2 and
                // position 0, next is 2 and two are unread, so 2 shows in 5 s. With only 0 unread,
                // next wraps to 0 itself and no rotation is posted; with none unread the banner
                // hides.
                int nextUnreadPosition = findNextUnreadIndex(position, tflMessages);
                if (nextUnreadPosition >= 0) {
                    if (!hasSingleUnread(tflMessages)) {
                        handler.removeCallbacksAndMessages(null); // cleared to make sure that handles does not override
                        BannerRefreshRunnable runnable = new BannerRefreshRunnable(serviceBanner, v, txtMsg, btnMoreInfo, imgClose, tflMessages, nextUnreadPosition);
                        handler.postDelayed(runnable, 5000L);
                    }
                } else {
                    serviceBanner.setVisibility(View.GONE);
                }
            }

            // Local helper so the button listener can reach the outer activity's
            // openServiceMessageLink.
            private void openMoreInfoLink(int position, ArrayList tflMessages, View v) {
                BaseMapConnection.this.openServiceMessageLink(position, tflMessages);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        serviceBanner.startAnimation(animation);
    }

    /**
     * Opening the link counts as reading the message; the read flag is persisted before
     * BrowserActivity starts with no transition, and the view is logged as link_viewed.
     */
    private void openServiceMessageLink(int position, ArrayList<ServiceMessage> tflMessages) {
        tflMessages.get(position).isRead = true;
        AppSettings.saveServiceMessages(this, new JsonMapper().toJson(tflMessages), false);
        Intent browserIntent = new Intent(BaseMapConnection.this, BrowserActivity.class);
        browserIntent.putExtra("url", tflMessages.get(position).link);
        startActivity(browserIntent);
        overridePendingTransition(0, 0);
        AnalyticsTracker.create(BaseMapConnection.this).logServiceMessage(tflMessages.get(position).id, "link_viewed");
    }

    /**
     * Shows the banner 5 seconds after the call through showServiceBanner, which does nothing if
     * it is already visible.
     */
    private void scheduleBannerRefresh() {
        new Handler(Looper.getMainLooper()).postDelayed(this::showServiceBanner, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Passes pos, not nextPosition, to bindServiceMessage, which repeats the same search from pos
     * and so lands on the same index.
     */
    private void showNextUnreadMessage(int pos, ArrayList<ServiceMessage> tfLMessages, LinearLayout serviceBanner) {
        int nextPosition = findNextUnreadIndex(pos, tfLMessages);
        if (nextPosition >= 0) {
            bindServiceMessage(pos, tfLMessages, serviceBanner);
        } else {
            serviceBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every remote value, stores part of them in default preferences and the rest through
     * AppSettings, sets the default times mode and starts a data sync.
     */
    private void applyRemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig) {
        String locationLogEnabled = firebaseRemoteConfig.getString("do_loc_log");
        String adUnitId = firebaseRemoteConfig.getString("dfp_adunit_id");
        // api_priority and ad_rewarded_android_adfree_days must hold integers; Integer.parseInt
        // throws NumberFormatException on anything else.
        int apiPriority = Integer.parseInt(firebaseRemoteConfig.getString("api_priority"));
        String adInterstitialId = firebaseRemoteConfig.getString("ad_interstitial_android_id");
        String isAdInterstitial = firebaseRemoteConfig.getString("ad_interstitial_android");

        String adNativeId = firebaseRemoteConfig.getString("ad_native_android_id");
        String isAdNative = firebaseRemoteConfig.getString("ad_native_android");


        String adRewardId = firebaseRemoteConfig.getString("ad_rewarded_android_id");
        String isAdReward = firebaseRemoteConfig.getString("ad_rewarded_android");
        int rewardDays = Integer.parseInt(firebaseRemoteConfig.getString("ad_rewarded_android_adfree_days"));

        String latestVersion = firebaseRemoteConfig.getString("latest_version_android");
        // An empty or non-digit version falls back to 0; for example "12a" becomes 0 while "57"
        // stays 57.
        if (TextUtils.isEmpty(latestVersion) || !TextUtils.isDigitsOnly(latestVersion)) {
            latestVersion = "0";
        }

        int appLatestVersion = Integer.parseInt(latestVersion);

        String plId = firebaseRemoteConfig.getString("places_app_id");
        String plCode = firebaseRemoteConfig.getString("places_app_code");

        String wfUnit = firebaseRemoteConfig.getString("ad_wf");
        String newUIDialogValue = firebaseRemoteConfig.getString("show_new_ui_dialog");

        String showUserReportIcon = firebaseRemoteConfig.getString("show_user_report");

        // Preference keys written here are read back elsewhere, such as new_ui_dialog in
        // showNewUiDialogIfNeeded.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("new_ui_dialog", newUIDialogValue);
        editor.putString("show_report_icon", showUserReportIcon);
        editor.putString("do_loc_log", locationLogEnabled);
        editor.putInt("api_priority", apiPriority);
        editor.putString("dfp_ad_id", adUnitId);
        editor.apply();

        AppSettings.saveInfoAlert(this, adInterstitialId, isAdInterstitial);
        AppSettings.saveNotifyAlert(this, adNativeId, isAdNative);
        AppSettings.saveVehicleAlert(this, adRewardId, isAdReward, rewardDays);
        AppSettings.saveLatestAndroidVersion(this, appLatestVersion);
        AppSettings.savePlAlert(this, plId, plCode);
        AppSettings.saveWfData(this, wfUnit);

        // NEW_TIMES is chosen only when api_priority equals its value; every other number yields
        // OLD_TIMES.
        AppConfig.defaultMode = (apiPriority != TimesMode.NEW_TIMES.getValue() ? TimesMode.OLD_TIMES : TimesMode.NEW_TIMES);
        // scheduleBannerRefresh is handed to the sync task as its callback.
        new DorteNex.DataSyncTask<>(new WeakReference<>(this), this::scheduleBannerRefresh).execute();
    }

    private void showNewUiDialogIfNeeded() {
        String newUIDialogValue = prefs.getString("new_ui_dialog", "");
        // The dialog needs the app_update flag, a new_ui_dialog value of 1 and the old layout
        // still in use; a non-numeric stored value throws from parseInt.
        if (prefs.getBoolean("app_update", false) && !TextUtils.isEmpty(newUIDialogValue) && Integer.parseInt(newUIDialogValue) == 1 && !AppSettings.isNewAppLayout(this)) {
            // The flag is cleared before showing, so each app_update raises the dialog at most
            // once.
            prefs.edit().putBoolean("app_update", false).apply();
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialog_ask_new_ui);
            dialog.setCanceledOnTouchOutside(false);
            dialog.findViewById(R.id.btnNewUI).setOnClickListener(v -> onNewUiChosen(dialog, v));
            dialog.findViewById(R.id.btnOldUI).setOnClickListener(v -> onOldUiChosen(dialog, v));
            dialog.show();
        }
    }

    /**
     * createTempFile adds a unique part between the timestamped prefix and .jpg, so two photos in
     * the same second still get distinct files. Assigns photoPath as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Results come back to onActivityResult under REQUEST_FROM_GALLERY.
     */
    private void pickImageFromGallery() {
        Intent imageIntent;
        imageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(imageIntent, REQUEST_FROM_GALLERY);
    }

    /**
     * Nothing happens when no camera app can handle the intent or the temp file cannot be created.
     */
    private void captureImageFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {

                // This authority has to match the FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "com.pelrera.dortenex.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Option order here defines the which indexes read by onImageSourceSelected.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> options = new ArrayList<>();
        options.add("Gallery");
        options.add("Camera");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1);
        adapter.addAll(options);
        builder.setAdapter(adapter, this::onImageSourceSelected);
        builder.show();
    }

    /**
     * Also the success path of a send: it shows "Report sent", deletes the adapter's photo files,
     * clears imagePaths and closes the form when one is given.
     */
    private void deleteAttachedImages(Dialog dialog) {
        Toast.makeText(this, "Report sent", Toast.LENGTH_SHORT).show();
        ArrayList<String> photos = imageAttachments.getPhotos();
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
        imagePaths.clear();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * With onStart true a dialog asks again; with false the denial hook runs at once without any
     * dialog.
     */
    private void showLocationRationale(boolean onStart) {
        if (onStart) {
            try {
                new androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyDialog)
                        .setMessage("Allowing location will help you find you nearest bus stops.\n\nWould you like to allow " + getString(R.string.app_name) + " access to your location?")
                        .setPositiveButton(R.string.ok, this::onLocationPermissionAccepted)
                        .setNegativeButton(R.string.cancel, this::onLocationDeclined)
                        .show();
            } catch (Exception ex) {
                // A failure building or showing the dialog is printed instead of thrown.
                ex.printStackTrace();
            }
        } else {
            onLocationPermissionDenied();
        }
    }

    private void fetchRemoteConfig(final FirebaseRemoteConfig firebaseRemoteConfig) {
        // Registering the listener with this activity ties it to the activity's lifecycle, so a
        // destroyed screen is not called back.
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> onRemoteConfigFetched(firebaseRemoteConfig, task));
    }

    /**
     * New layout screens pick a translucent-status variant when their name is in the list,
     * otherwise the plain V2 theme; old layout uses the original themes. isNmEnabled picks dark
     * over light in each case.
     */
    private int getAppThemeResId() {
        if (AppSettings.isNewAppLayout(this)) {
            boolean translucentStatus = isTranslucentStatusActivity(getCurrentScreenName());
            if (translucentStatus) {
                return (AppSettings.isNmEnabled(this) ? R.style.AppTheme_DarkV2_TranslucentStatusBar : R.style.AppTheme_LightV2_TranslucentStatusBar);
            } else {
                return (AppSettings.isNmEnabled(this) ? R.style.AppTheme_DarkV2 : R.style.AppTheme_LightV2);
            }
        } else {
            return (AppSettings.isNmEnabled(this) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        }
    }

    private void setupRemoteConfig() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches at most once per 3600 seconds, one hour; defaults from remote_config_defaults
        // apply until a fetch succeeds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig(firebaseRemoteConfig);
    }

    /**
     * A popup opens only for messages that show the down arrow; the More info button is added only
     * when the message asks for it, Cancel always.
     */
    private void showServiceMessagePopup(int positionx, ArrayList lex) {
        if (((ServiceMessage) lex.get(positionx)).showDownArrowImg()) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_service_message_pop_up, null, false);
            TextView alertMsg = view.findViewById(R.id.txtAlertMsg);
            final androidx.appcompat.app.AlertDialog alertDialog =
                    new androidx.appcompat.app.AlertDialog.Builder(BaseMapConnection.this)
                            .setView(view)
                            .setCancelable(false)
                            .setIcon(R.drawable.ic_launcher).create();

            alertMsg.setText(Html.fromHtml(((ServiceMessage) lex.get(positionx)).desc));
            if (((ServiceMessage) lex.get(positionx)).showMoreInfoInPopup()) {
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.more_info), (dialog, which) -> onMoreInfoClicked(positionx, lex, alertDialog, dialog, which));
            }
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel), (dialog, which) -> onCancelClicked(alertDialog, dialog, which));
            alertDialog.show();
            // Runs after show and replaces the text with a version whose links open in
            // BrowserActivity.
            setHtmlWithLinks(alertMsg, ((ServiceMessage) lex.get(positionx)).desc);
        }
    }

    /**
     * Builds the report form for one option, resetting subCatAdapter and imageAttachments so
     * sending reads this form's state.
     */
    private void showReportDetailsDialog(ReportOption reportOption, String stop, String info, String camType, String stopId, String refId, String video) {
        Dialog dialog = new Dialog(this, R.style.FullScreenDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_send_report_details);
        ImageView imgOption = dialog.findViewById(R.id.imgOption);
        imgOption.setImageResource(reportOption.getOptionImgResource());
        TextView txtOption = dialog.findViewById(R.id.txtOption);
        txtOption.setText(reportOption.label);
        dialog.findViewById(R.id.btnClose).setOnClickListener(btnClose -> dismissDialogIfShown(dialog, btnClose));
        GridView gvSubCats = dialog.findViewById(R.id.gvSubCat);
        // The sub-category grid appears only when the option has at least one sub-category.
        // Otherwise the option sends with no sub-category.
        if (reportOption.subcat != null && reportOption.subcat.size() > 0) {
            gvSubCats.setVisibility(View.VISIBLE);
            gvSubCats.setAdapter(subCatAdapter = new SubCatAdapter(this, reportOption.subcat));
        } else {
            gvSubCats.setVisibility(View.GONE);
            subCatAdapter = new SubCatAdapter(this, new ArrayList<>());
        }

        EditText etComment = dialog.findViewById(R.id.etComment);
        EditText etEmail = dialog.findViewById(R.id.etEmail);
        // Pre-fills the email saved by an earlier send.
        etEmail.setText(AppSettings.getEmail(BaseMapConnection.this));
        ImageView imgClear = dialog.findViewById(R.id.imgClear);
        imgClear.setOnClickListener(v -> clearEmail(etEmail, v));

        RecyclerView rvImages = dialog.findViewById(R.id.rvImages);
        rvImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Builds a fresh adapter over imagePaths, so photos picked before the form existed appear
        // in it.
        imageAttachments = new PhotoPreviewAdapter(this, imagePaths);
        rvImages.setAdapter(imageAttachments);
        dialog.findViewById(R.id.imgAddPhoto).setOnClickListener(this::onAddPhotoClicked);
        dialog.findViewById(R.id.btnSend).setOnClickListener(btnSend -> submitReportForm(reportOption, etComment, etEmail, dialog, stop, info, camType, stopId, refId, video, btnSend));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent); // Set the window background to transparent
        }
        dialog.show();
    }

    /**
     * Null names and the old layout always give false; otherwise six V2 screen class names match,
     * ignoring case.
     */
    private boolean isTranslucentStatusActivity(String currentScreenName) {
        return currentScreenName != null && AppSettings.isNewAppLayout(this) &&
                (
                        currentScreenName.equalsIgnoreCase(MainActivityVersion4.class.getSimpleName()) ||
                                currentScreenName.equalsIgnoreCase(StatusUpdateDetailsActivityV2.class.getSimpleName()) ||
                                currentScreenName.equalsIgnoreCase(BusRouteActivityV2.class.getSimpleName()) ||
                                currentScreenName.equalsIgnoreCase(OysterTopupLocationsActivityV2.class.getSimpleName()) ||
                                currentScreenName.equalsIgnoreCase(SantanderCyclesActivityV2.class.getSimpleName()) ||
                                currentScreenName.equalsIgnoreCase(TrafficCamsListActivityV2.class.getSimpleName()));
    }

    /**
     * Saves the email for the next form. Attached photos go through ReportSendTask; without any
     * the report is recorded directly and deleteAttachedImages closes the form.
     */
    private void sendReportWithImages(String reportOption, String comment, String email, Dialog dialog, String stop, String info, String camType, String stopId, String video, String refId) {
        AppSettings.saveEmail(this, email);
        if (imageAttachments.getPhotos() != null && imageAttachments.getPhotos().size() > 0) {
            new ReportSendTask(new WeakReference<>(this), imageAttachments.getPhotos(), reportOption, subCatAdapter.getSelectedText(), comment, email, currentLocation, stop, info, camType, stopId, video, refId, dialog).execute();
        } else {
            submitReport(new ArrayList<>(), reportOption, subCatAdapter.getSelectedText(), comment, email, currentLocation, stop, info, camType, stopId, video, refId);
            deleteAttachedImages(dialog);
        }
    }

    public String getCurrentScreenName() {
        return currentScreenName;
    }

    /**
     * An empty list leaves the banner as it is; when nothing is unread it is hidden. Otherwise the
     * next unread after position is shown, its listeners bound and a "presented" event logged.
     */
    private void bindServiceMessage(int position, ArrayList<ServiceMessage> tflMessages, LinearLayout serviceBanner) {
        if (tflMessages.size() > 0) {
            int nextUnreadPosition = findNextUnreadIndex(position, tflMessages);
            if (nextUnreadPosition >= 0) {
                int size = tflMessages.size();
                serviceBanner.setVisibility(View.VISIBLE);
                Button btnMoreInfo = serviceBanner.findViewById(R.id.btnMoreInfo);
                AppCompatImageView imgCloseLive = serviceBanner.findViewById(R.id.imgCloseServiceBanner);
                TextView txtMsg = serviceBanner.findViewById(R.id.txtMsg);
                // Every tap target captures nextUnreadPosition at bind time. showServiceMessage
                // rebinds them whenever the text rotates.
                txtMsg.setOnClickListener(view -> onServiceMessageClicked(nextUnreadPosition, tflMessages, view));
                AppCompatImageView imgDown = serviceBanner.findViewById(R.id.imgDown);
                imgDown.setOnClickListener(view -> onServiceMessageClicked(nextUnreadPosition, tflMessages, view));
                AppCompatImageView imgTfL = serviceBanner.findViewById(R.id.imgTfL);
                imgTfL.setVisibility(tflMessages.get(nextUnreadPosition).showTfLLogo() ? View.VISIBLE : View.GONE);
                imgTfL.setOnClickListener(v -> onServiceMessageClicked(nextUnreadPosition, tflMessages, v));
                imgDown.setVisibility(tflMessages.get(nextUnreadPosition).showDownArrowImg() ? View.VISIBLE : View.GONE);
                btnMoreInfo.setVisibility(tflMessages.get(nextUnreadPosition).showMoreInfoBtn() ? View.VISIBLE : View.GONE);
                showServiceMessage(serviceBanner, serviceBanner, txtMsg, imgCloseLive, btnMoreInfo, tflMessages, nextUnreadPosition);
                AnalyticsTracker.create(BaseMapConnection.this).logServiceMessage(tflMessages.get(nextUnreadPosition).id, "presented");
            } else {
                serviceBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Searches forward from pos + 1, wrapping to 0 past the end, then from 0 if nothing was found.
     * For 3 messages read as [no, yes, no]: pos 0 gives 2, pos 2 wraps to 0, pos -1 gives 0. All
     * read, or an empty list, gives -1.
     */
    private int findNextUnreadIndex(int pos, ArrayList<ServiceMessage> tflMessages) {
        int index = pos + 1;
        int nextPosition = (index >= tflMessages.size() ? 0 : index);
        ServiceMessage nextMsg = null;
        for (int i = nextPosition; i < tflMessages.size(); i++) {
            if (!tflMessages.get(i).isRead) {
                nextMsg = tflMessages.get(i);
                nextPosition = i;
                break;
            }
        }
        if (nextMsg == null) {
            nextPosition = -1;
        }
        if (nextPosition == -1) {
            for (int i = 0; i < tflMessages.size(); i++) {
                if (!tflMessages.get(i).isRead) {
                    nextPosition = i;
                    break;
                }
            }
        }
        return nextPosition;
    }

    // True when exactly one message is still unread
    private boolean hasSingleUnread(ArrayList<ServiceMessage> tflMessages) {
        int unreadCount = 0;
        for (int i = 0; i < tflMessages.size(); i++) {
            if (!tflMessages.get(i).isRead) {
                unreadCount++;
            }
        }
        return unreadCount == 1;
    }

    /**
     * Either location permission is enough; without one nothing is requested and the hook is not
     * called.
     */
    public void startLocationUpdates(boolean requestSingleUpdate) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Logger.debug("BTLocation", "requesting location updates to FusedLocationClient");
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            }

            // Updates are delivered on the main looper, so onLocationChanged runs on the UI
            // thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

            onLocationUpdatesStarted(requestSingleUpdate);
        }
    }

    /**
     * Always takes the continuous path by passing false.
     */
    public void resumeLocationTracking() {
        Logger.debug(logTag, "BTLocation : startLocationUpdates");
        startLocationTracking(false);
    }

    public void startLocationTracking(boolean requestSingleUpdate) {
        // Fine or coarse location is enough, as in startLocationUpdates. Only when neither is
        // granted does this go back through the permission request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(requestSingleUpdate);
        } else {
            startLocationUpdates(requestSingleUpdate);
        }
    }


    /**
     * Does nothing when updates were never started.
     */
    public void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path across recreation.
        outState.putString("photoPath", photoPath);
    }

    /**
     * Captures the banner views and the next index so the rotation can continue 5 seconds later on
     * the shared handler.
     */
    private class BannerRefreshRunnable implements Runnable {
        LinearLayout serviceBanner;
        View v;
        TextView txtMsg;
        Button btnMoreInfo;
        ImageView imgClose;
        ArrayList<ServiceMessage> tfLMessages;
        int position;

        BannerRefreshRunnable(LinearLayout serviceBanner, View v, TextView txtMsg, Button btnMoreInfo, ImageView imgClose, ArrayList<ServiceMessage> tfLMessages, int position) {
            this.serviceBanner = serviceBanner;
            this.v = v;
            this.txtMsg = txtMsg;
            this.imgClose = imgClose;
            this.btnMoreInfo = btnMoreInfo;
            this.tfLMessages = tfLMessages;
            this.position = position;
        }

        @Override
        public void run() {
            // Calls showServiceMessage again, which may post another runnable, giving the
            // repeating rotation.
            BaseMapConnection.this.showServiceMessage(serviceBanner, v, txtMsg, imgClose, btnMoreInfo, tfLMessages, position);
        }
    }
}
