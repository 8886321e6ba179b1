/*
 * Converter labelled text/plain that writes any object through String.valueOf, so null becomes
 * "null".
 */
package app.ads.core;

public class PlainTextSerializer extends BaseConverter<Object> {
    @Override
    public String getContentType() {
        return "text/plain";
    }

    @Override
    protected String stringify(Object data) {
        return String.valueOf(data);
    }

}
