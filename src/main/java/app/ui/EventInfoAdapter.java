/*
 * A RecyclerView adapter that shows events, each row giving a name, a place, the first arrival and
 * a "then …" line of later arrivals. The constructor copies the data once, and onBindViewHolder
 * reads the "show_clock_arrival" preference on every bind. When that preference is on, times come
 * from mArrIsRealTime and are formatted as clock times. When it is off, the minute text in
 * mArrDetailText is shown with the R.string.min text removed. Both lists are read by the same
 * index, so mArrIsRealTime must be at least as long as mArrDetailText.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedEventInfo;

import java.util.ArrayList;

import app.dortenex.AppConfig;
import app.dortenex.TransitUtils;
import androidx.preference.PreferenceManager;

public class EventInfoAdapter extends RecyclerView.Adapter<EventInfoAdapter.EventViewHolder> {
    private ArrayList<CombinedEventInfo> events;
    private Context context;

    /**
     * Copies the references into a new list, so later changes to the caller's list do not reach
     * the adapter; a null data list throws here.
     */
    EventInfoAdapter(Context con, ArrayList<CombinedEventInfo> data) {
        this.context = con;
        events = new ArrayList<>();
        events.addAll(data);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int i) {
        // Index 0 is read from both arrival lists with no size check, so every event needs at
        // least one arrival.
        CombinedEventInfo eventInfo = events.get(i);
        holder.location.setText(eventInfo.mEventname);
        holder.subtitle.setText(eventInfo.mEventplace);

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
            String formattedTime = TransitUtils.formatTimeForStyle(context, eventInfo.mArrIsRealTime.get(0), AppConfig.defaultMode);
            holder.time.setText(formattedTime);
            holder.minsPostfix.setVisibility(View.GONE);
        } else {
            // The minute word is cut out of the text so only the number stays in time, and
            // minsPostfix shows the unit in its own view.
            holder.time.setText((eventInfo.mArrDetailText.get(0).replace(context.getString(R.string.min), "")));
            // The "due" text is matched ignoring case after the cut, and the unit is hidden
            // because "due" has no minute count.
            if (holder.time.getText().toString().equalsIgnoreCase(context.getString(R.string.due))) {
                holder.minsPostfix.setVisibility(View.GONE);
            } else {
                holder.minsPostfix.setVisibility(View.VISIBLE);
            }
        }

        // Builds the later arrivals from index 1 on, joining them with ", ". For example, three
        // detail texts of 2, 7 and 12 followed by the minute word give "7, 12".
        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 1; j < eventInfo.mArrDetailText.size(); j++) {
            if (j < eventInfo.mArrDetailText.size() - 1) {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                    stringBuilder.append(TransitUtils.formatTimeForStyle(context, eventInfo.mArrIsRealTime.get(j), AppConfig.defaultMode)).append(", ");
                } else {
                    String s = eventInfo.mArrDetailText.get(j);
                    // A null or empty middle entry leaves an empty slot between commas, as in "7,
                    // , 12"; the last entry, handled below, gets no such check.
                    stringBuilder.append(!TextUtils.isEmpty(s) ? s.replace(context.getString(R.string.min), "").trim() : "").append(", ");
                }
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                    stringBuilder.append(TransitUtils.formatTimeForStyle(context, eventInfo.mArrIsRealTime.get(j), AppConfig.defaultMode));
                } else {
                    stringBuilder.append(eventInfo.mArrDetailText.get(j).replace(context.getString(R.string.min), "").trim());
                }

            }
        }

        // With only one arrival the builder stays empty, so thenText is set to empty and no "then"
        // prefix is added.
        if (!TextUtils.isEmpty(stringBuilder.toString())) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                stringBuilder.insert(0, context.getString(R.string.then) + " ");
            } else {
                // Minute mode puts the minute word once at the end, giving "then 7, 12" followed
                // by that word, instead of one word per value.
                stringBuilder = new StringBuilder(context.getString(R.string.then) + " " + stringBuilder + " " + context.getString(R.string.min));
            }
        }
        holder.thenText.setText(stringBuilder.toString());
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_infowindow_dortenex, viewGroup, false);
        return new EventViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the position.
        return i;
    }

    /**
     * Looks up the row's views once per holder so that binding does not search the layout again.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        TextView location, subtitle, time, thenText, minsPostfix;
        ImageView liveIcon;

        EventViewHolder(View itemView) {
            super(itemView);
            location = itemView.findViewById(R.id._location);
            subtitle = itemView.findViewById(R.id.subtitle);
            time = itemView.findViewById(R.id.text);
            thenText = itemView.findViewById(R.id.textThen);
            minsPostfix = itemView.findViewById(R.id.txtMinsPostFix);
            liveIcon = itemView.findViewById(R.id.imgLiveTime);

        }

    }
}
