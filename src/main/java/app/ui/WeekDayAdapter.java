/*
 * Lets the user pick schedule days as a seven-item RecyclerView of toggles, Sunday first; each tap
 * flips one day and redraws every row. Day codes 1 to 7 match Calendar.DAY_OF_WEEK values. That
 * lets the static helpers convert between a selection, a JSONArray of codes and a check against
 * today. A new adapter starts with every day selected, and setDays can swap in a list such as one
 * built by fromJsonArray.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.SchedulerData;
import com.pelrera.dortenex.models.WeekDay;

import java.util.ArrayList;
import java.util.Calendar;

import app.dortenex.AppSettings;

import org.json.JSONArray;

public class WeekDayAdapter extends RecyclerView.Adapter<WeekDayAdapter.WeekDayViewHolder> {


    /**
     * Clicks change entries in place, and after setDays this is the caller's own list, so the
     * caller sees the toggles.
     */
    private ArrayList<WeekDay> days;
    private Context context;
    private LayoutInflater inflater;

    public WeekDayAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(getContext());
        days = createDefaultDays();
    }

    public static boolean isTodaySelected(SchedulerData schedulerData) {
        // Calendar.getInstance uses the device's default time zone, so "today" is the local day.
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        boolean result = false;
        // True only if an entry with today's code is selected; an empty list or no match gives
        // false.
        for (int i = 0; i < schedulerData.days.size(); i++) {
            if (schedulerData.days.get(i).dayCode == today && schedulerData.days.get(i).isSelected) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static ArrayList<WeekDay> fromJsonArray(JSONArray array) {
        ArrayList<WeekDay> days = createDefaultDays();

        // Starts with every day off, so only codes in the array end up selected; for example [2,4]
        // selects M and W.
        for (int i = 0; i < days.size(); i++) {
            days.get(i).isSelected = false;
        }

        try {
            for (int i = 0; i < array.length(); i++) {
                int day = array.getInt(i);
                for (int j = 0; j < days.size(); j++) {
                    // Codes outside 1 to 7 match nothing and are ignored; a repeated code just
                    // selects the same day again.
                    if (day == days.get(j).dayCode) {
                        days.get(j).isSelected = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return days;
    }

    private static ArrayList<WeekDay> createDefaultDays() {
        ArrayList<WeekDay> days = new ArrayList<>();
        // The order fixes the adapter positions, Sunday at 0 to Saturday at 6. Labels repeat (T,
        // S), so the code, not the label, identifies a day.
        days.add(new WeekDay(1, "S", true));
        days.add(new WeekDay(2, "M", true));
        days.add(new WeekDay(3, "T", true));
        days.add(new WeekDay(4, "W", true));
        days.add(new WeekDay(5, "T", true));
        days.add(new WeekDay(6, "F", true));
        days.add(new WeekDay(7, "S", true));
        return days;
    }

    public boolean hasSelectedDays() {
        JSONArray days = new JSONArray();
        for (WeekDay day : this.days) {
            if (day.isSelected) {
                days.put(day.dayCode);
            }
        }

        // Same result as selectedDaysToJson().length() > 0: true when at least one day is
        // selected.
        return days.length() > 0;
    }

    public JSONArray selectedDaysToJson() {
        // Codes come out in list order; for example M and F selected gives [2,6].
        JSONArray days = new JSONArray();
        for (WeekDay day : this.days) {
            if (day.isSelected) {
                days.put(day.dayCode);
            }
        }
        return days;
    }

    @Override
    public void onBindViewHolder(@NonNull WeekDayViewHolder holder, int position) {
        holder.dayText.setText(getDay(position).day);

        // The tint colour depends on night mode and on whether the day is selected; MULTIPLY
        // blends it into the status icon.
        if (AppSettings.isNmEnabled(getContext())) {
            holder.statusImage.setColorFilter(ContextCompat.getColor(context, getDay(position).isSelected ? R.color.reg_color : R.color.light_gray_night_mode), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.statusImage.setColorFilter(ContextCompat.getColor(context, getDay(position).isSelected ? R.color.colorPrimaryRed : R.color.light_gray), PorterDuff.Mode.MULTIPLY);
        }
    }

    private WeekDay getDay(int index) {
        return days.get(index);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @NonNull
    @Override
    public WeekDayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_weekday, parent, false);
        return new WeekDayViewHolder(view);
    }

    public void setDays(ArrayList<WeekDay> days) {
        // Nothing is notified here, so the new list only shows once the rows are bound again.
        this.days = days;
    }

    class WeekDayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView dayText;
        ImageView statusImage;

        WeekDayViewHolder(View itemView) {
            super(itemView);
            statusImage = itemView.findViewById(R.id.imgStatus);
            dayText = itemView.findViewById(R.id.txtScheduler);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // A click that arrives while the holder has no adapter position is ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            getDay(pos).isSelected = !getDay(pos).isSelected;
            // Redraws all seven rows; hasSelectedDays and selectedDaysToJson see the change at
            // once because they read days directly.
            notifyDataSetChanged();
        }
    }

}
