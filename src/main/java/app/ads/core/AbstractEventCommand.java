/*
 * Event report commands get their reporter from three protected factories that all build it the
 * same way: a fresh EventReporter for the context, given the SDK version and then the caller's
 * event. A fourth factory returns a new install listener.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;

/** Base of the event report commands: builds the reporter for a caller's event. */
public abstract class AbstractEventCommand extends BaseCommand {
    public AbstractEventCommand(String commandName) {
        super(commandName);
    }

    /**
     * Each call builds a new reporter; none is cached or shared between events.
     */
    private EventReporter newReporter(Context context, String callerPkg, String sdkVersion, AdEventReport report) {
        EventReporter reporter = new EventReporter(context);
        reporter.setSdkVersion(sdkVersion);
        reporter.setEventReport(callerPkg, report);
        return reporter;
    }

    protected EventReporter createReporter(Context context, String callerPkg, String sdkVersion, AdEventReport report) {
        return newReporter(context, callerPkg, sdkVersion, report);
    }

    protected EventReporter createEventHandler(Context context, String callerPkg, String sdkVersion, AdEventReport report) {
        return newReporter(context, callerPkg, sdkVersion, report);
    }

    protected EventReporter createEventProcessor(Context context, String callerPkg, String sdkVersion, AdEventReport report) {
        return newReporter(context, callerPkg, sdkVersion, report);
    }

    protected DownloadListener createDownloadListener(Context context, String callerPkg, String sdkVersion,
            AdEventReport report) {
        // A new InstallEventListener on every call, whatever the arguments.
        return new InstallEventListener();
    }
}
