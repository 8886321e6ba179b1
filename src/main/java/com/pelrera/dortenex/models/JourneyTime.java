package com.pelrera.dortenex.models;

/**
 * One departure of a timetable; a journey row (type 1) under its table header.
 */
public class JourneyTime implements Section {
    public String hour;
    public String minute;
    public boolean isNextDay;
    public boolean isFocused;
    public int sectionPos;

    public JourneyTime() {
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    public int sectionPosition() {
        return sectionPos;
    }
}
