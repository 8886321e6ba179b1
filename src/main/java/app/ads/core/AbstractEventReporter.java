package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.handlers.StatsHandler;
import com.huawei.openalliance.ad.ppskit.utils.TimeUtil;

/**
 * Base reporter that does nothing on start or cancel and, on finish, records the time elapsed
 * since the caller's start time under the event type. The start time comes from getStartTime and
 * the type from getEventType.
 */
public abstract class AbstractEventReporter implements EventReporter2 {
    protected Context context;
    private StatsRecorder statsRecorder;

    public AbstractEventReporter(Context context){
        // The application context is kept so that an Activity passed in is not held by the
        // reporter.
        this.context   = context.getApplicationContext();
        statsRecorder  = StatsHandler.getInstance(context);
    }

    @Override
    public void onStart(String callerPkg) {
    }

    @Override
    public void onCancel(String callerPkg) {
    }

    @Override
    public void onFinish(String callerPkg) {
        long startTime = getStartTime(callerPkg);
        recordDuration(startTime);
    }

    private void recordDuration(long startTime){
        long now = TimeUtil.now();
        // Example: start 1000 ms and now 1350 ms records 350; a start time later than now records
        // a negative value unchanged.
        long spent = now - startTime;
        statsRecorder.record(spent, getEventType());
    }
}
