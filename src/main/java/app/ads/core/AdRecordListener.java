/*
 * Callback that receives a content record and then a completion signal.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public interface AdRecordListener {

    void onRecordReady(ContentRecord content);

    void onFinished();
}
