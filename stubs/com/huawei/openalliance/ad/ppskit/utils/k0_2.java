// Stand-in for the Huawei PPS kit utility k0_2 (collection helpers).
package com.huawei.openalliance.ad.ppskit.utils;

import java.util.Collection;

public class k0_2 {
    public static boolean a(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean b(int[] values) {
        return values == null || values.length == 0;
    }
}
