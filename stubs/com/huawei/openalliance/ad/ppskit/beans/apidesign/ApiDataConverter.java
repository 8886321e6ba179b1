// Stand-in for the Huawei PPS kit's API ad data converter (beans.apidesign.ApiDataConverter).
package com.huawei.openalliance.ad.ppskit.beans.apidesign;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public class ApiDataConverter {
    /** A content record for the API data, or null without data. */
    public static ContentRecord g(ApiAdData data) {
        return data == null ? null : new ContentRecord();
    }
}
