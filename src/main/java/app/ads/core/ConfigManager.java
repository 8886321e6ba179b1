/*
 * Factory for a chain-head writer that prints each record's message with android.util.Log.println
 * at the given priority and tag, then forwards the record.
 */
package app.ads.core;

import android.util.Log;

/** Makes the head of the kit's log chain: a writer to android.util.Log. */
public class ConfigManager {
    public static LogWriter newWriter() {
        return new BaseLogWriter() {
            @Override
            public void log(LogRecord record, int priority, String tag) {
                Log.println(priority, tag, record.getMessage());
                if (next != null) {
                    next.log(record, priority, tag);
                }
            }

            @Override
            public LogWriter open(String dir, String name) {
                if (next != null) {
                    next.open(dir, name);
                }
                return this;
            }
        };
    }
}
