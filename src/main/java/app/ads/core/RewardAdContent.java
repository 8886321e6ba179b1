package app.ads.core;

/** The content a reward ad presenter shows. */
public interface RewardAdContent {
}
