package com.pelrera.dortenex.models;

import com.google.gson.Gson;

/**
 * The journey being followed, kept in the preferences: start and end names and points and the
 * journey itself. toString() and valueOf() are the stored form (JSON).
 */
public class JourneyRouteData {
    public String start;
    public String end;
    public double sLat;
    public double sLng;
    public double dLat;
    public double dLng;
    public Journey journey;

    public JourneyRouteData() {
    }

    public JourneyRouteData(String start, String end, double sLat, double sLng, double dLat, double dLng, Journey journey) {
        this.start = start;
        this.end = end;
        this.sLat = sLat;
        this.sLng = sLng;
        this.dLat = dLat;
        this.dLng = dLng;
        this.journey = journey;
    }

    /**
     * Reads what toString() wrote. "" or unreadable text gives an object whose journey is null.
     */
    public static JourneyRouteData valueOf(String json) {
        try {
            JourneyRouteData data = new Gson().fromJson(json, JourneyRouteData.class);
            if (data != null) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JourneyRouteData();
    }

    public String toString() {
        return new Gson().toJson(this);
    }
}
