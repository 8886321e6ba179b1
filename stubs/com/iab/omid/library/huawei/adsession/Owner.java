// Stand-in for the IAB Open Measurement SDK's ad session Owner (Huawei build).
package com.iab.omid.library.huawei.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
