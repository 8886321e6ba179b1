/*
 * Holds the times display mode shared across the process, starting at NEW_TIMES.
 */
package app.dortenex;

/**
 * Process-wide times display mode.
 */
public final class AppConfig {

    public static final TimesMode DEFAULT_MODE = TimesMode.NEW_TIMES;

    public static TimesMode defaultMode = DEFAULT_MODE;

    private AppConfig() {
    }
}
