// Stand-in for the Huawei PPS kit's base ad request parameters (beans.inner.BaseAdReqParam).
package com.huawei.openalliance.ad.ppskit.beans.inner;

public class BaseAdReqParam {
    private Long reqCreateTime;

    public Long a() { return reqCreateTime; }
}
