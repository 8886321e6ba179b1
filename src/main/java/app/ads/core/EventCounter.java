/*
 * Returns a count fixed at construction, while getCountByKey returns whatever t_2.v1(context).h1
 * yields for the key, independent of that count.
 */
package app.ads.core;

import android.content.Context;

public class EventCounter extends AbstractEventReporter {
    private int count;

    public EventCounter(Context context, int count) {
        super(context);
        this.count = count;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public long getCountByKey(String key) {
        return com.huawei.openalliance.ad.ppskit.handlers.t_2.v1(context).h1(key);
    }
}
