/*
 * Callback contract for an ad's prepare, start, end, resume, resize and close events.
 */
package ad.callback;

public interface AdEventListener {
    void onPrepared();
    void onStarted();
    void onEnded();
    void onResumed();
    void onSizeChanged(int width, int height);
    void onClosed();
}
