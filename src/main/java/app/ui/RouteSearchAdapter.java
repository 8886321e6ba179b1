/*
 * Shows bus route search results, route and destination, in a list, with one of two row layouts
 * chosen once at construction from AppSettings.isNewAppLayout. setShowRemove turns on a remove
 * mode for the older layout. In that mode each row shows a remove button instead of an arrow and
 * reports taps to the hosting context, which must implement RouteSelectionListener. Rows are
 * recycled through a RouteViewHolder kept in the view tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusRouteSearch;

import java.util.ArrayList;

import listeners.RouteSelectionListener;
import app.dortenex.AppSettings;

public class RouteSearchAdapter extends BaseAdapter {

    /**
     * May be null; getCount treats null as an empty list.
     */
    ArrayList<BusRouteSearch> routes;
    private final Context context;
    private final LayoutInflater inflater;
    private boolean showRemove = false;
    private final boolean useV2Layout;

    public RouteSearchAdapter(Context context, ArrayList<BusRouteSearch> routes) {
        this.context = context;
        this.routes = routes;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read only once, so a later change to the setting needs a new adapter before the layout
        // switches.
        this.useV2Layout = AppSettings.isNewAppLayout(context);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give 0, so getView is never asked for a row.
        if (routes != null && routes.size() > 0)
          return routes.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RouteViewHolder viewHolder;

        // Both row layouts need the imgRemove and arrow ids, since the visibility branch below
        // touches those views in either layout.
        if (convertView == null) {

            convertView = inflater.inflate(useV2Layout ? R.layout.bus_route_search_row_v2 : R.layout.bus_route_search_row, parent, false);
            viewHolder = new RouteViewHolder();
            viewHolder.routeText = convertView.findViewById(R.id.textRoute);
            viewHolder.destinationText = convertView.findViewById(R.id.textDestination);
            viewHolder.routeImage = convertView.findViewById(R.id.imageView);
            viewHolder.rowView = convertView.findViewById(R.id.main_row);
            viewHolder.removeButton = convertView.findViewById(R.id.imgRemove);
            viewHolder.arrowImage = convertView.findViewById(R.id.arrow);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (RouteViewHolder) convertView.getTag();
        }

        final BusRouteSearch br = routes.get(position);
        // For a null entry the route and destination texts are not set, so a recycled row keeps
        // the values it showed before.
        if (br != null) {
            viewHolder.routeText.setText(br.sRoute);
            viewHolder.destinationText.setText(br.sDestination);
        }

        // Remove mode applies only to the older layout; v2 always shows the arrow. The listener is
        // rebuilt on every bind so it captures this row's position and item.
        if (showRemove && !useV2Layout) {
            viewHolder.removeButton.setVisibility(View.VISIBLE);
            viewHolder.arrowImage.setVisibility(View.GONE);
            viewHolder.removeButton.setOnClickListener((v)->onRemoveClicked(position, br, v));
        } else {
            viewHolder.arrowImage.setVisibility(View.VISIBLE);
            viewHolder.removeButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Precondition: the context must implement RouteSelectionListener, or the cast throws
     * ClassCastException. Both position and item are passed so the listener can remove the route
     * from its own data.
     */
    private void onRemoveClicked(int position, BusRouteSearch br, View v) {
        ((RouteSelectionListener) context).onBusRouteRemove(position, br);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        routes.size();
    }

    /**
     * Takes effect on the next bind; call notifyDataSetChanged to redraw rows already on screen.
     */
    public void setShowRemove(boolean status) {
        showRemove = status;
    }

    class RouteViewHolder {
        public View rowView;
        TextView routeText;
        TextView destinationText;
        ImageView routeImage;
        ImageView removeButton;
        ImageView arrowImage;
    }
}
