/*
 * Feeds a RecyclerView with the stops of a rail journey and draws each row as a segment of a
 * vertical route line, taking its colours from the stop itself. The first and last rows trim the
 * line and show end highlights, and the current stop gets a grey upper segment. Once a reference
 * time is set, the row flagged as the next stop also shows a location marker, placed at the stop
 * or below it depending on how soon the stop's arrival time is.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.RailStop;

import java.util.ArrayList;
import java.util.Calendar;

import app.dortenex.AppSettings;

public class RailStopAdapter extends RecyclerView.Adapter<RailStopAdapter.RailStopViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    private final ArrayList<RailStop> stops;

    public RailStopAdapter(Context context, ArrayList<RailStop> stops) {
        this.context = context;
        this.stops = stops;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Time against which arrival times are measured; while it is null every marker is hidden.
     * setReferenceTime does not rebind rows, so the caller must notify the adapter before a new
     * time shows.
     */
    private Calendar referenceCalendar;

    /**
     * Marker rule: on the first row, or when the arrival is at most 80000 ms after the reference,
     * the centre icon shows; otherwise the bottom icon shows. For example, an arrival 120000 ms
     * after the reference exceeds 80000, so the bottom icon is used. The bottom icon is hidden
     * with INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void bindLiveStatus(int pos, RailStop stop, RailStopViewHolder holder) {
        if (!stop.isThisNextRailStop || referenceCalendar == null) {
            holder.railCenterIcon.setVisibility(View.GONE);
            holder.railBottomIcon.setVisibility(View.INVISIBLE);
        } else {
            if (pos != 0 && stop.getArrivalTime(referenceCalendar).getTime() - referenceCalendar.getTimeInMillis() > 80000) {
                holder.railCenterIcon.setVisibility(View.GONE);
                holder.railBottomIcon.setVisibility(View.VISIBLE);
            } else {
                holder.railBottomIcon.setVisibility(View.INVISIBLE);
                holder.railCenterIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RailStopViewHolder holder, int position) {
        RailStop stop = getStop(position);
        holder.stopNameText.setText(stop.locationName);
        holder.arrivalText.setText(stop.st);
        Glide.with(context).load(R.drawable.live_status).into(holder.liveTimeIcon);
        holder.currentStopIcon.setVisibility(stop.isCurrentStop ? View.VISIBLE : View.GONE);
        bindLiveStatus(holder.getBindingAdapterPosition(), stop, holder);


        // End rows: positions 0 and count minus 1 show the top highlight, the first row hides its
        // upper line, live-location strip and top group, and the last row hides its lower line.
        // With a single stop, both rules apply to row 0.
        int hlVisibility = (position == 0 || position == getItemCount() - 1) ? View.VISIBLE : View.INVISIBLE;
        holder.topHighlight.setVisibility(hlVisibility);
        holder.topLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.liveLocationView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.topGroup.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
        holder.bottomLine.setVisibility(position == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        // getStopColor returns a colour resource, which is resolved here. The same colour fills
        // the lower line and the highlight, while the current stop swaps in gray_route for its
        // upper line, live strip and top highlight.
        int lineColor = ContextCompat.getColor(getContext(),
                stop.getStopColor(context));
        holder.bottomLine.setBackgroundColor(lineColor);
        holder.topLine.setBackgroundColor(stop.isCurrentStop ?
                ContextCompat.getColor(getContext(), R.color.gray_route) : lineColor);
        holder.liveLocationView.setBackgroundColor(stop.isCurrentStop ?
                ContextCompat.getColor(getContext(), R.color.gray_route) : lineColor);
        // On the last row, the top highlight ignores the stop colour and is white or black
        // depending on AppSettings.isNmEnabled.
        holder.topHighlight.setBackgroundColor(position == getItemCount() - 1 ?
                ContextCompat.getColor(getContext(), AppSettings.isNmEnabled(context) ? R.color.white : R.color.black) :
                (stop.isCurrentStop ? ContextCompat.getColor(getContext(), R.color.gray_route) : lineColor));
        holder.highlight.setBackgroundColor(lineColor);
        // The stop name and the arrival time share the colour resolved from getStopTextColor.
        int textColor = ContextCompat.getColor(getContext(),
                stop.getStopTextColor(context));
        holder.stopNameText.setTextColor(textColor);
        holder.arrivalText.setTextColor(textColor);
    }

    public Context getContext() {
        return context;
    }

    public RailStop getStop(int position) {
        return stops.get(position);
    }

    @NonNull
    @Override
    public RailStopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return new RailStopAdapter.RailStopViewHolder(inflater.inflate(R.layout.list_item_tube_journey, parent, false));
    }

    public void setReferenceTime(Calendar referenceTime) {
        this.referenceCalendar = referenceTime;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    /**
     * Looks up each child view once, when the row is created, so that each bind only sets
     * properties.
     */
    class RailStopViewHolder extends RecyclerView.ViewHolder {
        TextView stopNameText, arrivalText;
        ImageView liveTimeIcon, currentStopIcon, railCenterIcon, railBottomIcon;
        View topGroup, liveLocationView, topLine, bottomLine, topHighlight, highlight;

        public RailStopViewHolder(View view) {
            super(view);
            stopNameText = view.findViewById(R.id.txtStopName);
            arrivalText = view.findViewById(R.id.txtArrivalTime);
            liveTimeIcon = view.findViewById(R.id.imgLiveTime);
            currentStopIcon = view.findViewById(R.id.vCL);
            railCenterIcon = view.findViewById(R.id.imgRailLocationCenter);
            railBottomIcon = view.findViewById(R.id.imgRailLocationBottom);
            topGroup = view.findViewById(R.id.llTopViewGroup);
            liveLocationView = view.findViewById(R.id.vLiveLocation);
            topLine = view.findViewById(R.id.vlTop);
            bottomLine = view.findViewById(R.id.vlBottom);
            topHighlight = view.findViewById(R.id.hlTop);
            highlight = view.findViewById(R.id.hl);
        }

    }
}
