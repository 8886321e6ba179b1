/*
 * Shows route line ids as selectable chips in a RecyclerView. The selection lives in each
 * RouteLine's isSelected flag, so toggling changes the caller's list, and getSelectedLineIds reads
 * the selection back from it. A chip's background comes from selection state and night mode. The
 * click listener is optional and set after construction; clicks before then are ignored.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.RouteLine;

import java.util.ArrayList;

import app.listeners.ItemClickListener2;

import app.dortenex.AppSettings;

public class RouteLineAdapter extends RecyclerView.Adapter<RouteLineAdapter.RouteLineViewHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    private final ArrayList<RouteLine> routeLines;
    /**
     * Not final because it is supplied later through setClickListener and may stay null.
     */
    private ItemClickListener2 clickListener;

    public RouteLineAdapter(Context context, ArrayList<RouteLine> routeLines) {
        this.context = context;
        this.routeLines = routeLines;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns every id in list order, duplicates included; an empty list gives an empty result.
     */
    public ArrayList<String> getLineIds() {
        ArrayList<String> lineIds = new ArrayList<>();
        for (int i = 0; i < routeLines.size(); i++) {
            lineIds.add(routeLines.get(i).lineId);
        }
        return lineIds;
    }

    /**
     * Only flagged lines are returned, in list order; with nothing selected the result is empty.
     */
    public ArrayList<String> getSelectedLineIds() {
        ArrayList<String> selectedLineIds = new ArrayList<>();
        for (int i = 0; i < routeLines.size(); i++) {
            if (routeLines.get(i).isSelected) {
                selectedLineIds.add(routeLines.get(i).lineId);
            }
        }
        return selectedLineIds;
    }

    /**
     * Flips the flag on the shared RouteLine, then rebinds only that row so its background
     * reflects the new state.
     */
    public void toggleSelection(int position) {
        getRouteLine(position).isSelected = !getRouteLine(position).isSelected;
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RouteLineAdapter.RouteLineViewHolder holder, int position) {
        final RouteLine routeLine = getRouteLine(position);
        int drawableId;
        // Four backgrounds: selected uses bg_time_table_night_night_mode in night mode and
        // bg_time_table_night otherwise; unselected uses bg_time_table_night_mode or
        // bg_time_table.
        if (routeLine.isSelected) {
            if (AppSettings.isNmEnabled(getContext())) {
                drawableId = R.drawable.bg_time_table_night_night_mode;
            } else {
                drawableId = R.drawable.bg_time_table_night;
            }
        } else {
            if (AppSettings.isNmEnabled(getContext())) {
                drawableId = R.drawable.bg_time_table_night_mode;
            } else {
                drawableId = R.drawable.bg_time_table;
            }
        }
        holder.lineText.setBackgroundResource(drawableId);
        holder.lineText.setText(routeLine.lineId);
    }

    @NonNull
    @Override
    public RouteLineAdapter.RouteLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_route_time_table, parent, false);
        return new RouteLineViewHolder(view);
    }

    public Context getContext() {
        return context;
    }

    public RouteLine getRouteLine(int position) {
        return routeLines.get(position);
    }

    @Override
    public int getItemCount() {
        return routeLines.size();
    }

    public void setClickListener(ItemClickListener2 itemClickListener2) {
        this.clickListener = itemClickListener2;
    }

    class RouteLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView lineText;

        RouteLineViewHolder(View itemView) {
            super(itemView);
            lineText = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Null-checked because the listener is optional and set separately from construction.
            if (clickListener != null) clickListener.onClick(v);
        }
    }
}
