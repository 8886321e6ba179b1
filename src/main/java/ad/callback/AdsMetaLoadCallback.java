/*
 * Receives e_2 lists keyed by string together with a failure flag, plus load-state changes.
 */
package ad.callback;

import java.util.List;
import java.util.Map;

public interface AdsMetaLoadCallback {
    void onAdsMetaLoaded(Map<String, List<com.huawei.openalliance.ad.inter.data.e_2>> adsMaps, boolean failed);
    void onStateChanged(int loadState, boolean isMetaNonDefault);
}
