/*
 * Handles updateContentOnAdLoad by turning the JSON data into AdContentData and loading the
 * matching ContentRecord for the calling package. It copies three values across and saves the
 * record with the priority, lastShowTime and displayCount column list. It then updates a time and
 * signals success through the callback.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdContentData;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class UpdateContentOnAdLoadCmd extends BaseCommand {

    public UpdateContentOnAdLoadCmd() {
        super("updateContentOnAdLoad");
    }

    @Override
    public void execute(Context context, String pkgName, String sdkVersion,
                  String data, com.huawei.android.hms.ppskit.a_2 callback) throws JSONException {
        AdContentData adContentData = com.huawei.openalliance.ad.ppskit.utils.j0_2.g(data, AdContentData.class);

        List<String> columns = new ArrayList<>();
        columns.add("priority");
        columns.add("lastShowTime");
        columns.add("displayCount");

        ContentRecordDao cdao = com.huawei.openalliance.ad.ppskit.handlers.j_2.e0(context);
        ContentRecord cr = cdao.queryByKeys(pkgName, adContentData.v());
        cr.X1(adContentData.F());
        cr.u0(adContentData.x());
        cr.Q1(adContentData.A());
        cdao.saveRecordTags(cr, columns, cr.h());
        // Runs only after saveRecordTags, using pkgName and two values read from the same record.
        cdao.updateTime(pkgName, cr.i(), cr.d2());

        notifySuccess(callback);
    }
}
