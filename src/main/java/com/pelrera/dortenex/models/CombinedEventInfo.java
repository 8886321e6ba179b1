package com.pelrera.dortenex.models;

import android.content.Context;

import com.pelrera.dortenex.R;

import java.util.ArrayList;

/**
 * The arrivals of one route at a stop gathered in one row: the lists hold one entry per vehicle,
 * index for index.
 */
public class CombinedEventInfo {
    public String mEventid;
    public String mEventname;
    public String mEventplace;
    public ArrayList<String> mArrDetailText = new ArrayList<>();
    public ArrayList<String> mArrIsRealTime = new ArrayList<>();
    public ArrayList<String> mRegNumber = new ArrayList<>();
    public ArrayList<Long> arTimeToStations = new ArrayList<>();
    public String destinationName;
    public String currentLocation;
    public String platformName;
    public String dirTag;
    public String serviceStatus;
    public String reliability;
    public String modeName;
    public boolean serviceDisruption;
    public boolean serviceDiversion;
    public boolean busStopDisruption;
    public boolean globalDisruption;
    public boolean isLiveTime = true;
    public boolean isAd;

    public CombinedEventInfo() {
    }

    /**
     * The first vehicle of the row as a single arrival.
     */
    public EventInfo toEventInfo() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.mEventid = mEventid;
        eventInfo.mEventname = mEventname;
        eventInfo.mEventplace = mEventplace;
        if (!mArrDetailText.isEmpty()) {
            eventInfo.mDetailTime = mArrDetailText.get(0);
        }
        if (!mArrIsRealTime.isEmpty()) {
            eventInfo.mIsRealTime = mArrIsRealTime.get(0);
        }
        if (!mRegNumber.isEmpty()) {
            eventInfo.mRegNumber = mRegNumber.get(0);
        }
        if (!arTimeToStations.isEmpty()) {
            eventInfo.mTimeToStation = arTimeToStations.get(0);
        }
        eventInfo.destinationName = destinationName;
        eventInfo.currentLocation = currentLocation;
        eventInfo.platformName = platformName;
        eventInfo.dirTag = dirTag;
        eventInfo.serviceStatus = serviceStatus;
        eventInfo.reliability = reliability;
        eventInfo.modeName = modeName;
        eventInfo.serviceDisruption = serviceDisruption;
        eventInfo.serviceDiversion = serviceDiversion;
        eventInfo.busStopDisruption = busStopDisruption;
        eventInfo.globalDisruption = globalDisruption;
        eventInfo.isLiveTime = isLiveTime;
        eventInfo.isAd = isAd;
        return eventInfo;
    }

    /**
     * The times of all vehicles with the unit removed, e.g. "3, 7, 12" for "3 min", "7 min", "12 min".
     */
    public String getAllTimes(String min) {
        StringBuilder builder = new StringBuilder();
        for (String time : mArrDetailText) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(time.replace(min, "").trim());
        }
        return builder.toString();
    }

    /**
     * The times to speak for a route, e.g. "25 in 3, 7 and 12" (the caller adds the unit), or just
     * the due text when the first vehicle is due.
     */
    public String getAllTimesTTA(Context context, String routeName, String min) {
        if (!mArrDetailText.isEmpty() && mArrDetailText.get(0).equalsIgnoreCase(context.getString(R.string.due))) {
            return mArrDetailText.get(0);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mArrDetailText.size(); i++) {
            if (i > 0) {
                builder.append(i == mArrDetailText.size() - 1 ? " and " : ", ");
            }
            builder.append(mArrDetailText.get(i).replace(min, "").trim());
        }
        return routeName + " in " + builder;
    }

    /**
     * Reliability code "H", which the rows show with the wheelchair icon.
     */
    public boolean isReliabilityH() {
        return toEventInfo().isReliabilityH();
    }

    /**
     * The disruption line of the row's first arrival (EventInfo.getMBTServiceMsg).
     */
    public String getMBTServiceMsg(Context context) {
        return toEventInfo().getMBTServiceMsg(context);
    }
}
