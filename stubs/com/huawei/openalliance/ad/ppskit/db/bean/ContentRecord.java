// Stand-in for the Huawei PPS kit's stored ad content record (db.bean.ContentRecord); a plain Gson-serialisable bean.
package com.huawei.openalliance.ad.ppskit.db.bean;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.beans.metadata.MetaData;
import com.huawei.openalliance.ad.ppskit.beans.metadata.VideoInfo;
import com.huawei.openalliance.ad.ppskit.inter.data.AppInfo;

import java.util.List;

public class ContentRecord {
    private String slotId;
    private String contentId;
    private String callerPackage;
    private String requestId;
    private String showId;
    private String customData;
    private String userId;
    private boolean newTask;
    private int splashType;
    private AppInfo appInfo;
    private List<String> linkedContent;
    private String adType;
    private String taskId;
    private String token;
    private String sdkVersion;
    private String creativeType;
    private String apiVersion;
    private int source;
    private String contentType;
    private String startSpareTag;
    private String startSpareExtra;
    private int priority;
    private long lastShowTime;
    private int displayCount;
    private String uniqueKey;
    private long updateTime;
    private String paramFromServer;
    private List<String> monitors;
    private MetaData metaData;
    private VideoInfo videoInfo;
    private String remark;

    public String getSlotId() { return slotId; }
    public String getContentId() { return contentId; }
    public void setRemark(String remark) { this.remark = remark; }
    public VideoInfo getVideoInfo() { return videoInfo; }

    public String h() { return contentId; }
    public String Q0() { return callerPackage; }
    public String X0() { return requestId; }
    public String K1() { return showId; }
    public String E0() { return customData; }
    public String F0() { return userId; }
    public boolean C0() { return newTask; }
    public int c1() { return splashType; }
    public AppInfo i0() { return appInfo; }
    public List<String> i1() { return linkedContent; }
    public String a() { return slotId; }
    public String W0() { return taskId; }
    public String O0() { return sdkVersion; }
    public String s0() { return apiVersion; }
    public void u2(int source) { this.source = source; }
    public String l0() { return contentType; }
    public void I(String tag) { this.startSpareTag = tag; }
    public void D1(String extra) { this.startSpareExtra = extra; }
    public void X1(int priority) { this.priority = priority; }
    public void u0(long lastShowTime) { this.lastShowTime = lastShowTime; }
    public void Q1(int displayCount) { this.displayCount = displayCount; }
    public String i() { return uniqueKey; }
    public long d2() { return updateTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
    public String getAdType() { return adType; }
    public String m1(Context context) { return paramFromServer; }
    public List<String> s1(Context context) { return monitors; }
    public MetaData y1() { return metaData; }
}
