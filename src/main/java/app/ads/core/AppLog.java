/*
 * Static wrappers over android.util.Log: every tag gets the "HiAdKit." prefix, several names are
 * aliases for the same level, and the format variants build the message from one argument first.
 */
package app.ads.core;

import android.util.Log;

import java.util.Locale;

/** The kit's log, written to android.util.Log under the "HiAdKit." tag prefix. */
public class AppLog {
    private static final String PREFIX = "HiAdKit.";

    /**
     * A pattern that does not fit its argument falls back to plain joining: ("count %d", "x")
     * gives "count %d x" instead of throwing.
     */
    private static String format(String format, Object arg) {
        try {
            // The fixed locale keeps digits and separators the same on every device.
            return String.format(Locale.ENGLISH, format, arg);
        } catch (RuntimeException e) {
            return format + " " + arg;
        }
    }

    public static boolean isDebugEnabled() {
        // Checks the unprefixed "HiAdKit" tag, so one loggability setting covers debug output for
        // all tags.
        return Log.isLoggable("HiAdKit", Log.DEBUG);
    }

    public static boolean isDebugEnable() {
        return isDebugEnabled();
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void debug(String tag, String format, Object arg) {
        debug(tag, format(format, arg));
    }

    public static void debugFormat(String tag, String format, Object arg) {
        debug(tag, format(format, arg));
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void info(String tag, String format, Object arg) {
        info(tag, format(format, arg));
    }

    public static void infoFormat(String tag, String format, Object arg) {
        info(tag, format(format, arg));
    }

    public static void printFormatted(String tag, String format, Object arg) {
        info(tag, format(format, arg));
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void warnFormat(String tag, String format, Object arg) {
        warn(tag, format(format, arg));
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void errorFormat(String tag, String format, Object arg) {
        error(tag, format(format, arg));
    }

    /**
     * level is an android.util.Log priority such as Log.WARN; every trace goes under the one tag
     * "HiAdKit.Exception".
     */
    public static void logStackTrace(int level, Throwable t) {
        Log.println(level, PREFIX + "Exception", Log.getStackTraceString(t));
    }
}
