package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelrera.dortenex.R;

import java.util.ArrayList;

/**
 * One train of a station's departure board, as the rail JSON gives it: scheduled and expected
 * arrival (sta, eta) and departure (std, etd) times; origin and destination are lists of places.
 */
public class RailDepartures implements Parcelable {
    public String serviceID;
    public String operator;
    public String operatorCode;
    public String platform;
    public String sta;
    public String eta;
    public String std;
    public String etd;
    public boolean isCancelled;
    public String cancelReason;
    public String delayReason;
    public ArrayList<RailStop> origin = new ArrayList<>();
    public ArrayList<RailStop> destination = new ArrayList<>();

    public RailDepartures() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected RailDepartures(Parcel in) {
        serviceID = in.readString();
        operator = in.readString();
        operatorCode = in.readString();
        platform = in.readString();
        sta = in.readString();
        eta = in.readString();
        std = in.readString();
        etd = in.readString();
        isCancelled = in.readByte() != 0;
        cancelReason = in.readString();
        delayReason = in.readString();
        origin = in.createTypedArrayList(RailStop.CREATOR);
        destination = in.createTypedArrayList(RailStop.CREATOR);
    }

    public static final Creator<RailDepartures> CREATOR = new Creator<RailDepartures>() {
        @Override
        public RailDepartures createFromParcel(Parcel in) {
            return new RailDepartures(in);
        }

        @Override
        public RailDepartures[] newArray(int size) {
            return new RailDepartures[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceID);
        dest.writeString(operator);
        dest.writeString(operatorCode);
        dest.writeString(platform);
        dest.writeString(sta);
        dest.writeString(eta);
        dest.writeString(std);
        dest.writeString(etd);
        dest.writeByte((byte) (isCancelled ? 1 : 0));
        dest.writeString(cancelReason);
        dest.writeString(delayReason);
        dest.writeTypedList(origin);
        dest.writeTypedList(destination);
    }

    /**
     * The train's destination, e.g. "London Waterloo"; several are joined by " & ".
     */
    public static String getLocationName(RailDepartures departure) {
        StringBuilder builder = new StringBuilder();
        if (departure.destination != null) {
            for (RailStop stop : departure.destination) {
                if (builder.length() > 0) {
                    builder.append(" & ");
                }
                builder.append(stop.locationName);
            }
        }
        return builder.toString();
    }

    public static String getArrivalTime(RailDepartures departure) {
        return departure.sta;
    }

    public static String getDepartureTime(RailDepartures departure) {
        return departure.std;
    }

    /**
     * The reason given for a cancellation or a delay; null when there is none.
     */
    public static String getAnnouncement(RailDepartures departure) {
        if (departure.isCancelled && !TextUtils.isEmpty(departure.cancelReason)) {
            return departure.cancelReason;
        }
        return departure.delayReason;
    }

    /**
     * The expected departure ("On time", "Delayed", "Cancelled" or a time), or the expected arrival
     * for a train that terminates here.
     */
    public static String getStatus(RailDepartures departure) {
        if (departure.isCancelled) {
            return "Cancelled";
        }
        return TextUtils.isEmpty(departure.etd) ? departure.eta : departure.etd;
    }

    /**
     * Green for on time, red for cancelled or delayed, orange for a changed expected time.
     */
    public static int getStatusColorId(String status) {
        if (TextUtils.isEmpty(status) || status.equalsIgnoreCase("On time")) {
            return R.color.green;
        }
        if (status.equalsIgnoreCase("Cancelled") || status.equalsIgnoreCase("Delayed")) {
            return R.color.red_light;
        }
        return R.color.dark_orange;
    }
}
