/*
 * Command named "queryCacheSplashAd" that returns a cached splash ad as JSON for the calling
 * package. It first runs a rule chain holding the app-day frequency rule and reads the screen
 * state. Only when the caller is not disturbed and the screen is not reported on does it parse the
 * slot parameters, normalize the ad type, check the caller's SDK version and query ContentHandler
 * for a cached record. An unparseable SDK version returns null directly.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.handlers.AppConfigHandler;
import com.huawei.openalliance.ad.ppskit.handlers.ContentHandler;
import com.huawei.openalliance.ad.ppskit.utils.DeviceUtil;
import com.huawei.openalliance.ad.ppskit.utils.JsonUtil;
import com.huawei.openalliance.ad.ppskit.utils.LogUtil;
import com.huawei.openalliance.ad.ppskit.utils.SdkVersionUtil;

import org.json.JSONException;

public class QueryCacheSplashCmd extends BaseCommand {

    private static final String TAG = "CmdQueryCacheSplashAd";

    public QueryCacheSplashCmd() {
        super("queryCacheSplashAd");
    }

    @Override
    public String execute(Context context, String pkgName, String sdkVer, String content) throws JSONException {
        AppLog.info(TAG, "call from " + pkgName);

        // 检查频控规则
        AdRule rule = new AdRuleChain(context);
        rule.addRule(new AppDayFrequencyRule(context));
        // Only a reading of exactly 1 counts as on; any other value lets the query go ahead.
        boolean isScreenOn = DeviceUtil.readScreenOn(context) == 1;
        AppLog.infoFormat(TAG, "readScreenOn: %s", isScreenOn);
        boolean isDisturbed = rule.isDisturbed(pkgName);
        AdContentData adContent = null;
        if (!isDisturbed && !isScreenOn) {
            AppLog.debug(TAG, "query cached content");
            AdSlotParam adSlotParam = JsonUtil.fromJson(content, AdSlotParam.class);
            // Types other than 1 and 18 are replaced by 1; for example, a request for type 3 is
            // queried as type 1.
            if (adSlotParam.getAdType() != 1
                    && adSlotParam.getAdType() != 18) {
                adSlotParam.setAdType(1);
            }
            int callerSdkVersion = SdkVersionUtil.parseVersionCode(sdkVer);
            // A version code of zero is treated as unparseable, and the method returns null rather
            // than the JSON of an empty result.
            if (callerSdkVersion == 0) {
                AppLog.warn(TAG, "query cached content, callerSdkVersion is wrong, please check it!");
                return null;
            }
            // Callers below version code 33 get compat mode 1; for example, 32 sets it and 33 does
            // not.
            if (callerSdkVersion < 33) {
                adSlotParam.setCompatMode(1);
            }

            // 查询缓存的广告内容
            ContentHandler contentHandler = ContentHandler.getInstance(context);
            // prepareForCaller runs on the same handler before the cached splash query.
            contentHandler.prepareForCaller(pkgName);
            // Only the first slot id is used, and an empty slot list throws
            // IndexOutOfBoundsException here.
            ContentRecord record = contentHandler.queryCachedSplash(
                    pkgName, adSlotParam.getSlotIds().get(0), adSlotParam.getOrientation(),
                    AppConfigHandler.getInstance(context).getFrequencyKey(pkgName),adSlotParam.getAdType());

            AppLog.info(TAG, "content record " + LogUtil.toLogString(record));
            adContent = AdContentData.create(context, record);
        }

        // When the query is skipped, adContent is still null, so the JSON form of null is
        // returned.
        return JsonUtil.toJson(adContent);
    }
}
