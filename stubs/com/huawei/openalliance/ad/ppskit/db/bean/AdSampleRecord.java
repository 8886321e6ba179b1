// Stand-in for the Huawei PPS kit's database bean AdSampleRecord (db.bean).
package com.huawei.openalliance.ad.ppskit.db.bean;

public class AdSampleRecord {
}
