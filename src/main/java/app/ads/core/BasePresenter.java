package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

/** Base of the ad presenters: the ad content shown and its record. */
public abstract class BasePresenter<T> {
    protected ContentRecord contentRecord;
    private T adContent;

    public void setAdContent(T adContent) {
        this.adContent = adContent;
    }

    public T getAdContent() {
        return adContent;
    }
}
