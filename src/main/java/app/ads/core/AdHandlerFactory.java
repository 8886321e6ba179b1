/*
 * Chooses an AdHandler for ad content, falling back to a no-op listener whenever the data is null
 * or the chosen kind of handler is unsupported.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;

public class AdHandlerFactory {
    
    public static AdHandler createHandler(AdContentData data) {
        if (data == null || data.p() == null) {
            return new NoopAdListener();
        }
        // Content that matches here never falls back to images; if VideoAdHandler is unsupported,
        // the result is the no-op listener.
        if (data.p().M() != null || (data.p().h0() != null && "video/mp4".equals(data.p().h0().k()))) {
            if (VideoAdHandler.isSupported()) {
                return new VideoAdHandler();
            }
        } else if (ImageAdHandler.isSupported()) {
            return new ImageAdHandler();
        }
        return new NoopAdListener();
    }
}
