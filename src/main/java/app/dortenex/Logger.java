/*
 * Static pass-throughs to android.util.Log at debug, verbose, info, warning and error levels; v
 * and verbose both log at the verbose level.
 */
package app.dortenex;

import android.util.Log;

/**
 * Static log wrapper over android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warningWithCause(String tag, String msg, Exception e) {
        Log.w(tag, String.valueOf(msg), e);
    }

    public static void error(String tag, String msg, Exception e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void exception(String tag, Exception e) {
        // Uses the exception's message as the log text, "null" when it has none, and attaches the
        // stack trace.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
