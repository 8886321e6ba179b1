/*
 * Plays a traffic camera's video stream and reloads it 45 seconds after each start, with a
 * favourite toggle and an ad slot. onCreate reads the TrafficCam extra, binds views and starts
 * playback. Once the VideoView is prepared, the clip loops and CameraCountDownTimer starts; its
 * ticks fill the ProgressWheel, and its finish calls playVideo again, which restarts the timer
 * when the new clip is ready. Tapping the wheel cancels the timer and reloads at once. Premium
 * users get no ad, and no provider, too little room or a failed load fall back to loadAds(true).
 */
package com.pelrera.dortenex;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.dortenex.AdsHelper;
import app.dortenex.AppSettings;
import app.dortenex.Logger;
import app.dortenex.TransitUtils;
import app.db.TrafficCamFavouriteDao;
import app.ads.AdStyle;
import app.ui.TrafficCamAdapter;

import com.connection.BaseMapConnection;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.AdProviderDetails;
import com.pelrera.dortenex.models.TrafficCam;
import com.pelrera.dortenex.models.WFData;
import com.pelrera.dortenex.views.ProgressWheel;

import listeners.CountdownListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements CountdownListener so CameraCountDownTimer can forward its ticks and finish to the
 * activity's own handlers.
 */
public class TrafficCamActivity extends BaseMapConnection implements CountdownListener {

    /**
     * Read from the "traffic_cam" extra. Its url and video strings form the stream address, lat
     * and lng feed street view, and isFav mirrors the favourites store.
     */
    private TrafficCam trafficCam;
    private TextView locationText;
    private TextView streamText;
    private VideoView videoView;
    private ProgressWheel progressWheel;
    private ProgressBar progressBar;
    private FrameLayout adContainer;

    /**
     * Created in initViews for 45000 ms with one-second ticks; the 45000 divisor in onTick must
     * match that length.
     */
    private CameraCountDownTimer timer;
    /**
     * Set only on the standalone banner path of loadAd, so the resume, pause and destroy
     * forwarding never reaches ads shown through the AdLoader path.
     */
    private AdManagerAdView bannerAdView;
    private final TrafficCamFavouriteDao favouriteDao = new TrafficCamFavouriteDao();

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.traffic_cams);

        adContainer = findViewById(R.id.flAd300x250);
        videoView = findViewById(R.id.vvTrafficCams);
        progressBar = findViewById(R.id.pbLoading);
        ImageView streetView = findViewById(R.id.imgStreetView);
        streetView.setOnClickListener(this::onStreetViewClick);
        ImageView imgFav = findViewById(R.id.imgFav);
        // isFav is refreshed from the favourites store here, so the icon shows the stored state
        // rather than whatever value arrived in the parcel.
        trafficCam.isFav = favouriteDao.isFavourite(trafficCam);
        imgFav.setImageResource(trafficCam.isFav ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
        imgFav.setOnClickListener(v -> onFavouriteClick(imgFav, v));

        locationText = findViewById(R.id.txtLocation);

        streamText = findViewById(R.id.tvVideoStream);
        // Created but not started; onVideoPrepared starts it once the stream is ready.
        timer = new CameraCountDownTimer(45000, 1000);
        progressWheel = findViewById(R.id.pwTimer);
        progressWheel.setOnClickListener(this::onTimerClick);

        // An ad is requested only for an empty container. hasEnoughSpaceForAd reads the
        // container's window position, which is only meaningful after layout; posting loadAd two
        // seconds later through the video view gives layout time to finish.
        if (adContainer != null && adContainer.getChildCount() == 0)
            videoView.postDelayed(this::loadAd, TimeUnit.SECONDS.toMillis(2));
        else if (adContainer == null) {

            FrameLayout flAd = findViewById(R.id.flAd300x250);
            if (flAd != null && flAd.getChildCount() == 0) {
                loadAds(true);
            }
        }

    }

    /**
     * Measures from the container's top edge in the window to the bottom of the screen and
     * requires at least 125dp converted to pixels. For example, on a 2000px-tall screen a
     * container starting at y 1800 leaves 200px, so the check fails when 125dp is more than 200px.
     * loadAd then falls back instead of filling this slot.
     */
    private boolean hasEnoughSpaceForAd() {
        int[] location = new int[2];
        adContainer.getLocationInWindow(location);
        Logger.debug("locationPX", "location px window : " + location[1]);

        // Above Android 10 the screen height comes from TransitUtils; older versions read it from
        // the default display's metrics.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return TransitUtils.getScreenHeight(this) - location[1] >= TransitUtils.dpToPxFloat(this, 125);
        } else {
            Display display = getWindowManager().getDefaultDisplay();

            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int screenHeight = outMetrics.heightPixels;
            return screenHeight - location[1] >= TransitUtils.dpToPxFloat(this, 125);
        }
    }

    private void onStreetViewClick(View view) {
        StreetViewActivity.showConfirmDialog(this, null, null, null, new LatLng(trafficCam.lat, trafficCam.lng), TrafficCamAdapter.class.getSimpleName());
    }

    /**
     * Flips isFav first, then writes the new state to the store and swaps the icon to match, so
     * repeated taps alternate between add and remove.
     */
    private void onFavouriteClick(ImageView view, View v) {
        trafficCam.isFav = !trafficCam.isFav;
        if (trafficCam.isFav) {
            favouriteDao.addFavourite(trafficCam);
            view.setImageResource(R.drawable.ic_action_important);
        } else {
            favouriteDao.removeFavourite(trafficCam);
            view.setImageResource(R.drawable.ic_action_not_important);
        }
    }

    /**
     * Cancelling first keeps the running countdown from calling playVideo again on its own; the
     * timer restarts when the reloaded clip is prepared.
     */
    private void onTimerClick(View view) {
        timer.cancel();
        playVideo();
    }

    /**
     * Inner rather than static so it can forward each callback to the enclosing activity. An
     * exception in either callback cancels the countdown so it stops firing.
     */
    public class CameraCountDownTimer extends CountDownTimer {

        CameraCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onFinish() {
            try {
                // The wheel shows full and "0" before the reload. playVideo then sets a new URI
                // and onVideoPrepared starts this timer again, so the cycle repeats while the
                // screen is open.
                TrafficCamActivity.this.onFinish();
                TrafficCamActivity.this.playVideo();
            } catch (Exception e) {
                cancel();
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                TrafficCamActivity.this.onTick(millisUntilFinished);
            } catch (Exception e) {
                cancel();
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the medium native template, gives it a white main background and replaces the
     * container's contents with the ad view. Any failure is reported to Crashlytics instead of
     * being thrown.
     */
    private void showNativeAd(NativeAd ad) {
        try {
            View frame = getLayoutInflater().inflate(R.layout.gnt_medium_template_view, null);
            NativeAdView adView = frame.findViewById(R.id.native_ad_view);
            AdStyle adStyle = new AdStyle.AdStyleBuilder()
                    .withMainBackgroundColor(new ColorDrawable(ContextCompat.getColor(this, R.color.white)))
                    .build();
            TemplateView template = adView.findViewById(R.id.my_template);
            template.setStyles(adStyle);
            template.setNativeAd(ad);
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer.addView(adView);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showManagerAdView(AdManagerAdView ad) {

        try {
            // A view can have only one parent and addView throws if it already has one, so the ad
            // is detached from any earlier parent before it goes into the container.
            ViewGroup parent = (ViewGroup) ad.getParent();
            if (parent != null) {
                parent.removeView(ad);
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer.addView(ad);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        progressBar.setVisibility(View.GONE);
        // Looping keeps the clip playing until the next reload. The countdown starts only once the
        // stream is ready, so loading time does not use up the 45 seconds.
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        timer.start();
    }

    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        new AlertDialog.Builder(TrafficCamActivity.this)
                .setMessage(getString(R.string.video_error))
                .setPositiveButton(getString(R.string.ok), TrafficCamActivity::dismissDialog).show();
        // Returning true marks the error as handled, so the VideoView does not run its own error
        // handling on top of this dialog.
        return true;
    }

    /**
     * Static and shaped as a dialog click handler so it can be passed by method reference to the
     * OK button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void loadAd() {
        // For premium users the container is only hidden and no request is made.
        if (AppSettings.hasPremium(this) == false) {

            // Only the first provider is used. An empty list hides the slot and falls back to
            // loadAds(true).
            ArrayList<AdProviderDetails> providerDetails = AppSettings.getAdProviders(this, WFData.WFDataType.MPU_BANNER);
            if (providerDetails.size() > 0) {

                if (adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                boolean moveAds = false;
                if (adContainer != null) {
                    // check if there is enough space to show ad at bottom
                    moveAds = !hasEnoughSpaceForAd();
                }

                if (moveAds) {
                    loadAds(true);
                    if (adContainer != null) {
                        adContainer.setVisibility(View.GONE);
                    }
                } else {
                    // A bn of 1 selects the AdLoader path, which accepts either a native ad or a
                    // medium-rectangle Ad Manager banner for the same ad unit. Any other value
                    // builds a standalone banner view.
                    if (providerDetails.get(0).bn == 1) {
                        AdLoader.Builder builder = new AdLoader.Builder(this, providerDetails.get(0).adu)
                                .forNativeAd(this::showNativeAd)
                                .forAdManagerAdView(this::showManagerAdView, AdSize.MEDIUM_RECTANGLE)
                                .withAdListener(new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        if (adContainer != null) {
                                            adContainer.setVisibility(View.GONE);
                                        }

                                        loadAds(true);
                                    }
                                })
                                .withAdManagerAdViewOptions(new AdManagerAdViewOptions.Builder().build());


                        AdManagerAdRequest.Builder adBuilder = new AdManagerAdRequest.Builder();
                        // add targeting info if possible
                        try {
                            // kv is parsed as a JSON object whose keys and string values become
                            // custom targeting pairs; for example, {"zone":"cams"} adds zone=cams.
                            // A parse or value error is printed, and the request goes out with
                            // whatever pairs were added before it.
                            if (TextUtils.isEmpty(providerDetails.get(0).kv) == false) {

                                JSONObject jsonObject = new JSONObject(providerDetails.get(0).kv);
                                Iterator<String> keys = jsonObject.keys();
                                while (keys.hasNext()) {
                                    String recipeName = keys.next();
                                    adBuilder.addCustomTargeting(recipeName, jsonObject.getString(recipeName));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AdLoader adLoader = builder.build();

                        adLoader.loadAd(adBuilder.build());

                    } else {

                        final AdManagerAdView adManagerAdView = new AdManagerAdView(this);
                        bannerAdView = adManagerAdView;
                        adManagerAdView.setAdUnitId(providerDetails.get(0).adu);
                        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                        adManagerAdView.setAdSizes(AdsHelper.getAdSize(this), AdSize.MEDIUM_RECTANGLE);
                        adManagerAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE, new AdSize(300, 250));
                        adManagerAdView.loadAd(adRequest);
                        adManagerAdView.setAdListener(new AdListener() {

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                // On failure the slot is hidden and loadAds(true) takes over.
                                adContainer.setVisibility(View.GONE);

                                resumed = true;
                                loadAds(true);
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();

                            }
                        });
                        // The banner view replaces the container's children immediately, before
                        // its load has finished.
                        adContainer.removeAllViews();
                        adContainer.addView(adManagerAdView);

                    }
                }
            } else {
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }

                loadAds(true);
            }
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void playVideo() {
        try {
            // The caption joins the camera's location and current view with " | ".
            locationText.setText(trafficCam.location + " | " + trafficCam.currentView);

            // The spinner stays until onVideoPrepared hides it; an exception below hides it at
            // once.
            progressBar.setVisibility(View.VISIBLE);

            //Creating MediaController
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);

            // Plain string concatenation, so any separator between url and video must already be
            // part of one of them.
            Uri url = Uri.parse(trafficCam.url.concat(trafficCam.video));

            videoView.setMediaController(mediaController);
            videoView.setVideoURI(url);
            videoView.requestFocus();
            // Listeners are set on every call and replace those from the previous load.
            videoView.setOnPreparedListener(this::onVideoPrepared);

            videoView.setOnErrorListener(this::onVideoError);
        } catch (Exception ex) {
            ex.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        try {
            Logger.debug("tick", "tick : " + millisUntilFinished);

            // The cast applies to 100 * millisUntilFinished before the integer division. With
            // 30000 ms left this gives 3000000 / 45000 = 66 and a progress of 34; at 45000 ms it
            // is 0, and it approaches 100 near the end.
            int progress = 100 - (int) (100 * millisUntilFinished) / 45000;

            progressWheel.setProgress(progress);

            // Integer division truncates, so 29999 ms shows "29".
            int seconds = (int) millisUntilFinished / 1000;

            progressWheel.setText(String.valueOf(seconds));

            Logger.debug("progress", "progress : " + progress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_cam);
        setCurrentScreenName(TrafficCamActivity.class.getSimpleName());
        // readIntent must run before initViews, which reads trafficCam's favourite state.
        // initViews must run before playVideo, which uses the views it binds.
        readIntent(getIntent());
        initViews();
        playVideo();
        logPage(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initViews finishes the activity; the item is still passed on to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops later ticks, and the restart in the timer's finish, from touching views
        // after destroy.
        timer.cancel();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onFinish() {
        // Sets the wheel to full with "0" seconds, the end state the ticks approach but never
        // reach exactly.
        progressWheel.setProgress(100);
        progressWheel.setText("0");
    }

    private void readIntent(Intent intent) {
        trafficCam = intent.getParcelableExtra("traffic_cam");

    }
}
