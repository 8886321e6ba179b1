// Stand-in for the Huawei PPS kit's ad server response bean (beans.server.AdContentRsp): the ads the server answered, by slot id.
package com.huawei.openalliance.ad.ppskit.beans.server;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;

import java.util.List;
import java.util.Map;

public class AdContentRsp {
    private Map<String, List<AdContentData>> slotAds;

    public Map<String, List<AdContentData>> getSlotAds() {
        return slotAds;
    }
}
