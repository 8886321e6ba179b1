package com.pelrera.dortenex.models;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One arrival at a stop. Serializable for intents; toString() writes it as JSON for the
 * preferences and the String constructor reads that back.
 * An arrival is a live prediction unless its feed marks it as scheduled (isLiveTime false).
 */
public class EventInfo implements Serializable {
    public String mEventid;
    public String mEventname;
    public String mEventplace;
    public String mDetailTime;
    public String mIsRealTime;
    public String mRegNumber;
    public long mTimeToStation;
    public String destinationName;
    public String currentLocation;
    public String platformName;
    public String dirTag;
    public String twrds;
    public String serviceStatus;
    public String reliability;
    public String modeName;
    public boolean serviceDisruption;
    public boolean serviceDiversion;
    public boolean busStopDisruption;
    public boolean globalDisruption;
    public boolean isLiveTime = true;
    public boolean isAd;

    public EventInfo() {
    }

    /**
     * Missing or null text keys become "". If parsing fails, the error is only printed.
     */
    public EventInfo(String jsonEventInfo) {
        try {
            JSONObject json = new JSONObject(jsonEventInfo);
            mEventid = json.isNull("mEventid") ? "" : json.getString("mEventid");
            mEventname = json.isNull("mEventname") ? "" : json.getString("mEventname");
            mEventplace = json.isNull("mEventplace") ? "" : json.getString("mEventplace");
            mDetailTime = json.isNull("mDetailTime") ? "" : json.getString("mDetailTime");
            mIsRealTime = json.isNull("mIsRealTime") ? "" : json.getString("mIsRealTime");
            mRegNumber = json.isNull("mRegNumber") ? "" : json.getString("mRegNumber");
            destinationName = json.isNull("destinationName") ? "" : json.getString("destinationName");
            currentLocation = json.isNull("currentLocation") ? "" : json.getString("currentLocation");
            platformName = json.isNull("platformName") ? "" : json.getString("platformName");
            dirTag = json.isNull("dirTag") ? "" : json.getString("dirTag");
            twrds = json.isNull("twrds") ? "" : json.getString("twrds");
            serviceStatus = json.isNull("serviceStatus") ? "" : json.getString("serviceStatus");
            reliability = json.isNull("reliability") ? "" : json.getString("reliability");
            mTimeToStation = json.optLong("mTimeToStation");
            serviceDisruption = json.optBoolean("serviceDisruption");
            serviceDiversion = json.optBoolean("serviceDiversion");
            busStopDisruption = json.optBoolean("busStopDisruption");
            globalDisruption = json.optBoolean("globalDisruption");
            isLiveTime = json.optBoolean("isLiveTime", true);
            isAd = json.optBoolean("isAd");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the keys the String constructor reads; null if building the JSON fails.
     */
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("mEventid", mEventid);
            json.put("mEventname", mEventname);
            json.put("mEventplace", mEventplace);
            json.put("mDetailTime", mDetailTime);
            json.put("mIsRealTime", mIsRealTime);
            json.put("mRegNumber", mRegNumber);
            json.put("destinationName", destinationName);
            json.put("currentLocation", currentLocation);
            json.put("platformName", platformName);
            json.put("dirTag", dirTag);
            json.put("twrds", twrds);
            json.put("serviceStatus", serviceStatus);
            json.put("reliability", reliability);
            json.put("mTimeToStation", mTimeToStation);
            json.put("serviceDisruption", serviceDisruption);
            json.put("serviceDiversion", serviceDiversion);
            json.put("busStopDisruption", busStopDisruption);
            json.put("globalDisruption", globalDisruption);
            json.put("isLiveTime", isLiveTime);
            json.put("isAd", isAd);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The vehicle registrations of the arrival as a list, as the journey screens take them.
     */
    public ArrayList<String> getMRegNumber() {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(mRegNumber)) {
            list.add(mRegNumber);
        }
        return list;
    }

    /**
     * The status of the arrival's route towards its destination, for the status screens.
     */
    public StatusUpdate toStatusUpdate() {
        StatusUpdate statusUpdate = new StatusUpdate();
        statusUpdate.id = mEventid;
        statusUpdate.name = mEventname;
        statusUpdate.towards = TextUtils.isEmpty(destinationName) ? mEventplace : destinationName;
        statusUpdate.statusSeverityDescription = serviceStatus;
        statusUpdate.vehicle = mRegNumber;
        statusUpdate.modeName = modeName;
        return statusUpdate;
    }

    /**
     * Reliability code "H", which the rows show with the wheelchair icon.
     */
    public boolean isReliabilityH() {
        return !TextUtils.isEmpty(reliability) && reliability.equalsIgnoreCase("H");
    }

    /**
     * The disruption line of an arrival: each raised flag named, joined by ", ".
     */
    public String getMBTServiceMsg(Context context) {
        StringBuilder builder = new StringBuilder();
        if (serviceDiversion) {
            builder.append("Service diversion");
        }
        if (serviceDisruption) {
            builder.append(builder.length() > 0 ? ", " : "").append("Service disruption");
        }
        if (busStopDisruption) {
            builder.append(builder.length() > 0 ? ", " : "").append("Bus stop disruption");
        }
        return builder.toString();
    }
}
