// Stand-in for the Huawei PPS kit utility s1_2 (string helpers).
package com.huawei.openalliance.ad.ppskit.utils;

import java.nio.charset.StandardCharsets;

public class s1_2 {
    /** Whether the text is null or empty. */
    public static boolean l(String text) {
        return text == null || text.isEmpty();
    }

    /** Whether the text is a whole number. */
    public static boolean C(String text) {
        return !l(text) && text.matches("-?\\d+");
    }

    public static String j(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String r(String text) {
        return text;
    }

    /** The number the text holds, or null. */
    public static Integer t(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
