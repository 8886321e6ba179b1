/*
 * Builds ad event reports from a stored ad record and sends each one by event name through
 * BaseApiServiceManager. createReport copies the record's common fields into a fresh
 * AdEventReport, each public method adds its own event fields, and sendReport hands the result to
 * callApi. All the video playback methods go through reportVideoState, which sends one shared API
 * event and carries the specific playback name inside the report. Some methods log a warning and
 * send nothing when the record is null; the others still send a report that holds only their own
 * fields.
 */
package app.ads.core;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.openalliance.ad.ppskit.beans.inner.AdEventReport;
import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;
import com.huawei.openalliance.ad.ppskit.utils.k0_2;
import com.huawei.openalliance.ad.ppskit.utils.v1_2;

import java.util.List;

import app.ads.click.ClickActionInfo;

public class AdEventReportHelper {
    /**
     * Always returns a new report, even for a null record, in which case no field is copied; this
     * is why callers without a null check still send a report.
     */
    public static AdEventReport createReport(ContentRecord record) {
        AdEventReport report = new AdEventReport();
        if (null != record) {
            report.m(record.a());
            report.r(record.h());
            report.J(record.K1());
            report.N(record.Q0());
            report.Q(record.W0());
            report.S(record.X0());
            report.n(record.O0());
            // The s0 value is parsed only when it is non-empty and passes s1_2.C; otherwise L is
            // never called and parseInt is never reached.
            if (!TextUtils.isEmpty(record.s0())) {
                if (com.huawei.openalliance.ad.ppskit.utils.s1_2.C(record.s0())) {
                    report.L(Integer.parseInt(record.s0()));
                }
            }
        }
        return report;
    }

    public static void reportShowStartEvent(Context context, ContentRecord contentRecord) {
        AdEventReport report = createReport(contentRecord);
        sendReport(context, "reportShowStartEvent", report);
    }

    public static void reportClickEvent(Context context, ContentRecord contentRecord, int downX, int downY,
                                        String clickSource, int clickAction, String activityName, int[] coordinates, ClickActionInfo clickActionStatus) {
        AdEventReport report = createReport(contentRecord);
        report.v(downX);
        report.B(downY);
        report.E(clickSource);
        report.x(clickAction);
        // The reward and interstitial activity names are replaced by an empty string, so those two
        // names are never sent; any other name, including null, is passed on unchanged.
        if ("com.huawei.openalliance.ad.ppskit.activity.PPSRewardActivity".equals(activityName)
                || "com.huawei.openalliance.ad.ppskit.activity.InterstitialAdActivity"
                .equals(activityName)) {
            report.b0("");
        } else {
            report.b0(activityName);
        }
        // Coordinates are copied only when k0_2.b(coordinates) is false and the array has at least
        // two entries; for example {120, 340} sets Y to 120 and a0 to 340, while a one-element
        // array adds nothing, not even the d0 value.
        if (!k0_2.b(coordinates)) {
            if (coordinates.length > 1) {
                report.Y(coordinates[0]);
                report.a0(coordinates[1]);
                report.d0(v1_2.d(context));
            }
        }
        // Each part of the click action info is copied only when it is non-null, so a missing part
        // leaves that report field unset.
        if (clickActionStatus != null) {
            if (clickActionStatus.getActionType() != null) {
                report.R(clickActionStatus.getActionType());
            }
            if (clickActionStatus.getActionResult() != null) {
                report.V(clickActionStatus.getActionResult());
            }
            if (clickActionStatus.getActionDetail() != null) {
                report.f0(clickActionStatus.getActionDetail());
            }
        }
        sendReport(context, "rptClickEvent", report);
    }

    public static void reportCloseEvent(Context context, ContentRecord contentRecord, int downX,
                                        int downY, List<String> feedbackIds, Boolean autoClose) {
        AdEventReport report = createReport(contentRecord);
        report.v(downX);
        report.B(downY);
        // A null feedback list is skipped, but autoClose is passed on as given, even when it is
        // null.
        if (feedbackIds != null) {
            report.s(feedbackIds);
        }
        report.w(autoClose);
        sendReport(context, "rptCloseEvt", report);
    }

    public static void reportWebClose(Context context, ContentRecord contentRecord, int duration,
                                      long showTime) {
        if (contentRecord == null) {
            AppLog.warn("event", "onWebClose, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            report.H(duration);
            report.q(showTime);
            sendReport(context, "reportWebClose", report);
        }
    }

    public static void reportPlayBtnPause(Context context, ContentRecord contentRecord,
                                          long currPosition, long totalTime, int playMode, int endType) {
        reportVideoState(context, contentRecord, "playBtnPause",
                currPosition, totalTime, playMode, endType);
    }

    /**
     * The button type goes into the same x field that carries clickAction in click reports.
     */
    public static void reportAppOpen(Context context, ContentRecord contentRecord, Integer btnOItype) {
        AdEventReport report = createReport(contentRecord);
        report.x(btnOItype);
        sendReport(context, "rptAppOpenEvt", report);
    }

    /**
     * Marks the show as a start (isStart true) and puts duration into the p field; no result type
     * is set, and b0 is set to null.
     */
    public static void reportShowEvent(Context context, ContentRecord contentRecord, Long currPosition,
                                       Integer duration) {
        reportShowInternal(context, contentRecord, true, currPosition, duration, null, null);
    }

    /**
     * Shares the show path with isStart false; curAdType, adPosMode and adParamsReachedForJson are
     * passed, in that order, as the duration, result type and result detail arguments of
     * reportShowInternal.
     */
    public static void reportShowEventWithParams(Context context, ContentRecord contentRecord, Long currPosition, Integer curAdType, Integer adPosMode, String adParamsReachedForJson) {
        reportShowInternal(context, contentRecord, false, currPosition, curAdType, adPosMode, adParamsReachedForJson);
    }

    /**
     * Common path for every playback event: the name set by z tells the events apart, while the
     * API event is always rptVideoStateEvent. A null record is logged and nothing is sent.
     */
    private static void reportVideoState(Context context, ContentRecord contentRecord, String event, long currPosition,
                                         long totalTime, int playMode, int endType) {
        if (contentRecord == null) {
            AppLog.warn("event", "reportVideoPlayState, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            report.z(event);
            report.C(playMode);
            report.y(currPosition);
            report.D(totalTime);
            report.I(endType);
            sendReport(context, "rptVideoStateEvent", report);
        }

    }

    public static void reportIntentOpen(Context context, ContentRecord contentRecord, String appLunchEvent, Integer curAdType, Integer embed_open_type) {
        AdEventReport report = createReport(contentRecord);
        report.z(appLunchEvent);
        report.M(curAdType);
        report.P(embed_open_type);
        sendReport(context, "rptIntentOpenEvt", report);
    }

    public static void reportLanding(Context context, ContentRecord contentRecord, String openStartEvent,
                                     String finalUrl, boolean isRedirectFailed) {
        if (contentRecord == null) {
            AppLog.warn("event", "onLandingEventReport, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            report.z(openStartEvent);
            report.W(finalUrl);
            report.o(isRedirectFailed);
            sendReport(context, "rptLandingEvent", report);
        }
    }

    public static void reportSoundButtonClick(Context context, ContentRecord contentRecord, boolean isSound) {
        if (contentRecord == null) {
            AppLog.warn("event", "reportSoundButtonClick, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            report.A(isSound);
            sendReport(context, "rptSoundBtnEvent", report);
        }
    }

    /**
     * b0 is set even when resultDetail is null, whereas x is only set for a non-null resultType.
     */
    private static void reportShowInternal(Context context, ContentRecord contentRecord, boolean isStart, Long currPosition, Integer duration, Integer resultType, String resultDetail) {
        if (contentRecord == null) {
            AppLog.warn("event", "on ad show, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            report.t(isStart);
            report.q(currPosition);
            report.p(duration);
            if (resultType != null) {
                report.x(resultType);
            }

            report.b0(resultDetail);
            sendReport(context, "reportShowEvent", report);
        }
    }

    /**
     * Every report leaves through here: the event name selects the API call, the report is passed
     * after conversion by j0_2.z, and the last two arguments are always null.
     */
    private static void sendReport(Context context, String event, AdEventReport contentRecord) {
        BaseApiServiceManager.getInstance(context).callApi(event, j0_2.z(contentRecord), null,
                null);
    }


    public static void reportClickPlay(Context context, ContentRecord contentRecord) {
        if (contentRecord == null) {
            AppLog.warn("event", "onAdClickPlay, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            sendReport(context, "reportClickPlayEvent", report);
        }
    }

    public static void reportPlayPause(Context context, ContentRecord contentRecord,
                                       long currPosition, long totalTime, int playMode, int endType) {
        reportVideoState(context, contentRecord, "playPause",
                currPosition, totalTime, playMode, endType);
    }

    /**
     * Events that carry no playback position pass the same fixed value -111111 for position, total
     * time, play mode and end type; playStart, playBtnStart, rePlay and playResume below do the
     * same.
     */
    public static void reportLinkedContinuePlay(Context context, ContentRecord contentRecord) {
        reportVideoState(context, contentRecord, "linkedContinuePlay",
                -111111L, -111111L,
                -111111, -111111);
    }

    public static void reportPlayEnd(Context context, ContentRecord contentRecord,
                                     long currPosition, long totalTime, int playMode, int endType) {
        reportVideoState(context, contentRecord, "playEnd",
                currPosition, totalTime, playMode, endType);
    }


    public static void reportPlayStart(Context context, ContentRecord contentRecord) {
        reportVideoState(context, contentRecord, "playStart",
                -111111L, -111111L,
                -111111, -111111);
    }

    public static void reportPlayBtnStart(Context context, ContentRecord contentRecord) {
        reportVideoState(context, contentRecord, "playBtnStart",
                -111111L, -111111L,
                -111111, -111111);
    }

    public static void reportRePlay(Context context, ContentRecord contentRecord) {
        reportVideoState(context, contentRecord, "rePlay",
                -111111L, -111111L,
                -111111, -111111);
    }

    public static void reportPlayResume(Context context, ContentRecord contentRecord) {
        reportVideoState(context, contentRecord, "playResume",
                -111111L, -111111L,
                -111111, -111111);
    }

    /**
     * Sends only the common record fields; no event-specific field is added.
     */
    public static void reportWebOpen(Context context, ContentRecord contentRecord) {
        if (contentRecord == null) {
            AppLog.warn("event", "onWebOpen, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            sendReport(context, "reportWebOpen", report);
        }
    }

    public static void reportWebLoadFinish(Context context, ContentRecord contentRecord) {
        if (contentRecord == null) {
            AppLog.warn("event", "onWebLoadFinish, ad data is null");
        } else {
            AdEventReport report = createReport(contentRecord);
            sendReport(context, "reportWebLoadFinish", report);
        }
    }
}
