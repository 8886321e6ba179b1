// Stand-in for the ad kit's ad server: no server is reachable here, so every request gets no answer (no fill).
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.metadata.DelayInfo;
import com.huawei.openalliance.ad.ppskit.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.ppskit.beans.server.AdContentRsp;

/** Requests ads for a slot. No ad server is reachable here, so every request gets no answer. */
public class AdContentRequester {
    private final Context context;
    private final DelayInfo delayInfo = new DelayInfo();
    private String slotId;
    private String sdkVersion;

    public AdContentRequester(Context context) {
        this.context = context;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public DelayInfo getDelayInfo() {
        return delayInfo;
    }

    public AdSlotParam buildRequest(String pkg, AdSlotParam adSlotParam, boolean needCache) {
        return adSlotParam;
    }

    /** The server's answer, or null when there is none. */
    public AdContentRsp requestAds(String pkg, AdSlotParam adSlotParam, boolean needCache) {
        AppLog.info("AdContentRequester", "request ads for " + pkg + ", slot " + slotId + ": no ad server");
        return null;
    }

    public void requestAds(String pkg, AdSlotParam adSlotParam, AdLoadController.LoadCallback callback, int adType,
            long requestTime, boolean needCache) {
        new AdLoadController(context, callback, needCache).handleResponse(pkg,
                requestAds(pkg, adSlotParam, needCache), adSlotParam, false);
    }
}
