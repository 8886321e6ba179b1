/*
 * Binds an expandable list where each group is a saved stop or line from `routes`, and its
 * children are the live arrival entries stored under that same `MyRoutes` key in
 * `childrenByRoute`; the caller must keep the list and the map in step. Every `getGroupView` and
 * `getChildView` call inflates a fresh row. It chooses a bus or tube layout from the group's type,
 * and an old or v2 variant from a setting read once in the constructor. Menu choices and deletes
 * write through the `LocationTable`. Reordering swaps the list in place, saves through
 * `replaceAll`, then redraws. Expand and detail clicks and child removals are passed to the
 * `GroupActionListener` and the `BusActionHandler`, which own the list state outside the adapter.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PulsatorLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.dortenex.AppConfig;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;
import app.db.LocationTable;
import app.engine.CacheStrategy;
import app.listeners.BusActionHandler;
import androidx.preference.PreferenceManager;
import app.request.GlideOptions;
import app.transit.StopPageUrls;

public class MyRoutesAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final BusActionHandler eventHandler;
    /**
     * Group order as shown; a group's index is also its id. The list passed to the constructor is
     * stored as is, so `moveGroupUp` and `moveGroupDown` reorder the caller's list in place.
     */
    private final ArrayList<MyRoutes> routes;
    /**
     * Children per group, looked up with the `MyRoutes` object taken from `routes`, so lookups
     * depend on that type's `equals`/`hashCode`. `getChildrenCount` treats a missing entry as zero
     * children; `getChild` assumes an entry exists.
     */
    private final HashMap<MyRoutes, ArrayList<CombinedEventInfo>> childrenByRoute;
    private final GroupActionListener listener;
    /**
     * Created by the adapter itself. It answers the "already saved?" checks for the menus, takes
     * inserts and deletes from them, and receives the full order on every move.
     */
    private final LocationTable routesStore;
    /**
     * Read once here, so changing the layout setting later has no effect on this adapter until a
     * new one is built.
     */
    private final boolean newLayout;
    /**
     * When true, children show a delete button and groups show reorder arrows; set through
     * `setEditMode`, which redraws every row.
     */
    private boolean editMode = false;
    /**
     * The last menu shown, kept so the add/remove handlers can close it after acting; each menu
     * open replaces it.
     */
    private PopupWindow popup;

    /**
     * Callbacks that receive a group position; the adapter does not expand, collapse or open
     * details itself but leaves that to the implementer.
     */
    public interface GroupActionListener {
        void onIndicatorClicked(int groupPosition);

        void onDetailClicked(int groupPosition);
    }

    public MyRoutesAdapter(Context context,
                           BusActionHandler handler,
                           ArrayList<MyRoutes> routes,
                           HashMap<MyRoutes, ArrayList<CombinedEventInfo>> children,
                           GroupActionListener listener) {
        // Nothing is copied: the adapter works on the caller's list and map directly.
        this.context = context;
        this.routes = routes;
        this.childrenByRoute = children;
        this.eventHandler = handler;
        this.routesStore = new LocationTable();
        this.listener = listener;
        this.newLayout = AppSettings.isNewAppLayout(context);
    }

    @Override
    public CombinedEventInfo getChild(int groupPosition, int childPosition) {
        // Fetches the group's key from `routes`, then the child list from the map, so a group with
        // no map entry fails here even though `getChildrenCount` reports 0.
        return childrenByRoute.get(routes.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions double as ids; with `hasStableIds` returning false, the list does not rely on
        // them surviving a reorder.
        return childPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CombinedEventInfo child = getChild(groupPosition, childPosition);
        View row;
        TextView txtLocation, subtitle, txtTime, txtMinVal, txtTime1, disruptionTxt, txtRelibilty, txtTitle, txtCurrentLocation, txtDestination, txtTube, txtServiceStatus;
        ImageView imgBack, imgLiveTime, imgOptions, imgWheelChair, imgDelete;
        AppCompatImageView imgTube, liveTime;
        PulsatorLayout pulsatorLayout;
        View cvTitle;
        LinearLayout llTiming, llCurrentLocation, llReliability;
        View divider;

        // The group type alone decides the layout and which set of views is looked up below.
        if (getGroup(groupPosition).isMyBus()) {
            row = LayoutInflater.from(context).inflate(this.newLayout ? R.layout.list_item_your_buses_child_v2 : R.layout.list_item_your_buses_child, null);
            txtLocation = row.findViewById(R.id._location);
            subtitle = row.findViewById(R.id.subtitle);
            txtTime = row.findViewById(R.id.text);
            txtTime1 = row.findViewById(R.id.textThen);
            txtMinVal = row.findViewById(R.id.txtMinsPostFix);
            imgDelete = row.findViewById(R.id.imgDelete);
            imgBack = row.findViewById(R.id.spArrow);
            imgLiveTime = row.findViewById(R.id.imgLiveTime);
            imgOptions = row.findViewById(R.id.imgOptions);
            imgWheelChair = row.findViewById(R.id.imgWheelChairAccess);

            disruptionTxt = row.findViewById(R.id.txtServiceDisruption);


            txtRelibilty = row.findViewById(R.id.txtReliability);
            llReliability = row.findViewById(R.id.llReliability);

            // `INVISIBLE` rather than `GONE` keeps the icon's space, so text alignment stays the
            // same whether or not the marker shows.
            imgWheelChair.setVisibility(child.isReliabilityH() ? View.VISIBLE : View.INVISIBLE);
            // The disruption line appears if any one of the three flags is set; its text comes
            // from the child itself.
            if (!child.serviceDiversion && !child.busStopDisruption && !child.serviceDisruption) {
                disruptionTxt.setVisibility(View.GONE);
            } else {
                disruptionTxt.setVisibility(View.VISIBLE);
                String msg = child.getMBTServiceMsg(context);
                disruptionTxt.setText(msg);
            }

            // The null check allows for a layout variant that has no options button.
            if (imgOptions != null) {
                imgOptions.setOnClickListener(v -> showBusMenu(groupPosition, child, v));
            }

            // Reliability text is only considered for `isMbt` groups, and it is shown only when
            // the status text is non-empty; every other case hides the whole block.
            if (getGroup(groupPosition).isMbt()) {
                String p = TransitUtils.getBusStatusText(context, child.reliability);
                if (!TextUtils.isEmpty(p)) {
                    txtRelibilty.setText(p);
                    llReliability.setVisibility(View.VISIBLE);
                } else {
                    llReliability.setVisibility(View.GONE);
                }
            } else {
                llReliability.setVisibility(View.GONE);
            }

            txtLocation.setText(child.mEventname);
            subtitle.setText(child.mEventplace);

            // Collects the spoken arrival phrase for the row's content description; it stays empty
            // when there are no arrivals, which selects the no-route description further down.
            String data = "";

            // The `show_clock_arrival` preference switches between clock times from
            // `mArrIsRealTime` and minute countdowns from `mArrDetailText`. The first entry fills
            // the main time field.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                if (child.mArrIsRealTime.size() > 0) {
                    String str = TransitUtils.formatTimeForStyle(context, child.mArrIsRealTime.get(0), AppConfig.defaultMode);
                    txtTime.setText(str);
                    data = str;

                    imgLiveTime.setVisibility(child.isLiveTime ? View.VISIBLE : View.GONE);
                } else {

                    // In clock mode with no times, the subtitle is replaced only once the group
                    // reports it has loaded; before that the row keeps its layout defaults.
                    if (getGroup(groupPosition).isMyBusesLoaded) {
                        txtTime.setText("");
                        imgLiveTime.setVisibility(View.GONE);
                        subtitle.setText(getGroup(groupPosition).isTfL() ? context.getString(R.string.my_bus_no_route, child.mEventname) : context.getString(R.string.no_times_available_nb));
                    }
                }
                txtMinVal.setVisibility(View.GONE);
            } else {
                if (child.mArrDetailText.size() > 0) {
                    // `mins` is removed before `min`, so "5 mins" becomes "5 " instead of "5 s".
                    txtTime.setText(child.mArrDetailText.get(0).replace("mins", "").replace("min", ""));
                    // A first entry equal to the due string yields " is " plus that text and hides
                    // the minutes suffix. For example, "5 mins" yields " in 5  min" and shows the
                    // suffix.
                    if (txtTime.getText().toString().equalsIgnoreCase(context.getString(R.string.due))) {
                        data = " is " + txtTime.getText().toString();
                        txtMinVal.setVisibility(View.GONE);
                    } else {
                        data = " in " + txtTime.getText().toString() + " " + context.getString(R.string.min);
                        txtMinVal.setVisibility(View.VISIBLE);
                    }
                    imgLiveTime.setVisibility(child.isLiveTime ? View.VISIBLE : View.GONE);

                } else {

                    // No arrivals in countdown mode: the time fields are cleared and the subtitle
                    // explains that nothing is due.
                    txtTime.setText("");
                    imgLiveTime.setVisibility(View.GONE);
                    txtMinVal.setVisibility(View.GONE);
                    subtitle.setText(getGroup(groupPosition).isTfL() ? context.getString(R.string.my_bus_no_route, child.mEventname) : context.getString(R.string.no_times_available_nb));

                }
            }


            // Builds the "then" list from every entry after the first, with a comma after each
            // except the last. For example, countdown entries ["2 mins","7 mins","12 min"] give
            // "7, 12". In clock mode the loop is still bounded by `mArrDetailText` but reads
            // `mArrIsRealTime`, so that list must be at least as long.
            StringBuilder str = new StringBuilder();
            for (int i = 1; i < child.mArrDetailText.size(); i++) {
                if (i < child.mArrDetailText.size() - 1) {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                        str.append(TransitUtils.formatTimeForStyle(context, child.mArrIsRealTime.get(i), AppConfig.defaultMode));
                        str.append(", ");
                    } else {
                        str.append(child.mArrDetailText.get(i).replace(" mins", "").replace(" min", ""));
                        str.append(", ");
                    }
                } else {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                        str.append(TransitUtils.formatTimeForStyle(context, child.mArrIsRealTime.get(i), AppConfig.defaultMode));

                    } else {
                        str.append(child.mArrDetailText.get(i).replace(" mins", "").replace(" min", ""));
                    }
                }
            }


            // Clock mode only prefixes the "then" string. Countdown mode also appends the minute
            // string once at the end, e.g. "<then> 7, 12 <min>". Either form is added to the
            // spoken phrase.
            if (!TextUtils.isEmpty(str.toString())) {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                    String then = context.getString(R.string.then);
                    str.insert(0, then + " ");
                } else {
                    str = new StringBuilder(context.getString(R.string.then) + " " + str + " " + context.getString(R.string.min));
                }
                data = data + " " + str;
            }
            // Set even when empty, so the second time field is cleared whenever there are no later
            // arrivals.
            txtTime1.setText(str.toString());

            // This overrides the live-icon visibility set above. For `isMbt` groups the icon is
            // hidden when `hasNoBusStatus` is false (a status is present); otherwise it shows if
            // the child is live. The animated live drawable is loaded through Glide.
            if (getGroup(groupPosition).isMbt()) {
                if (!TransitUtils.hasNoBusStatus(context, child.reliability)) {
                    imgLiveTime.setVisibility(View.INVISIBLE);
                } else {
                    imgLiveTime.setVisibility(child.isLiveTime ? View.VISIBLE : View.INVISIBLE);
                    Glide.with(context).load(R.drawable.live_status).into(imgLiveTime);
                }
            } else {
                imgLiveTime.setVisibility(child.isLiveTime ? View.VISIBLE : View.INVISIBLE);
                Glide.with(context).load(R.drawable.live_status).into(imgLiveTime);
            }

            // The arrow shows only for groups that are `isTfL` or `isNbAPI` and none of `isTAPI`,
            // `isSPNY` or `isMbt`.
            if (imgBack != null) {
                imgBack.setVisibility(!getGroup(groupPosition).isTAPI()
                        && !getGroup(groupPosition).isSPNY()
                        && !getGroup(groupPosition).isMbt()
                        && (getGroup(groupPosition).isTfL()
                        || getGroup(groupPosition).isNbAPI()) ? View.VISIBLE : View.GONE);
            }

            // With an arrival phrase, the description names event, place, phrase and stop name;
            // without one, it falls back to the no-route message.
            row.setContentDescription(!TextUtils.isEmpty(data) ?
                    context.getString(R.string.my_buses_list_child_talkback,
                            child.mEventname,
                            child.mEventplace,
                            data,
                            getGroup(groupPosition).mLocation_name)
                    : context.getString(R.string.my_bus_no_route, child.mEventname));
        } else {
            // Tube or line child: the same arrival logic as the bus branch, plus platform
            // grouping, destination, current location and service status.
            row = LayoutInflater.from(context).inflate(this.newLayout ? R.layout.list_item_my_tube_v2 : R.layout.list_item_my_tube, null);
            llTiming = row.findViewById(R.id.llTiming);
            llCurrentLocation = row.findViewById(R.id.llCurrentLocation);
            imgTube = row.findViewById(R.id.imgTube);
            liveTime = row.findViewById(R.id.imgLiveTime);
            txtTube = row.findViewById(R.id.txtTube);
            subtitle = row.findViewById(R.id.subtitle);
            txtTitle = row.findViewById(R.id.txtTitle);
            cvTitle = row.findViewById(R.id.cvTitle);
            txtTime = row.findViewById(R.id.text);
            txtCurrentLocation = row.findViewById(R.id.txtCurrentLocation);

            txtTime1 = row.findViewById(R.id.textThen);
            txtMinVal = row.findViewById(R.id.txtMinsPostFix);
            txtServiceStatus = row.findViewById(R.id.txtServiceStatus);
            txtDestination = row.findViewById(R.id.txtDestination);
            divider = row.findViewById(R.id.divider);
            pulsatorLayout = row.findViewById(R.id.pulsator);
            imgDelete = row.findViewById(R.id.imgDelete);
            imgOptions = row.findViewById(R.id.imgOptions);
            // The old layout has no title card, so the title text itself is shown or hidden
            if (!newLayout)
                cvTitle = txtTitle;

            // The platform header shows only when this child's platform differs from the previous
            // child's. Children must therefore arrive sorted by platform for the grouping to read
            // correctly. The first child keeps the layout's default.
            if (childPosition > 0) {
                cvTitle.setVisibility(!TextUtils.equals(getChild(groupPosition, childPosition - 1).platformName, child.platformName) ? View.VISIBLE : View.GONE);
            }

            // The null check allows for a layout variant that has no options button.
            if (imgOptions != null) {
                imgOptions.setOnClickListener(v -> showTubeMenu(groupPosition, child, v));
            }

            if (divider != null) {
                // The divider shows only between consecutive children on the same platform; the
                // last child keeps the layout's default.
                if (childPosition < getChildrenCount(groupPosition) - 1) {
                    divider.setVisibility(TextUtils.equals(getChild(groupPosition, childPosition + 1).platformName, child.platformName) ? View.VISIBLE : View.GONE);
                }
            }


            txtTitle.setText(child.platformName);

            // The line icon is loaded with both disk and memory caching turned off for this
            // request.
            Glide.with(context).load(TransitUtils.getTubeLineData(child.mEventname, AppSettings.isNmEnabled(context)).imgResourceId).apply(new GlideOptions().diskCacheStrategy(CacheStrategy.NONE).skipMemoryCache(true)).into(imgTube);
            txtTube.setText(child.mEventname);
            // The station suffix is stripped from the displayed text. The line is hidden when
            // `destinationName` already contains the place with "&" written as "and"; e.g. place
            // "A & B" with destination "A and B Station" hides it.
            txtDestination.setText("Destination : " + child.mEventplace.replace(" Underground Station", ""));
            txtDestination.setVisibility(child.destinationName.contains(child.mEventplace.replace("&", "and")) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(child.mEventplace)) {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(child.mEventplace);
            } else {
                subtitle.setVisibility(View.GONE);
            }
            // A fixed fallback text is used when the child has no current location.
            txtCurrentLocation.setText(!TextUtils.isEmpty(child.currentLocation) ? child.currentLocation : "Current status is not available");
            txtServiceStatus.setText(child.serviceStatus);
            // Only an exact "Good Service" match is green; any other status text, including
            // different casing, is orange.
            if (child.serviceStatus.equals("Good Service")) {
                txtServiceStatus.setTextColor(TransitUtils.getColorCompat(context, R.color.green));
            } else {
                txtServiceStatus.setTextColor(TransitUtils.getColorCompat(context, R.color.dark_orange));
            }
            String data = "";
            if (child.mArrDetailText.size() > 0) {
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {

                    String str1 = TransitUtils.formatTimeForStyle(context, child.mArrIsRealTime.get(0), AppConfig.defaultMode);
                    txtTime.setText(str1);
                    data = str1;
                    txtMinVal.setVisibility(View.GONE);

                } else {

                    // Unlike the bus branch, only the localized minute string is stripped here,
                    // and `trim` is used on the later entries.
                    txtTime.setText(child.mArrDetailText.get(0).replace(context.getString(R.string.min), ""));
                    if (txtTime.getText().toString().equalsIgnoreCase(context.getString(R.string.due))) {
                        data = " is " + txtTime.getText().toString();
                        txtMinVal.setVisibility(View.GONE);
                    } else {
                        data = " in " + txtTime.getText().toString() + " " + context.getString(R.string.min);
                        txtMinVal.setVisibility(View.VISIBLE);
                    }
                }
                StringBuilder str = new StringBuilder();
                for (int i = 1; i < child.mArrDetailText.size(); i++) {
                    if (i < child.mArrDetailText.size() - 1) {
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                            str.append(TransitUtils.formatTimeForStyle(context, child.mArrIsRealTime.get(i), AppConfig.defaultMode));
                            str.append(", ");
                        } else {
                            str.append(child.mArrDetailText.get(i).replace(context.getString(R.string.min), "").trim());
                            str.append(", ");
                        }
                    } else {
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                            str.append(TransitUtils.formatTimeForStyle(context, child.mArrIsRealTime.get(i), AppConfig.defaultMode));

                        } else {
                            str.append(child.mArrDetailText.get(i).replace(context.getString(R.string.min), "").trim());
                        }
                    }
                }


                if (!TextUtils.isEmpty(str.toString())) {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                        String then = context.getString(R.string.then);
                        str.insert(0, then + " ");
                    } else {
                        str = new StringBuilder(context.getString(R.string.then) + " " + str + " " + context.getString(R.string.min));
                    }
                    data = data + " " + str;

                }
                txtTime1.setText(str.toString());
                // Selecting the view lets a marquee-style `TextView` scroll its text when it is
                // too long to fit.
                txtTime1.setSelected(true);
            } else {
                data = context.getString(R.string.no_tube_due, child.mEventname);
                txtTitle.setText(R.string.not_available);
                txtDestination.setVisibility(View.VISIBLE);
                txtDestination.setText(context.getString(R.string.no_tube_due, child.mEventname));
                llTiming.setVisibility(View.GONE);
                llCurrentLocation.setVisibility(View.GONE);
            }
            Glide.with(context).load(R.drawable.live_status).into(liveTime);
            row.setContentDescription(context.getString(R.string.my_buses_list_child_talkback, child.mEventname,
                    child.mEventplace, data, getGroup(groupPosition).mLocation_name));
            // The pulse animation is started on every bind, because each call produces a new row.
            pulsatorLayout.start();
        }
        // Applies to both branches. The delete handler captures this child and position, so the
        // group and child lists must not change before the tap.
        if (editMode) {
            imgDelete.setVisibility(View.VISIBLE);
            imgDelete.setOnClickListener(v -> deleteChild(groupPosition, child, childPosition, v));
        } else {
            imgDelete.setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no map entry counts as empty rather than failing.
        ArrayList<CombinedEventInfo> r = childrenByRoute.get(routes.get(groupPosition));

        if (r == null) {
            return 0;
        }
        return r.size();
    }

    @Override
    public MyRoutes getGroup(int groupPosition) {
        return routes.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return routes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View row;
        MyRoutes route = getGroup(groupPosition);
        // Bus headers show a subtitle and SPI text; other groups show a mode icon in the same view
        // id.
        if (route.isMyBus()) {
            row = LayoutInflater.from(context).inflate(newLayout ? R.layout.list_item_my_routes_header_v2 : R.layout.list_item_my_routes_header, null);

            TextView txtSubtitle = row.findViewById(R.id.txt_loc_subtitle);
            TextView txtSPI = row.findViewById(R.id._location_spi);
            txtSubtitle.setText(route.mSubtitle);
            txtSPI.setText(TransitUtils.getSpiText(route.toLocationInfo()));
        } else {
            row = LayoutInflater.from(context).inflate(this.newLayout ? R.layout.list_item_group_my_tube_v2 : R.layout.list_item_group_my_tube, null);

            ImageView img = row.findViewById(R.id._location_spi);
            img.setImageResource(TransitUtils.getModeIcon(route.mLocation_name, AppSettings.isNmEnabled(context)));
        }

        TextView txtTitle = row.findViewById(R.id.txt_loc_title);
        TextView txtMsgs = row.findViewById(R.id.txt_serviceMessage);
        TextView txtNoBuses = row.findViewById(R.id.txtNoBusesAvailable);
        TextView txtFullRoutes = row.findViewById(R.id.txtMoreInfo);
        LinearLayout llNoBuses = row.findViewById(R.id.llNoBuses);
        ImageView imgUp = row.findViewById(R.id.imgUp);
        ImageView imgDown = row.findViewById(R.id.imgDown);
        ImageView imgIndicator = row.findViewById(R.id.imgIndicator);
        LinearLayout llDis = row.findViewById(R.id.llDis);
        RelativeLayout layout_detail_text = row.findViewById(R.id.layout_detail_text);
        LinearLayout llDisMsgs = row.findViewById(R.id.llDisMsgs);
        ProgressBar progressBar = row.findViewById(R.id.progressbar);

        txtTitle.setText(TransitUtils.getLocationDisplayName(route.toLocationInfo()));

        if (!TextUtils.isEmpty(route.mInfoMessages) && isExpanded) {
            txtMsgs.setVisibility(View.VISIBLE);
            txtMsgs.setText(route.mInfoMessages);
        } else {
            txtMsgs.setVisibility(View.GONE);
        }


        // The detail area and the expand indicator only forward to the listener; the disruption
        // bar toggles a flag on the model itself.
        layout_detail_text.setOnClickListener(v -> onDetailClicked(groupPosition, v));
        llDis.setOnClickListener(v -> toggleMessageExpanded(route, v));
        // Final rule for the messages: with messages present, a collapsed state shows the single
        // marquee line, and an expanded state hides it and lists one row per disruption. The icon
        // is info for type "Information" (any case) and the other icon otherwise. No messages
        // hides both.
        if (!TextUtils.isEmpty(route.mInfoMessages)) {
            if (route.isMessageExpanded) {
                txtMsgs.setVisibility(View.GONE);
                llDisMsgs.setVisibility(View.VISIBLE);
                llDisMsgs.removeAllViews();
                for (int j = 0; j < route.arrDisMsgs.size(); j++) {
                    DisruptionV2 dis = route.arrDisMsgs.get(j);
                    View vi = LayoutInflater.from(context).inflate(R.layout.item_dis_msg, null);
                    TextView txtDisMsg = vi.findViewById(R.id.txtDisMsg);
                    txtDisMsg.setText(TransitUtils.getCrowdingPrefix(dis) + dis.description);
                    ImageView imageView = vi.findViewById(R.id.imgDis);
                    if (dis.type.equalsIgnoreCase("Information")) {
                        imageView.setImageResource(R.drawable.ic_info);
                    } else {
                        imageView.setImageResource(R.drawable.ic_mike);
                    }
                    llDisMsgs.addView(vi);
                }
            } else {
                txtMsgs.setVisibility(View.VISIBLE);
                llDisMsgs.removeAllViews();
                llDisMsgs.setVisibility(View.GONE);
            }
            txtMsgs.setText(route.mInfoMessages);
            // Single line plus focus and selection lets the marquee scroll long message text.
            txtMsgs.setSingleLine(true);
            txtMsgs.requestFocus();
            txtMsgs.setSelected(true);

        } else {
            txtMsgs.setVisibility(View.GONE);
        }


        imgUp.setOnClickListener(v -> moveGroupUp(groupPosition, v));
        imgDown.setOnClickListener(v -> moveGroupDown(groupPosition, v));

        // In edit mode, up is hidden on the first group and down on the last, and both are hidden
        // when there is one group. This keeps `moveGroupUp`/`moveGroupDown` from swapping past
        // either end of the list.
        if (editMode) {
            if (routes.size() == 1) {
                imgDown.setVisibility(View.INVISIBLE);
                imgUp.setVisibility(View.INVISIBLE);
            }
            if (groupPosition == 0)
                imgUp.setVisibility(View.INVISIBLE);
            if (groupPosition == routes.size() - 1)
                imgDown.setVisibility(View.INVISIBLE);
        } else {
            imgUp.setVisibility(View.INVISIBLE);
            imgDown.setVisibility(View.INVISIBLE);

        }

        // Despite its name, this flag means "loaded with zero children" and is what shows the
        // no-arrivals panel.
        boolean hasChildren = false;

        if (route.isMyBusesLoaded && getChildrenCount(groupPosition) == 0) {
            hasChildren = true;
        }

        // The spinner shows only while the group is expanded and still loading.
        progressBar.setVisibility(!route.isMyBusesLoaded && isExpanded ? View.VISIBLE : View.GONE);
        imgIndicator.setImageResource(isExpanded ? R.drawable.img_up : R.drawable.img_down);
        if (hasChildren) {
            String txt = "";

            // Lists every stored route for this stop, e.g. "12 to X, 15 to Y, ", then drops the
            // trailing ", " to give "12 to X, 15 to Y".
            for (MyRoutes myRoute : routesStore.getRoutesByLocation(route.mLocation_id, route.mNapTanId)) {
                txt = txt.concat(myRoute.mEventName + " to " + myRoute.destinationName + ", ");
            }

            if (txt.length() > 2) {
                txt = txt.substring(0, txt.length() - 2);
            }

            // Non-bus groups get the no-tube text with the route list. Buses that are not `isTfL`
            // get a generic message. `isTfL` buses get the route list and the "more info" link.
            if (!route.isMyBus()) {
                txtNoBuses.setText(String.format(context.getString(R.string.no_my_tube_due), txt));
                txtFullRoutes.setVisibility(View.GONE);
            } else if (!route.isTfL()) {
                txtNoBuses.setText(R.string.no_times_available_nb);
                txtFullRoutes.setVisibility(View.GONE);
            } else {
                txtNoBuses.setText(context.getString(R.string.my_buses_no_routes, txt));
                txtFullRoutes.setVisibility(View.VISIBLE);
            }
        }

        llNoBuses.setVisibility(hasChildren && isExpanded ? View.VISIBLE : View.GONE);
        // Always attached, but `openRouteInBrowser` only acts for `isTfL` bus groups.
        llNoBuses.setOnClickListener(v -> openRouteInBrowser(route, v));
        imgIndicator.setOnClickListener(v -> onIndicatorClicked(groupPosition, v));

        // The SPI is spoken only when the route has one; otherwise a description without it is
        // used.
        row.setContentDescription(!TextUtils.isEmpty(route.mSPI) ? context.getString(R.string.my_buses_section_talkback, route.mLocation_name, route.mSPI, route.mSubtitle)
                : context.getString(R.string.my_buses_section_no_spi_talkback, route.mLocation_name, route.mSubtitle));
        return row;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions that change on reorder, so the list must not treat them as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Whether the route is saved is checked once, when the menu opens, and that answer decides
     * both the label and the action taken on tap. The reminder and journey items are hidden, so
     * only add/remove is offered. A transparent background with outside touch enabled lets a tap
     * outside close the popup.
     */
    private void showBusMenu(int groupPosition, final CombinedEventInfo child, final View v) {
        final MyRoutes route = getGroup(groupPosition);
        final LocationInfo location = route.toLocationInfo();
        final boolean isExist = routesStore.hasLocation(child.mEventname, location.mLocation_id);
        popup = null;
        View menuView = LayoutInflater.from(context).inflate(R.layout.layout_menu_my_routes, null);
        TextView txtAddRemove = menuView.findViewById(R.id.txtAddRemoveMyRoutes);
        txtAddRemove.setText(isExist ? context.getString(R.string.remove_from_mybuses) : context.getString(R.string.add_to_mybuses));
        txtAddRemove.setOnClickListener(vv -> addOrRemoveBus(isExist, child, location, vv));

        TextView txtAddReminder = menuView.findViewById(R.id.txtAddReminder);
        menuView.findViewById(R.id.divider2).setVisibility(View.GONE);
        txtAddReminder.setVisibility(View.GONE);

        TextView txtViewJourney = menuView.findViewById(R.id.txtViewJourney);
        View divider = menuView.findViewById(R.id.divider);

        txtViewJourney.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        // 250dp is converted to pixels for the popup width; the height wraps its content.
        popup = new PopupWindow(menuView, (int) TransitUtils.dpToPxFloat(context, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(v);
    }

    /**
     * Deletes by event name, location id and NaPTAN id, or inserts a bus-stop row. The four
     * tube-only fields are blank and the type is `BUS_STOP`. Only a toast follows; the visible
     * list is not refreshed here.
     */
    private void addOrRemoveBus(boolean isExist, final CombinedEventInfo child, final LocationInfo location, View v) {
        if (popup != null)
            popup.dismiss();
        if (isExist) {

            routesStore.deleteByLocation(child.mEventname, location.mLocation_id, location.mNapTanId);
            String msg = context.getString(R.string.remove_my_bus, child.mEventname);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            routesStore.insertRow(location.mLocation_id,
                    location.mLocation_name,
                    location.mSubtitle,
                    LocationInfo.mTextToString(location.mText),
                    location.mLatitude,
                    location.mLongitude,
                    location.mSPI,
                    location.mHeading,
                    child.mEventname,
                    child.mEventplace,
                    location.mNapTanId,
                    "",
                    "",
                    "",
                    "",
                    location.src,
                    location.a,
                    CombinedStops.CombineStopType.BUS_STOP);
            String msg = context.getString(R.string.added_to_my_buses, child.mEventname);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Tube rows are keyed by event name, place, destination and line id. New rows store the line's
     * routes, modes and tid and are typed `LIVE_TIMES_STOP`.
     */
    private void addOrRemoveTube(boolean isExist, CombinedEventInfo child, final TubeLine tubeLine, View v) {
        popup.dismiss();
        if (isExist) {
            routesStore.deleteRoute(child.mEventname, child.mEventplace, child.destinationName, tubeLine.id);
            String msg = context.getString(R.string.remove_my_tube, tubeLine.name, child.mEventname, child.destinationName);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } else {
            routesStore.insertRow(tubeLine.id, tubeLine.name, "", LocationInfo.mTextToString(tubeLine.routes),
                    String.valueOf(tubeLine.lat), String.valueOf(tubeLine.lng),
                    "", "", child.mEventname, child.mEventplace, tubeLine.id, LocationInfo.mTextToString(tubeLine.routes),
                    tubeLine.modes, child.destinationName, tubeLine.tid, tubeLine.src, tubeLine.a, CombinedStops.CombineStopType.LIVE_TIMES_STOP);
            String msg = context.getString(R.string.add_my_tube, tubeLine.name, child.mEventname, child.destinationName);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same flow as the bus menu, but the saved check uses the line id together with the child's
     * name, place and destination. The menu layout has only the add/remove entry wired here.
     */
    private void showTubeMenu(int groupPosition, final CombinedEventInfo child, final View v) {
        final MyRoutes route = getGroup(groupPosition);
        final TubeLine tubeLine = route.toTubeLine();
        final boolean isExist = routesStore.hasTubeLine(tubeLine.id, child.mEventname, child.mEventplace, child.destinationName);
        popup = null;
        View menuView = LayoutInflater.from(context).inflate(R.layout.layout_menu_tube_times, null);

        TextView txtAddRemove = menuView.findViewById(R.id.txtAddRemoveMyRoutes);
        txtAddRemove.setText(isExist ? context.getString(R.string.remove_from_mybuses) : context.getString(R.string.add_to_mybuses));
        txtAddRemove.setOnClickListener(vv -> addOrRemoveTube(isExist, child, tubeLine, vv));

        popup = new PopupWindow(menuView, (int) TransitUtils.dpToPxFloat(context, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(v);
    }

    /**
     * Removes the stored row for a bus or tube-line group, then tells the handler so the caller
     * can drop the child from its lists. Any other group type skips storage and only notifies. A
     * failure in either step shows a toast instead of propagating.
     */
    private void deleteChild(int groupPosition, final CombinedEventInfo data, final int childPosition, final View v) {
        try {
            if (getGroup(groupPosition).isMyBus()) {

                routesStore.deleteByLocation(data.mEventname, getGroup(groupPosition).mLocation_id, getGroup(groupPosition).mNapTanId);

            } else if (getGroup(groupPosition).isTubeLine()) {
                routesStore.deleteRoute(data.mEventname, data.mEventplace, data.destinationName, getGroup(groupPosition).toTubeLine().id);
            }
            eventHandler.onEventRemoved(false, groupPosition, childPosition);

        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong please try again!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * The flag lives on the model, so it stays in place across redraws; `notifyDataSetChanged`
     * rebuilds every header.
     */
    private void toggleMessageExpanded(MyRoutes route, View v) {
        route.isMessageExpanded = !route.isMessageExpanded;
        notifyDataSetChanged();
    }

    /**
     * Swaps with the previous group, e.g. [A,B,C] up at 2 gives [A,C,B]. It then writes the whole
     * order and children to storage and redraws. It needs a position above 0, which the arrow
     * visibility rules guarantee.
     */
    private void moveGroupUp(final int position, View v) {
        Collections.swap(routes, position, position - 1);
        saveRoutes(routesStore);
        notifyDataSetChanged();
    }

    /**
     * Mirror of the move up; it needs a position below the last index.
     */
    private void moveGroupDown(final int position, View v) {
        Collections.swap(routes, position, position + 1);
        saveRoutes(routesStore);
        notifyDataSetChanged();
    }

    /**
     * Opens the stop page only for `isTfL` bus groups, with the URL passed as the "url" extra. The
     * cast requires `context` to be an `Activity`; the zero transition suppresses the open
     * animation.
     */
    private void openRouteInBrowser(MyRoutes route, View v) {
        if (route.isMyBus()) {
            if (route.isTfL()) {
                String url = StopPageUrls.stopPageUrl(route.mNapTanId, route.mLocation_name);
                Intent browserIntent = new Intent(context, BrowserActivity.class);
                browserIntent.putExtra("url", url);
                context.startActivity(browserIntent);
                ((Activity) context).overridePendingTransition(0, 0);

            }
        }
    }

    /**
     * A full redraw is needed because delete buttons and arrows are decided per row at bind time.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    private void onIndicatorClicked(int pos, View v) {
        listener.onIndicatorClicked(pos);
    }

    private void onDetailClicked(int pos, View v) {
        listener.onDetailClicked(pos);
    }

    /**
     * Replaces the stored routes with the current in-memory order and child map in a single call.
     */
    private void saveRoutes(LocationTable db) {
        db.replaceAll(routes, childrenByRoute);
    }
}
