// Stand-in for the Huawei PPS kit utility JsonUtils (JSON through Gson).
package com.huawei.openalliance.ad.ppskit.utils;

public class JsonUtils {
    public static <T> T fromJson(String json, Class<T> type) {
        return j0_2.g(json, type);
    }
}
