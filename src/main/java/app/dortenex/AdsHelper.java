package app.dortenex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The bottom banner of the screens. One Ad Manager banner per screen name is put into the screen's
 * ad container, whose unit id is the remote-config value stored as "dfp_ad_id". The container stays
 * hidden until a banner has loaded and is hidden again when a request fills nothing. A loaded
 * banner is requested again after REFRESH_DELAY unless the app went to the background before
 * (cancelRefresh). Debuggable builds list the ad events in the screen's log panel.
 */
public class AdsHelper {

    private static final String TAG = "AdsHelper";
    private static final long REFRESH_DELAY = TimeUnit.SECONDS.toMillis(60);
    private static AdsHelper instance;

    private final HashMap<String, AdManagerAdView> adViews = new HashMap<>();
    private final HashSet<String> loading = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> logs = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> logAdapter;

    private AdsHelper() {
    }

    /**
     * The one helper of the process. The context is not kept, so any context may be passed.
     */
    public static synchronized AdsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    /**
     * The anchored adaptive banner size for the full width of the activity's window.
     */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public void setupAds(Activity activity, FrameLayout adContainer, LinearLayout llLogs, RecyclerView rvLogs, NestedScrollView nsvLogs, String screenName) {
        setupAdView(activity, adContainer, llLogs, rvLogs, nsvLogs, screenName);
    }

    /**
     * Requests the banner of this screen into adContainer unless it is already there or loading.
     * Premium users get no banner and the container stays hidden.
     */
    public void setupAdView(Activity activity, FrameLayout adContainer, LinearLayout llLogs, RecyclerView rvLogs, NestedScrollView nsvLogs, String screenName) {
        showLogs(activity, llLogs, rvLogs, nsvLogs);
        if (adContainer == null) {
            return;
        }
        if (AppSettings.hasPremium(activity)) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        AdManagerAdView current = adViews.get(screenName);
        if (current != null && current.getParent() == adContainer) {
            return;
        }
        String adUnitId = PreferenceManager.getDefaultSharedPreferences(activity).getString("dfp_ad_id", "");
        if (TextUtils.isEmpty(adUnitId)) {
            log(screenName + ": no ad unit");
            adContainer.setVisibility(View.GONE);
            return;
        }
        final AdManagerAdView adView = new AdManagerAdView(activity);
        // The banner carries the name of the screen it belongs to.
        adView.setTag(screenName);
        adView.setAdUnitId(adUnitId);
        adView.setAdSizes(getAdSize(activity));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading.remove(screenName);
                log(screenName + ": loaded");
                adContainer.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> request(adView, screenName), REFRESH_DELAY);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                loading.remove(screenName);
                log(screenName + ": failed, " + loadAdError.getMessage());
                adContainer.setVisibility(View.GONE);
            }
        });
        adContainer.setVisibility(View.GONE);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adViews.put(screenName, adView);
        request(adView, screenName);
    }

    private void request(AdManagerAdView adView, String screenName) {
        // A banner destroyed in the meantime is not requested again.
        if (adViews.get(screenName) != adView) {
            return;
        }
        loading.add(screenName);
        log(screenName + ": requested");
        adView.loadAd(new AdManagerAdRequest.Builder().build());
    }

    public void resume() {
        for (AdManagerAdView adView : adViews.values()) {
            adView.resume();
        }
    }

    public void pause() {
        for (AdManagerAdView adView : adViews.values()) {
            adView.pause();
        }
    }

    /** Drops the pending banner refreshes. */
    public void cancelRefresh() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Drops the banners whose request has not answered, so that the next set-up requests anew. */
    public void clearLoading() {
        for (String screenName : new ArrayList<>(loading)) {
            destroy(screenName);
        }
        loading.clear();
    }

    /** Removes and destroys the banner of the screen. */
    public void destroy(String screenName) {
        AdManagerAdView adView = adViews.remove(screenName);
        loading.remove(screenName);
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
        }
    }

    /** Premium is on: every banner is removed and its container hidden. */
    public void onPremiumRestored() {
        cancelRefresh();
        for (String screenName : new ArrayList<>(adViews.keySet())) {
            AdManagerAdView adView = adViews.get(screenName);
            if (adView.getParent() != null) {
                ((View) adView.getParent()).setVisibility(View.GONE);
            }
            destroy(screenName);
        }
    }

    private void showLogs(Context context, LinearLayout llLogs, RecyclerView rvLogs, NestedScrollView nsvLogs) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (nsvLogs != null) {
            nsvLogs.setVisibility(debuggable ? View.VISIBLE : View.GONE);
        }
        if (llLogs != null) {
            llLogs.setVisibility(debuggable ? View.VISIBLE : View.GONE);
        }
        if (debuggable && rvLogs != null) {
            logAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                    };
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(logs.get(position));
                }

                @Override
                public int getItemCount() {
                    return logs.size();
                }
            };
            rvLogs.setLayoutManager(new LinearLayoutManager(context));
            rvLogs.setAdapter(logAdapter);
        }
    }

    private void log(String message) {
        Logger.debug(TAG, message);
        logs.add(new SimpleDateFormat("HH:mm:ss", Locale.UK).format(new Date()) + " " + message);
        if (logAdapter != null) {
            logAdapter.notifyItemInserted(logs.size() - 1);
        }
    }
}
