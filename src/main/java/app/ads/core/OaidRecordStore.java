/*
 * Gets and stores an OaidRecord keyed by package name.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.metadata.OaidRecord;

public interface OaidRecordStore {
    OaidRecord getRecord(String packageName);

    void putRecord(String packageName, OaidRecord record);
}
