package app.listeners;

import com.pelrera.dortenex.models.TimeTable;

/** A timetable tab was chosen. */
public interface TableSelectListener {
    void onTableSelected(TimeTable table, boolean selected);
}
