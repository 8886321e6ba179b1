/*
 * Callback for a changed int value, with a separate callback for an error code.
 */
package app.ads.core;

public interface IntListener {
    void onChanged(int value);
    void onError(int code);
}
