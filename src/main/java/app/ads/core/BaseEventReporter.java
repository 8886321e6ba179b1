/*
 * An event reporter whose report hands its work to the subclass's executor and returns at once.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.EventRecord;

import java.util.concurrent.Executor;

/** An event reporter that reports on its own executor and keeps the time of its last report. */
public abstract class BaseEventReporter extends EventReporterBase {
    public BaseEventReporter(Context context, EventReporter2 reporter) {
        super(context, reporter);
    }

    protected abstract long getLastClickTime();

    protected abstract Class<? extends EventRecord> getRecordClass();

    protected abstract void setLastClickTime(long time);

    protected abstract Executor getExecutor();

    protected abstract String getReporterName();

    @Override
    public void report(final String callerPkg) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Reads the last click time before overwriting it with now, so the log shows the
                // previous value; only then is the wrapped reporter told the caller is finished.
                AppLog.info(getReporterName(), getRecordClass().getSimpleName() + " for " + callerPkg
                        + ", last at " + getLastClickTime());
                setLastClickTime(System.currentTimeMillis());
                reporter.onFinish(callerPkg);
            }
        });
    }
}
