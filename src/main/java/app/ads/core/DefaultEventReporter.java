/*
 * Reporter kind whose report logs the caller, then calls the reporter's onFinish.
 */
package app.ads.core;

import android.content.Context;

public class DefaultEventReporter extends EventReporterBase {
    public DefaultEventReporter(Context context, EventReporter2 reporter) {
        super(context, reporter);
    }
}
