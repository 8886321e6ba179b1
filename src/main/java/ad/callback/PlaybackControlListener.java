/*
 * Callback for pause, resume and seek-to-position playback control events.
 */
package ad.callback;

public interface PlaybackControlListener {
    void onPaused();
    void onResumed();
    void onSeek(int position);
}
