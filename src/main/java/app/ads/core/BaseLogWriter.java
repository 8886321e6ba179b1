package app.ads.core;

/** A log writer that hands each record on to the next writer of the chain. */
public abstract class BaseLogWriter implements LogWriter {
    protected LogWriter next;

    @Override
    public void addWriter(LogWriter writer) {
        if (next == null) {
            next = writer;
        } else {
            next.addWriter(writer);
        }
    }
}
