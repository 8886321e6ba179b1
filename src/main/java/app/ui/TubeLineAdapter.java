/*
 * Backs a ListView of tube stations in which each row names the station and shows one chip per
 * line, with a mode label, line color and mode icon. Rows are reused through a holder kept in each
 * view's tag. The delete mode flag switches older-layout rows between an option arrow and a close
 * button, and a tap on close hands the position and line to the hosting activity as a
 * RouteOptionListener.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeData;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PredicateLayout;

import java.util.ArrayList;

import listeners.RouteOptionListener;

import app.dortenex.AppSettings;
import app.dortenex.ItemViewType;
import app.dortenex.TransitUtils;

public class TubeLineAdapter extends BaseAdapter {
    private boolean deleteMode = false;
    private final ArrayList<TubeLine> lines;
    private final LayoutInflater inflater;
    /**
     * Serves as the source for the inflater, for resources and for removal callbacks, and must
     * implement RouteOptionListener because close taps cast it to that type.
     */
    private final Activity activity;

    public TubeLineAdapter(Activity activity, ArrayList<TubeLine> lines) {
        this.activity = activity;
        this.lines = lines;
        this.inflater = (LayoutInflater) activity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
    }

    class TubeLineViewHolder {
        ImageView deleteView, closeView, arrowView;
        public TextView locationText;
        public RelativeLayout mainRow;
        public NativeAdView adView;
        PredicateLayout routesLayout;
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows.
        if (lines != null && lines.size() > 0)
            return lines.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the TubeLine.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final TubeLine line = lines.get(position);
        final TubeLineViewHolder holder;

        // Picks the ad layout when the row's view type matches the ad type value.
        if (getItemViewType(position) == ItemViewType.AD_VIEW.getValue()) {
            if (view == null) {
                view = inflater.inflate(R.layout.layout_adview, null);
                holder = new TubeLineViewHolder();

                holder.adView = view.findViewById(R.id.adView);
            } else {
                // A recycled view already carries its holder in the tag from an earlier bind.
                holder = (TubeLineViewHolder) view.getTag();
            }

        } else {
            if (view == null) {
                // The layout variant follows the app setting at inflate time, and a recycled row
                // keeps the variant it was built with.
                if (AppSettings.isNewAppLayout(activity)) {
                    view = this.inflater.inflate(R.layout.list_item_tube_stop_v2, viewGroup, false);
                } else {
                    view = this.inflater.inflate(R.layout.list_item_tube_stop, viewGroup, false);
                }
                holder = new TubeLineViewHolder();
                holder.deleteView = view.findViewById(R.id.imgDelete);
                holder.closeView = view.findViewById(R.id.close);
                holder.locationText = view.findViewById(R.id._location);
                holder.mainRow = view.findViewById(R.id.main_row);
                holder.arrowView = view.findViewById(R.id.arrow);
                holder.routesLayout = view.findViewById(R.id.llText);
            } else {
                holder = (TubeLineViewHolder) view.getTag();
            }
        }

        // The holder is tagged on every pass, so it stays reachable the next time this view is
        // recycled.
        view.setTag(holder);

        if (line != null) {
            holder.locationText.setText(line.name);
            holder.deleteView.setOnClickListener(TubeLineAdapter::onImageDeleteClick);
            // Only the older layout switches between arrow and close; the v2 layout leaves both as
            // its XML defines them.
            if (!AppSettings.isNewAppLayout(activity)) {
                if (deleteMode) {
                    holder.arrowView.setVisibility(View.GONE);
                    holder.closeView.setVisibility(View.VISIBLE);
                    // When close is tapped, the activity receives this row's position and line.
                    holder.closeView.setOnClickListener(v -> onDeleteClick(position, line, v));
                } else {
                    holder.closeView.setVisibility(View.GONE);
                    holder.arrowView.setVisibility(View.VISIBLE);
                    holder.arrowView.setImageResource(R.drawable.btn_option_arrow);
                    holder.arrowView.setOnClickListener(TubeLineAdapter::onArrowClick);
                }
            }
            // Recycled rows still hold the previous station's chips, so these are cleared before
            // rebuilding; line.routes must not be null here.
            holder.routesLayout.removeAllViews();
            for (Route r : line.routes) {
                // Inflated with no parent, so the chip's root layout params from XML are dropped;
                // the SuppressLint above covers this.
                View routeLayout = inflater.inflate(R.layout.item_route_all_modes, null);
                ImageView imageView = routeLayout.findViewById(R.id.imgMode);
                TextView text = routeLayout.findViewById(R.id.text);
                TubeData data = TransitUtils.getTubeLineData(r.name, AppSettings.isNmEnabled(activity));
                ((GradientDrawable) text.getBackground()).setColor(ContextCompat.getColor(activity, data.colorResourceId));
                text.setText(data.mode);
                // Both Glide caches are bypassed, so each bind loads the icon again.
                Glide.with(activity)
                        .load(data.imgResourceId)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(imageView);
                holder.routesLayout.addView(routeLayout);
            }
            // The delete image is hidden after every bind, whatever deleteMode is.
            holder.deleteView.setVisibility(View.GONE);
            view.setContentDescription(String.format(activity.getString(R.string.talk_back_nearby_tubes), line.name, line.getAvailableRoutes()));
        }

        return view;
    }

    private static void onImageDeleteClick(View v1) {
    }

    private static void onArrowClick(View v) {
    }

    private void onDeleteClick(final int position, final TubeLine line, View v) {
        ((RouteOptionListener) activity).onTubeLineRemove(position, line);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.lines.size();
    }

    /**
     * Stores the flag without a refresh; call notifyDataSetChanged so visible rows switch between
     * arrow and close.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }
}
