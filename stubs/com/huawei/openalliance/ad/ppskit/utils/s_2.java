// Stand-in for the Huawei PPS kit utility s_2 (byte helpers).
package com.huawei.openalliance.ad.ppskit.utils;

import java.nio.charset.StandardCharsets;

public class s_2 {
    public static byte[] b(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
