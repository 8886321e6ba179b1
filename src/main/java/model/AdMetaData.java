package model;

/** Metadata of a loaded reward ad: the advertised app and whether the ad was clicked. */
public class AdMetaData {
    private boolean clicked;
    private String appId;
    private String thirdId;

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public String getAppId() {
        return appId;
    }

    public String getThirdId() {
        return thirdId;
    }
}
