/*
 * Reports g_2 lists grouped by string key, or an integer error code.
 */
package ad.callback;

import java.util.List;
import java.util.Map;

public interface AdsStateCallback {
    void onAdsState(Map<String, List<com.huawei.openalliance.ad.inter.data.g_2>> adsMap);
    void onStateError(int resultCode);
}
