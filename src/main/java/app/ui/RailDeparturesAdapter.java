/*
 * Binds rail departures into RecyclerView rows showing a line icon and name, a destination, live
 * arrival and departure times, an announcement and status strip, and a platform. Each part is
 * shown only when its text from RailDepartures is non-empty, and departure time is considered only
 * when an arrival time exists. The status colour, chosen from the status text, is applied to both
 * the status and the announcement. The layout variant is fixed at construction, and every row
 * click goes to one ItemClickListener2 with the clicked view.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.RailDepartures;

import java.util.ArrayList;

import app.listeners.ItemClickListener2;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class RailDeparturesAdapter extends RecyclerView.Adapter<RailDeparturesAdapter.RailDeparturesViewHolder> {

    private final ArrayList<RailDepartures> departures;
    private final LayoutInflater inflater;
    private final ItemClickListener2 clickListener;
    private final Context context;
    /**
     * Chosen once at construction; it picks the row layout and decides whether the divider is
     * managed.
     */
    private final boolean newLayout;

    public RailDeparturesAdapter(Context context, ArrayList<RailDepartures> departures, ItemClickListener2 clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.departures = departures;
        this.clickListener = clickListener;
        newLayout = AppSettings.isNewAppLayout(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RailDeparturesAdapter.RailDeparturesViewHolder holder, int position) {
        final RailDepartures departure = getDeparture(position);
        // Only the older layout manages the divider: every row except the last shows it. For
        // example, with three departures rows 0 and 1 show a divider and row 2 hides it.
        if (!newLayout) {
            if (position < getItemCount() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }
        // The icon resource comes from TransitUtils, keyed by operator name and whether night mode
        // is on.
        holder.lineIcon.setImageResource(
                TransitUtils.getTubeLineData(departure.operator, AppSettings.isNmEnabled(getContext())).imgResourceId);
        // One operator name, matched ignoring case, is shown under a fixed line name; all other
        // operators are shown as received.
        if (departure.operator.equalsIgnoreCase("TFL Rail")) {
            holder.lineNameText.setText("Elizabeth Line");
        } else {
            holder.lineNameText.setText(departure.operator);
        }
        holder.towardsText.setText(RailDepartures.getLocationName(departure));
        String arrivalTime = RailDepartures.getArrivalTime(departure);
        // An empty arrival time hides the whole arrival layout, and the departure time is not read
        // in that case.
        if (!TextUtils.isEmpty(arrivalTime)) {
            holder.arrivalLayout.setVisibility(View.VISIBLE);
            holder.arrivalTimeText.setText(arrivalTime);
            // Glide loads the live-status drawable into the icon on every bind where an arrival
            // time exists.
            Glide.with(getContext())
                    .load(R.drawable.live_status)
                    .into(holder.liveTimeIcon);
            String deptTime = RailDepartures.getDepartureTime(departure);
            if (!TextUtils.isEmpty(deptTime)) {
                holder.departureLayout.setVisibility(View.VISIBLE);
                holder.departureTimeText.setText(deptTime);
            } else {
                holder.departureLayout.setVisibility(View.GONE);
            }
        }
        else {
            holder.arrivalLayout.setVisibility(View.GONE);
        }
        String announcement = RailDepartures.getAnnouncement(departure);
        if (!TextUtils.isEmpty(announcement)) {
            holder.announcementText.setVisibility(View.VISIBLE);
            holder.announcementIcon.setVisibility(View.VISIBLE);
            holder.announcementText.setText(announcement);
        } else {
            holder.announcementText.setVisibility(View.GONE);
            holder.announcementIcon.setVisibility(View.GONE);
        }
        String status = RailDepartures.getStatus(departure);
        if (!TextUtils.isEmpty(status)) {
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(status);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        // The strip is hidden only when both announcement and status are empty. With an
        // announcement but no status, getStatusColorId still receives the empty status.
        if (TextUtils.isEmpty(announcement) && TextUtils.isEmpty(status)) {
            holder.statusLayout.setVisibility(View.GONE);
        } else {
            // One colour is used for both texts, so an announcement takes the colour of the status
            // beside it.
            int colorId = RailDepartures.getStatusColorId(status);
            holder.statusText.setTextColor(
                    ContextCompat.getColor(getContext(), colorId));
            holder.announcementText.setTextColor(
                    ContextCompat.getColor(getContext(), colorId));
            holder.statusLayout.setVisibility(View.VISIBLE);
        }
        // The platform block is shown only for a non-empty platform string.
        if (!TextUtils.isEmpty(departure.platform)) {
            holder.platformLayout.setVisibility(View.VISIBLE);
            holder.platformText.setText(departure.platform);
        } else {
            holder.platformLayout.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RailDeparturesAdapter.RailDeparturesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (newLayout) {
            view = inflater.inflate(R.layout.list_item_rail_time_v2, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_rail_time, parent, false);
        }
        return new RailDeparturesViewHolder(view);
    }

    private RailDepartures getDeparture(int position) {
        return departures.get(position);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return departures.size();
    }

    /**
     * Caches every view lookup once per inflated row; the divider is looked up even where it is
     * not managed.
     */
    class RailDeparturesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView lineNameText, towardsText, arrivalTimeText, announcementText, platformText, statusText, departureTimeText;
        AppCompatImageView liveTimeIcon, announcementIcon, lineIcon;
        LinearLayout arrivalLayout, statusLayout, platformLayout, departureLayout;
        View divider;

        public RailDeparturesViewHolder(View view) {
            super(view);
            lineNameText = view.findViewById(R.id.txtLineName);
            towardsText = view.findViewById(R.id.txtTowards);
            arrivalTimeText = view.findViewById(R.id.txtArrivalTime);
            departureTimeText = view.findViewById(R.id.txtDepartureTime);
            announcementText = view.findViewById(R.id.txtAnnouncement);
            platformText = view.findViewById(R.id.txtPlatform);
            statusText = view.findViewById(R.id.txtStatus);
            liveTimeIcon = view.findViewById(R.id.imgLiveTime);
            announcementIcon = view.findViewById(R.id.imgAnnouncement);
            lineIcon = view.findViewById(R.id.imgLine);
            arrivalLayout = view.findViewById(R.id.llArrival);
            statusLayout = view.findViewById(R.id.llStatus);
            platformLayout = view.findViewById(R.id.llPlatform);
            departureLayout = view.findViewById(R.id.llDeptTime);
            divider = view.findViewById(R.id.divider);
            // The whole row is clickable, and every click is forwarded unchanged.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v);
        }
    }
}
