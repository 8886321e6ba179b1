// Stand-in for the Huawei PPS kit utility KeystoreUtils (key digest).
package com.huawei.openalliance.ad.ppskit.utils;

public class KeystoreUtils {
    public static String digest(String alias, String value) {
        return DigestUtil.digest(alias + ":" + value);
    }
}
