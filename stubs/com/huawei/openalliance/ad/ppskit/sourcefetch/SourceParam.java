// Stand-in for the Huawei PPS kit's resource fetch parameters (sourcefetch.SourceParam).
package com.huawei.openalliance.ad.ppskit.sourcefetch;

public class SourceParam {
}
