/*
 * Reporter kind whose report logs the caller, then calls onFinish.
 */
package app.ads.core;

import android.content.Context;

public class PermissionReporter extends EventReporterBase {
    public PermissionReporter(Context context, EventReporter2 reporter) {
        super(context, reporter);
    }
}
