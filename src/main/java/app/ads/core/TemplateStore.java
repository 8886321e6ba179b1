/*
 * Template storage: look up one TemplateRecord by template id, or save a list of Template objects.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.beans.metadata.Template;
import com.huawei.openalliance.ad.ppskit.db.bean.TemplateRecord;

import java.util.List;

public interface TemplateStore {
    TemplateRecord getTemplateRecord(String templateId);

    void saveTemplates(List<Template> templates);
}
