// Stand-in for the Huawei PPS kit's analysis event report bean (beans.inner.AnalysisEventReport).
package com.huawei.openalliance.ad.ppskit.beans.inner;

public class AnalysisEventReport {
    private String contentId;
    private String extra;
    private String appId;
    private String adId;
    private AdContentData adContentData;
    private String eventType;
    private String extraInfo;
    private String errorCode;
    private String errorMessage;
    private String errorExtra;
    private long startTime;
    private long costTime;

    public String u() { return contentId; }
    public String n() { return extra; }
    public String v() { return appId; }
    public String w() { return adId; }
    public AdContentData getAdContentData() { return adContentData; }
    public String getEventType() { return eventType; }
    public String getExtraInfo() { return extraInfo; }
    public AdContentData h() { return adContentData; }
    public String a() { return errorCode; }
    public String b() { return errorMessage; }
    public String e() { return errorExtra; }
    public long s() { return startTime; }
    public long t() { return costTime; }
}
