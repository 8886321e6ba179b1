/*
 * Shows arrival rows for the services at a stop, one row per event: line logo, name, destination,
 * platform header, service status, next arrival and later arrivals. An options popup on each row
 * adds or removes that route in a local saved-routes table. Binding compares each event's platform
 * name with its neighbours' to show a header only on the first row of each platform group. The
 * popup is held in a field so dismissMenu can close it from outside.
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
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PulsatorLayout;

import java.util.ArrayList;

import app.request.GlideOptions;

import app.db.LocationTable;

import app.dortenex.AppSettings;
import app.dortenex.ItemViewType;
import app.dortenex.TransitUtils;
import app.dortenex.AppConfig;
import app.engine.CacheStrategy;
import app.listeners.ItemClickListener2;
import androidx.preference.PreferenceManager;

public class TubeTimesAdapter extends RecyclerView.Adapter<TubeTimesAdapter.TubeTimeHolder> {
    private ItemClickListener2 clickListener;
    private ArrayList<CombinedEventInfo> events;
    private final Context context;
    /**
     * Read once at construction. When true it picks the newer row layout and skips the divider
     * logic in onBindViewHolder.
     */
    private final boolean useNewLayout;
    private final LocationTable tubeStore;
    private final TubeLine tubeLine;
    /**
     * Holds only the most recently shown popup; showMenu replaces it, and toggleMyTube and
     * dismissMenu close it.
     */
    private PopupWindow popupMenu;

    public TubeTimesAdapter(Context context, ArrayList<CombinedEventInfo> list, TubeLine tubeLine) {
        this.context = context;
        this.useNewLayout = AppSettings.isNewAppLayout(context);
        this.tubeStore = new LocationTable();
        this.tubeLine = tubeLine;
        // The events are copied into a new list, so later additions or removals in the caller's
        // list are not seen by the adapter.
        this.events = new ArrayList<>();
        events.addAll(list);
    }

    class TubeTimeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView logo,optionsButton,liveIcon;
        TextView tubeName,timeText,subtitle, minsText, thenText,statusText,destinationText,locationText,titleText;
        View divider;
        PulsatorLayout pulsator;

        /**
         * Views are looked up only for the list item type; for any other type every view field
         * stays null.
         */
        TubeTimeHolder(View itemView,int type) {
            super(itemView);
            itemView.setOnClickListener(this);
            if(type == ItemViewType.LIST_ITEM.getValue()){
                logo = itemView.findViewById(R.id.imgTube);
                optionsButton = itemView.findViewById(R.id.imgOptions);
                liveIcon = itemView.findViewById(R.id.imgLiveTime);
                tubeName = itemView.findViewById(R.id.txtTube);
                subtitle = itemView.findViewById(R.id.subtitle);
                titleText = itemView.findViewById(R.id.txtTitle);
                timeText = itemView.findViewById(R.id.text);
                thenText = itemView.findViewById(R.id.textThen);
                minsText = itemView.findViewById(R.id.txtMinsPostFix);
                statusText = itemView.findViewById(R.id.txtServiceStatus);
                destinationText = itemView.findViewById(R.id.txtDestination);
                locationText = itemView.findViewById(R.id.txtCurrentLocation);
                divider = itemView.findViewById(R.id.divider);
                pulsator = itemView.findViewById(R.id.pulsator);
            }
        }

        @Override
        public void onClick(@NonNull View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    /**
     * isFound is the lookup result taken when the menu was built. A route that was found then is
     * deleted, and one that was missing is inserted; either way the popup closes first and a long
     * toast names the line, event and destination.
     */
    private void toggleMyTube(boolean isFound,CombinedEventInfo info, View v) {
        popupMenu.dismiss();
        String message = "";
        if (isFound) {
            // A row is matched by event name, event place, destination and line id, the same four
            // values hasTubeLine checks in showMenu.
            tubeStore.deleteRoute(info.mEventname, info.mEventplace, info.destinationName, tubeLine.id);
            message = context.getString(R.string.remove_my_tube, tubeLine.name, info.mEventname, info.destinationName);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            // The line id and the converted route list each fill two argument positions. The event
            // supplies name, place and destination, tubeLine supplies the rest, and the row is
            // tagged as a live-times stop.
            tubeStore.insertRow(
                    tubeLine.id,
                    tubeLine.name,
                    "",
                    LocationInfo.mTextToString(tubeLine.routes),               // routes
                    String.valueOf(tubeLine.lat),                                   // lat
                    String.valueOf(tubeLine.lng),                                 // lng
                    "",
                    "",
                    info.mEventname,
                    info.mEventplace,
                    tubeLine.id,
                    LocationInfo.mTextToString(tubeLine.routes),
                    tubeLine.modes,
                    info.destinationName,
                    tubeLine.tid,
                    tubeLine.src,
                    tubeLine.a,
                    CombinedStops.CombineStopType.LIVE_TIMES_STOP
            );
            message = context.getString(R.string.add_my_tube, tubeLine.name, info.mEventname, info.destinationName);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Builds a new popup on each call, 250 dp wide converted to pixels, and drops it below the
     * options button. The menu text and its action both depend on whether the route is already
     * stored.
     */
    private void showMenu(CombinedEventInfo info, View v) {
        boolean isFound = tubeStore.hasTubeLine(tubeLine.id, info.mEventname, info.mEventplace, info.destinationName);
        popupMenu = null;
        int width = (int) TransitUtils.dpToPxFloat(context, 250);
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_menu_tube_times, null);
        TextView menuItem = layout.findViewById(R.id.txtAddRemoveMyRoutes);
        menuItem.setText(isFound ? context.getString(R.string.remove_from_mybuses) : context.getString(R.string.add_to_mybuses));
        // The isFound captured here is used when the item is tapped; the table is not queried
        // again.
        menuItem.setOnClickListener(view -> toggleMyTube(isFound, info, view));

        popupMenu = new PopupWindow(layout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setOutsideTouchable(true);
        popupMenu.showAsDropDown(v);
    }

    /**
     * Does nothing when no popup is held, and clearing the field makes a repeated call do nothing.
     */
    public void dismissMenu(){
        if(popupMenu!=null){
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TubeTimeHolder holder, int position) {
        CombinedEventInfo info = getEvent(position);

        // An empty platform name, or the literal text "null" in any case, counts as absent and
        // hides the header. Otherwise the header shows on row 0 and on any row whose platform
        // differs from the row above: platforms A, A, B give headers on rows 0 and 2.
        if (!TextUtils.isEmpty(info.platformName) && !info.platformName.equalsIgnoreCase("null")) {

            if (position > 0) {
                if (!TextUtils.equals(events.get(position - 1).platformName, info.platformName)) {
                    holder.titleText.setVisibility(View.VISIBLE);
                } else {
                    holder.titleText.setVisibility(View.GONE);
                }
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
            }
            holder.titleText.setText(info.platformName);
        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        // In the older layout the divider is hidden on the last row of a platform group and shown
        // elsewhere, including the final row. For A, A, B the dividers show on rows 0 and 2 and
        // are hidden on row 1.
        if (!useNewLayout) {
            if (position < getItemCount() - 1) {
                if (!TextUtils.equals(events.get(position + 1).platformName, info.platformName)) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }
        // The logo is looked up per row from the event id, skipping Glide's memory cache and using
        // the app's default disk cache strategy.
        Glide.with(context)
                .load(TransitUtils.getTubeLineData(info.mEventid,AppSettings.isNmEnabled(context)).imgResourceId)
                .apply(new GlideOptions().diskCacheStrategy(CacheStrategy.defaultDiskCache).skipMemoryCache(true))
                .into(holder.logo);

        holder.tubeName.setText(info.mEventname);

        // The " Underground Station" suffix is trimmed from the label. The label is hidden when
        // destinationName already contains mEventplace with "&" written as "and".
        String destinationNameText = "Destination : " + info.mEventplace.replace(" Underground Station", "");

        holder.destinationText.setText(destinationNameText);

        holder.destinationText.setVisibility(info.destinationName.contains(info.mEventplace.replace("&", "and")) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(info.mEventplace)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(info.mEventplace);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // The pulsator animates only while a current location is known. Otherwise it is stopped
        // before being hidden, and isStarted keeps stop from being called on one that never
        // started.
        if (!TextUtils.isEmpty(info.currentLocation)) {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(info.currentLocation);
            holder.pulsator.setVisibility(View.VISIBLE);
            holder.pulsator.start();
        } else {
            holder.locationText.setVisibility(View.GONE);
            if (holder.pulsator.isStarted()) {
                holder.pulsator.stop();
            }
            holder.pulsator.setVisibility(View.GONE);
        }


        holder.statusText.setText(info.serviceStatus);
        // Only the exact text "Good Service" turns green; any other status, including a different
        // letter case, turns orange.
        if (info.serviceStatus.equals("Good Service")) {
            holder.statusText.setTextColor(TransitUtils.getColorCompat(context, R.color.green));
        } else {
            holder.statusText.setTextColor(TransitUtils.getColorCompat(context, R.color.dark_orange));
        }
        String timescreenText = "";


        // The "show_clock_arrival" preference, false by default, chooses clock times from
        // mArrIsRealTime or minute text from mArrDetailText. Index 0 is the next arrival, so the
        // chosen list needs at least one entry. timescreenText collects the spoken form.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
            String clockTime = TransitUtils.formatTimeForStyle(context, info.mArrIsRealTime.get(0), AppConfig.defaultMode);
            holder.timeText.setText(clockTime);
            timescreenText = clockTime;
            holder.minsText.setVisibility(View.GONE);
        } else {
            timescreenText = info.mArrDetailText.get(0).replace(context.getString(R.string.min), "");
            holder.timeText.setText(timescreenText);
            // After the minute word is stripped, a value equal to the "due" text, ignoring case,
            // is read as "is due" and the minutes suffix is hidden. Any other value is read as "
            // in N min" with the suffix shown.
            if (!holder.timeText.getText().toString().equalsIgnoreCase(context.getString(R.string.due))) {
                timescreenText = " in " + holder.timeText.getText().toString() + " " + context.getString(R.string.min);
                holder.minsText.setVisibility(View.VISIBLE);
            } else {
                holder.minsText.setVisibility(View.GONE);
                timescreenText = " is " + holder.timeText.getText().toString();
            }
        }


        // Later arrivals from index 1 onward are joined with ", ", with no separator after the
        // last. Four arrivals give "b, c, d" from entries 1 to 3, and a single arrival adds
        // nothing. In clock mode, mArrIsRealTime needs as many entries as mArrDetailText.
        StringBuilder trainsText = new StringBuilder();
        int trainCount = 1;
        for (int i = trainCount; i < info.mArrDetailText.size(); i++) {
            if (i < info.mArrDetailText.size() - 1) {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                    trainsText.append(TransitUtils.formatTimeForStyle(context, info.mArrIsRealTime.get(i), AppConfig.defaultMode)).append(", ");
                } else {
                    trainsText.append(info.mArrDetailText.get(i).replace(context.getString(R.string.min), "").trim()).append(", ");
                }
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                    trainsText.append(TransitUtils.formatTimeForStyle(context, info.mArrIsRealTime.get(i), AppConfig.defaultMode));
                } else {
                    trainsText.append(info.mArrDetailText.get(i).replace(context.getString(R.string.min), "").trim());
                }
            }
        }

        // A non-empty list gets the "then" text in front. In minute mode the minute word is also
        // added once at the end, because each entry had it stripped. The same text is added to the
        // spoken description.
        if (!TextUtils.isEmpty(trainsText.toString())) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                trainsText.insert(0, context.getString(R.string.then) + " ");
            } else {
                trainsText = new StringBuilder(context.getString(R.string.then) + " " + trainsText + " " + context.getString(R.string.min));
            }
            timescreenText += " " + trainsText;
        }
        // Set on every bind, so a recycled row with no later arrivals shows empty text.
        holder.thenText.setText(trainsText.toString());
        // A TextView with marquee ellipsizing scrolls only while selected.
        holder.thenText.setSelected(true);
        // Each bind captures this row's event, replacing the listener left by an earlier bind of
        // the recycled holder.
        holder.optionsButton.setOnClickListener(v -> showMenu(info, v));

        Glide.with(context)
                .load(R.drawable.live_status)
                .into(holder.liveIcon);

        // Screen readers hear the event name, place, spoken arrival text and line name in one
        // description.
        String talkBackText = context.getString(R.string.my_buses_list_child_talkback, info.mEventname, info.mEventplace, timescreenText, tubeLine.name);
        holder.itemView.setContentDescription(talkBackText);
    }

    @NonNull
    @Override
    public TubeTimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are passed to the holder with the same viewType, which decides whether
        // views are looked up.
        int layoutId = useNewLayout ? R.layout.list_item_combine_tube_times_v2 : R.layout.list_item_combine_tube_times;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TubeTimeHolder(view, viewType);
    }

    private CombinedEventInfo getEvent(int index) {
        return events.get(index);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * The id equals the position, so ids shift when events are inserted or removed; RecyclerView
     * uses them only when stable ids are enabled.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setClickListener(ItemClickListener2 clickListener) {
        this.clickListener = clickListener;
    }
}
