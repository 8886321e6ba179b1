package listener;

/** Listens to a reward ad's events. */
public interface RewardAdListener {
    void onClicked();
}
