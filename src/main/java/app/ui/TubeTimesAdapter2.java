/*
 * Lists the live arrival events for one TubeLine, one row per EventInfo, in a compact or classic
 * layout chosen once from AppSettings when the adapter is built. Each row shows a grouped platform
 * header, the line icon, the destination, the train's current location with a pulsing indicator,
 * the service status and the arrival time, and gets a spoken description. An options button opens
 * a popup that adds or removes the event's route as a favourite in LocationTable. Taps on the
 * whole row go to the ItemClickListener2 if one is set.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PulsatorLayout;

import java.util.ArrayList;

import app.db.LocationTable;

import com.bumptech.glide.request.RequestOptions;

import app.listeners.ItemClickListener2;

import app.dortenex.AppConfig;
import app.dortenex.AppSettings;
import app.dortenex.ItemViewType;
import app.dortenex.TransitUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class TubeTimesAdapter2 extends RecyclerView.Adapter<TubeTimesAdapter2.TubeTimeViewHolder> {

    private final ArrayList<EventInfo> events;
    private final Context context;
    /**
     * Fixed for the adapter's life; it decides which layout is inflated and whether divider or
     * minutes-suffix handling runs in onBindViewHolder.
     */
    private final boolean useCompactLayout;
    private final TubeLine line;
    private final LocationTable favouritesStore;
    /**
     * Holds only the latest popup: showMenu replaces it and dismissMenu clears it.
     */
    private PopupWindow popupWindow;
    private ItemClickListener2 clickListener;

    public TubeTimesAdapter2(Context context, ArrayList<EventInfo> eventTypes, TubeLine line) {
        this.context = context;
        this.useCompactLayout = AppSettings.isNewAppLayout(context);
        this.line = line;
        this.favouritesStore = new LocationTable();
        this.events = eventTypes;
    }

    private void onMenuActionClicked(boolean isFavourite, final EventInfo eventInfo, View view) {

        // Called from the popup's own item, so this is the popup showMenu just opened; it is
        // closed before storage changes. isFavourite was captured when the menu opened and is not
        // read again here.
        popupWindow.dismiss();

        if (isFavourite) {
            // The delete is keyed on the event name, place, destination and line id, the same four
            // values hasTubeLine checks in showMenu.
            this.favouritesStore.deleteRoute(eventInfo.mEventname, eventInfo.mEventplace, eventInfo.destinationName, this.line.id);

            String toastMsg = context.getString(R.string.remove_my_tube, this.line.name, eventInfo.mEventname, eventInfo.destinationName);
            Toast.makeText(this.context, toastMsg, Toast.LENGTH_LONG).show();
        } else {
            // Stores the line as a LIVE_TIMES_STOP favourite, with empty strings in the unused
            // fields; line.id and the route string each appear twice in the argument list.
            this.favouritesStore.insertRow(this.line.id,
                    this.line.name,
                    "",
                    LocationInfo.mTextToString(line.routes),
                    String.valueOf(this.line.lat),
                    String.valueOf(this.line.lng),
                    "",
                    "",
                    eventInfo.mEventname,
                    eventInfo.mEventplace,
                    this.line.id,
                    LocationInfo.mTextToString(line.routes),
                    this.line.modes,
                    eventInfo.destinationName,
                    line.tid,
                    line.src,
                    line.a,
                    CombinedStops.CombineStopType.LIVE_TIMES_STOP);

            String toastMsg = context.getString(R.string.add_my_tube, this.line.name, eventInfo.mEventname, eventInfo.destinationName);
            Toast.makeText(this.context, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void showMenu(final EventInfo eventInfo, final View view) {

        // Favourite state is read from storage every time the menu opens, so the label reflects
        // any earlier add or remove.
        final boolean isFavourite = this.favouritesStore.hasTubeLine(this.line.id, eventInfo.mEventname, eventInfo.mEventplace, eventInfo.destinationName);

        this.popupWindow = null;

        View popupView = LayoutInflater.from(this.context).inflate(R.layout.layout_menu_tube_times, null);

        TextView txtAddRemove = popupView.findViewById(R.id.txtAddRemoveMyRoutes);
        txtAddRemove.setText(isFavourite ? this.context.getString(R.string.remove_from_mybuses) : this.context.getString(R.string.add_to_mybuses));
        txtAddRemove.setOnClickListener(v -> TubeTimesAdapter2.this.onMenuActionClicked(isFavourite, eventInfo, v));

        // The popup is 250 dp wide, converted to pixels, closes on touches outside it, and opens
        // below the tapped options button.
        this.popupWindow = new PopupWindow(popupView, (int) TransitUtils.dpToPxFloat(this.context, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.showAsDropDown(view);
    }

    /**
     * Dismiss options menu
     */
    public void dismissMenu() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    @Override
    public void onBindViewHolder(final @NonNull TubeTimeViewHolder viewHolder, int position) {
        final EventInfo event = getEvent(position);
        // The header is hidden for an empty platform name and also for the literal text "null" in
        // any letter case.
        if (!TextUtils.isEmpty(event.platformName) && !event.platformName.equalsIgnoreCase("null")) {

            if (position > 0) {
                // The header is hidden when the previous row has the same platform, so each name
                // shows once per group. The match is case-sensitive, and a null platformName is
                // compared safely.
                viewHolder.platformView.setVisibility(TextUtils.equals(this.events.get(position - 1).platformName, event.platformName) ? View.GONE : View.VISIBLE);
            } else {
                viewHolder.platformView.setVisibility(View.VISIBLE);
            }
            viewHolder.platformView.setText(event.platformName);
        } else {
            viewHolder.platformView.setVisibility(View.GONE);
        }
        // show/hide divider
        if (!this.useCompactLayout && (position < getItemCount() - 1)) {
            viewHolder.divider.setVisibility(TextUtils.equals(this.events.get(position + 1).platformName, event.platformName) ? View.VISIBLE : View.GONE);
        } else if (!this.useCompactLayout) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        Glide.with(this.context)
                .load(TransitUtils.getTubeLineData(event.mEventname, AppSettings.isNmEnabled(this.context)).imgResourceId)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(viewHolder.tubeIcon);

        viewHolder.tubeNameView.setText(event.mEventname);

        // The label is fixed English text; a place "X Underground Station" shows as "Destination :
        // X".
        String destinationText = "Destination" + " : " + event.mEventplace.replace(" Underground Station", "");

        viewHolder.destinationView.setText(destinationText);

        // The destination line is hidden when destinationName already contains the place, with "&"
        // turned into "and" for the match, so a place "A & B" matches a destination containing "A
        // and B".
        viewHolder.destinationView.setVisibility(event.destinationName.contains(event.mEventplace.replace("&", "and")) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(event.mEventplace)) {
            viewHolder.placeView.setVisibility(View.VISIBLE);
            viewHolder.placeView.setText(event.mEventplace);
        } else {
            viewHolder.placeView.setVisibility(View.GONE);
        }
        // A non-empty currentLocation shows the text and starts the pulsing animation; otherwise a
        // running animation is stopped before it is hidden, so a recycled row does not keep
        // pulsing.
        if (!TextUtils.isEmpty(event.currentLocation)) {
            viewHolder.locationView.setVisibility(View.VISIBLE);
            viewHolder.locationView.setText(event.currentLocation);
            viewHolder.pulsator.setVisibility(View.VISIBLE);
            viewHolder.pulsator.start();
        } else {
            viewHolder.locationView.setVisibility(View.GONE);
            if (viewHolder.pulsator.isStarted()) {
                viewHolder.pulsator.stop();
            }
            viewHolder.pulsator.setVisibility(View.GONE);
        }
        viewHolder.statusView.setText(event.serviceStatus);
        // Only an exact, case-sensitive "Good Service" gives green; every other status text gives
        // dark orange.
        if (event.serviceStatus.equals("Good Service")) {
            viewHolder.statusView.setTextColor(TransitUtils.getColorCompat(context, R.color.green));
        } else {
            viewHolder.statusView.setTextColor(TransitUtils.getColorCompat(context, R.color.dark_orange));
        }

        String talkBackDesc;

        // Clock mode formats mIsRealTime with AppConfig.defaultMode, and the minutes suffix is
        // hidden only in the compact layout.
        if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("show_clock_arrival", false)) {
            viewHolder.timeView.setText(TransitUtils.formatTimeForStyle(this.context, event.mIsRealTime, AppConfig.defaultMode));
            talkBackDesc = " at " + viewHolder.timeView.getText().toString();

            if (this.useCompactLayout) {
                viewHolder.minsView.setVisibility(View.GONE);
            }
        } else {
            String str = event.mDetailTime;
            if (useCompactLayout) {
                // replaceAll treats the "min" string as a regular expression; in the compact
                // layout "5 min" becomes "5 " and a "due" value hides the suffix, while the
                // classic layout shows mDetailTime unchanged.
                str = str.replaceAll(context.getString(R.string.min), "");
                if (str.equalsIgnoreCase(context.getString(R.string.due))) {
                    viewHolder.minsView.setVisibility(View.GONE);
                } else {
                    viewHolder.minsView.setVisibility(View.VISIBLE);
                }
            }
            viewHolder.timeView.setText(str);
            talkBackDesc = " in " + viewHolder.timeView.getText().toString();
        }
        // The click handler captures this bind's event, and a later bind of the same holder
        // replaces it.
        viewHolder.optionsButton.setOnClickListener(view -> showMenu(event, view));
        final String talkyback = this.context.getString(R.string.my_buses_list_child_talkback, event.mEventname, event.mEventplace, talkBackDesc, this.line.name);

        viewHolder.itemView.setContentDescription(talkyback);
        // The live_status drawable is loaded through Glide on every bind.
        Glide.with(this.context).load(R.drawable.live_status).into(viewHolder.liveIcon);
    }

    @Override
    public @NonNull TubeTimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(this.useCompactLayout ? R.layout.list_item_tube_time_v2 : R.layout.list_item_tube_time, parent, false);
        return new TubeTimeViewHolder(view, viewType);
    }

    private EventInfo getEvent(int position) {
        return this.events.get(position);
    }

    @Override
    public int getItemCount() {
        return this.events.size();
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are just positions, so they change whenever the row order changes.
        return position;
    }

    public void setClickListener(ItemClickListener2 itemClickListener) {

        this.clickListener = itemClickListener;
    }

    class TubeTimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tubeNameView;
        TextView platformView;
        TextView locationView;
        TextView timeView;
        TextView minsView;
        TextView statusView;
        TextView destinationView;
        ImageView tubeIcon;
        ImageView optionsButton;
        ImageView liveIcon;
        TextView placeView;
        View divider;
        PulsatorLayout pulsator;
        NativeAdView adView;

        TubeTimeViewHolder(View view, int viewType) {
            super(view);
            view.setOnClickListener(this);
            // Only the LIST_ITEM view type gets the row views; any other type looks up only
            // adView, and its row fields stay null.
            if (viewType == ItemViewType.LIST_ITEM.getValue()) {
                this.tubeNameView = view.findViewById(R.id.txtTube);
                this.platformView = view.findViewById(R.id.txtTitle);
                this.tubeIcon = view.findViewById(R.id.imgTube);
                this.placeView = view.findViewById(R.id.subtitle);
                this.timeView = view.findViewById(R.id.text);
                this.minsView = view.findViewById(R.id.txtMinsPostFix);
                this.statusView = view.findViewById(R.id.txtServiceStatus);
                this.destinationView = view.findViewById(R.id.txtDestination);
                this.locationView = view.findViewById(R.id.txtCurrentLocation);
                this.liveIcon = view.findViewById(R.id.imgLiveTime);
                this.optionsButton = view.findViewById(R.id.imgOptions);
                this.divider = view.findViewById(R.id.divider);
                this.pulsator = view.findViewById(R.id.pulsator);
            } else {
                this.adView = view.findViewById(R.id.adView);
            }
        }

        @Override
        public void onClick(View v) {
            // Row taps are passed on only when a listener has been set through setClickListener;
            // otherwise the tap does nothing.
            if (TubeTimesAdapter2.this.clickListener != null) {
                TubeTimesAdapter2.this.clickListener.onClick(v);
            }
        }
    }
}
