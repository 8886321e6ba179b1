package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.metadata.GlobalShareData;

/** Holds the data shared with the ad activity being started. */
public class ShareDataHolder {
    private static GlobalShareData shareData;

    public static synchronized void setShareData(GlobalShareData data) {
        shareData = data;
    }
}
