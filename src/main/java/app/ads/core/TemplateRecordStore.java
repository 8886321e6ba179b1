/*
 * Storage contract for template records keyed by tid: look one up, save one, and list the stored
 * ids.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.db.bean.TemplateRecord;

import java.util.List;

public interface TemplateRecordStore {

    TemplateRecord findTemplate(String tid);

    void saveTemplate(TemplateRecord rd);

    List<String> listTemplateIds();
}
