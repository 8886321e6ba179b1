package app.ads.click;

/** What a click on an ad did: its action type, result and detail, each null when unknown. */
public class ClickActionInfo {
    private Integer actionType;
    private Integer actionResult;
    private String actionDetail;

    public Integer getActionType() {
        return actionType;
    }

    public Integer getActionResult() {
        return actionResult;
    }

    public String getActionDetail() {
        return actionDetail;
    }
}
