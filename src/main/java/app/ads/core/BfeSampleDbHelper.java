/*
 * Database update helper that adds one new AdSampleRecord to each of the primary and secondary
 * record lists and logs under its own tag.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.AdSampleRecord;

public final class BfeSampleDbHelper extends BaseDbUpdateHelper {

    public BfeSampleDbHelper(DbHelperHost dbHelperHost) {
        super(dbHelperHost);
    }

    @Override
    protected void addSampleRecords() {
        primaryRecords.add(new AdSampleRecord());
        secondaryRecords.add(new AdSampleRecord());
    }

    @Override
    protected String getLogTag() {
        return "BFEDbUpdateHelper";
    }
}
