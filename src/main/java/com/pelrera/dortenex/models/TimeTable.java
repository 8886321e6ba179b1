package com.pelrera.dortenex.models;

/**
 * One timetable of a stop (a day type or period) with its first and last journey; a header row
 * (type 0) of the timetable list.
 */
public class TimeTable implements Section {
    public String lineId;
    public String name;
    public JourneyTime firstJourney = new JourneyTime();
    public JourneyTime lastJourney = new JourneyTime();
    public boolean isSelected;
    public int sectionPos;

    public TimeTable() {
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public int sectionPosition() {
        return sectionPos;
    }
}
