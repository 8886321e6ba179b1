/*
 * Callback mirroring the start, resume, pause, stop and destroy lifecycle steps.
 */
package ad.callback;

public interface ViewLifecycleListener {
    void onPause();
    void onStop();
    void onStart();
    void onResume();
    void onDestroy();
}
