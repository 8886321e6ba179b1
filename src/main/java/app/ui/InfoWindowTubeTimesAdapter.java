/*
 * Binds at most two arrival groups of a TubeLine into compact rows for an info window, reading
 * each row from line.arrTimes. Each row shows a platform header only where the platform changes,
 * the line icon and name, an optional place, the first arrival as a clock time or a minute count,
 * and the later arrivals joined into a "then" list. The same pieces are put together into a spoken
 * content description on the row. The "show_clock_arrival" preference picks clock or minute
 * format, and it is read again from default shared preferences for every row and every arrival.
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
import com.pelrera.dortenex.models.TubeLine;

import app.dortenex.AppConfig;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class InfoWindowTubeTimesAdapter extends RecyclerView.Adapter<InfoWindowTubeTimesAdapter.InfoWindowViewHolder> {

    /**
     * Source of every row: getItemCount and onBindViewHolder both index line.arrTimes, so an
     * adapter position is an index into that list.
     */
    private TubeLine line;
    private Context context;

    InfoWindowTubeTimesAdapter(Context context, TubeLine line) {
        this.context = context;
        this.line = line;
    }

    @Override
    public void onBindViewHolder(final @NonNull InfoWindowViewHolder viewHolder, int position) {
        // getItemCount caps positions at 2, so only arrTimes entries 0 and 1 are ever bound here.
        final CombinedEventInfo event = line.arrTimes.get(position);
        if (position > 0) {
            // The platform header is shown only when the platform differs from the previous row.
            // Here it is shown even when empty, and a null platformName is compared safely.
            viewHolder.platformView.setVisibility(TextUtils.equals(this.line.arrTimes.get(position - 1).platformName, event.platformName) ? View.GONE : View.VISIBLE);
        } else {
            viewHolder.platformView.setVisibility(View.VISIBLE);
        }
        viewHolder.platformView.setText(event.platformName);
        // The icon comes from TubeData looked up by the event name, with the
        // AppSettings.isNmEnabled flag passed through to the lookup.
        viewHolder.tubeIcon.setImageResource(TransitUtils.getTubeLineData(event.mEventname, AppSettings.isNmEnabled(this.context)).imgResourceId);
        viewHolder.tubeNameView.setText(event.mEventname);
        if (!TextUtils.isEmpty(event.mEventplace)) {
            viewHolder.placeView.setVisibility(View.VISIBLE);
            viewHolder.placeView.setText(event.mEventplace);
        } else {
            viewHolder.placeView.setVisibility(View.GONE);
        }
        String talkyback;
        // Clock mode formats the first entry of mArrIsRealTime with AppConfig.defaultMode, hides
        // the minutes suffix, and uses the bare formatted time as the spoken fragment.
        if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("show_clock_arrival",false)){
            talkyback = TransitUtils.formatTimeForStyle(this.context,event.mArrIsRealTime.get(0),AppConfig.defaultMode);
            viewHolder.timeView.setText(talkyback);
            viewHolder.minsView.setVisibility(View.GONE);
        }else{
            // Minute mode strips the localized "min" text from the first detail text without
            // trimming, so "5 min" becomes "5 " here, unlike the trimmed values in the loop below.
            viewHolder.timeView.setText(event.mArrDetailText.get(0).replace(this.context.getString(R.string.min), ""));
            // A value equal to the "due" string, ignoring case, hides the suffix and is spoken as
            // " is due"; any other value such as "5 " is spoken as " in 5  min".
            if(viewHolder.timeView.getText().toString().equalsIgnoreCase(this.context.getString(R.string.due))){
                viewHolder.minsView.setVisibility(View.GONE);
                talkyback = " is " + viewHolder.timeView.getText().toString();
            }else {
                viewHolder.minsView.setVisibility(View.VISIBLE);
                talkyback = " in " + viewHolder.timeView.getText().toString() + " " + this.context.getString(R.string.min);
            }
        }


        StringBuilder eventsLeft = new StringBuilder();

        // Index 0 is already the headline time, so the loop starts at 1, and its count comes from
        // mArrDetailText in both modes. Every entry but the last gets ", " after it, so details
        // [a, b, c] give "b, c".
        for (int i = 1; i < event.mArrDetailText.size(); i++) {
            if(i < event.mArrDetailText.size()-1){
                if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("show_clock_arrival",false)){
                    eventsLeft.append(TransitUtils.formatTimeForStyle(this.context,event.mArrIsRealTime.get(i),AppConfig.defaultMode));
                    eventsLeft.append(", ");
                }else{
                    eventsLeft.append(event.mArrDetailText.get(i).replace(this.context.getString(R.string.min), "").trim());
                    eventsLeft.append(", ");
                }
            }else{
                if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("show_clock_arrival",false)){

                    eventsLeft.append(TransitUtils.formatTimeForStyle(this.context,event.mArrIsRealTime.get(i),AppConfig.defaultMode));
                }else{
                    eventsLeft.append(event.mArrDetailText.get(i).replace(this.context.getString(R.string.min), "").trim());
                }
            }

        }

        // Text is added only when there are later arrivals. Clock mode gives "then 12:05, 12:10",
        // minute mode gives "then 7, 12 min", and either result is appended to the spoken
        // fragment.
        if (!TextUtils.isEmpty(eventsLeft.toString())) {

            if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("show_clock_arrival",false)){
                eventsLeft.insert(0, this.context.getString(R.string.then) + " ");
            }else{
                eventsLeft = new StringBuilder(this.context.getString(R.string.then) + " " + eventsLeft + " " + this.context.getString(R.string.min));
            }
            talkyback += " " + eventsLeft;
        }

        // The text is set even when empty, which clears any text left from a recycled holder;
        // selecting the view is what lets a marquee-ellipsized TextView scroll.
        viewHolder.thenView.setText(eventsLeft.toString());
        viewHolder.thenView.setSelected(true);
        // The row description fills the my_buses_list_child_talkback format with the event name,
        // place, the assembled time phrase and the line name.
        talkyback = this.context.getString(R.string.my_buses_list_child_talkback, event.mEventname, event.mEventplace, talkyback, this.line.name);
        viewHolder.itemView.setContentDescription(talkyback);
    }

    @Override
    public @NonNull InfoWindowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_infowindow_tube_times, parent, false);
        return new InfoWindowViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Gives 0, 1 or 2 rows: two when arrTimes has two or more entries, otherwise its size.
        return Math.min(2, this.line.arrTimes.size());
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are just positions, so they change whenever the row order changes.
        return position;
    }

    /**
     * Caches the views of list_item_infowindow_tube_times so each bind does no lookups.
     */
    class InfoWindowViewHolder extends RecyclerView.ViewHolder {

        TextView tubeNameView;
        TextView platformView;
        TextView timeView;
        TextView minsView;
        TextView thenView;
        ImageView tubeIcon;
        TextView placeView;

        InfoWindowViewHolder(View view) {
            super(view);
            this.tubeIcon = view.findViewById(R.id.imgTube);
            this.tubeNameView = view.findViewById(R.id.txtTube);
            this.placeView = view.findViewById(R.id.subtitle);
            this.platformView = view.findViewById(R.id.txtTitle);
            this.timeView = view.findViewById(R.id.text);
            this.thenView = view.findViewById(R.id.textThen);
            this.minsView = view.findViewById(R.id.txtMinsPostFix);
        }
    }
}
