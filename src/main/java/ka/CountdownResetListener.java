package ka;

/** The host restarts its refresh countdown. */
public interface CountdownResetListener {
    void onCountdownReset();
}
