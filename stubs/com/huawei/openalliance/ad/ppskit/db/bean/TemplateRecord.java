// Stand-in for the Huawei PPS kit's database bean TemplateRecord (db.bean).
package com.huawei.openalliance.ad.ppskit.db.bean;

public class TemplateRecord {
}
