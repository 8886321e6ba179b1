/*
 * Builds a TfL stop page link from a stop code and a name turned into lowercase letters, digits
 * and single hyphens.
 */
package app.transit;

import java.util.Locale;

public class StopPageUrls {

    public static String stopPageUrl(String code, String n) {
        String sanitized = (n != null ? n : "").replaceAll("[^a-zA-Z0-9]", "-");
        sanitized = sanitized.replaceAll("[-]+", "-").toLowerCase();
        return String.format(Locale.UK, "https://tfl.gov.uk/bus/stop/%s/%s", code, sanitized);
    }
}
