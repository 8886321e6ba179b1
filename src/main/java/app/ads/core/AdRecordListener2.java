package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import app.ads.event.AdEvent;
import app.ads.result.CallbackResult;
import app.ads.result.LoadResult;

/**
 * Callback set for ad content records, from loading and results through errors to lifecycle calls.
 * The extra in onProgress is boxed, so it may be null.
 */
public interface AdRecordListener2<V extends RewardAdContent> {

    void onContentLoaded(LoadResult loadResult, ContentRecord contentRecord);

    void clear();

    void remove(String key);

    void setEnabled(boolean enabled);

    void reset();

    void onError(String message);

    void flush();

    void setTime(long time);

    void release();

    void setMuted(boolean muted);

    void onSuccess(long time, int code);

    void onFailed(long time, int code);

    void onResult(int code, CallbackResult callbackResult);

    void onAdLoaded(String id, ContentRecord contentRecord, int code);

    void onEvent(AdEvent adEvent);

    void onCallback(String id, int code, CallbackResult callbackResult);

    void onDone(String id, CallbackResult callbackResult);

    void onProgress(long time, int code, Integer extra);
}
