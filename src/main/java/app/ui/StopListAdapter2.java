/*
 * Backs a ListView that mixes saved nearby places, bus stops and tube stations, picking one of
 * three row kinds per item from its source tag and stop type, each in an older or v2 variant. Each
 * getView call builds a fresh row, fills it from the item's LocationInfo or TubeLine, and wires
 * its delete button to a remove method. That method reports to the FavouriteActionListener, drops
 * the item from the shared list and refreshes. The view mode, editable flag and image switch are
 * shared state read while rows are built, so a change shows only in rows drawn afterwards.
 */
package app.ui;

import android.app.ActivityManager;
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

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeData;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PredicateLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import listeners.FavouriteActionListener;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class StopListAdapter2 extends BaseAdapter {
    private final FavouriteActionListener listener;
    /**
     * This is the same list the caller passed in, so removals made here change the caller's list
     * too.
     */
    private final ArrayList<CombinedStops> stops;
    private final Context context;
    /**
     * Mode 0 hides delete buttons even when the list is editable, and mode 2 adds a last-accessed
     * line to each row; the mode is also passed on to the listener's remove calls.
     */
    private int viewMode;
    private boolean editable;
    private final boolean v2Layout;
    private boolean imagesDisabled;

    public StopListAdapter2(Context context, ArrayList<CombinedStops> stops, int viewMode, FavouriteActionListener listener, Boolean v2Layout) {
        this.context = context;
        this.stops = stops;
        this.viewMode = viewMode;
        this.listener = listener;
        this.v2Layout = v2Layout;
    }

    /**
     * Asks the system for its current memory state; if the service lookup returns null, the
     * MemoryInfo keeps its defaults, so lowMemory reads false and mode icons are shown.
     */
    private ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        return memoryInfo;
    }

    /**
     * Reports the removal first and then drops the row, and does nothing without a listener. The
     * refresh rebuilds every row, so the positions captured by the delete lambdas match the
     * shortened list.
     */
    private void removeNearbyStop(final int position, LocationInfo locationInfo, View v) {
        if (this.listener != null) {
            this.listener.onRemoveLocation(this.getContext(), position, this.viewMode, locationInfo);
            this.stops.remove(position);
            this.notifyDataSetChanged();
        }
    }

    private void removeBusStop(final int position, LocationInfo locationInfo, View v1) {
        if (this.listener != null) {
            this.listener.onRemoveLocation(this.getContext(), position, this.viewMode, locationInfo);
            // The bounds check skips the removal when the list no longer holds this position after
            // the listener call.
            if (position < this.stops.size()) {
                this.stops.remove(position);
            }
            this.notifyDataSetChanged();
        }
    }

    private void removeTubeStop(final int position, TubeLine tubeLine, View v) {
        if (this.listener != null) {
            // Here the row is removed before the listener is told, the reverse of the other two
            // remove methods.
            this.stops.remove(position);
            this.listener.onRemoveTube(getContext(), position, this.viewMode, tubeLine);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CombinedStops item = stops.get(position);
        StopViewHolder holder;
        // The nb source tag is tested before stopType, so a nearby item uses this layout whatever
        // its type; the holder constructor tests in the same order so it looks up matching views.
        if (!TextUtils.isEmpty(item.src) && item.src.equalsIgnoreCase("nb")) {
            LocationInfo l = item.toLocationInfo();
            // A new row is inflated on every call and convertView is not reused, so nothing from
            // an earlier row carries over.
            convertView = LayoutInflater.from(getContext()).inflate(this.v2Layout ? R.layout.searchrow_nb_v2 : R.layout.searchrow_nb, parent, false);
            holder = new StopViewHolder(convertView, item.stopType.getType(), item.src);
            holder.locationText.setText(TransitUtils.getLocationDisplayName(l));
            holder.issueMark.setVisibility(View.GONE);
            // The position and l are captured now; after a removal, notifyDataSetChanged rebuilds
            // the rows so the captured values follow the new order.
            holder.deleteButton.setOnClickListener(v -> removeNearbyStop(position, l, v));
            // Only the older nearby layout gets the option arrow drawable and its click handler.
            if (!this.v2Layout) {
                holder.arrowButton.setImageResource(R.drawable.btn_option_arrow);
                holder.arrowButton.setOnClickListener(StopListAdapter2::onNbOptionClick);
            }
            // mLastAccessedAt is read as epoch milliseconds into a default-locale Calendar; if
            // formatting throws, the trace is printed and the line keeps the visibility set in the
            // layout.
            if (this.viewMode == 2) {
                try {
                    Calendar instance = Calendar.getInstance(Locale.getDefault());
                    instance.setTimeInMillis(l.mLastAccessedAt);
                    String str = "Last Accessed: " + TransitUtils.formatDateTime(instance.getTime());
                    holder.lastAccessedText.setVisibility(View.VISIBLE);
                    holder.lastAccessedText.setText(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.lastAccessedText.setVisibility(View.GONE);
            }
            holder.subtitleText.setText(l.mSubtitle);
            // Delete shows only when the list is editable and viewMode is not 0, so an editable
            // list in mode 0 still hides it.
            holder.deleteButton.setVisibility(viewMode != 0 && this.editable ? View.VISIBLE : View.GONE);
            // Route chips are rebuilt from scratch, and a null route list hides the container.
            holder.routesLayout.removeAllViews();
            if (l.mText != null) {
                holder.routesLayout.setVisibility(View.VISIBLE);
                for (Route current : l.mText) {
                    View routeView = LayoutInflater.from(getContext()).inflate(R.layout.item_route_bus, holder.routesLayout, false);
                    TextView routeText = routeView.findViewById(R.id.text);
                    ((GradientDrawable) routeText.getBackground()).setColor(Color.parseColor(current.bc_c0));
                    routeText.setText(current.name.trim());
                    routeText.setTextColor(Color.parseColor(current.tc_c1));
                    holder.routesLayout.addView(routeView);
                }
            } else {
                holder.routesLayout.setVisibility(View.GONE);
            }
            // Nearby rows call trim on mSPI, so it must not be null here; a blank stop code
            // selects the message that leaves it out.
            convertView.setContentDescription(!TextUtils.isEmpty(l.mSPI.trim()) ? getContext().getString(R.string.location_list_item_talkback_msg, l.mLocation_name, l.mSPI, l.mSubtitle, l.getAvailableRoutes()) : getContext().getString(R.string.location_list_item_no_routes_talkback_msg, l.mLocation_name, l.mSubtitle, l.getAvailableRoutes()));
        } else if (item.stopType == CombinedStops.CombineStopType.BUS_STOP) {
            LocationInfo l2 = item.toLocationInfo();
            if (this.v2Layout) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.searchrow_v2, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.searchrow, parent, false);
            }
            holder = new StopViewHolder(convertView, item.stopType.getType(), item.src);
            holder.locationText.setText(TransitUtils.getLocationDisplayName(l2));
            holder.deleteButton.setOnClickListener(v -> removeBusStop(position, l2, v));
            // On the older layout a missing stop code gets a red round badge, which the icon step
            // below leaves in place; the v2 layout shows the no-code text too.
            if (TextUtils.isEmpty(l2.mSPI)) {
                if (!this.v2Layout) {
                    holder.spiText.setBackgroundResource(R.drawable.red_round);
                }
                holder.spiText.setText(R.string.no_spi);
            } else {
                holder.spiText.setText(TransitUtils.getSpiText(l2));
            }
            if (this.v2Layout) {
                // Padding is in raw pixels and the margins are cleared to fit the badge in the v2
                // row.
                holder.spiText.setPadding(21, 0, 21, 0);
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.spiText.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                holder.spiText.setLayoutParams(layoutParams);
            }
            // The v2 layout always gets the heading icon, chosen from mHeading and night mode; the
            // older layout gets it only when a stop code exists and otherwise keeps the red badge.
            if (this.v2Layout || !TextUtils.isEmpty(l2.mSPI)) {
                holder.spiText.setBackgroundResource(TransitUtils.getBusStopIcon(l2.mHeading, this.v2Layout, AppSettings.isNmEnabled(context)));
            }
            holder.arrowButton.setOnClickListener(StopListAdapter2::onBusOptionClick);
            if (this.viewMode == 2) {
                try {
                    Calendar instance2 = Calendar.getInstance(Locale.getDefault());
                    instance2.setTimeInMillis(l2.mLastAccessedAt);
                    String str2 = "Last Accessed: " + TransitUtils.formatDateTime(instance2.getTime());
                    holder.lastAccessedText.setVisibility(View.VISIBLE);
                    holder.lastAccessedText.setText(str2);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                holder.lastAccessedText.setVisibility(View.GONE);
            }
            holder.subtitleText.setText(l2.mSubtitle);
            // Unlike nearby rows, bus rows collapse the subtitle when it is empty.
            holder.subtitleText.setVisibility(TextUtils.isEmpty(l2.mSubtitle) ? View.GONE : View.VISIBLE);
            holder.deleteButton.setVisibility(viewMode != 0 && this.editable ? View.VISIBLE : View.GONE);
            holder.routesLayout.removeAllViews();
            if (l2.mText != null) {
                holder.routesLayout.setVisibility(View.VISIBLE);
                for (Route current2 : l2.mText) {
                    // Bus chips follow the same color rules as nearby chips but use the v2 chip
                    // layout when that variant is on.
                    View routeView2 = LayoutInflater.from(getContext()).inflate(this.v2Layout ? R.layout.item_route_bus_v2 : R.layout.item_route_bus, holder.routesLayout, false);
                    TextView routeText2 = routeView2.findViewById(R.id.text);
                    ((GradientDrawable) routeText2.getBackground()).setColor(Color.parseColor(current2.bc_c0));
                    routeText2.setText(current2.name.trim());
                    routeText2.setTextColor(Color.parseColor(current2.tc_c1));
                    holder.routesLayout.addView(routeView2);
                }
            } else {
                holder.routesLayout.setVisibility(View.GONE);
            }
            // isEmpty treats null as empty, so bus rows accept a null mSPI.
            convertView.setContentDescription(!TextUtils.isEmpty(l2.mSPI) ? getContext().getString(R.string.location_list_item_talkback_msg, l2.mLocation_name, l2.mSPI, l2.mSubtitle, l2.getAvailableRoutes()) : getContext().getString(R.string.location_list_item_no_routes_talkback_msg, l2.mLocation_name, l2.mSubtitle, l2.getAvailableRoutes()));
        } else {
            // Any item that is neither tagged nb nor BUS_STOP falls through to the tube layout.
            TubeLine tubeline = item.toTubeLine();
            if (this.v2Layout) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tube_stop_v2, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tube_stop, parent, false);
            }
            holder = new StopViewHolder(convertView, item.stopType.getType(), item.src);
            holder.locationText.setText(tubeline.name);
            holder.deleteButton.setOnClickListener(v -> removeTubeStop(position, tubeline, v));
            if (this.viewMode == 2) {
                try {
                    Calendar instance3 = Calendar.getInstance(Locale.getDefault());
                    instance3.setTimeInMillis(tubeline.lastAccessedAt);
                    String str3 = "Last Accessed: " + TransitUtils.formatDateTime(instance3.getTime());
                    holder.lastAccessedText.setVisibility(View.VISIBLE);
                    holder.lastAccessedText.setText(str3);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } else {
                holder.lastAccessedText.setVisibility(View.GONE);
            }
            // When routes is null there are no old chips to clear, because the row was just
            // inflated.
            if (tubeline.routes != null) {
                holder.routesLayout.setVisibility(View.VISIBLE);
                holder.routesLayout.removeAllViews();
                for (Route current3 : tubeline.routes) {
                    View routeView3 = LayoutInflater.from(getContext()).inflate(this.v2Layout ? R.layout.item_route_all_modes_v2 : R.layout.item_route_all_modes, holder.routesLayout, false);
                    ImageView imageView = routeView3.findViewById(R.id.imgMode);
                    TextView routeText3 = routeView3.findViewById(R.id.text);
                    // The label text, mode icon and v2 color all come from the line name looked up
                    // through TransitUtils, not from the route record.
                    TubeData tubeLineData = TransitUtils.getTubeLineData(current3.name, AppSettings.isNmEnabled(getContext()));
                    ((GradientDrawable) routeText3.getBackground()).setColor(this.v2Layout ? ContextCompat.getColor(getContext(), android.R.color.transparent) : Color.parseColor(current3.bc_c0));
                    routeText3.setText(tubeLineData.mode);
                    routeText3.setTextColor(this.v2Layout ? ContextCompat.getColor(getContext(), tubeLineData.colorResourceId) : Color.parseColor(current3.tc_c1));
                    // Mode icons are left out when memory is low or images are turned off
                    if (getMemoryInfo(getContext()).lowMemory || this.isImagesDisabled()) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        // The icon loads by resource id with both Glide caches bypassed, so each
                        // bind decodes it again.
                        Glide.with(getContext()).load(tubeLineData.imgResourceId).apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                                .into(imageView);
                    }
                    holder.routesLayout.addView(routeView3);
                }
            } else {
                holder.routesLayout.setVisibility(View.GONE);
            }
            holder.deleteButton.setVisibility(viewMode != 0 && this.editable ? View.VISIBLE : View.GONE);
            // The tube message is filled by String.format with the station name and its available
            // routes.
            convertView.setContentDescription(String.format(getContext().getString(R.string.talk_back_nearby_tubes), tubeline.name, tubeline.getAvailableRoutes()));
        }
        return convertView;
    }

    /**
     * Unlike setViewMode and setEditable, this refreshes the list so icons appear or vanish at
     * once.
     */
    public void setImagesDisabled(boolean imagesDisabled) {
        this.imagesDisabled = imagesDisabled;
        this.notifyDataSetChanged();
    }

    private Context getContext() {
        return context;
    }

    private boolean isImagesDisabled() {
        return imagesDisabled;
    }

    @Override
    public int getCount() {
        // The row count follows the shared list, so a removal shortens it as soon as the refresh
        // runs.
        return stops.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // getType values must run from 0 to one less than getViewTypeCount, as ListView requires.
        return this.stops.get(position).stopType.getType();
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per stop type constant.
        return CombinedStops.CombineStopType.values().length;
    }

    @Override
    public CombinedStops getItem(int position) {
        return this.stops.get(position);
    }

    /**
     * This only stores the mode; rows show it after the next refresh, such as
     * notifyDataSetChanged.
     */
    public void setViewMode(int mode) {
        this.viewMode = mode;
    }

    /**
     * Like setViewMode, this takes effect only when rows are next drawn.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private static void onBusOptionClick(View v) {
    }

    private static void onNbOptionClick(View v) {
    }

    /**
     * Holds the views found in one freshly inflated row; fields a layout has no view for stay
     * null, such as spiText outside bus rows and subtitleText in tube rows.
     */
    class StopViewHolder {
        ImageView deleteButton;
        TextView locationText, subtitleText, spiText, lastAccessedText;
        View issueMark;
        RelativeLayout mainRow;
        PredicateLayout routesLayout;
        ImageView arrowButton;

        StopViewHolder(View itemView, int type, String src) {
            // type is ignored when src is nb, matching the dispatch order in getView.
            if (!TextUtils.isEmpty(src) && src.equalsIgnoreCase("nb")) {
                deleteButton = itemView.findViewById(R.id.imgDelete);
                locationText = itemView.findViewById(R.id._location);
                subtitleText = itemView.findViewById(R.id.subtitle);
                lastAccessedText = itemView.findViewById(R.id.txtLastAccessedAt);
                routesLayout = itemView.findViewById(R.id.llText);
                mainRow = itemView.findViewById(R.id.main_row);
                arrowButton = itemView.findViewById(R.id.arrow);
                issueMark = itemView.findViewById(R.id.vStopIssueMark);
            } else if (type == CombinedStops.CombineStopType.BUS_STOP.getType()) {
                deleteButton = itemView.findViewById(R.id.imgDelete);
                locationText = itemView.findViewById(R.id._location);
                subtitleText = itemView.findViewById(R.id.subtitle);
                lastAccessedText = itemView.findViewById(R.id.txtLastAccessedAt);
                spiText = itemView.findViewById(R.id._spi);
                routesLayout = itemView.findViewById(R.id.llText);
                mainRow = itemView.findViewById(R.id.main_row);
                arrowButton = itemView.findViewById(R.id.arrow);
            } else {
                deleteButton = itemView.findViewById(R.id.imgDelete);
                locationText = itemView.findViewById(R.id._location);
                lastAccessedText = itemView.findViewById(R.id.txtLastAccessedAt);
                mainRow = itemView.findViewById(R.id.main_row);
                arrowButton = itemView.findViewById(R.id.arrow);
                routesLayout = itemView.findViewById(R.id.llText);
            }
        }
    }
}
