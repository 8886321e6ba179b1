/*
 * Delivers a map of string keys to e_2 lists, or an integer error code.
 */
package ad.callback;

import java.util.List;
import java.util.Map;

public interface AdsEventCallback {
    void onAdsEvent(Map<String, List<com.huawei.openalliance.ad.inter.data.e_2>> adsMap);
    void onEventError(int resultCode);
}
