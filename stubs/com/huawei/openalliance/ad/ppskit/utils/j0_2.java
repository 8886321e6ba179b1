// Stand-in for the Huawei PPS kit utility j0_2 (JSON through Gson).
package com.huawei.openalliance.ad.ppskit.utils;

import com.google.gson.Gson;

public class j0_2 {
    private static final Gson GSON = new Gson();

    public static String z(Object value) {
        return GSON.toJson(value);
    }

    /** Returns null for empty or malformed JSON. */
    public static <T> T g(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T w(String json, Class<T> type) {
        return g(json, type);
    }
}
