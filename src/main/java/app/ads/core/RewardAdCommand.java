/*
 * Serves the reqRewardAd command. It reads an ad slot and a base request from the JSON content,
 * attaches the advertising id and records IPC delay. It then decides whether ads may be cached on
 * the current network and requests ads. The response goes to an AdLoadController, whose
 * LoadCallback sends either a failure code or the loaded ads back to the caller.
 */
package app.ads.core;

import android.content.Context;
import android.util.Pair;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.beans.inner.BaseAdReqParam;
import com.huawei.openalliance.ad.ppskit.beans.metadata.DelayInfo;
import com.huawei.openalliance.ad.ppskit.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.ppskit.beans.server.AdContentRsp;
import com.huawei.openalliance.ad.ppskit.handlers.t_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardAdCommand extends AbstractCommand {
    public RewardAdCommand() {
        super("reqRewardAd");
    }

    @Override
    protected void handleRequest(Context context, String packageName, String sdkVersion,
                                String content, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        JSONObject json = new JSONObject(content);
        // getString throws JSONException when adSlotParam or content is absent, so both keys are
        // required and the exception leaves handleRequest.
        String adSlotParamStr = json.getString("adSlotParam");
        String contentStr = json.getString("content");
        boolean isNeedCacheAds = false;
        AdSlotParam adSlotParam = j0_2.g(adSlotParamStr, AdSlotParam.class);
        BaseAdReqParam baseReqParam = j0_2.w(contentStr, BaseAdReqParam.class);
        // A missing base request gives a creation time of 0, and that is the value recordDelay
        // receives.
        long reqCreateTime = Optional.ofNullable(baseReqParam).map(BaseAdReqParam::a).orElse(0L);

        Pair<String, Boolean> oaid = AdIdProvider.getInstance().getAdIdInfo(context);
        // When no id pair is returned, the slot keeps the id fields it was parsed with.
        Optional.ofNullable(oaid).ifPresent(p -> {
            adSlotParam.w(p.first);
            adSlotParam.x(p.second);
        });

        AdContentRequester adContentRequester = new AdContentRequester(context);
        DelayInfo delayInfo = adContentRequester.getDelayInfo();
        // optLong gives 0 when sdk_kit_ipc_start_ts is missing.
        recordDelay(delayInfo, reqCreateTime, json.optLong("sdk_kit_ipc_start_ts"), requestName);

        adContentRequester.setSdkVersion(sdkVersion);

        boolean isAllowedCacheResByNonWifi = t_2.v1(context).N0(packageName);

        boolean isNonWifi = DeviceManager.getInstance(context).isNonWifi();
        // Ads are cached when the device is on Wi-Fi, or when the package passes the N0 check
        // for non-Wi-Fi networks.
        if (isAllowedCacheResByNonWifi || !isNonWifi) {
            isNeedCacheAds = true;
        }

        AppLog.d("CmdReqRewardAd", "doRequestAd, isNeedCacheAds " + isNeedCacheAds);
        AdLoadController adLoadController = new AdLoadController(context, new RequestCallback(callback, commandName, delayInfo),
                isNeedCacheAds);

        adLoadController.setSdkVersion(sdkVersion);
        // Worked out from the cache decision and the slot's q() value before the request is sent,
        // then passed unchanged to handleResponse.
        boolean checkNeedAggroCache =
                adLoadController.checkNeedCache(isNeedCacheAds, packageName, adSlotParam.q(), 7,
                        System.currentTimeMillis());
        AdContentRsp response = adContentRequester.requestAds(packageName, adSlotParam, isNeedCacheAds);

        // Stores the time the response arrived, after requestAds returns and before the response
        // is processed.
        delayInfo.C().l(System.currentTimeMillis());

        adLoadController.handleResponse(packageName, response, adSlotParam, checkNeedAggroCache);
    }

    /**
     * Forwards load outcomes to the IPC callback under this command's name.
     */
    private static class RequestCallback implements AdLoadController.LoadCallback {
        private com.huawei.android.hms.ppskit.a_2 callback;
        private String commandName;

        public RequestCallback(com.huawei.android.hms.ppskit.a_2 callback, String commandName, DelayInfo delayInfo) {
            this.callback = callback;
            this.commandName = commandName;
        }

        @Override
        public void onLoadFailed(int code) {
            // A failure carries the controller's code with an empty body.
            notifyResult(callback, commandName, code, "");
        }

        @Override
        public void onAdsLoaded(Map<String, List<AdContentData>> ads) {
            // Success always reports code 200, with the ads map serialized by j0_2.z as the body.
            notifyResult(callback, commandName, 200, j0_2.z(ads));
        }
    }
}
