/*
 * Reporter kind whose report logs the caller, then calls the reporter's onFinish.
 */
package app.ads.core;

import android.content.Context;

public class ImpressionEventReporter extends EventReporterBase {
    public ImpressionEventReporter(Context context, EventReporter2 reporter) {
        super(context, reporter);
    }
}
