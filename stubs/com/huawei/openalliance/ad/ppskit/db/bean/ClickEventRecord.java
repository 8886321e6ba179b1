// Stand-in for the Huawei PPS kit's click event record bean (db.bean.ClickEventRecord).
package com.huawei.openalliance.ad.ppskit.db.bean;

public class ClickEventRecord extends EventRecord {
}
