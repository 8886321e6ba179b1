/*
 * Saves ad templates in a local store and reads them back by id. Each Template is converted to a
 * TemplateRecord before it is stored.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.beans.metadata.Template;
import com.huawei.openalliance.ad.ppskit.db.bean.TemplateRecord;
import com.huawei.openalliance.ad.ppskit.handlers.TemplateRecordHandler;

import java.util.List;

/**
 * Template 缓存实现，将模板转换为 TemplateRecord 存入本地数据库
 */
public class TemplateCache implements TemplateStore {
    private Context context;

    private TemplateRecordStore templateDb;

    public TemplateCache(Context context) {
        // Keeps the application context so the cache does not hold on to a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
        this.templateDb = TemplateRecordHandler.getInstance(context);
    }

    @Override
    public TemplateRecord getTemplateRecord(String templateId) {
        // A null or empty id returns null without querying the store.
        if (TextUtils.isEmpty(templateId)) {
            return null;
        }
        return templateDb.findTemplate(templateId);
    }

    @Override
    public void saveTemplates(List<Template> templates) {
        // A null or empty list does nothing.
        if (templates == null || templates.isEmpty()) {
            return;
        }
        for (Template template : templates) {
            TemplateRecord record = TemplateUtil.toTemplateRecord(template);
            // Templates whose conversion gives null are skipped, and the rest are saved one at a
            // time.
            if (record != null) {
                templateDb.saveTemplate(record);
            }
        }
    }
}
