package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * A saved arrival reminder: stop, route, time window and days.
 */
public class SchedulerData {
    public int schedulerID;
    public String locationID;
    public String napTanID;
    public String locationName;
    public String routeID;
    public String routeName;
    public long startTime;
    public long endTime;
    public boolean isRepeatAlarm;
    public ArrayList<WeekDay> days = new ArrayList<>();

    public SchedulerData() {
    }
}
