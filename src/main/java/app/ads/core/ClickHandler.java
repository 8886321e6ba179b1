package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.Map;

/** Builds the actions of an ad click: open the advertised app, else open the ad's content. */
public class ClickHandler {
    public static EventCondition handle(Context context, ContentRecord record, Map<String, String> params,
            boolean report) {
        EventCondition openApp = new AppEnterAction(context, record);
        openApp.setEnabled(report);
        openApp.setParent(new ContentAdRequest(context, record, false, "web", params));
        return openApp;
    }
}
