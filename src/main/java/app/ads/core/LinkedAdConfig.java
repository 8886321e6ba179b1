/*
 * The class has only getters and no constructor taking values, so nothing inside it assigns the
 * fields. They start at 0, false or null and keep those values as far as this class goes.
 */
package app.ads.core;

/** Settings of a linked (video) ad handed to the ad activity. */
public class LinkedAdConfig {
    private int linkedVideoMode;
    private String showId;
    private int videoProgress;
    private boolean returnAdDirect;
    private String muteState;

    public int getLinkedVideoMode() {
        return linkedVideoMode;
    }

    public String getShowId() {
        return showId;
    }

    public int getVideoProgress() {
        return videoProgress;
    }

    public boolean getReturnAdDirect() {
        return returnAdDirect;
    }

    public String getMuteState() {
        return muteState;
    }
}
