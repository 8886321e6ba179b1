/*
 * Callback for playback start and end only, without progress updates.
 */
package ad.callback;

public interface PlayStateListener {
    void onStarted();
    void onEnded();
}
