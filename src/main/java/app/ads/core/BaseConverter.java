package app.ads.core;

/** Turns a value into text of a content type. The type goes by two names; a converter overrides one. */
public abstract class BaseConverter<T> implements ContentTypeProvider {
    public String getMimeType() {
        return null;
    }

    @Override
    public String getContentType() {
        return getMimeType();
    }

    protected abstract String stringify(T value);
}
