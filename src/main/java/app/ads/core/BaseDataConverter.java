package app.ads.core;

/** Turns stored text into a value. */
public abstract class BaseDataConverter {
    protected abstract Object convert(String value);
}
