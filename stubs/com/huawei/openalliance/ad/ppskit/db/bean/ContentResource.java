// Stand-in for the Huawei PPS kit's database bean ContentResource (db.bean).
package com.huawei.openalliance.ad.ppskit.db.bean;

public class ContentResource {
}
