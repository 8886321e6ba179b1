/*
 * Converter that labels values as text/plain and writes them with String.valueOf, so a null value
 * becomes the text "null".
 */
package app.ads.core;

public class PlainTextConverter extends BaseConverter<String> {
    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    protected String stringify(String value) {
        return String.valueOf(value);
    }
}
