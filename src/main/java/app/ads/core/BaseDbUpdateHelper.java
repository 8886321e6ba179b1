package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.AdSampleRecord;

import java.util.ArrayList;
import java.util.List;

/** Base of the database update helpers: collects the sample records of the tables it updates. */
public abstract class BaseDbUpdateHelper {
    protected final DbHelperHost host;
    protected final List<AdSampleRecord> primaryRecords = new ArrayList<>();
    protected final List<AdSampleRecord> secondaryRecords = new ArrayList<>();

    public BaseDbUpdateHelper(DbHelperHost host) {
        this.host = host;
    }

    protected abstract void addSampleRecords();

    protected abstract String getLogTag();
}
