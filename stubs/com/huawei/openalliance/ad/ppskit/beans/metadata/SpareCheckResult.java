// Stand-in for the Huawei PPS kit's bean SpareCheckResult (beans.metadata).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class SpareCheckResult {
}
