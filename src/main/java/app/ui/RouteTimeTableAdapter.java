/*
 * Shows a list of routes as tappable text rows in a RecyclerView, picking one of two row layouts
 * when the adapter is built. A tap on a row's text goes through that row's holder to one shared
 * listener, which receives the row's root view rather than a position or route. The listener is
 * read at tap time, so it can be set after rows are bound, and getRoute lets the caller map a
 * position back to its route.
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
import com.pelrera.dortenex.models.Route;

import java.util.List;

import app.listeners.ItemClickListener2;

import app.dortenex.AppSettings;

public class RouteTimeTableAdapter extends RecyclerView.Adapter<RouteTimeTableAdapter.RouteViewHolder> {

    private ItemClickListener2 clickListener;
    private final List<Route> routes;
    private final LayoutInflater inflater;
    /**
     * This Boolean is unboxed when rows are created, so it must not be null; true picks the new
     * row layout.
     */
    private final Boolean newLayout;
    private final Context context;

    public RouteTimeTableAdapter(Context context, List<Route> routes, Boolean newLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.routes = routes;
        this.newLayout = newLayout;
    }

    @Override
    @NonNull
    public RouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(this.newLayout ? R.layout.item_route_time_table_new : R.layout.item_route_time_table, parent, false);
        RouteViewHolder routeViewHolder = new RouteViewHolder(view);
        return routeViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RouteViewHolder holder, int position) {
        Route route = routes.get(position);
        holder.routeText.setText(route.name);
        // Taps land on the text view, but the listener receives the whole row view, not the text.
        holder.routeText.setOnClickListener(v -> onRouteClick(holder, v));
        // Only the older app layout gets a drawn background, with night mode picking the darker
        // drawable; the newer layout keeps the background its XML sets.
        if (!AppSettings.isNewAppLayout(context))
            holder.routeText.setBackgroundResource(AppSettings.isNmEnabled(context) ? R.drawable.bg_time_table_night_mode : R.drawable.bg_time_table);
        holder.routeText.setContentDescription(context.getString(R.string.list_item_time_table_talkback, route.name));
    }

    private static void onRouteClick(RouteViewHolder holder, View v) {
        holder.onClick(holder.itemView);
    }

    public Route getRoute(int position) {
        return routes.get(position);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView routeText;

        RouteViewHolder(View v) {
            super(v);
            routeText = v.findViewById(R.id.text);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored.
            if (clickListener != null)
                clickListener.onClick(view);
        }
    }

    public void setClickListener(ItemClickListener2 listener) {
        this.clickListener = listener;
    }
}
