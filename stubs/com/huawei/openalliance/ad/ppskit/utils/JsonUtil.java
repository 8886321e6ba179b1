// Stand-in for the Huawei PPS kit utility JsonUtil (JSON through Gson).
package com.huawei.openalliance.ad.ppskit.utils;

public class JsonUtil {
    public static <T> T fromJson(String json, Class<T> type) {
        return j0_2.g(json, type);
    }

    public static String toJson(Object value) {
        return j0_2.z(value);
    }
}
