package com.pelrera.dortenex.models;

/**
 * Start and destination of a planned journey, as logged.
 */
public class JourneyLog {
    public String sloc;
    public String dloc;
    public double slat;
    public double slng;
    public double dlat;
    public double dlng;

    public JourneyLog() {
    }
}
