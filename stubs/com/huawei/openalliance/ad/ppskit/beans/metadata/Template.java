// Stand-in for the Huawei PPS kit's bean Template (beans.metadata).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class Template {
}
