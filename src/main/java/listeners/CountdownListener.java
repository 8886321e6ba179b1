package listeners;

/**
 * The host screen receives the refresh countdown of its fragments: a tick with the time left and
 * the end. Hosts implement the one pair of names they use; calls through the other names reach it.
 */
public interface CountdownListener {

    default void onCountdownTick(long millisUntilFinished) {
        onTimerTick(millisUntilFinished);
    }

    default void onTimerTick(long millisUntilFinished) {
        onTimerElapsed(millisUntilFinished);
    }

    default void onTimerElapsed(long millisUntilFinished) {
        onTick(millisUntilFinished);
    }

    default void onTick(long millisUntilFinished) {
    }

    default void onCountdownFinished() {
        onTimerFinished();
    }

    default void onTimerFinished() {
        onFinish();
    }

    default void onFinish() {
    }
}
