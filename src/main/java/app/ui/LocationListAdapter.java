/*
 * Fills a list with saved stop locations, one row per LocationInfo, using either the older row
 * layout or the v2 layout chosen at construction. getView inflates or recycles a row and caches
 * its child views in a LocationViewHolder kept as the row's tag. It then sets the name, the SPI
 * badge, a heading-based stop icon, coloured route chips and an accessibility description.
 * setDeleteMode switches old-layout rows from a forward arrow to a close icon, and a tap on that
 * icon reports the position and location to the hosting activity.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.views.PredicateLayout;

import java.util.ArrayList;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;
import listeners.RouteOptionListener;

public class LocationListAdapter extends BaseAdapter {

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Read only in getView, so a change shows once rows are rebound; it has no effect on v2 rows,
     * which always show the arrow.
     */
    private boolean deleteMode = false;
    /**
     * Fixed for the adapter's life; picks the row layout, the chip layout, the badge styling and
     * the icon set.
     */
    private final boolean useV2Layout;
    /**
     * Held by reference and indexed directly in getView, so every position below getCount must
     * exist in this list.
     */
    ArrayList<LocationInfo> locations;

    public LocationListAdapter(Activity activity, ArrayList<LocationInfo> locations, boolean isNewLayout) {
        this.useV2Layout = isNewLayout;
        this.activity = activity;
        this.locations = locations;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null or empty list both give 0, so the list shows no rows and getView is not asked for
        // any.
        if (this.locations != null && this.locations.size() > 0) {
            return this.locations.size();
        }
        return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams"})
    public View getView(int pos, View convertView, ViewGroup arg2) {
        LocationViewHolder holder;
        LocationInfo locationInfo = this.locations.get(pos);
        // A new row is inflated without a parent (hence the InflateParams suppression), and its
        // child lookups are done once and cached in the holder.
        if (convertView == null) {
            //@formatter:off
            convertView = this.inflater.inflate(useV2Layout ? R.layout.searchrow_v2 : R.layout.searchrow, null);
            holder = new LocationViewHolder();
            holder.deleteImage = convertView.findViewById(R.id.imgDelete);
            holder.locationText = convertView.findViewById(R.id._location);
            holder.subtitleText = convertView.findViewById(R.id.subtitle);
            holder.spiText = convertView.findViewById(R.id._spi);
            holder.routesLayout = convertView.findViewById(R.id.llText);
            holder.rowLayout = convertView.findViewById(R.id.main_row);
            holder.arrowImage = convertView.findViewById(R.id.arrow);
            holder.closeImage = convertView.findViewById(R.id.close);
        } else {
            holder = (LocationViewHolder) convertView.getTag();
        }
        // Storing the holder as the tag is what lets a recycled row recover it in the else branch
        // above.
        convertView.setTag(holder);
        if (locationInfo != null) {
            holder.locationText.setText(TransitUtils.getLocationDisplayName(locationInfo));
            holder.deleteImage.setOnClickListener(view -> onDeleteClick(view));
            // With no SPI the badge shows a fixed placeholder glyph; the old layout also gives it
            // a red round background, while the v2 background is set further down.
            if (TextUtils.isEmpty(locationInfo.mSPI)) {
                if (!useV2Layout) {
                    holder.spiText.setBackgroundResource(R.drawable.red_round);
                }
                holder.spiText.setText("\u2c90");
            } else {
                holder.spiText.setText(TransitUtils.getSpiText(locationInfo));
            }

            if (useV2Layout) {
                holder.spiText.setPadding(0, 0, 0, 0);
                // The cast assumes the badge sits in a LinearLayout in the v2 row; zeroed padding
                // and margins let the icon background fill the badge.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.spiText.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                holder.spiText.setLayoutParams(layoutParams);
            }

            // v2 rows always get the heading icon; old rows only when an SPI exists, so the red
            // placeholder background set above is not overwritten. Night mode selects the icon
            // variant.
            if (useV2Layout || !TextUtils.isEmpty(locationInfo.mSPI)) {
                holder.spiText.setBackgroundResource(TransitUtils.getBusStopIcon(locationInfo.mHeading, useV2Layout, AppSettings.isNmEnabled(activity)));
            }
            // Only an old-layout row in delete mode shows the close icon; every other case shows
            // the arrow.
            if (!deleteMode || useV2Layout) {
                holder.closeImage.setVisibility(View.GONE);
                holder.arrowImage.setVisibility(View.VISIBLE);
                if (!useV2Layout)
                    holder.arrowImage.setImageResource(R.drawable.btn_option_arrow);
            } else {
                holder.arrowImage.setVisibility(View.GONE);
                holder.closeImage.setVisibility(View.VISIBLE);
                // The lambda captures this bind's position and location; a recycled row gets a
                // fresh listener on its next bind.
                holder.closeImage.setOnClickListener(view -> onOptionClick(pos, locationInfo, view));
            }

            holder.subtitleText.setText(locationInfo.mSubtitle);
            holder.deleteImage.setVisibility(View.GONE);
            // Cleared first because a recycled row still holds the previous location's chips.
            holder.routesLayout.removeAllViews();
            if (locationInfo.mText != null) {
                for (Route route : locationInfo.mText) {
                    View view = null;
                    LayoutInflater localLayoutInflater = LayoutInflater.from(activity);
                    view = localLayoutInflater.inflate(useV2Layout ? R.layout.item_route_bus_v2 : R.layout.item_route_bus, holder.routesLayout, false);
                    TextView strView = view.findViewById(R.id.text);
                    ((GradientDrawable) strView.getBackground()).setColor(Color.parseColor(route.bc_c0));
                    strView.setText(route.name.trim());
                    strView.setTextColor(Color.parseColor(route.tc_c1));
                    holder.routesLayout.addView(view);
                }
            }

            String str = "";
            // Two string resources: one includes the SPI, the other leaves it out when it is
            // empty.
            if (!TextUtils.isEmpty(locationInfo.mSPI)) {
                str = str + activity.getString(R.string.location_list_item_talkback_msg, locationInfo.mLocation_name, locationInfo.mSPI, locationInfo.mSubtitle, locationInfo.getAvailableRoutes());
            } else {
                str = str + activity.getString(R.string.location_list_item_no_routes_talkback_msg, locationInfo.mLocation_name, locationInfo.mSubtitle, locationInfo.getAvailableRoutes());
            }
            convertView.setContentDescription(str);
        }
        return convertView;
    }

    private void onOptionClick(int position, LocationInfo locationInfo, View view) {
        // The activity must implement RouteOptionListener, otherwise this cast throws
        // ClassCastException when the close icon is tapped.
        RouteOptionListener listener = (RouteOptionListener) this.activity;
        listener.onBusStopRemove(position, locationInfo);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (locations != null) {
            locations.size();
        }
    }

    private static void onDeleteClick(View view) {
        // Intentionally does nothing.
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    class LocationViewHolder {
        ImageView arrowImage;
        ImageView closeImage;
        ImageView deleteImage;
        public TextView locationText;
        public RelativeLayout rowLayout;
        PredicateLayout routesLayout;
        public TextView spiText;
        public TextView subtitleText;

    }
}
