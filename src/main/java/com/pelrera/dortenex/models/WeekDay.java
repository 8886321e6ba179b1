package com.pelrera.dortenex.models;

/**
 * A day of the week in a reminder schedule: Calendar day code, short label, selected.
 */
public class WeekDay {
    public int dayCode;
    public String day;
    public boolean isSelected;

    public WeekDay(int dayCode, String day, boolean isSelected) {
        this.dayCode = dayCode;
        this.day = day;
        this.isSelected = isSelected;
    }
}
