/*
 * A RecyclerView adapter whose one list holds either Run objects, from setRoutes, or OrderedRoute
 * objects, from setOrderedRoutes. Each setter replaces the whole list and redraws everything.
 * onBindViewHolder checks the type to choose the title and the selection flag. Row clicks go to
 * the ItemClickListener2 set through setRowClickListener.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusRoutes;
import com.pelrera.dortenex.models.OrderedRoute;
import com.pelrera.dortenex.models.Run;

import java.util.ArrayList;

import app.listeners.ItemClickListener2;
import app.dortenex.TransitUtils;

public class RouteListAdapter extends RecyclerView.Adapter<RouteListAdapter.RouteViewHolder> {
    private final ArrayList<Object> items;
    private final Context context;
    private ItemClickListener2 listener;

    public RouteListAdapter(Context con) {
        context = con;
        items = new ArrayList<>();
    }

    /**
     * Clears the list first, so calling this discards any ordered routes, and stores only each
     * BusRoutes' run.
     */
    public void setRoutes(ArrayList<BusRoutes> data) {
        items.clear();
        for (BusRoutes busRoutes : data) {
            items.add(busRoutes.run);
        }
        notifyDataSetChanged();
    }

    public void setOrderedRoutes(ArrayList<OrderedRoute> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final RouteViewHolder holder, int i) {
        // An entry of any other type is left unbound, so a recycled holder keeps the text and icon
        // of its previous row.
        Object obj = getEntry(i);
        if (obj instanceof OrderedRoute) {
            OrderedRoute route = (OrderedRoute) obj;
            // The name goes through fromHtml, so markup in it is rendered rather than shown as
            // text.
            holder.title.setText(TransitUtils.fromHtml(route.name));
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not a row is selected.
            holder.selectedIcon.setVisibility(route.isSelected ? View.VISIBLE : View.INVISIBLE);
        } else if (obj instanceof Run) {
            Run run = (Run) obj;
            holder.title.setText(run.getName());
            holder.selectedIcon.setVisibility(run.isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public RouteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_route, viewGroup, false);
        return new RouteViewHolder(view);
    }


    /**
     * Returns the raw entry; callers must check whether it is a Run or an OrderedRoute.
     */
    public Object getEntry(int i) {
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setRowClickListener(ItemClickListener2 itemClickListener) {
        this.listener = itemClickListener;
    }

    class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView selectedIcon;

        public RouteViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtRoute);
            selectedIcon = itemView.findViewById(R.id.imgIsSelected);
            itemView.setOnClickListener(this);
        }

        /**
         * The listener receives only the clicked view, with no position. Clicks are dropped while
         * no listener is set.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }
}
