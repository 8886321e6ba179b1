/*
 * Wraps a writer so that its opens and writes run on one background thread in submission order,
 * while the rest of the chain gets each call at once on the caller's thread.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.utils.u2_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Writes the records of another writer on a background thread, in order. */
public class BufferedLogWriter extends BaseLogWriter {
    /**
     * A single thread runs tasks in submission order, so an open queued before a write also runs
     * before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new u2_2("HiAdLog"));
    private final LogWriter writer;

    public BufferedLogWriter(LogWriter writer) {
        this.writer = writer;
    }

    @Override
    public void log(final LogRecord record, final int priority, final String tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writer.log(record, priority, tag);
            }
        });
        if (next != null) {
            next.log(record, priority, tag);
        }
    }

    @Override
    public LogWriter open(final String dir, final String name) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writer.open(dir, name);
            }
        });
        if (next != null) {
            next.open(dir, name);
        }
        // Returns before the wrapped writer is actually open.
        return this;
    }
}
