/*
 * Callback signalling that a video view was opened or dismissed.
 */
package ad.callback;

public interface VideoStateListener {
    void onDismissed();
    void onOpened();
}
