/*
 * The header is built once in the constructor from the local time with milliseconds, the numeric
 * level, the package and the tag, and ends in ": ". The message is set separately and stays null
 * until setMessage is called.
 */
package app.ads.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One line of the kit's log. */
public class LogRecord {
    private final String header;
    private String message;

    public LogRecord(String packageName, int level, String tag) {
        header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date())
                + " " + level + " " + packageName + " " + tag + ": ";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getHeader() {
        return header;
    }
}
