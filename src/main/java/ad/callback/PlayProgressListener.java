/*
 * Callback for playback start, end and integer progress updates.
 */
package ad.callback;

public interface PlayProgressListener {
    void onStarted();
    void onEnded();
    void onProgress(int progress);
}
