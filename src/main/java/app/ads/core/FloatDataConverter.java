/*
 * Converts string data to Float and returns 0.0 when parsing fails, so a bad value cannot be told
 * apart from a real zero.
 */
package app.ads.core;

/**
 * Converter that parses float data.
 */
public class FloatDataConverter extends BaseDataConverter {
    @Override
    protected Object convert(String value) {
        return parseFloatValue(value);
    }

    protected Float parseFloatValue(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            AppLog.warn("FloatDataConverter", "convertStringToData NumberFormatException");
        } catch (Exception e) {
            AppLog.warn("FloatDataConverter", "convertStringToData Exception");
        }

        // Reached after either catch; for example, "abc" or null gives 0.0f.
        return 0.0f;
    }
}
