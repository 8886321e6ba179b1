// Stand-in for the ad kit's exception report server: each exception is written to the kit's log.
package app.ads.core;

import android.content.Context;

/** Reports an exception a caller met; written to the kit's log. */
public class ExceptionReporter {
    private final Context context;
    private String sdkVersion;

    public ExceptionReporter(Context context) {
        this.context = context;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void reportException(String exceptionId, String content) {
        AppLog.info("ExceptionReporter", "exception " + exceptionId + " sdk=" + sdkVersion + ": " + content);
    }
}
