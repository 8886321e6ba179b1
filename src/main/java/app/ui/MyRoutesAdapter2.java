/*
 * Binds a user's saved stops as groups and their upcoming arrivals as children of an expandable
 * list, picking bus or tube row layouts and an old or new layout variant. Every group and child
 * view is inflated fresh on each bind from two collections held by reference: the routes list and
 * the route-to-events map. The caller's changes to either therefore appear after
 * notifyDataSetChanged. User actions leave the adapter by three paths. Popup menus and delete
 * icons write straight to a LocationTable. Reordering swaps the shared list and rewrites the whole
 * table through combineEvents. Indicator, detail and removal clicks are passed on to
 * RoutesListener or BusActionHandler.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.PulsatorLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.dortenex.AppConfig;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;
import app.listeners.BusActionHandler;
import app.db.LocationTable;
import androidx.preference.PreferenceManager;
import app.transit.StopPageUrls;

public class MyRoutesAdapter2 extends BaseExpandableListAdapter {

    /**
     * Receives clicks from a group header. onIndicatorClick comes from the expand arrow and
     * onDetailClick from the detail area, each with the group's current position.
     */
    public interface RoutesListener {

        void onIndicatorClick(int groupPosition);

        void onDetailClick(int groupPosition);
    }

    /**
     * Target for the indicator and detail clicks that getGroupView wires to each header.
     */
    private final RoutesListener listener;

    /**
     * Used for inflation, strings, toasts and preferences. openJourneyWebsite casts it to
     * Activity, so it must be an Activity whenever that method runs.
     */
    private final Context context;

    private final LayoutInflater inflater;

    /**
     * The caller's own list, not a copy. moveUp and moveDown swap its entries in place, so the
     * caller sees the new order too.
     */
    private final ArrayList<MyRoutes> routes;

    /**
     * Arrival rows for each route, looked up through the route object itself. A route with no
     * entry counts as having zero children in getChildrenCount.
     */
    private final HashMap<MyRoutes, ArrayList<EventInfo>> eventsByRoute;

    /**
     * Told about child deletions. This adapter removes the stored row but never edits routes or
     * eventsByRoute itself.
     */
    private final BusActionHandler callback;

    /**
     * When true, each rebind shows delete icons on children and reorder arrows on groups.
     */
    private boolean editMode = false;

    /**
     * Persistent store for saved bus stops and tube lines. Menus, deletions and reordering all
     * write to it.
     */
    private final LocationTable routeStore;

    /**
     * Read once in the constructor, so a later change to the setting only takes effect in a new
     * adapter.
     */
    private final boolean useNewLayout;

    /**
     * The most recently shown row menu. The toggle methods dismiss it after the user picks its
     * single action.
     */
    private PopupWindow popupWindow;

    public MyRoutesAdapter2(Context context, BusActionHandler selectedListener, ArrayList<MyRoutes> myRoutes, HashMap<MyRoutes, ArrayList<EventInfo>> routeEvents, RoutesListener listener) {
        this.context = context;
        this.useNewLayout = AppSettings.isNewAppLayout(context);
        this.routes = myRoutes;
        this.eventsByRoute = routeEvents;
        this.callback = selectedListener;
        routeStore = new LocationTable();
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Merges each route's arrival list so that events sharing a name, case-insensitive, become one
     * entry holding parallel lists of times. The place must also match unless the incoming place
     * is empty, in which case a name match alone is enough. Example: ("12","North",5),
     * ("12","north",9), ("7","North",3) gives two entries: 12/North with times [5, 9] and 7/North
     * with [3]. The result is keyed the same way as the input.
     */
    private HashMap<MyRoutes, ArrayList<CombinedEventInfo>> combineEvents(HashMap<MyRoutes, ArrayList<EventInfo>> myRoutes) {
        HashMap<MyRoutes, ArrayList<CombinedEventInfo>> combinedEvents = new HashMap<>();
        for (Map.Entry<MyRoutes, ArrayList<EventInfo>> events : myRoutes.entrySet()) {
            MyRoutes myRoute = events.getKey();
            ArrayList<EventInfo> list = events.getValue();

            ArrayList<CombinedEventInfo> combinedEventInfos = new ArrayList<>();
            // Linear search over the entries built so far, so the order of first appearance is
            // kept.
            for (EventInfo eventInfo : list) {
                boolean found = false;
                for (int i = 0; i < combinedEventInfos.size(); i++) {
                    CombinedEventInfo existingInfo = combinedEventInfos.get(i);
                    // Java precedence reads this as (place non-empty and place differs) OR name
                    // differs. Either condition means this entry is not a match.
                    if (!TextUtils.isEmpty(eventInfo.mEventplace) && !existingInfo.mEventplace.equalsIgnoreCase(eventInfo.mEventplace) ||
                            !existingInfo.mEventname.equalsIgnoreCase(eventInfo.mEventname)) {
                        continue;
                    }
                    // there is eventInfo already and we need to add detail text and more
                    if (eventInfo.mDetailTime != null && eventInfo.mIsRealTime != null) {
                        existingInfo.mRegNumber.add(eventInfo.mRegNumber);
                        existingInfo.mArrDetailText.add(eventInfo.mDetailTime);
                        existingInfo.mArrIsRealTime.add(eventInfo.mIsRealTime);
                        existingInfo.arTimeToStations.add(eventInfo.mTimeToStation);
                        combinedEventInfos.set(i, existingInfo);
                    }
                    found = true;
                    break;

                }
                // no event info found add new one
                if (!found) {
                    // The first event seen for a name and place supplies the shared fields. Its
                    // own time values open the parallel lists, which must therefore already exist
                    // on a new CombinedEventInfo.
                    CombinedEventInfo combinedEventInfo = new CombinedEventInfo();
                    combinedEventInfo.mEventid = eventInfo.mEventid;
                    combinedEventInfo.mEventname = eventInfo.mEventname;
                    combinedEventInfo.mEventplace = eventInfo.mEventplace;
                    combinedEventInfo.platformName = eventInfo.platformName;
                    combinedEventInfo.destinationName = eventInfo.destinationName;
                    combinedEventInfo.serviceStatus = eventInfo.serviceStatus;
                    combinedEventInfo.currentLocation = eventInfo.currentLocation;
                    combinedEventInfo.mRegNumber.add(eventInfo.mRegNumber);
                    combinedEventInfo.mArrDetailText.add(eventInfo.mDetailTime);
                    combinedEventInfo.mArrIsRealTime.add(eventInfo.mIsRealTime);
                    combinedEventInfo.arTimeToStations.add(eventInfo.mTimeToStation);
                    combinedEventInfos.add(combinedEventInfo);
                }
            }
            combinedEvents.put(myRoute, combinedEventInfos);
        }
        return combinedEvents;
    }

    /**
     * Runs the single menu action for a bus row. isRemove was decided when the menu opened, so a
     * change made elsewhere in between is not re-checked here.
     */
    private void toggleBusRoute(boolean isRemove, EventInfo curText, LocationInfo curLocation, View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (isRemove) {
            // Removal matches on event name plus both location ids. The menu's existence check in
            // showBusMenu uses only the name and location id.
            routeStore.deleteByLocation(curText.mEventname, curLocation.mLocation_id, curLocation.mNapTanId);
            String str = context.getString(R.string.remove_my_bus, curText.mEventname);
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        } else {
            // The tube-specific columns are passed as empty strings, and the row is typed as a bus
            // stop. That keeps it apart from the rows toggleTubeRoute writes.
            routeStore.insertRow(
                    curLocation.mLocation_id,
                    curLocation.mLocation_name, curLocation.mSubtitle,
                    LocationInfo.mTextToString(curLocation.mText),
                    curLocation.mLatitude,
                    curLocation.mLongitude,
                    curLocation.mSPI, curLocation.mHeading,
                    curText.mEventname, curText.mEventplace,
                    curLocation.mNapTanId, "",
                    "", "", "",
                    curLocation.src,
                    curLocation.a,
                    CombinedStops.CombineStopType.BUS_STOP);
            String str = context.getString(R.string.added_to_my_buses, curText.mEventname);
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens an anchored 250dp menu under the options icon with one add-or-remove entry. Its label
     * and action depend on whether this event name is already saved for the group's location.
     */
    private void showBusMenu(int groupPosition, EventInfo curText, View view) {
        MyRoutes curMyRoute = (MyRoutes) getGroup(groupPosition);
        LocationInfo curLocation = curMyRoute.toLocationInfo();
        // Captured once and used both for the label and inside the click lambda, so the label and
        // the action always agree.
        boolean isRemove = routeStore.hasLocation(curText.mEventname, curLocation.mLocation_id);

        // initialize the popup window
        popupWindow = null;

        // inflate the layout of the popup window
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.layout_menu_my_routes, null);
        final TextView txtAddRemoveMyRoutes = popupView.findViewById(R.id.txtAddRemoveMyRoutes);
        txtAddRemoveMyRoutes.setText(isRemove ? context.getString(R.string.remove_from_mybuses) : context.getString(R.string.add_to_mybuses));

        txtAddRemoveMyRoutes.setOnClickListener(view1 -> {
            toggleBusRoute(isRemove, curText, curLocation, view1);
        });

        TextView txtAddReminder = popupView.findViewById(R.id.txtAddReminder);
        View divider2 = popupView.findViewById(R.id.divider2);
        // The shared menu layout also has reminder and journey entries, and this bus menu hides
        // them together with their dividers.
        divider2.setVisibility(View.GONE);
        txtAddReminder.setVisibility(View.GONE);

        TextView txtViewJourney = popupView.findViewById(R.id.txtViewJourney);
        View divider = popupView.findViewById(R.id.divider);
        txtViewJourney.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        int width = (int) TransitUtils.dpToPxFloat(context, 250);

        // set popup width and popup height
        popupWindow = new PopupWindow(
                popupView, width, WindowManager.LayoutParams.WRAP_CONTENT);

        // transparent background
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // dismiss popup on touch outside
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(view);
    }

    /**
     * Runs the tube menu action. Unlike the bus version, it stores and removes by name, place,
     * destination and line id together.
     */
    private void toggleTubeRoute(boolean isRemove, EventInfo curText, TubeLine curLocation, View view) {
        popupWindow.dismiss();
        if (isRemove) {
            routeStore.deleteRoute(curText.mEventname, curText.mEventplace,
                    curText.destinationName, curLocation.id);
            String str = context.getString(R.string.remove_my_tube, curLocation.name, curText.mEventname, curText.destinationName);
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        } else {
            // Routes text fills two columns and the line id is written as both the location id and
            // the NaPTAN id. Lat and lng are stored as strings, and the row is typed as a
            // live-times stop.
            routeStore.insertRow(
                    curLocation.id, curLocation.name, "",
                    LocationInfo.mTextToString(curLocation.routes),
                    String.valueOf(curLocation.lat),
                    String.valueOf(curLocation.lng),
                    "", "",
                    curText.mEventname, curText.mEventplace,
                    curLocation.id,
                    LocationInfo.mTextToString(curLocation.routes),
                    curLocation.modes, curText.destinationName, curLocation.tid,
                    curLocation.src, curLocation.a,
                    CombinedStops.CombineStopType.LIVE_TIMES_STOP);

            String str = context.getString(R.string.add_my_tube, curLocation.name, curText.mEventname, curText.destinationName);
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tube counterpart of showBusMenu, built from a separate layout. Its existence check uses the
     * same four keys that deleteRoute later removes by.
     */
    private void showTubeMenu(TubeLine curLocation, EventInfo curText, View view) {

        // Decides the label and, through the lambda, whether the click deletes or inserts.
        boolean isRemove = routeStore.hasTubeLine(curLocation.id, curText.mEventname, curText.mEventplace, curText.destinationName);

        // initialize the popup window
        popupWindow = null;

        // inflate the layout of the popup window
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.layout_menu_tube_times, null);
        final TextView txtAddRemoveMyRoutes = popupView.findViewById(R.id.txtAddRemoveMyRoutes);
        txtAddRemoveMyRoutes.setText(isRemove ? context.getString(R.string.remove_from_mybuses) : context.getString(R.string.add_to_mybuses));

        txtAddRemoveMyRoutes.setOnClickListener(view1 -> {
            toggleTubeRoute(isRemove, curText, curLocation, view1);
        });

        int width = (int) TransitUtils.dpToPxFloat(context, 250);

        // set popup width and popup height
        popupWindow = new PopupWindow(
                popupView, width, WindowManager.LayoutParams.WRAP_CONTENT);

        // dismiss popup on touch outside
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(view);
    }

    /**
     * Deletes the saved entry behind a child row, using the bus or tube keys according to the
     * group's type. A group that is neither skips the store but still reports the removal.
     */
    private void deleteChild(int groupPosition, EventInfo curText, int childPosition, View view) {
        if (((MyRoutes) getGroup(groupPosition)).isMyBus()) {
            routeStore.deleteByLocation(curText.mEventname, ((MyRoutes) getGroup(groupPosition)).mLocation_id, ((MyRoutes) getGroup(groupPosition)).mNapTanId);
        } else if (((MyRoutes) getGroup(groupPosition)).isTubeLine()) {
            routeStore.deleteRoute(curText.mEventname, curText.mEventplace,
                    curText.destinationName,
                    ((MyRoutes) getGroup(groupPosition)).toTubeLine().id);
        }

        // The first argument is always true here, and the handler gets both positions so it can
        // update the lists and the view.
        callback.onEventRemoved(true, groupPosition, childPosition);
    }

    /**
     * The flag lives on the route object, so it survives rebinding. notifyDataSetChanged redraws
     * the header with or without the full disruption list.
     */
    private void toggleMessageExpanded(MyRoutes route, View view) {
        route.isMessageExpanded = !route.isMessageExpanded;
        notifyDataSetChanged();
    }

    /**
     * Assumes a previous group exists. The up arrow is hidden on the first group, so only later
     * groups offer this action.
     */
    private void moveUp(int groupPosition, View view) {
        Collections.swap(routes, groupPosition, groupPosition - 1);
        // Saves after swapping, so the table's stored order matches the list the user now sees.
        saveRoutes(routeStore);
        notifyDataSetChanged();
    }

    /**
     * Mirror of moveUp. The down arrow is hidden on the last group.
     */
    private void moveDown(int groupPosition, View view) {
        Collections.swap(routes, groupPosition, groupPosition + 1);
        saveRoutes(routeStore);
        notifyDataSetChanged();
    }

    /**
     * Opens the stop's page in the in-app browser, only for groups where both isMyBus and isTfL
     * are true. For any other group the click does nothing.
     */
    private void openJourneyWebsite(MyRoutes route, View v) {
        if (route.isMyBus() && route.isTfL()) {
            String url =
                    StopPageUrls.stopPageUrl(route.mNapTanId,
                            route.mLocation_name);

            Intent browserIntent = new Intent(context, BrowserActivity.class);
            browserIntent.putExtra("url", url);
            context.startActivity(browserIntent);
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Rebinds every row so the delete icons and reorder arrows appear or disappear at once.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final EventInfo curText = getChild(groupPosition, childPosition);

        View view;
        if (getGroup(groupPosition).isMyBus()) {
            view = inflater.inflate(useNewLayout ? R.layout.list_item_my_bus_times_child_v2 : R.layout.list_item_my_old_bus_times_child, null);
            TextView locationTextView = view.findViewById(R.id._location);
            TextView platformTextView = view.findViewById(R.id.subtitle);

            TextView txtTime = view.findViewById(R.id.text);
            TextView txtMinsPostFix = view.findViewById(R.id.txtMinsPostFix);
            ImageView spArrow = view.findViewById(R.id.spArrow);
            ImageView iconLive = view.findViewById(R.id.imgLiveTime);
            ImageView icOptions = view.findViewById(R.id.imgOptions);
            ImageView imgWheelChair = view.findViewById(R.id.imgWheelChairAccess);
            TextView txtServiceDisruption = view.findViewById(R.id.txtServiceDisruption);
            TextView txtReliability = view.findViewById(R.id.txtReliability);
            LinearLayout llReliability = view.findViewById(R.id.llReliability);

            // The wheelchair icon follows isReliabilityH, not any accessibility field.
            imgWheelChair.setVisibility(curText.isReliabilityH() ? View.VISIBLE : View.GONE);
            // Any of the three disruption flags shows the combined service message built by the
            // event.
            if (curText.serviceDiversion || curText.busStopDisruption || curText.serviceDisruption) {
                txtServiceDisruption.setVisibility(View.VISIBLE);
                txtServiceDisruption.setText(curText.getMBTServiceMsg(context));
            } else {
                txtServiceDisruption.setVisibility(View.GONE);
            }

            // Not every layout variant has an options icon, hence the null check.
            if (icOptions != null) {
                icOptions.setOnClickListener(v -> {
                    showBusMenu(groupPosition, curText, v);
                });
            }

            // Reliability text is only considered for isMbt groups. An empty status string hides
            // the whole reliability row.
            if (getGroup(groupPosition).isMbt()) {
                String reliabilityText = TransitUtils.getBusStatusText(context, curText.reliability);
                if (!TextUtils.isEmpty(reliabilityText)) {
                    txtReliability.setText(reliabilityText);
                    llReliability.setVisibility(View.VISIBLE);
                } else {
                    llReliability.setVisibility(View.GONE);
                }
            } else {
                llReliability.setVisibility(View.GONE);
            }
            locationTextView.setSelected(true);
            locationTextView.setText(curText.mEventname);
            platformTextView.setText(curText.mEventplace);
            String durationText = "";
            // The user preference picks clock-time display from mIsRealTime over the countdown in
            // mDetailTime. It also sets the " at " or " in " wording used for spoken descriptions.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                if (!TextUtils.isEmpty(curText.mIsRealTime)) {
                    txtTime.setText(TransitUtils.formatTimeForStyle(context, curText.mIsRealTime, AppConfig.defaultMode));
                    iconLive.setVisibility(curText.isLiveTime ? View.VISIBLE : View.GONE);
                    durationText = " at " + txtTime.getText().toString();
                } else if (getGroup(groupPosition).isMyBusesLoaded) {
                    iconLive.setVisibility(View.GONE);
                    platformTextView.setText(context.getString(R.string.my_bus_no_route, curText.mEventname));
                    txtTime.setText("");
                }
                if (txtMinsPostFix != null) {
                    txtMinsPostFix.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(curText.mDetailTime)) {
                    if (useNewLayout) {
                        // String.replaceAll treats the resource text as a regex. The stripped
                        // value is written back to the model, so later binds see, for example, "5"
                        // instead of "5 min". The separate suffix view supplies the unit instead.
                        curText.mDetailTime = curText.mDetailTime.replaceAll(context.getString(R.string.min), "").trim();
                    }
                    txtTime.setText(curText.mDetailTime);
                    // A "due" arrival needs no minutes suffix. Every other countdown shows it.
                    if (curText.mDetailTime.equalsIgnoreCase(context.getString(R.string.due)) && txtMinsPostFix != null) {
                        txtMinsPostFix.setVisibility(View.GONE);
                    } else {
                        if (txtMinsPostFix != null) {
                            txtMinsPostFix.setVisibility(View.VISIBLE);
                        }
                    }
                    iconLive.setVisibility(curText.isLiveTime ? View.VISIBLE : View.GONE);


                    durationText = " in " + txtTime.getText().toString();
                } else {
                    iconLive.setVisibility(View.GONE);
                    platformTextView.setText(context.getString(R.string.my_bus_no_route, curText.mEventname));
                    txtTime.setText("");
                    if (txtMinsPostFix != null) {
                        txtMinsPostFix.setVisibility(View.GONE);
                    }
                }
            }

            // An empty durationText means no time was shown. That happens in clock mode with no
            // clock time, or in countdown mode with no detail time, and then the spoken text falls
            // back to the no-route message.
            view.setContentDescription(!TextUtils.isEmpty(durationText) ? context.getString(R.string.my_buses_list_child_talkback, curText.mEventname, curText.mEventplace, durationText, getGroup(groupPosition).mLocation_name) : context.getString(R.string.my_bus_no_route, curText.mEventname));

            if (spArrow != null) {
                // Hidden for isTAPI, isSPNY or isMbt groups. Otherwise it shows only for isTfL or
                // isNbAPI groups and stays hidden for any other source.
                spArrow.setVisibility(getGroup(groupPosition).isTAPI() || getGroup(groupPosition).isSPNY() || getGroup(groupPosition).isMbt() ? View.GONE : getGroup(groupPosition).isTfL() || getGroup(groupPosition).isNbAPI() ? View.VISIBLE : View.GONE);
            }
            // Overrides the earlier live-icon choices. For isMbt groups with a bus status the
            // status row replaces the live icon, and otherwise isLiveTime decides.
            if (getGroup(groupPosition).isMbt() && !TransitUtils.hasNoBusStatus(context, curText.reliability)) {
                iconLive.setVisibility(View.GONE);
            } else {
                iconLive.setVisibility(curText.isLiveTime ? View.VISIBLE : View.GONE);
                com.bumptech.glide.Glide.with(context).load(R.drawable.live_status).into(iconLive);
            }
        } else {
            // Tube rows group consecutive children under a platform heading and show line icon,
            // destination, service status and current location.
            view = inflater.inflate(useNewLayout ? R.layout.list_item_my_tube_ot_v2 : R.layout.list_item_my_tube_ot, null);
            TextView txtTitle;
            LinearLayout llTiming = view.findViewById(R.id.llTiming);
            LinearLayout llCurrentLocation = view.findViewById(R.id.llCurrentLocation);
            TextView txtTube = view.findViewById(R.id.txtTube);
            txtTitle = view.findViewById(R.id.txtTitle);
            View cvTitle = view.findViewById(R.id.cvTitle);
            AppCompatImageView imgTube = view.findViewById(R.id.imgTube);
            TextView txtSubtitle = view.findViewById(R.id.subtitle);
            TextView txtDetail = view.findViewById(R.id.text);
            TextView txtMinsPostFix = view.findViewById(R.id.txtMinsPostFix);
            TextView txtService = view.findViewById(R.id.txtServiceStatus);
            TextView txtDestination = view.findViewById(R.id.txtDestination);
            TextView txtCurrentLocation = view.findViewById(R.id.txtCurrentLocation);
            AppCompatImageView iconLive = view.findViewById(R.id.imgLiveTime);
            View divider = view.findViewById(R.id.divider);
            PulsatorLayout pulsator = view.findViewById(R.id.pulsator);

            // Only the new layout has an options icon, so only it gets the tube menu.
            if (useNewLayout) {
                TubeLine curLocation = getGroup(groupPosition).toTubeLine();
                EventInfo finalCurText = getChild(groupPosition, childPosition);
                ImageView icOptions = view.findViewById(R.id.imgOptions);
                icOptions.setOnClickListener(v -> {
                    showTubeMenu(curLocation, finalCurText, v);
                });
            }
            // the old layout has no title card, so the title text itself is shown or hidden
            if (!useNewLayout) {
                // After this, cvTitle refers to whichever view controls the heading's visibility
                // in either layout.
                cvTitle = txtTitle;
            }
            // A heading appears on the first child and wherever the platform changes from the row
            // above. Children must therefore arrive ordered by platform for the headings to group
            // them.
            if (childPosition > 0) {
                cvTitle.setVisibility(!TextUtils.equals(getChild(groupPosition, childPosition - 1).platformName, curText.platformName) ? View.VISIBLE : View.GONE);
            } else {
                cvTitle.setVisibility(View.VISIBLE);
            }

            // The divider shows only between rows on the same platform and hides at a platform
            // change. The last child keeps the layout's default divider. Example: platforms
            // [A,A,B] give dividers visible then hidden, and the heading shows on rows 0 and 2.
            if (divider != null && childPosition < getChildrenCount(groupPosition) - 1) {
                divider.setVisibility(!TextUtils.equals(getChild(groupPosition, childPosition + 1).platformName, curText.platformName) ? View.GONE : View.VISIBLE);
            }
            txtTitle.setText(curText.platformName);

            // Caching is turned off for this icon load, so each bind fetches the resource again.
            int imgResId = TransitUtils.getTubeLineData(curText.mEventname, AppSettings.isNmEnabled(context)).imgResourceId;
            com.bumptech.glide.Glide.with(context)
                    .load(imgResId)
                    .apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(imgTube);
            txtTube.setText(curText.mEventname);
            txtDestination.setText("Destination : " + curText.mEventplace.replace(" Underground Station", ""));
            // Hides the destination line when it repeats the place. Example: place "Elephant &
            // Castle" becomes "Elephant and Castle", which is found in a destinationName that
            // contains it.
            txtDestination.setVisibility(curText.destinationName.contains(curText.mEventplace.replace("&", "and")) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(curText.mEventplace)) {
                txtSubtitle.setVisibility(View.VISIBLE);
                txtSubtitle.setText(curText.mEventplace);
            } else {
                txtSubtitle.setVisibility(View.GONE);
            }
            txtCurrentLocation.setText(!TextUtils.isEmpty(curText.currentLocation) ? curText.currentLocation : "Current status is not available");
            txtService.setText(curText.serviceStatus);
            // Only the exact text "Good Service" is shown in green. Any other status, including
            // different casing, is shown in orange.
            if (curText.serviceStatus.equals("Good Service")) {
                txtService.setTextColor(TransitUtils.getColorCompat(context, R.color.green));
            } else {
                txtService.setTextColor(TransitUtils.getColorCompat(context, R.color.dark_orange));
            }
            String durationText;
            if (!TextUtils.isEmpty(curText.mDetailTime)) {
                // Clock mode reads mIsRealTime even though only mDetailTime was checked for
                // emptiness above.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_clock_arrival", false)) {
                    txtDetail.setText(TransitUtils.formatTimeForStyle(context, curText.mIsRealTime,
                            AppConfig.defaultMode));
                    durationText = " at " + txtDetail.getText().toString();
                    if (txtMinsPostFix != null) {
                        txtMinsPostFix.setVisibility(View.GONE);
                    }
                } else {
                    // As in the bus branch, the stripped text is written back into the model. The
                    // old layout has no suffix view, so it appends " mins" itself unless due.
                    curText.mDetailTime = curText.mDetailTime.replaceAll(context.getString(R.string.min), "").trim();
                    txtDetail.setText(useNewLayout || curText.mDetailTime.equalsIgnoreCase(context.getString(R.string.due)) ? curText.mDetailTime : (curText.mDetailTime + " mins"));
                    durationText = " in " + txtDetail.getText().toString();

                    if (txtMinsPostFix != null) {
                        if (curText.mDetailTime.equalsIgnoreCase(context.getString(R.string.due))) {
                            txtMinsPostFix.setVisibility(View.GONE);
                        } else {
                            txtMinsPostFix.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // With no countdown the row is reduced to a message. The heading says not
                // available, the destination line holds the no-tube text, and the timing and
                // location rows are hidden.
                durationText = context.getString(R.string.no_tube_due, curText.mEventname);
                txtTitle.setText(R.string.not_available);
                txtDestination.setVisibility(View.VISIBLE);
                txtDestination.setText(context.getString(R.string.no_tube_due, curText.mEventname));
                llTiming.setVisibility(View.GONE);
                llCurrentLocation.setVisibility(View.GONE);
            }

            view.setContentDescription(context.getString(R.string.my_buses_list_child_talkback, curText.mEventname, curText.mEventplace, durationText, getGroup(groupPosition).mLocation_name));

            com.bumptech.glide.Glide.with(context).load(R.drawable.live_status).into(iconLive);
            // Started on every bind because each row is a freshly inflated view.
            pulsator.start();
        }

        // Both row types share this delete icon id. The listener is attached only in edit mode.
        ImageView imgDelete = view.findViewById(R.id.imgDelete);
        if (editMode) {
            imgDelete.setVisibility(View.VISIBLE);
            imgDelete.setOnClickListener(view1 -> deleteChild(groupPosition, curText, childPosition, view1));
        } else {
            imgDelete.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A route with no map entry gives zero children rather than failing.
        ArrayList<EventInfo> combinedList = eventsByRoute.get(routes.get(groupPosition));
        if (combinedList == null) return 0;
        return combinedList.size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which fits hasStableIds returning false, since moving a group
        // changes every id after it.
        return childPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        final MyRoutes curRoute = getGroup(groupPosition);
        if (curRoute.isMyBus()) {
            view = inflater.inflate(useNewLayout ? R.layout.list_item_my_routes_header_v2 : R.layout.list_item_my_routes_header, null);
            TextView spiTextView = view.findViewById(R.id._location_spi);
            TextView txtSubtitleView = view.findViewById(R.id.txt_loc_subtitle);
            spiTextView.setText(TransitUtils.getSpiText(curRoute.toLocationInfo()));
            txtSubtitleView.setText(curRoute.mSubtitle);
        } else {
            view = inflater.inflate(useNewLayout ? R.layout.list_item_group_my_tube_v2 : R.layout.list_item_group_my_tube, null);
            AppCompatImageView spiImageView = view.findViewById(R.id._location_spi);
            int imgResId = TransitUtils.getModeIcon(curRoute.mLocation_name, AppSettings.isNmEnabled(context));
            spiImageView.setImageResource(imgResId);
        }

        final TextView txtTitle = view.findViewById(R.id.txt_loc_title);
        final TextView txtInformationMessage = view.findViewById
                (R.id.txt_serviceMessage);
        final TextView txtNoBusesAvailable = view.findViewById(R.id.txtNoBusesAvailable);
        final TextView txtMoreInfo = view.findViewById(R.id.txtMoreInfo);
        final LinearLayout llNoBuses = view.findViewById(R.id.llNoBuses);
        final ImageView tvUp = view.findViewById(R.id.imgUp);
        final ImageView tvDown = view.findViewById(R.id.imgDown);
        final AppCompatImageView indicator = view.findViewById(R.id.imgIndicator);
        LinearLayout llDis = view.findViewById(R.id.llDis);
        RelativeLayout layout_detail_text = view.findViewById(R.id.layout_detail_text);
        LinearLayout llDisMsgs = view.findViewById(R.id.llDisMsgs);
        ProgressBar progressBar = view.findViewById(R.id.progressbar);

        txtTitle.setText(TransitUtils.getLocationDisplayName(curRoute.toLocationInfo()));

        // When messages exist, the block below sets this visibility again. The final state then
        // follows isMessageExpanded rather than isExpanded.
        if (!TextUtils.isEmpty(curRoute.mInfoMessages) && isExpanded) {
            txtInformationMessage.setVisibility(View.VISIBLE);
            txtInformationMessage.setText(curRoute.mInfoMessages);
        } else {
            txtInformationMessage.setVisibility(View.GONE);
        }

        layout_detail_text.setOnClickListener(v -> onDetailClicked(groupPosition, v));
        llDis.setOnClickListener(v -> toggleMessageExpanded(curRoute, v));

        if (!TextUtils.isEmpty(curRoute.mInfoMessages)) {
            // Expanded messages replace the one-line summary with one view per disruption. The
            // container is cleared first so repeated binds don't stack duplicates.
            if (curRoute.isMessageExpanded) {
                txtInformationMessage.setVisibility(View.GONE);
                llDisMsgs.setVisibility(View.VISIBLE);
                llDisMsgs.removeAllViews();
                for (int i = 0; i < curRoute.arrDisMsgs.size(); i++) {
                    DisruptionV2 dis = curRoute.arrDisMsgs.get(i);
                    View disMsgView = LayoutInflater.from(context).inflate(R.layout.item_dis_msg, null);
                    TextView txtDisMsg = disMsgView.findViewById(R.id.txtDisMsg);
                    txtDisMsg.setText(TransitUtils.getCrowdingPrefix(dis) + dis.description);

                    ImageView imgDis = disMsgView.findViewById(R.id.imgDis);
                    // Case-insensitive "Information" gets the info icon, and every other type gets
                    // the announcement icon.
                    if (dis.type.equalsIgnoreCase("Information")) {
                        imgDis.setImageResource(R.drawable.ic_info);
                    } else {
                        imgDis.setImageResource(R.drawable.ic_mike);
                    }
                    llDisMsgs.addView(disMsgView);

                }
            } else {
                txtInformationMessage.setVisibility(View.VISIBLE);
                llDisMsgs.removeAllViews();
                llDisMsgs.setVisibility(View.GONE);
            }
            txtInformationMessage.setText(curRoute.mInfoMessages);
            // Single line plus the selected state lets a marquee-style TextView scroll long
            // summaries.
            txtInformationMessage.setSingleLine(true);
            txtInformationMessage.requestFocus();
            txtInformationMessage.setSelected(true);
        } else {
            txtInformationMessage.setVisibility(View.GONE);
        }

        tvUp.setOnClickListener(v -> moveUp(groupPosition, v));
        tvDown.setOnClickListener(v -> moveDown(groupPosition, v));

        // In edit mode the arrows keep their inflated visibility except at the ends: no up on the
        // first group, no down on the last, neither when there is only one.
        if (editMode) {
            if (routes.size() == 1) {
                tvUp.setVisibility(View.INVISIBLE);
                tvDown.setVisibility(View.INVISIBLE);
            }
            if (groupPosition == 0) {
                tvUp.setVisibility(View.INVISIBLE);
            }
            if (groupPosition == routes.size() - 1) {
                tvDown.setVisibility(View.INVISIBLE);
            }
        } else {
            tvUp.setVisibility(View.INVISIBLE);
            tvDown.setVisibility(View.INVISIBLE);
        }
        // The spinner shows only for an expanded group whose arrivals have not loaded yet.
        progressBar.setVisibility(!curRoute.isMyBusesLoaded && isExpanded ? View.VISIBLE : View.GONE);
        indicator.setImageResource(isExpanded ? R.drawable.img_up : R.drawable.img_down);
        // A group counts as empty only once loading has finished with zero children. This keeps
        // "no times" from showing during a fetch.
        final boolean noMyBuses = curRoute.isMyBusesLoaded && getChildrenCount(groupPosition) == 0;
        if (noMyBuses) {
            // Lists the saved routes for this stop so the empty message can name them. Example:
            // routes A to X and B to Y give "A to X, B to Y" after the trailing ", " is trimmed.
            ArrayList<MyRoutes> myRoutes = routeStore.getRoutesByLocation(curRoute.mLocation_id, curRoute.mNapTanId);
            String message = "";
            for (MyRoutes r : myRoutes) {
                message = message.concat(r.mEventName + " to " + r.destinationName + ", ");
            }
            if (message.length() > 2) {
                message = message.substring(0, message.length() - 2);
            }
            int resId = R.string.no_times_available_nb;
            // Non-bus groups get the tube message with the list. Bus groups where isTfL is false
            // get a fixed text, and isTfL bus groups get the list plus a more-info link, the only
            // case openJourneyWebsite acts on.
            if (!curRoute.isMyBus()) {
                txtNoBusesAvailable.setText(String.format(context.getString(R.string.no_my_tube_due), message));
                txtMoreInfo.setVisibility(View.GONE);
            } else if (!curRoute.isTfL()) {
                txtNoBusesAvailable.setText(resId);
                txtMoreInfo.setVisibility(View.GONE);
            } else {
                txtNoBusesAvailable.setText(context.getString(R.string.my_buses_no_routes, message));
                txtMoreInfo.setVisibility(View.VISIBLE);
            }
        }
        llNoBuses.setVisibility(noMyBuses && isExpanded ? View.VISIBLE : View.GONE);
        llNoBuses.setOnClickListener((View v) -> openJourneyWebsite(curRoute, v));
        indicator.setOnClickListener(view1 -> onIndicatorClicked(groupPosition, view1));
        // With an SPI the spoken description includes it. Without one a shorter template names
        // only the place and subtitle.
        view.setContentDescription(!TextUtils.isEmpty(curRoute.mSPI) ? "" + context.getString(R.string.my_buses_section_talkback, curRoute.mLocation_name, curRoute.mSPI, curRoute.mSubtitle) : "" + context.getString(R.string.my_buses_section_no_spi_talkback, curRoute.mLocation_name, curRoute.mSubtitle));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupCount() {
        return routes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public MyRoutes getGroup(int groupPosition) {
        return routes.get(groupPosition);
    }

    @Override
    public EventInfo getChild(int groupPosition, int childPosition) {
        // Assumes the route has a list in the map. Unlike getChildrenCount, there is no fallback
        // for a missing entry.
        return eventsByRoute.get(routes.get(groupPosition)).get(childPosition);
    }


    /**
     * Writes the current group order and each route's merged events to the store in one replaceAll
     * call. combineEvents supplies the merged events.
     */
    private void saveRoutes(LocationTable routeStore) {
        HashMap<MyRoutes, ArrayList<CombinedEventInfo>> myRoutes = combineEvents(eventsByRoute);
        routeStore.replaceAll(routes, myRoutes);
    }

    /**
     * Adapter-level hook kept separate from the lambda so the listener always gets the position
     * the header was bound with.
     */
    private void onIndicatorClicked(int groupPosition, View view) {
        listener.onIndicatorClick(groupPosition);
    }

    private void onDetailClicked(int groupPosition, View view) {
        listener.onDetailClick(groupPosition);
    }
}
