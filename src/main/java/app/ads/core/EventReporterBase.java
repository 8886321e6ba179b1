package app.ads.core;

import android.content.Context;

/** Reports one kind of event of a caller to the event's reporter hooks. */
public abstract class EventReporterBase {
    protected final Context context;
    protected final EventReporter2 reporter;

    public EventReporterBase(Context context, EventReporter2 reporter) {
        this.context = context;
        this.reporter = reporter;
    }

    public void report(String callerPkg) {
        AppLog.info(getClass().getSimpleName(), "report for " + callerPkg);
        reporter.onFinish(callerPkg);
    }
}
