/*
 * Receives loaded AdContentData lists grouped by string key, or an integer error code.
 */
package ad.callback;

import com.huawei.openalliance.ad.inter.data.AdContentData;

import java.util.List;
import java.util.Map;

public interface AdsLoadCallback {
    void onAdsLoaded(Map<String, List<AdContentData>> adsMap);
    void onLoadError(int resultCode);
}
