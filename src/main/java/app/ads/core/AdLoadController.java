package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.ppskit.beans.server.AdContentRsp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Turns an ad server answer into the load callback's result. */
public class AdLoadController {
    /** Code of a request that got no ads. */
    static final int NO_AD = 204;

    private final Context context;
    private final LoadCallback callback;
    private final boolean needCache;
    private String sdkVersion;

    public AdLoadController(Context context, LoadCallback callback, boolean needCache) {
        this.context = context;
        this.callback = callback;
        this.needCache = needCache;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /** Whether the ads of this answer are to be cached aggressively: only when caching is allowed. */
    public boolean checkNeedCache(boolean needCacheAds, String pkg, int deviceType, int adType, long time) {
        return needCache && needCacheAds;
    }

    /** Hands the answer's ads of the requested slots to the callback; an answer without any is no ad. */
    public void handleResponse(String pkg, AdContentRsp response, AdSlotParam adSlotParam, boolean aggressiveCache) {
        Map<String, List<AdContentData>> ads = new HashMap<>();
        if (response != null && response.getSlotAds() != null) {
            for (String slotId : adSlotParam.getSlotIds()) {
                List<AdContentData> slotAds = response.getSlotAds().get(slotId);
                if (slotAds != null && !slotAds.isEmpty()) {
                    ads.put(slotId, slotAds);
                }
            }
        }
        if (ads.isEmpty()) {
            callback.onLoadFailed(NO_AD);
            return;
        }
        callback.onAdsLoaded(ads);
    }

    public interface LoadCallback {
        void onLoadFailed(int code);

        void onAdsLoaded(Map<String, List<AdContentData>> ads);
    }
}
