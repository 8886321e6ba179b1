/*
 * Shows timetables in a grid RecyclerView as collapsible sections: a TimeTable header, followed by
 * its JourneyTime rows while it is selected. addTimeTable stores entries in insertion order.
 * rebuildSections flattens them into the sections list the adapter reads, and refresh rebuilds
 * that list and notifies the adapter. Header taps come back through onTableSelected, and a started
 * timer refreshes every 10 seconds until stopped.
 */
package app.ui;

import android.content.Context;
import android.os.CountDownTimer;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.models.JourneyTime;
import com.pelrera.dortenex.models.Section;
import com.pelrera.dortenex.models.TimeTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.helpers.SectionTouchHelper;
import listeners.JourneyClickListener;
import app.listeners.TableSelectListener;

public class TimeTablePanel implements TableSelectListener {

    private final RecyclerView recyclerView;

    /**
     * Insertion order fixes the section order. Putting the same TimeTable again replaces its
     * journeys but keeps its place.
     */
    private final LinkedHashMap<TimeTable, ArrayList<JourneyTime>> timeTableEntries = new LinkedHashMap<>();
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place, never
     * reassigned.
     */
    private final ArrayList<Section> sections = new ArrayList<>();
    private final TimeTableAdapter adapter;
    private final AutoRefreshTimer refreshTimer;

    public TimeTablePanel(Context context, RecyclerView recyclerView, JourneyClickListener clickListener, int colCount) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, colCount);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TimeTableAdapter(context, sections, layoutManager, this, clickListener);
        recyclerView.setAdapter(adapter);
        this.recyclerView = recyclerView;

        new SectionTouchHelper(adapter).attachToRecyclerView((recyclerView));
        // Runs 10,000 ms in 1,000 ms ticks; only onFinish does any work.
        refreshTimer = new AutoRefreshTimer(10000, 1000);
    }

    /**
     * Each header and its shown journeys get sectionPos equal to the header's index in the flat
     * list. For example, header A with 3 shown journeys sits at 0, its rows at 1 to 3, and header
     * B at 4; a collapsed header adds one entry.
     */
    private void rebuildSections() {
        sections.clear();
        int sectionPos = 0;
        for (Map.Entry<TimeTable, ArrayList<JourneyTime>> table : timeTableEntries.entrySet()){
            TimeTable entry = table.getKey();
            entry.sectionPos = sectionPos;
            sections.add(entry);

            if (entry.isSelected){
                ArrayList<JourneyTime> arrJourneys = table.getValue();
                for (JourneyTime journey : arrJourneys){
                    journey.sectionPos = sectionPos;
                    sections.add(journey);
                }
            }
            sectionPos = sections.size();
        }
    }

    @Override
    public void onTableSelected(TimeTable timeTable, boolean isExpanded) {
        // When isComputingLayout() returns true the change is dropped, not queued.
        if (!recyclerView.isComputingLayout()){
            timeTable.isSelected = isExpanded;
            refresh();
        }
    }

    public void refresh() {
        rebuildSections();
        adapter.notifyDataSetChanged();
    }

    public int getTodayPosition() {
        // Abbreviated weekday in English, e.g. "Mon". It must match the labels the adapter
        // searches.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return adapter.findScrollPosition(dayFormat.format(calendar.getTime()), false);
    }

    public void addTimeTable(String day, TimeTable timeTable, ArrayList<JourneyTime> arrJourneyTimes) {
        timeTableEntries.put(timeTable, arrJourneyTimes);
    }

    public void startRefreshTimer(){
        refreshTimer.start();
    }

    public void stopRefreshTimer(){
        refreshTimer.cancel();
    }

    public class AutoRefreshTimer extends CountDownTimer{

        public AutoRefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            refresh();
            getTodayPosition();
            // Restart so the countdown repeats indefinitely
            cancel();
            // Calling start again after cancel begins a new 10-second countdown from inside the
            // finished one.
            start();
        }
    }
}
