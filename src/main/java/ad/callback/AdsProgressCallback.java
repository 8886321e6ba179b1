/*
 * Reports f_2 lists grouped by string key, or an integer error code.
 */
package ad.callback;

import java.util.List;
import java.util.Map;

public interface AdsProgressCallback {
    void onAdsProgress(Map<String, List<com.huawei.openalliance.ad.inter.data.f_2>> adsMap);
    void onProgressError(int resultCode);
}
