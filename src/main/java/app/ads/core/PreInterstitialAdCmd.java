/*
 * Handles the reqPreInterstitialAd command by parsing slot params from the request JSON, caching
 * them per caller package, and asking for the first slot to be preloaded. requestAd throttles each
 * package by its stored last request time and interval. It then hands a runnable to a utility, and
 * the runnable re-reads the cache and calls doRequest. doRequest records the new request time,
 * adds ad id info when present and sends the request.
 */
package app.ads.core;

import android.content.Context;
import android.util.LruCache;
import android.util.Pair;

import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import org.json.JSONException;
import org.json.JSONObject;

public class PreInterstitialAdCmd extends AbstractCommand {
    /**
     * Holds params for at most five packages, so a queued request for an evicted package sends
     * nothing.
     */
    static final LruCache<String, AdSlotParam> adSlotCache = new LruCache<>(5);

    public PreInterstitialAdCmd() {
        super("reqPreInterstitialAd");
    }

    public static void clearCache() {
        adSlotCache.evictAll();
    }

    /** Keeps the caller's slot params and requests their first slot, unless within the caller's interval. */
    @Override
    protected void handleRequest(Context context, String packageName, String sdkVersion, String content,
            a_2 callback) throws JSONException {
        // A missing adSlotParam key throws JSONException, and an empty slot id list makes get(0)
        // throw.
        AdSlotParam adSlotParam = j0_2.g(new JSONObject(content).getString("adSlotParam"), AdSlotParam.class);
        // The params are stored before requestAd so that its runnable can find them.
        adSlotCache.put(packageName, adSlotParam);
        requestAd(context, packageName, adSlotParam.getSlotIds().get(0));
        notifyFinished(callback);
    }

    void doRequest(final Context context, final String packageName, final String slotId, final AdSlotParam adSlotParam, a_2 callback) {
        long currentTimeMillis = System.currentTimeMillis();
        // The time is saved before sending, so the interval check in requestAd counts from the
        // start of this request.
        com.huawei.openalliance.ad.ppskit.handlers.t_2.v1(context).setLastRequestTime(packageName, currentTimeMillis);
        Pair<String, Boolean> idInfo = AdIdProvider.getInstance().getAdIdInfo(context);
        // The id string and flag are written into the params object that the cache holds, so the
        // change stays visible to later cache reads.
        if (idInfo != null) {
            adSlotParam.w((String) idInfo.first);
            adSlotParam.x((Boolean) idInfo.second);
        }
        AdContentRequester adContentRequester = new AdContentRequester(context);
        adContentRequester.setSlotId(slotId);
        adContentRequester.requestAds(packageName, adContentRequester.buildRequest(packageName, adSlotParam, false), new AdRequestCmd.RequestCallback(slotId), 12, currentTimeMillis, true);
        notifyFinished(callback);
    }

    // Skips the request while the caller's minimum interval has not yet elapsed.
    static void requestAd(final Context context, final String packageName, final String slotId) {
        FrequencyStore frequencyStore = com.huawei.openalliance.ad.ppskit.handlers.t_2.v1(context);
        Long lastRequestTime = frequencyStore.getLastRequestTime(packageName);
        // Example: an interval of 2 minutes gives 120000 ms. A last request 90000 ms ago is
        // skipped, and one 130000 ms ago goes ahead. With no stored time the last time counts as
        // 0.
        long interval = frequencyStore.getRequestIntervalMinutes(packageName) * 60000L;
        long longValue = lastRequestTime != null ? lastRequestTime.longValue() : 0;
        if (System.currentTimeMillis() - longValue < interval) {
            AppLog.info("CmdReqPreInterstitialAd", "request time limit, timeInter=" + interval + ", lastTime=" + longValue + " callerPkg: " + packageName);
            return;
        }
        com.huawei.openalliance.ad.ppskit.utils.t2_2.e(new Runnable() {
            @Override
            public void run() {
                // Reading the cache at run time uses the latest params for the package and sends
                // nothing if the entry was evicted or cleared.
                AdSlotParam adSlotParam = PreInterstitialAdCmd.adSlotCache.get(packageName);
                if (adSlotParam != null) {
                    new PreInterstitialAdCmd().doRequest(context, packageName, slotId, adSlotParam, null);
                }
            }
        });
    }
}
