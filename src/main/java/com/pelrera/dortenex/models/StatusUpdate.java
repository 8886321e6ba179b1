package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The status of a line, or of one route of it ("towards") opened from an arrival, or of the one
 * vehicle of that arrival.
 */
public class StatusUpdate implements Parcelable {
    public String id;
    public String name;
    public String modeName;
    public String statusSeverityDescription;
    public String reason;
    public String description;
    public String region;
    public String su_url;
    public String towards;
    public String vehicle;

    public StatusUpdate() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected StatusUpdate(Parcel in) {
        id = in.readString();
        name = in.readString();
        modeName = in.readString();
        statusSeverityDescription = in.readString();
        reason = in.readString();
        description = in.readString();
        region = in.readString();
        su_url = in.readString();
        towards = in.readString();
        vehicle = in.readString();
    }

    public static final Creator<StatusUpdate> CREATOR = new Creator<StatusUpdate>() {
        @Override
        public StatusUpdate createFromParcel(Parcel in) {
            return new StatusUpdate(in);
        }

        @Override
        public StatusUpdate[] newArray(int size) {
            return new StatusUpdate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(modeName);
        dest.writeString(statusSeverityDescription);
        dest.writeString(reason);
        dest.writeString(description);
        dest.writeString(region);
        dest.writeString(su_url);
        dest.writeString(towards);
        dest.writeString(vehicle);
    }

    /**
     * Without a vehicle to follow, the line's whole journey shows (in the "towards" direction when
     * one is named); with one, only that vehicle's journey.
     */
    public boolean isShowingFullJourney() {
        return TextUtils.isEmpty(vehicle);
    }

    public EventInfo toEventInfo() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.mEventid = id;
        eventInfo.mEventname = name;
        eventInfo.mEventplace = towards;
        eventInfo.destinationName = towards;
        eventInfo.serviceStatus = statusSeverityDescription;
        eventInfo.mRegNumber = vehicle;
        return eventInfo;
    }
}
