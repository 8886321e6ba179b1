/*
 * Shows timetables in a sectioned grid, where each TimeTable entry in the items list is a
 * full-width header and the JourneyTime entries after it are single-cell times. Binding turns hour
 * and minute strings into device-formatted times, highlights the journey flagged as focused, and
 * sends header and time taps to the two listeners. findScrollPosition uses findMatchingTable to
 * pick the timetable for a weekday, then findFocusedJourney to flag the next journey from now and
 * return where to scroll. If no journey is left, it repeats both steps for the following day. Both
 * searches read and write flags on the same items list that the adapter renders.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.JourneyTime;
import com.pelrera.dortenex.models.Section;
import com.pelrera.dortenex.models.TimeTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import listeners.JourneyClickListener;
import app.listeners.TableSelectListener;

import app.dortenex.AppSettings;

import qa.SectionedAdapter;

public class TimeTableAdapter extends SectionedAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {

    private final Context context;
    private final boolean isTablet;
    private final JourneyClickListener journeyListener;
    private final TableSelectListener tableListener;
    /**
     * Held by reference, not copied. Type 0 entries are TimeTable headers and type 1 entries are
     * JourneyTime rows, and the adapter sets isFocused on those rows in place.
     */
    private final ArrayList<Section> items;

    TimeTableAdapter(Context context, ArrayList<Section> items, final GridLayoutManager layoutManager,
                     TableSelectListener tableListener, JourneyClickListener journeyListener) {
        this.context = context;
        this.isTablet = AppSettings.isTabletLayout(context);
        this.journeyListener = journeyListener;
        this.tableListener = tableListener;
        this.items = items;

        // Headers take the whole grid width, so each timetable starts on a new row with its times
        // laid out one per column below it.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    private void bindHeader(RecyclerView.ViewHolder holder, int position) {
        TimeTable timeTable = (TimeTable) items.get(position);
        HeaderViewHolder vh = (HeaderViewHolder) holder;
        vh.title.setText(timeTable.name);

        // For example, a first journey of 05:10 and a last of 23:40 show as "05:10 - 23:40" on a
        // 24-hour device.
        String timing = formatJourneyTime(timeTable.firstJourney)
                + " - " + formatJourneyTime(timeTable.lastJourney);
        vh.timing.setText(timing);
        vh.indicator.setImageResource(timeTable.isSelected ? R.drawable.img_up : R.drawable.img_down);

        // A tap on the row, the arrow or the title reports the same toggle request.
        View.OnClickListener listener = view -> onTableClick(timeTable, view);
        vh.itemView.setOnClickListener(listener);
        vh.indicator.setOnClickListener(listener);
        vh.title.setOnClickListener(listener);
        // Every hyphen is replaced, so the range is read aloud as "05:10 to 23:40".
        vh.itemView.setContentDescription(timing.replace("-", "to"));
    }

    // Marks the first upcoming journey after the given table as focused and returns its adapter position.
    private JourneyFocusResult findFocusedJourney(int tableIndex, Calendar filterDay,
                                                  boolean wantsNextDay, boolean isNightLine) {
        JourneyFocusResult result = new JourneyFocusResult();
        result.day = filterDay;
        // If no journey qualifies, this default points at the first row under the table and found
        // stays false.
        int matchedIndex = tableIndex + 1;

        // The scan stops at the next header, so only this table's own journeys are checked.
        for (int i = tableIndex + 1; i < items.size() && items.get(i) instanceof JourneyTime; i++) {
            JourneyTime journey = (JourneyTime) items.get(i);
            // computeJourneyDate writes hour and minute into filterDay itself, so result.day ends
            // up holding the time of the last journey examined.
            Date journeyDate = computeJourneyDate(filterDay, journey);

            Calendar now = Calendar.getInstance();
            // "now" stays the current time, so a pass for the following day keeps that day's
            // early journeys.

            if (isNightLine && journey.sectionPos < items.size()
                    && items.get(journey.sectionPos) instanceof TimeTable) {
                // For a night line, once now is past the table's last journey today, now moves
                // back one day, so today's journeys all count as still ahead.
                TimeTable nightTable = (TimeTable) items.get(journey.sectionPos);
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(nightTable.firstJourney.hour));
                start.set(Calendar.MINUTE, Integer.parseInt(nightTable.firstJourney.minute));
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);

                Calendar end = Calendar.getInstance();
                end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(nightTable.lastJourney.hour));
                end.set(Calendar.MINUTE, Integer.parseInt(nightTable.lastJourney.minute));
                end.set(Calendar.SECOND, 0);
                end.set(Calendar.MILLISECOND, 0);

                if (now.after(end)) {
                    now.add(Calendar.DATE, -1);
                }
            }

            // With wantsNextDay set, only journeys flagged isNextDay can match.
            if (journeyDate.getTime() >= now.getTime().getTime()
                    && (!wantsNextDay || journey.isNextDay)) {
                result.found = true;
                matchedIndex = i;
                break;
            }
        }

        // All focus flags are cleared first, so after this method only the entry chosen below is
        // marked.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof JourneyTime) {
                ((JourneyTime) items.get(i)).isFocused = false;
            }
        }

        // Each row whose header comes before tableIndex and is not selected is subtracted from the
        // index. Example: a collapsed table at 0 with five journeys, the target table at 6 and a
        // match at 8 give 8 - 5 = 3.
        int currentTableIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TimeTable) {
                currentTableIndex = i;
            } else if (currentTableIndex < tableIndex
                    && !((TimeTable) items.get(currentTableIndex)).isSelected) {
                matchedIndex--;
            }
        }

        // The adjusted index is used both to mark focus in items and as the returned scroll
        // position, and it is guarded against pointing past the end or at a header.
        if (matchedIndex < items.size() && items.get(matchedIndex) instanceof JourneyTime) {
            ((JourneyTime) items.get(matchedIndex)).isFocused = true;
        }

        result.position = matchedIndex;
        return result;
    }

    private Date computeJourneyDate(Calendar filterDay, JourneyTime time) {
        // Only hour and minute change. The date, seconds and milliseconds of the caller's calendar
        // are kept and shared with later calls.
        filterDay.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.hour));
        filterDay.set(Calendar.MINUTE, Integer.parseInt(time.minute));
        return filterDay.getTime();
    }

    private String formatJourneyTime(JourneyTime time) {
        Calendar calendar = Calendar.getInstance();
        // An hour of "24" is shown as midnight, so "24","05" formats as "00:05" or "12:05 AM".
        calendar.set(Calendar.HOUR_OF_DAY, time.hour.equals("24") ? 0 : Integer.parseInt(time.hour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.minute));
        SimpleDateFormat formatter = new SimpleDateFormat(
                DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a",
                Locale.getDefault());
        return formatter.format(calendar.getTime());
    }

    private TableSearchResult findMatchingTable(@NonNull String weekday,
                                                boolean retryMonday,
                                                boolean wantsNextDay) {
        TableSearchResult result = new TableSearchResult();
        result.wantsNextDay = wantsNextDay;

        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof TimeTable)) {
                continue;
            }

            TimeTable timeTable = (TimeTable) items.get(i);
            // Only the first two letters are compared, so "Monday", "Mon" and "mo" all become
            // "mo".
            String dayCode = weekday.length() > 2 ? weekday.toLowerCase().substring(0, 2) : weekday.toLowerCase();

            result.isNightLine = timeTable.lineId.toLowerCase().startsWith("n");

            // A table is skipped unless its name holds the day code. For night lines, a
            // slash-separated part of the name must start with the code and contain "nigh". The
            // last clause stops "tu" matching "Saturday".
            if (TextUtils.isEmpty(timeTable.name)
                    || !(timeTable.name.toLowerCase().startsWith(dayCode)
                    && !timeTable.lineId.toLowerCase().startsWith("n")
                    || timeTable.name.toLowerCase().contains(dayCode)
                    && !timeTable.lineId.toLowerCase().startsWith("n")
                    || timeTable.lineId.toLowerCase().startsWith("n")
                    && (timeTable.name.split("/")[0].toLowerCase().startsWith(dayCode)
                    && timeTable.name.split("/")[0].toLowerCase().contains("nigh")
                    || timeTable.name.split("/").length > 1
                    && timeTable.name.split("/")[1].toLowerCase().startsWith(dayCode)
                    && timeTable.name.split("/")[1].toLowerCase().contains("nigh")))
                    || dayCode.equalsIgnoreCase("tu") && timeTable.name.toLowerCase().contains("sat")) {
                continue;
            }

            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTable.firstJourney.hour));
            start.set(Calendar.MINUTE, Integer.parseInt(timeTable.firstJourney.minute));
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTable.lastJourney.hour));
            end.set(Calendar.MINUTE, Integer.parseInt(timeTable.lastJourney.minute));
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);

            // A last journey at hour 00, 01 or 02 runs past midnight, so the end moves to the next
            // day. A 01:30 finish still counts as running at 23:00.
            if (timeTable.lastJourney.hour.equals("00")
                    || timeTable.lastJourney.hour.equals("01")
                    || timeTable.lastJourney.hour.equals("02")) {
                end.add(Calendar.DATE, 1);
            }

            // now is cut back to the start of the hour. At 14:37 it becomes 14:00:00.001, so a
            // table ending at 14:20 still counts as running.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 1);

            // Without retryMonday the first matching table is taken even when its service has
            // ended.
            if (now.before(end) || !retryMonday) {
                result.index = i;
            } else {
                SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.ENGLISH);
                if (now.before(start)) {
                    now.add(Calendar.DATE, -1);
                } else if (now.after(end)) {
                    now.add(Calendar.DATE, 1);
                }
                // The search is redone for the English short name of the shifted day. Its result
                // replaces this one, with wantsNextDay set.
                result = findMatchingTable(format.format(now.getTime()), false, true);
            }

            // isNightLine comes from the table matched at this level, even after a recursive
            // search.
            result.isNightLine = timeTable.lineId.toLowerCase().startsWith("n");
            result.found = true;
            break;
        }

        // If no table matched the day, the Monday table is used, with no further retry.
        if (!result.found && retryMonday) {
            return findMatchingTable("mo", false, false);
        }

        return result;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindSectionHeader(RecyclerView.ViewHolder holder, int headerPosition) {
        new StringBuilder().append("headerPosition : ").append(headerPosition);
        bindHeader(holder, headerPosition);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = items.get(position).type();

        if (type == 0) {
            bindHeader(holder, position);
        } else if (type == 1) {
            JourneyTime time = (JourneyTime) items.get(position);
            TimeViewHolder vh = (TimeViewHolder) holder;
            vh.text.setText(formatJourneyTime(time));

            int backgroundRes;
            // The focused journey gets the highlighted drawable, and each state has a separate
            // variant for night mode.
            if (time.isFocused) {
                backgroundRes = AppSettings.isNightMode(context)
                        ? R.drawable.bg_time_table_night_night_mode
                        : R.drawable.bg_time_table_night;
            } else {
                backgroundRes = AppSettings.isNightMode(context)
                        ? R.drawable.bg_time_table_night_mode
                        : R.drawable.bg_time_table;
            }

            // On tablets the background goes on the card, and on phones on the text view.
            View target = isTablet ? vh.card : vh.text;
            target.setBackgroundResource(backgroundRes);
            vh.itemView.setOnClickListener(v -> onJourneyClick(time, v));
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View types 0 and 2 both inflate a header layout. Any other type gets a time cell.
        if (viewType == 0 || viewType == 2) {
            return new HeaderViewHolder(inflater.inflate(
                    isTablet ? R.layout.item_route_header_time_table_v3 : R.layout.item_route_header_time_table_v2,
                    parent, false));
        }
        return new TimeViewHolder(inflater.inflate(
                isTablet ? R.layout.item_route_time_table_v2 : R.layout.item_route_time_table,
                parent, false));
    }

    int findScrollPosition(@NonNull String weekday, boolean selectNewTables) {
        // selectNewTables is passed on as wantsNextDay for the first search.
        TableSearchResult result = findMatchingTable(weekday, true, selectNewTables);
        JourneyFocusResult focusResult = findFocusedJourney(result.index, Calendar.getInstance(),
                result.wantsNextDay, result.isNightLine);

        // If nothing is left on the matched day, the day moves forward one date and the table
        // search runs again for it, without retry.
        if (!focusResult.found) {
            focusResult.day.add(Calendar.DATE, 1);
            SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.ENGLISH);
            TableSearchResult nextResult = findMatchingTable(format.format(focusResult.day.getTime()),
                    false, selectNewTables);
            focusResult = findFocusedJourney(nextResult.index, focusResult.day,
                    nextResult.wantsNextDay, nextResult.isNightLine);
        }

        // Only the focused row is redrawn here. Rows that lost focus keep their old background
        // until they are rebound.
        notifyItemChanged(focusResult.position);
        return focusResult.position;
    }

    private boolean isHeader(int position) {
        return items.get(position).type() == 0;
    }

    private void onTableClick(TimeTable table, View view) {
        // The listener gets the opposite of the current state. This method does not change
        // isSelected itself.
        tableListener.onTableSelected(table, !table.isSelected);
    }

    private void onJourneyClick(JourneyTime time, View view) {
        journeyListener.onJourneyClick(time);
    }

    @Override
    public int getSectionPosition(int position) {
        return items.get(position).sectionPosition();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        return this.createViewHolder(parent, 0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type();
    }

    // Result holder classes
    private class TableSearchResult {
        /**
         * Position in items of the chosen header, or 0 if none was set.
         */
        private int index = 0;
        private boolean isNightLine = false;

        private boolean found = false;
        /**
         * Set when the match came from the next-or-previous-day retry. Only journeys flagged
         * isNextDay are then eligible.
         */
        private boolean wantsNextDay = false;
    }

    private class JourneyFocusResult {
        /**
         * The same Calendar passed to findFocusedJourney, which findScrollPosition advances when
         * no journey is found.
         */
        private Calendar day;
        private int position = 0;
        private boolean found = false;
    }

    // ViewHolders
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView timing;
        ImageView indicator;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtTitle);
            timing = itemView.findViewById(R.id.txtTiming);
            indicator = itemView.findViewById(R.id.imgIndicator);
        }
    }

    public static class TimeViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        /**
         * Styled only on tablet layouts, as chosen in onBindViewHolder.
         */
        CardView card;

        TimeViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            card = itemView.findViewById(R.id.cvTime);
        }
    }
}
