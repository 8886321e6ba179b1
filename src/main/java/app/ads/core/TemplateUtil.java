package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.metadata.Template;
import com.huawei.openalliance.ad.ppskit.db.bean.TemplateRecord;

public class TemplateUtil {
    /** The record to store for a template; null for none. */
    public static TemplateRecord toTemplateRecord(Template template) {
        return template == null ? null : new TemplateRecord();
    }
}
