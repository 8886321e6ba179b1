// Stand-in for the Huawei PPS kit's bean OaidRecord (beans.metadata).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class OaidRecord {
}
