/*
 * Checked exception that carries only a detail message.
 */
package app.ads.core;

public class PpsException extends Exception {
    public PpsException(String detailMessage) {
        super(detailMessage);
    }
}
