// Stand-in for the Huawei PPS kit's database bean EventRecord (db.bean).
package com.huawei.openalliance.ad.ppskit.db.bean;

public class EventRecord {
}
