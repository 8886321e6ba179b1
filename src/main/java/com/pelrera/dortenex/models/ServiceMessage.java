package com.pelrera.dortenex.models;

import android.text.TextUtils;

/**
 * A service message shown in the banner; isRead is kept with the saved messages.
 */
public class ServiceMessage {
    public String id;
    public String msg;
    public String desc;
    public String link;
    public String src;
    public boolean isRead;

    public ServiceMessage() {
    }

    /**
     * A message with a description opens it in a popup from the down arrow.
     */
    public boolean showDownArrowImg() {
        return !TextUtils.isEmpty(desc);
    }

    /**
     * The banner's more-info button is for a link without a description; with one, the link is
     * offered in the popup instead.
     */
    public boolean showMoreInfoBtn() {
        return !TextUtils.isEmpty(link) && TextUtils.isEmpty(desc);
    }

    public boolean showMoreInfoInPopup() {
        return !TextUtils.isEmpty(link);
    }

    public boolean showTfLLogo() {
        return "tfl".equalsIgnoreCase(src);
    }
}
