/*
 * Each callback remembers its slot id and writes one info line per outcome: the failure code, or
 * the slot count on success.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;

import java.util.List;
import java.util.Map;

/** Ad request results that have no caller waiting for them (preloads): they are logged. */
class AdRequestCmd {
    static class RequestCallback implements AdLoadController.LoadCallback {
        private final String slotId;

        RequestCallback(String slotId) {
            this.slotId = slotId;
        }

        @Override
        public void onLoadFailed(int code) {
            AppLog.info("AdRequestCmd", "preload of slot " + slotId + " failed: " + code);
        }

        @Override
        public void onAdsLoaded(Map<String, List<AdContentData>> ads) {
            // Counts slots, not ads: two slots holding five ads in all log 2.
            AppLog.info("AdRequestCmd", "preload of slot " + slotId + " loaded " + ads.size() + " slots");
        }
    }
}
