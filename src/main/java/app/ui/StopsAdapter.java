/*
 * Shows the user's saved stops as a mixed list of bus stops and live-times stops, each drawn with
 * its own row layout and a strip of route badges. A delete button on each row tells the
 * FavouriteActionListener and takes the item out of the list, and moveItem reorders rows;
 * saveStopOrder then writes the current order to StopHistoryStore. The list passed to the
 * constructor is kept as the backing list, so removals and moves also change the caller's list
 * object.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeData;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PredicateLayout;

import app.db.StopHistoryStore;

import java.util.ArrayList;
import java.util.Collections;

import com.bumptech.glide.request.RequestOptions;

import listeners.FavouriteActionListener;

import app.dortenex.AppSettings;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.StopViewHolder> {

    /**
     * Layout resource IDs double as view types: getItemViewType returns one of them,
     * onCreateViewHolder inflates it directly, and StopViewHolder picks which views to look up by
     * comparing against them.
     */
    private int searchRowLayout = R.layout.searchrow;
    private int stopRowLayout = R.layout.list_item_tube_stop;
    private ArrayList<CombinedStops> stops;

    private Context context;
    private LayoutInflater inflater;
    private FavouriteActionListener listener;
    private StopHistoryStore stopsStore;

    public StopsAdapter(Context context, ArrayList<CombinedStops> stops, final FavouriteActionListener listener) {
        this.context = context;
        this.stops = stops;
        this.inflater = LayoutInflater.from(getContext());
        this.listener = listener;
        this.stopsStore = new StopHistoryStore();
    }


    /**
     * Nothing happens without a listener. The listener is told before the row leaves the list,
     * while removeTubeStop removes it first. The delete handlers read the holder's current
     * adapter position at click time, so moves and removals are reflected.
     */
    private void removeBusStop(final int position,
                               final LocationInfo stop,
                               View view) {
        // NO_POSITION is what the holder reports when it is no longer bound to a position, for
        // example after its row was already removed, so the click is ignored.
        if (position == RecyclerView.NO_POSITION) return;

        if (this.listener != null) {
            this.listener.onBusStopRemoved(getContext(), position, 1, stop);
            this.stops.remove(position);
            // A full refresh rebinds every row rather than animating one removal.
            notifyDataSetChanged();
        }
    }

    private void removeTubeStop(int position, TubeLine stop, View view) {
        if (position == RecyclerView.NO_POSITION) return;
        if (listener != null) {
            this.stops.remove(position);
            // The listener gets the position the item had before it was removed, with a count of
            // 1.
            this.listener.onTubeStopRemoved(getContext(), position, 1, stop);
            notifyDataSetChanged();
        }
    }

    public void onItemDismiss(int position) {
    }

    @Override
    public int getItemViewType(int position) {
        CombinedStops stop = getStop(position);
        // Bus stops get the search row layout; every other stop type gets the tube stop row
        // layout.
        return stop.stopType == CombinedStops.CombineStopType.BUS_STOP ? this.searchRowLayout : this.stopRowLayout;
    }

    @Override
    public void onBindViewHolder(final @NonNull StopViewHolder viewHolder, final int position) {
        CombinedStops stop = getStop(position);

        if (stop.stopType == CombinedStops.CombineStopType.BUS_STOP) {
            // If this conversion gives null, only the arrow image is set for the row.
            LocationInfo busInfo = stop.toLocationInfo();
            viewHolder.arrowView.setImageResource(R.drawable.img_menu);

            if (busInfo != null) {
                viewHolder.locationView.setText(busInfo.mLocation_name);
                viewHolder.deleteButton.setOnClickListener(view -> StopsAdapter.this.removeBusStop(viewHolder.getAdapterPosition(), busInfo, view));
                // A non-empty SPI is shown on the red_round background; otherwise the badge text
                // is cleared and the redcircle_tfl background is used.
                if (busInfo.mSPI != null && busInfo.mSPI.length() >= 1) {
                    viewHolder.spiView.setBackgroundResource(R.drawable.red_round);
                    viewHolder.spiView.setText(busInfo.mSPI);
                } else {
                    viewHolder.spiView.setBackgroundResource(R.drawable.redcircle_tfl);
                    viewHolder.spiView.setText("");
                }

                viewHolder.subtitleView.setText(busInfo.mSubtitle);
                // Recycled rows still hold badges from an earlier bind, so the strip is emptied
                // before one badge is inflated per route.
                viewHolder.routesLayout.removeAllViews();

                if (busInfo.mText != null) {
                    for (Route route : busInfo.mText) {
                        final View llRouteView = inflater.inflate(R.layout.item_route_bus, viewHolder.routesLayout, false);
                        TextView txtRoute = llRouteView.findViewById(R.id.text);
                        txtRoute.setText(route.name.trim());
                        txtRoute.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryRed));
                        viewHolder.routesLayout.addView(llRouteView);
                    }

                }
            }

        } else {
            viewHolder.arrowView.setImageResource(R.drawable.img_menu);
            // Tube rows make the delete button visible; the bus branch does not change its
            // visibility.
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            TubeLine tubeLine = stop.toTubeLine();
            viewHolder.locationView.setText(tubeLine.name);
            viewHolder.deleteButton.setOnClickListener(v -> StopsAdapter.this.removeTubeStop(viewHolder.getAdapterPosition(), tubeLine, v));
            viewHolder.routesLayout.removeAllViews();
            for (Route route : tubeLine.routes) {
                final View llRouteView = this.inflater.inflate(R.layout.item_route_all_modes, viewHolder.routesLayout, false);
                ImageView imgRoute = llRouteView.findViewById(R.id.imgMode);
                TextView txtRoute = llRouteView.findViewById(R.id.text);
                // Each route name maps to TubeData, which gives the badge label (mode), its
                // background colour and its icon.
                TubeData tubeData = TransitUtils.getTubeLineData(route.name, AppSettings.isNmEnabled(getContext()));
                txtRoute.setText(tubeData.mode);
                txtRoute.setBackgroundColor(ContextCompat.getColor(getContext(), tubeData.colorResourceId));
                // Glide loads the icon with both disk and memory caching off, so the drawable is
                // decoded again on every bind.
                Glide.with(getContext()).load(tubeData.imgResourceId).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(imgRoute);
                viewHolder.routesLayout.addView(llRouteView);
            }
        }


    }


    /**
     * Bubbles the item one slot at a time so the items between shift by one: moving 0 to 2 on [A,
     * B, C] swaps to [B, A, C] and then [B, C, A]. Only the list and the move notification change,
     * nothing is stored until saveStopOrder runs, and it always returns true.
     */
    public boolean moveItem(int fromPosition, int toPosition) {

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.stops, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.stops, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }


    /**
     * Saves the display order of all stops
     */
    public void saveStopOrder() {
        if (this.stops != null) {
            for (int i = 0; i < this.stops.size(); i++) {

                CombinedStops stop = this.stops.get(i);

                // The weight is size − i, so the first row gets the highest value: three stops get
                // 3, 2 and 1. Bus stops are written as BUS_STOP_FAV, live-times stops through
                // touchTubeLine, and any other type is skipped.
                if (stop.stopType == CombinedStops.CombineStopType.BUS_STOP) {
                    this.stopsStore.updateLocation(stop.toLocationInfo()
                            , this.stops.size() - i
                            , StopType.BUS_STOP_FAV);
                } else if (stop.stopType == CombinedStops.CombineStopType.LIVE_TIMES_STOP) {
                    this.stopsStore.touchTubeLine(stop.toTubeLine(), this.stops.size() - i);
                }
            }
        }
    }

    private CombinedStops getStop(int position) {
        return this.stops.get(position);
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public int getItemCount() {
        return this.stops.size();
    }

    @Override
    public @NonNull StopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout ID chosen by getItemViewType, so it can be inflated as is.
        return new StopViewHolder(this.inflater.inflate(viewType, parent, false), viewType);
    }

    /**
     * Which fields are set depends on the view type: tube rows leave subtitleView and spiView
     * null, and onBindViewHolder uses those only in the bus branch.
     */
    class StopViewHolder extends RecyclerView.ViewHolder {

        ImageView deleteButton;
        TextView locationView;
        TextView subtitleView;
        TextView spiView;
        PredicateLayout routesLayout;
        RelativeLayout rowLayout;
        ImageView arrowView;

        StopViewHolder(View view, int viewType) {
            super(view);
            if (viewType == StopsAdapter.this.searchRowLayout) {

                deleteButton = view.findViewById(R.id.imgDelete);
                locationView = view.findViewById(R.id._location);
                subtitleView = view.findViewById(R.id.subtitle);
                spiView = view.findViewById(R.id._spi);
                routesLayout = view.findViewById(R.id.llText);
                rowLayout = view.findViewById(R.id.main_row);
                arrowView = view.findViewById(R.id.arrow);
            } else if (viewType == StopsAdapter.this.stopRowLayout) {

                deleteButton = view.findViewById(R.id.imgDelete);
                locationView = view.findViewById(R.id._location);

                rowLayout = view.findViewById(R.id.main_row);
                arrowView = view.findViewById(R.id.arrow);
                routesLayout = view.findViewById(R.id.llText);

            }
        }
    }
}
