/*
 * Binds a list of BusStop objects into RecyclerView rows, with one of two layouts chosen once at
 * construction from AppSettings.isNewAppLayout. StopViewHolder looks up a different set of views
 * for each layout, and onBindViewHolder has a matching branch for each. The v2 branch sets the
 * indicator, name, time, name colour and a live icon. The older branch also draws section headers,
 * a sized indicator badge, a lower connector, an arrow and a bus icon. Arrival text is either a
 * clock time from formatTime or the stop's EstimatedTime string, chosen by the show_clock_arrival
 * preference on each bind.
 */
package app.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.LocationInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class StopListAdapter extends RecyclerView.Adapter<StopListAdapter.StopViewHolder> {

    /**
     * Kept by reference; the adapter only reads it.
     */
    private final ArrayList<BusStop> stops;
    private final Activity activity;
    private final LocationInfo locationInfo;
    private final boolean useV2Layout;

    public StopListAdapter(Activity activity, ArrayList<BusStop> stops, LocationInfo locationInfo) {
        this.activity = activity;
        // Read once and used by onCreateViewHolder, the holder constructor and onBindViewHolder,
        // so all three agree on the layout for the adapter's lifetime.
        this.useV2Layout = AppSettings.isNewAppLayout(activity);
        this.stops = stops;
        this.locationInfo = locationInfo;

    }

    /**
     * The pattern follows the device's 12/24-hour setting. Locale.ENGLISH fixes the digits and
     * AM/PM markers whatever the device locale, and the default time zone applies. Example: epoch
     * 0 in a UTC zone gives "00:00" or "12:00 AM". A new SimpleDateFormat per call avoids sharing
     * that non-thread-safe class.
     */
    private String formatTime(long epochTime) {

        boolean is24Format = DateFormat.is24HourFormat(activity);
        if (is24Format) {
            return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(epochTime));
        } else {
            return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date(epochTime));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull StopViewHolder holder, int position) {
        final BusStop stop = this.stops.get(position);
        if (this.useV2Layout) {
            holder.stopIndicatorText.setText(stop.StopPointIndicator);
            holder.stopNameText.setText(stop.StopPointName);
            // The preference is read on each bind, so a changed setting shows as rows rebind,
            // without a new adapter.
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
                holder.timeText.setText(formatTime(stop.EpochTime));
            } else {
                holder.timeText.setText(stop.EstimatedTime);
            }

            // isNmEnabled picks the colour pair: a selected stop gets reg_color or
            // colorPrimaryRed, and any other stop gets white or black.
            if (stop.src.equalsIgnoreCase("nb")) {
                if (stop.isSelected) {
                    holder.stopNameText.setTextColor(AppSettings.isNmEnabled(activity) ? androidx.core.content.ContextCompat.getColor(activity, R.color.reg_color) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryRed));
                } else {
                    holder.stopNameText.setTextColor(AppSettings.isNmEnabled(activity) ? androidx.core.content.ContextCompat.getColor(activity, R.color.white) : androidx.core.content.ContextCompat.getColor(activity, R.color.black));
                }
            }

            // Cleared first so a recycled row drops the previous stop's description; it is set
            // again only when the live icon shows.
            holder.itemView.setContentDescription(null);
            if (stop.EstimatedTime != null && !stop.EstimatedTime.isEmpty()) {
                // The live icon shows unless isMbt is true and hasNoBusStatus is false. Example:
                // isMbt false gives the icon; isMbt true with hasNoBusStatus true gives the icon;
                // isMbt true with hasNoBusStatus false hides it.
                if (!(this.locationInfo.isMbt() && !TransitUtils.hasNoBusStatus(activity, stop.reliability))) {
                    holder.liveTimeIcon.setVisibility(View.VISIBLE);
                    Glide.with(this.activity).load(R.drawable.live_status).into(holder.liveTimeIcon);
                    holder.itemView.setContentDescription(String.format("%s stop %s in %s", stop.StopPointName, stop.StopPointIndicator, stop.EstimatedTime));
                } else {
                    holder.liveTimeIcon.setVisibility(View.GONE);
                }
            } else {
                holder.liveTimeIcon.setVisibility(View.GONE);
            }
        } else {

            // The last row uses INVISIBLE rather than GONE, so the connector keeps its space and
            // the row height matches the others.
            if (position == stops.size() - 1) {
                holder.belowView.setVisibility(View.INVISIBLE);
            } else {
                holder.belowView.setVisibility(View.VISIBLE);
            }
            if (stop != null) {

                // Only stops with a non-empty sectionTitle get a header, and the header is hidden
                // otherwise so recycled rows lose old titles.
                if (!TextUtils.isEmpty(stop.sectionTitle)) {
                    holder.sectionTitleText.setVisibility(View.VISIBLE);
                    holder.sectionTitleText.setText(stop.sectionTitle);
                } else {
                    holder.sectionTitleText.setVisibility(View.GONE);
                }

                // An indicator counts only when it is non-null, non-empty and not the literal text
                // "null"; it then shows in a 36dp red_round badge.
                if (stop.StopPointIndicator != null && !stop.StopPointIndicator.equals("null") && stop.StopPointIndicator.length() > 0) {

                    holder.stopIndicatorText.getLayoutParams().height = (int) TransitUtils.dpToPxFloat(activity, 36);
                    holder.stopIndicatorText.getLayoutParams().width = (int) TransitUtils.dpToPxFloat(activity, 36);
                    holder.stopIndicatorText.setText(stop.StopPointIndicator);
                    holder.stopIndicatorText.setBackgroundResource(R.drawable.red_round);
                } else {
                    // With no indicator: an empty src, or a src equal to "tfl", gets the 36dp
                    // redcircle_tfl badge, and any other src gets a 12dp red_round dot. The text
                    // is cleared in both cases so a recycled row shows no old indicator.
                    if (!(!TextUtils.isEmpty(stop.src) && !stop.src.equals("tfl"))) {
                        holder.stopIndicatorText.getLayoutParams().height = (int) TransitUtils.dpToPxFloat(activity, 36);
                        holder.stopIndicatorText.getLayoutParams().width = (int) TransitUtils.dpToPxFloat(activity, 36);

                        holder.stopIndicatorText.setBackgroundResource(R.drawable.redcircle_tfl);
                    } else {
                        holder.stopIndicatorText.getLayoutParams().height = (int) TransitUtils.dpToPxFloat(activity, 12);
                        holder.stopIndicatorText.getLayoutParams().width = (int) TransitUtils.dpToPxFloat(activity, 12);
                        holder.stopIndicatorText.setBackgroundResource(R.drawable.red_round);

                    }
                    holder.stopIndicatorText.setText("");

                }

                holder.stopNameText.setText(stop.StopPointName);
                // Resets to the colours captured when the holder was created, so a recycled row
                // drops the nb or rb colour of an earlier stop.
                holder.timeText.setTextColor(holder.defaultTimeTextColors);
                holder.stopNameText.setTextColor(holder.defaultStopNameTextColors);

                // Here, too, src must be non-null. Only "nb" and "rb" stops get a non-default text
                // colour.
                if (stop.src.equalsIgnoreCase("nb")) {
                    if (stop.isSelected) {
                        holder.stopNameText.setTextColor(AppSettings.isNmEnabled(activity) ? androidx.core.content.ContextCompat.getColor(activity, R.color.reg_color) : androidx.core.content.ContextCompat.getColor(activity, R.color.colorPrimaryRed));
                    } else {
                        holder.stopNameText.setTextColor(AppSettings.isNmEnabled(activity) ? androidx.core.content.ContextCompat.getColor(activity, R.color.white) : androidx.core.content.ContextCompat.getColor(activity, R.color.black));
                    }
                } else if (stop.src.equalsIgnoreCase("rb")) {
                    // Both the name and the time take the colour resource returned by
                    // getStopTextColor.
                    holder.stopNameText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, stop.getStopTextColor(activity)));
                    holder.timeText.setTextColor(androidx.core.content.ContextCompat.getColor(activity, stop.getStopTextColor(activity)));
                }

                // The time area is hidden when EpochTime is zero or less, except for rb stops,
                // which always go to the else branch.
                if (stop.EpochTime <= 0L && (stop.src == null || !stop.src.equalsIgnoreCase("rb"))) {
                    holder.timeText.setVisibility(View.GONE);
                    holder.liveTimeIcon.setVisibility(View.GONE);
                    holder.arrowView.setVisibility(View.GONE);
                    holder.busIcon.setVisibility(View.GONE);
                } else {
                    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
                        holder.timeText.setText(formatTime(stop.EpochTime));
                        holder.liveTimeIcon.setVisibility(View.VISIBLE);
                        holder.busIcon.setVisibility(View.GONE);
                    } else {
                        // An rb stop with no estimate shows its clock time and no live icon. Its
                        // bus icon appears when the next row has an estimate; the position + 1
                        // check keeps the last row in bounds. Example: row 3 is rb without an
                        // estimate and row 4 has one, so row 3 shows the bus icon.
                        if (stop.src != null && stop.src.equalsIgnoreCase("rb") && TextUtils.isEmpty(stop.EstimatedTime)) {
                            holder.timeText.setText(formatTime(stop.EpochTime));
                            holder.liveTimeIcon.setVisibility(View.GONE);

                            if (position + 1 < getItemCount() && !TextUtils.isEmpty(stops.get(position + 1).EstimatedTime)) {
                                holder.busIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.busIcon.setVisibility(View.GONE);
                            }

                        } else {
                            holder.timeText.setText(stop.EstimatedTime);
                            holder.liveTimeIcon.setVisibility(View.VISIBLE);
                            holder.busIcon.setVisibility(View.GONE);
                        }

                    }


                    // Runs after every case above and sets the live icon again by the same
                    // isMbt/hasNoBusStatus rule as the v2 branch, so this decides the icon's final
                    // state.
                    if (locationInfo.isMbt() && !TransitUtils.hasNoBusStatus(activity, stop.reliability)) {
                        holder.liveTimeIcon.setVisibility(View.GONE);
                    } else {
                        holder.liveTimeIcon.setVisibility(View.VISIBLE);
                        Glide.with(activity).load(R.drawable.live_status).into(holder.liveTimeIcon);
                    }

                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.arrowView.setVisibility(View.VISIBLE);
                }
                // Set for every non-null stop in this layout, including rows whose time views are
                // hidden.
                String talback = activity.getString(R.string.bus_journey_list_item_talkback, stop.StopPointName, stop.StopPointIndicator, stop.EstimatedTime);
                holder.itemView.setContentDescription(talback);
            }
        }
    }

    @NonNull
    @Override
    public StopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout chosen here must match the one the holder constructor expects, so both read
        // useV2Layout.
        return new StopViewHolder(LayoutInflater.from(parent.getContext()).inflate(useV2Layout ? R.layout.stop_row_v2 : R.layout.stop_row, parent, false));
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    /**
     * Ids equal positions, so an item's id changes when it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * In the v2 layout only the four shared views and topDivider are looked up; the other fields
     * stay null, and the v2 bind branch touches only those four. The default text colours are
     * captured only for the older layout, where the bind branch uses them to reset colours.
     */
    class StopViewHolder extends RecyclerView.ViewHolder {
        TextView stopIndicatorText;
        TextView stopNameText;
        TextView timeText;
        public ImageView liveTimeIcon;
        View arrowView;
        View topView;
        View belowView;
        TextView sectionTitleText;
        ImageView busIcon;
        LinearLayoutCompat topDivider;
        ColorStateList defaultTimeTextColors;
        ColorStateList defaultStopNameTextColors;

        StopViewHolder(View view) {
            super(view);
            if (StopListAdapter.this.useV2Layout) {
                this.stopIndicatorText = view.findViewById(R.id._spL);
                this.stopNameText = view.findViewById(R.id.spName);
                this.timeText = view.findViewById(R.id.time_laps);
                this.liveTimeIcon = view.findViewById(R.id.imgLiveTime);
                topDivider = view.findViewById(R.id.llTopDv);

            } else {
                this.stopIndicatorText = view.findViewById(R.id._spL);
                this.stopNameText = view.findViewById(R.id.spName);
                this.timeText = view.findViewById(R.id.time_laps);
                this.liveTimeIcon = view.findViewById(R.id.imgLiveTime);
                this.topView = view.findViewById(R.id.top);
                this.belowView = view.findViewById(R.id.below);
                this.arrowView = view.findViewById(R.id.spArrow);
                this.sectionTitleText = view.findViewById(R.id.txtSectionTitle);
                this.busIcon = view.findViewById(R.id.imgBus);
                this.defaultTimeTextColors = this.timeText.getTextColors();
                this.defaultStopNameTextColors = this.stopNameText.getTextColors();
            }
        }
    }
}
