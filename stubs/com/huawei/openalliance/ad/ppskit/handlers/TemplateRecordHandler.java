// Stand-in for the Huawei PPS kit's template record handler (handlers.TemplateRecordHandler), kept in memory.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.TemplateRecord;

import java.util.ArrayList;
import java.util.List;

import app.ads.core.TemplateRecordStore;

public class TemplateRecordHandler implements TemplateRecordStore {
    private static final TemplateRecordHandler INSTANCE = new TemplateRecordHandler();

    public static TemplateRecordStore getInstance(Context context) {
        return INSTANCE;
    }

    @Override public TemplateRecord findTemplate(String tid) { return null; }
    @Override public void saveTemplate(TemplateRecord rd) { }
    @Override public List<String> listTemplateIds() { return new ArrayList<>(); }
}
