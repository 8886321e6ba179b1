// Stand-in for the Huawei PPS kit's ad event report bean (beans.inner.AdEventReport); a plain Gson-serialisable bean.
package com.huawei.openalliance.ad.ppskit.beans.inner;

import java.util.List;

public class AdEventReport {
    private String slotId;
    private String contentId;
    private String showId;
    private String callerPackage;
    private String taskId;
    private String requestId;
    private String sdkVersion;
    private int apiVersion;
    private int downX;
    private int downY;
    private String clickSource;
    private Integer action;
    private String activityName;
    private int rawX;
    private int rawY;
    private String density;
    private Integer actionType;
    private Integer actionResult;
    private String actionDetail;
    private List<String> feedbackIds;
    private Boolean autoClose;
    private int duration;
    private Long showTime;
    private String event;
    private int playMode;
    private long position;
    private long totalTime;
    private int endType;
    private Integer adType;
    private Integer openType;
    private String finalUrl;
    private boolean redirectFailed;
    private boolean sound;
    private boolean showStart;
    private Integer showDuration;
    private String reportInfo;
    private String eventExtra;
    private Integer errorCode;

    public void m(String slotId) { this.slotId = slotId; }
    public void r(String contentId) { this.contentId = contentId; }
    public void J(String showId) { this.showId = showId; }
    public void N(String callerPackage) { this.callerPackage = callerPackage; }
    public void Q(String taskId) { this.taskId = taskId; }
    public void S(String requestId) { this.requestId = requestId; }
    public void n(String sdkVersion) { this.sdkVersion = sdkVersion; }
    public void L(int apiVersion) { this.apiVersion = apiVersion; }
    public void v(int downX) { this.downX = downX; }
    public void B(int downY) { this.downY = downY; }
    public void E(String clickSource) { this.clickSource = clickSource; }
    public void x(Integer action) { this.action = action; }
    public void b0(String activityName) { this.activityName = activityName; }
    public void Y(int rawX) { this.rawX = rawX; }
    public void a0(int rawY) { this.rawY = rawY; }
    public void d0(String density) { this.density = density; }
    public void R(Integer actionType) { this.actionType = actionType; }
    public void V(Integer actionResult) { this.actionResult = actionResult; }
    public void f0(String actionDetail) { this.actionDetail = actionDetail; }
    public void s(List<String> feedbackIds) { this.feedbackIds = feedbackIds; }
    public void w(Boolean autoClose) { this.autoClose = autoClose; }
    public void H(int duration) { this.duration = duration; }
    public void q(Long showTime) { this.showTime = showTime; }
    public void z(String event) { this.event = event; }
    public void C(int playMode) { this.playMode = playMode; }
    public void y(long position) { this.position = position; }
    public void D(long totalTime) { this.totalTime = totalTime; }
    public void I(int endType) { this.endType = endType; }
    public void M(Integer adType) { this.adType = adType; }
    public void P(Integer openType) { this.openType = openType; }
    public void W(String finalUrl) { this.finalUrl = finalUrl; }
    public void o(boolean redirectFailed) { this.redirectFailed = redirectFailed; }
    public void A(boolean sound) { this.sound = sound; }
    public void t(boolean showStart) { this.showStart = showStart; }
    public void p(Integer showDuration) { this.showDuration = showDuration; }

    public String getReportInfo() { return reportInfo; }
    public String getTaskId() { return taskId; }
    public String getEventExtra() { return eventExtra; }
    public Integer O() { return errorCode; }
    public String r0() { return finalUrl; }
    public String U() { return event; }
    public Boolean b() { return redirectFailed; }
    public Integer g0() { return downX; }
    public Integer h0() { return downY; }
    public List<String> j0() { return feedbackIds; }
    public Boolean j() { return autoClose; }
}
