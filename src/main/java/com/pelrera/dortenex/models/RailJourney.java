package com.pelrera.dortenex.models;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A train's calling points around the station it was opened from, as the rail service JSON
 * gives them. generatedAt is the time of the answer, e.g. "2024-05-01T10:48:19.4219619+01:00".
 */
public class RailJourney {
    public String generatedAt;
    public String locationName;
    public String crs;
    public String operator;
    public String operatorCode;
    public String sta;
    public String eta;
    public String std;
    public String etd;
    public ArrayList<RailStop> arPrePoints = new ArrayList<>();
    public ArrayList<RailStop> arSubSeqPoints = new ArrayList<>();

    public RailJourney() {
    }

    /**
     * Arrival at the opened station; a train starting there has only a departure.
     */
    public static String getRailArrivalTime(RailJourney journey) {
        return TextUtils.isEmpty(journey.sta) ? journey.std : journey.sta;
    }

    /**
     * Expected departure from the opened station, or expected arrival where it terminates.
     */
    public static String getRailDepartureTime(RailJourney journey) {
        return TextUtils.isEmpty(journey.etd) ? journey.eta : journey.etd;
    }

    /**
     * The answer's time; now when it is missing or unreadable.
     */
    public Date getGeneratedAt() {
        try {
            // Whole seconds and the zone offset; the fraction of a second is dropped.
            String text = generatedAt.substring(0, 19) + generatedAt.substring(generatedAt.length() - 6);
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text);
        } catch (Exception e) {
            return new Date();
        }
    }

    public Calendar getGeneratedAtCal() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getGeneratedAt());
        return calendar;
    }
}
