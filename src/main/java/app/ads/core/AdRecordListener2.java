/*
 * Declares a listener contract, generic over a RewardAdContent type, that receives loaded ad
 * metadata with its content record, load and per-id results, progress updates and lifecycle calls
 * such as clear, reset, flush and release.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import listener.RewardAdListener;
import model.AdMetaData;
import model.ReportParams;

public interface AdRecordListener2<V extends RewardAdContent> {

    void onContentLoaded(AdMetaData loadResult, ContentRecord contentRecord);

    void clear();

    void remove(String key);

    void setEnabled(boolean enabled);

    void reset();

    void onError(String message);

    void flush();

    /**
     * This is the only default method and its body is empty, so implementers that have no use for
     * a time value can skip it.
     */
    default void setTime(long time) { }

    void release();

    void setMuted(boolean muted);

    void onSuccess(long time, int code);

    void onFailed(long time, int code);

    void onResult(int code, ReportParams callbackResult);

    void onAdLoaded(String id, ContentRecord contentRecord, int code);

    void onEvent(RewardAdListener adEvent);

    void onCallback(String id, int code, ReportParams callbackResult);

    void onDone(String id, ReportParams callbackResult);

    void onProgress(long time, int code, Integer extra);
}
