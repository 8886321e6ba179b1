package com.pelrera.dortenex.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.dortenex.AppSettings;
import com.pelrera.dortenex.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A rail station, or a calling point of a train with its scheduled (st) and expected (et)
 * times, as the rail JSON names them. arRailTimes and isAPICalled are the map info window's
 * departures and are not parcelled.
 */
public class RailStop implements Parcelable {
    public String id;
    public String crs;
    public String locationName;
    public String st;
    public String et;
    public double lat;
    public double lng;
    public int dayDiff;
    public boolean isCurrentStop;
    public boolean isThisNextRailStop;
    public boolean isDisabled;
    public ArrayList<RailDepartures> arRailTimes = new ArrayList<>();
    public boolean isAPICalled;

    public RailStop() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected RailStop(Parcel in) {
        id = in.readString();
        crs = in.readString();
        locationName = in.readString();
        st = in.readString();
        et = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        dayDiff = in.readInt();
        isCurrentStop = in.readByte() != 0;
        isThisNextRailStop = in.readByte() != 0;
        isDisabled = in.readByte() != 0;
    }

    public static final Creator<RailStop> CREATOR = new Creator<RailStop>() {
        @Override
        public RailStop createFromParcel(Parcel in) {
            return new RailStop(in);
        }

        @Override
        public RailStop[] newArray(int size) {
            return new RailStop[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(crs);
        dest.writeString(locationName);
        dest.writeString(st);
        dest.writeString(et);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(dayDiff);
        dest.writeByte((byte) (isCurrentStop ? 1 : 0));
        dest.writeByte((byte) (isThisNextRailStop ? 1 : 0));
        dest.writeByte((byte) (isDisabled ? 1 : 0));
    }

    /**
     * The scheduled time ("HH:mm") on the reference day moved by dayDiff days; the reference time
     * itself when st is not a time.
     */
    public Date getArrivalTime(Calendar reference) {
        Calendar calendar = (Calendar) reference.clone();
        try {
            String[] parts = st.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, dayDiff);
        } catch (Exception e) {
            return reference.getTime();
        }
        return calendar.getTime();
    }

    /**
     * Colour resource of the route line at this stop: grey for stops already passed.
     */
    public int getStopColor(Context context) {
        return isDisabled ? R.color.gray_route : R.color.red_route;
    }

    public int getStopTextColor(Context context) {
        if (isDisabled) {
            return R.color.light_gray;
        }
        return AppSettings.isNmEnabled(context) ? R.color.white : R.color.black;
    }

    public TubeLine toTubeLine() {
        TubeLine tubeLine = new TubeLine();
        tubeLine.id = id;
        tubeLine.name = locationName;
        tubeLine.modes = "national-rail";
        tubeLine.lat = lat;
        tubeLine.lng = lng;
        tubeLine.tid = crs;
        return tubeLine;
    }
}
