package app.ads.core;

/** One writer of the kit's log chain. init and write are the same as open and log. */
public interface LogWriter {
    void log(LogRecord record, int priority, String tag);

    LogWriter open(String dir, String name);

    void addWriter(LogWriter writer);

    default void init(String dir, String name) {
        open(dir, name);
    }

    default void write(LogRecord record, int priority, String tag) {
        log(record, priority, tag);
    }
}
