/*
 * Title-cases text: it lower-cases the whole string with UK rules, then upper-cases each character
 * that starts the text or follows whitespace. A null input gives null.
 */
package app.dortenex;

import java.util.Locale;

public final class TextUtil {

    private TextUtil() {
    }

    /** Upper-cases the first letter of each word and lower-cases the rest. */
    public static String toTitleCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        boolean startOfWord = true;
        // Example: "oXFORD  st" gives "Oxford  St", while "west-end" gives "West-end", because
        // only whitespace starts a new word.
        for (char c : text.toLowerCase(Locale.UK).toCharArray()) {
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                out.append(c);
            } else if (startOfWord) {
                out.append(Character.toTitleCase(c));
                startOfWord = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
