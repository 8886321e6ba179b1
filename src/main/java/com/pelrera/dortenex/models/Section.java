package com.pelrera.dortenex.models;

/**
 * A row of the timetable list: type 0 is a table header, type 1 a journey. sectionPosition is the
 * list index of the row's header.
 */
public interface Section {
    int type();

    int sectionPosition();
}
