/*
 * Builds one list row per journey leg, picking a walking layout or a transit layout from the leg's
 * mode name. getView inflates a fresh row and holder on every call. It fills in the duration, the
 * mode icon, the start stop label and the summary text; transit rows also get the fare, obstacle
 * icons, the stop list, the walk-to-next-stop strip and disruption groups. Open and closed state
 * for stop lists and disruption groups is stored on the JourneyRoute objects (isStopListOpen,
 * isDisruptionOpen). Click handlers flip that state and call notifyDataSetChanged, so the next
 * getView pass redraws every row from it. The last position also shows the destination name given
 * to the constructor.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.pelrera.dortenex.JourneyPlannerDetailVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedDisruptions;
import com.pelrera.dortenex.models.Disruption;
import com.pelrera.dortenex.models.JourneyPoint;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyStop;
import com.pelrera.dortenex.models.Obstacles;

import java.util.ArrayList;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

/**
 * The adapter keeps the caller's route list by reference, so the open and closed flags written by
 * the click handlers are visible in that same list.
 */
public class JourneyRouteAdapter2 extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<JourneyRoute> routes;
    private final String destinationName;
    private final String startName;
    private final LayoutInflater inflater;
    /**
     * getItemViewType returns these two ids, and getView compares against them to choose the
     * layout and which holder fields to fill.
     */
    private final int walkViewType = 0;
    private final int transitViewType = 1;


    /**
     * source is the start label for a walking leg at position 0, and destination is shown under
     * the final row. The inflater is fetched once and reused by getView and addObstacles.
     */
    public JourneyRouteAdapter2(Activity activity, ArrayList<JourneyRoute> routes, String source, String destination) {
        this.routes = routes;
        this.activity = activity;
        this.startName = source;
        this.destinationName = destination;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // The mode name is compared case-insensitively, so "walking" gives 0 and any other mode,
        // taxi included, gives 1. A null journeyMode or name throws here.
        return routes.get(position).journeyMode.name.equalsIgnoreCase("walking") ? walkViewType : transitViewType;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public JourneyRoute getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }


    /**
     * Only the last row shows the destination block. Every other row hides both the container and
     * the text, so each row sets this state explicitly either way.
     */
    private void bindDestination(int position, RouteViewHolder holder) {
        if (position == routes.size() - 1) {
            holder.destinationText.setText(destinationName);
            holder.destinationLayout.setVisibility(View.VISIBLE);
            holder.destinationText.setVisibility(View.VISIBLE);
        } else {
            holder.destinationLayout.setVisibility(View.GONE);
            holder.destinationText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the disruption panel for the leg at pos. It inflates one header per
     * CombinedDisruptions group, plus one message row per Disruption for groups that are open.
     * Category "Information" (any case) is coloured yellow and every other category primary red,
     * for the title, the arrow icon and the messages alike.
     */
    private void addDisruptions(Activity act, final int pos, LinearLayout llDisruptions) {
        // getView calls this on every bind, so the container is cleared first; without the clear,
        // groups would pile up.
        llDisruptions.removeAllViews();
        final JourneyRoute route = routes.get(pos);

        final ArrayList<CombinedDisruptions> arrComninedDisobstacles = route.arrComninedDisruptions;

        for (int g = 0; g < arrComninedDisobstacles.size(); g++) {
            // The click lambda needs an effectively final copy of the loop index, which g is not.
            final int h = g;
            final CombinedDisruptions d = arrComninedDisobstacles.get(g);
            View v = LayoutInflater.from(act).inflate(R.layout.item_disruption, llDisruptions, false);
            LinearLayout llTitle = v.findViewById(R.id.llTitle);
            LinearLayout llDisruptionMsg = v.findViewById(R.id.llDisruptionMsg);

            ImageView imgCollapse = v.findViewById(R.id.imgCollapse);
            TextView txtTitleDisruption = v.findViewById(R.id.txtTitleDisruption);
            txtTitleDisruption.setText(d.category);
            if (d.isDisruptionOpen) {
                llDisruptionMsg.setVisibility(View.VISIBLE);
                imgCollapse.setImageResource(R.drawable.img_up);
                // The message rows are rebuilt from the group's list each time the group is drawn
                // open.
                llDisruptionMsg.removeAllViews();
                ArrayList<Disruption> arrDisruptions = d.arrDisruptions;
                for (int i = 0; i < arrDisruptions.size(); i++) {
                    Disruption disruption = arrDisruptions.get(i);
                    View vMsg = LayoutInflater.from(act).inflate(R.layout.item_disruption_msg, llDisruptionMsg, false);
                    TextView txtMsgDisruption = vMsg.findViewById(R.id.txtMsgDisruption);
                    txtMsgDisruption.setText(disruption.description);
                    if (d.category.equalsIgnoreCase("Information")) {
                        txtMsgDisruption.setTextColor(TransitUtils.getColorCompat(act, R.color.yellow));
                    } else {
                        txtMsgDisruption.setTextColor(TransitUtils.getColorCompat(act, R.color.colorPrimaryRed));
                    }
                    llDisruptionMsg.addView(vMsg);
                }
            } else {
                llDisruptionMsg.setVisibility(View.GONE);
                imgCollapse.setImageResource(R.drawable.img_down);
            }

            if (d.category.equalsIgnoreCase("Information")) {
                txtTitleDisruption.setTextColor(TransitUtils.getColorCompat(act, R.color.yellow));
                imgCollapse.setColorFilter(TransitUtils.getColorCompat(act, R.color.yellow));

            } else {
                txtTitleDisruption.setTextColor(TransitUtils.getColorCompat(act, R.color.colorPrimaryRed));
                imgCollapse.setColorFilter(TransitUtils.getColorCompat(act, R.color.colorPrimaryRed));

            }
            // Tapping a header flips that group's flag through toggleDisruption, and the rebind
            // that follows redraws this panel with the new state.
            llTitle.setOnClickListener(view -> toggleDisruption(route, h, pos, view));
            llDisruptions.addView(v);
        }

    }

    /**
     * Fills two parallel columns: llStops gets one stop-name row per stop and llStopDots one dot
     * per stop, so both are cleared together and grow in step. The loop stops one short of the
     * list length, so for 5 stops only indices 0 to 3 are added.
     */
    private void addInBetweenStops(Activity act, LinearLayout llStops, LinearLayout llStopDots, ArrayList<JourneyStop> arrInStops) {
        llStops.removeAllViews();
        llStopDots.removeAllViews();
        for (int h = 0; h < arrInStops.size() - 1; h++) {
            View v = LayoutInflater.from(act).inflate(R.layout.row_item_stop, llStops, false);
            TextView txtInBetweenStopName = v.findViewById(R.id.txtInBetweenStopName);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 0, 0, 0);
            txtInBetweenStopName.setLayoutParams(lp);
            ImageView ivStopDot = v.findViewById(R.id.ivStopDot);
            // The row's own dot is hidden; the separate dot column in llStopDots provides the dots
            // instead.
            ivStopDot.setVisibility(View.GONE);

            // Strips the " Underground Station" suffix, so "X Underground Station" displays as
            // "X".
            txtInBetweenStopName.setText(arrInStops.get(h).name.replace(" Underground Station", ""));

            if (h == arrInStops.size() - 1) {
                txtInBetweenStopName.setTypeface(null, Typeface.BOLD);
                txtInBetweenStopName.setTextSize(15f);
            } else {
                txtInBetweenStopName.setTypeface(null, Typeface.NORMAL);
                txtInBetweenStopName.setTextSize(14f);
            }
            // Each dot is 16x16 px with a 28 px bottom margin, which sets the spacing of the dot
            // column.
            final ImageView dot = new ImageView(activity);
            dot.setBackgroundResource(R.drawable.white_round_stop);
            LinearLayout.LayoutParams dotlParams = new LinearLayout.LayoutParams(16, 16);
            dotlParams.setMargins(0, 0, 0, 28);
            dot.setLayoutParams(dotlParams);

            llStops.addView(v);
            llStopDots.addView(dot);
        }

    }

    /**
     * Shows or hides the strip that names where the current leg ends and which stop to walk to
     * next. The four views take the given visibility. Text and colours are filled only when
     * visible and both jNext and jPrevious are non-null, so callers that hide the strip pass
     * nulls. The end-stop icon is tinted with jCurrent's route colour, and its label is the
     * arrival stop name plus " (Stop X)" when getStopLabel returns a non-empty label.
     */
    private void bindInBetweenWalk(final JourneyRoute jCurrent, final JourneyRoute jNext, final JourneyRoute jPrevious, LinearLayout llInBetweenWalk, int visibility, ImageView imgInBetweenLastStopType, ImageView imgInBetweenStopColor, CardView cvInbetweenStop) {
        llInBetweenWalk.setVisibility(visibility);
        cvInbetweenStop.setVisibility(visibility);
        imgInBetweenLastStopType.setVisibility(visibility);
        imgInBetweenStopColor.setVisibility(visibility);

        if (visibility == View.VISIBLE) {

            if (jNext != null && jPrevious != null) {
                TextView txtInBetweenWalkMsg = llInBetweenWalk.findViewById(R.id.txtInBetweenWalkMsg);
                TextView txtJourneyInBetweenLastStop = llInBetweenWalk.findViewById(R.id.txtJourneyInBetweenLastStop);

                imgInBetweenStopColor.setBackgroundColor(TransitUtils.getColorCompat(activity, android.R.color.transparent));

                // The cast requires the icon background to be a GradientDrawable; setColor changes
                // that drawable object directly.
                GradientDrawable previousIconBg = (GradientDrawable) imgInBetweenLastStopType.getBackground();
                previousIconBg.setColor(
                        TransitUtils.getColorCompat(activity, TransitUtils.getRouteTypeData(jCurrent, AppSettings.isNmEnabled(activity)).route_color));

                String stop_letter = TransitUtils.getStopLabel(jCurrent.arrivalPoint);
                String stop_owner_postfix = "";

                if (!TextUtils.isEmpty(stop_letter)) {
                    stop_owner_postfix = " (Stop " + stop_letter + ")";
                }
                txtJourneyInBetweenLastStop.setText(jCurrent.arrivalPoint.commonName.concat(stop_owner_postfix));
                txtJourneyInBetweenLastStop.setSelected(true);
                // walk_to_message is formatted with the next leg's departure stop name.
                txtInBetweenWalkMsg.setText(activity.getString(R.string.walk_to_message, jNext.departurePoint.commonName));
            }
        }
    }

    /**
     * Flips the open flag of disruption group pos in the route at routePos. route is the object
     * already held in the list, so set stores the same reference back. notifyDataSetChanged then
     * rebinds every row, and addDisruptions reads the new flag.
     */
    private void toggleDisruption(JourneyRoute route, int pos, int routePos, View v) {
        route.arrComninedDisruptions.get(pos).isDisruptionOpen = !route.arrComninedDisruptions.get(pos).isDisruptionOpen;
        routes.set(routePos, route);
        notifyDataSetChanged();
    }

    /**
     * Opens a translucent dialog without a title bar showing the leg's fare, its from and to
     * stops, the fare label, the caveats and the mode icon. Tapping outside does not close it; the
     * close icon does. Caveats arrive as HTML and are shown as trimmed plain text. route.fare,
     * route.caveats and both points must be non-null.
     */
    private void showFareDetails(final JourneyRoute route, View view) {
        Dialog dlg = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dlg.setContentView(R.layout.dialog_fare_details);
        dlg.setCanceledOnTouchOutside(false);

        TextView txtFare = dlg.findViewById(R.id.txtFare);
        TextView txtTowards = dlg.findViewById(R.id.txtTowards);
        TextView txtFareTiming = dlg.findViewById(R.id.txtFareTiming);
        TextView txtCaveats = dlg.findViewById(R.id.txtCaveats);
        ImageView imgMode = dlg.findViewById(R.id.imgMode);
        ImageView imgClose = dlg.findViewById(R.id.imgClose);

        imgClose.setOnClickListener(closeView -> dismissDialog(dlg, closeView));

        // The pound sign is prepended here; the number's formatting comes from
        // TransitUtils.formatPrice.
        txtFare.setText("£".concat(TransitUtils.formatPrice(route.fare.cost)));
        txtTowards.setText(route.departurePoint.commonName.concat(" to ").concat(route.arrivalPoint.commonName));
        txtFareTiming.setText(TransitUtils.getFareLabel(route.fare));
        txtCaveats.setText(Html.fromHtml(route.caveats.text).toString().trim());
        imgMode.setImageResource(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(activity)).route_drawable);
        dlg.show();
    }

    /**
     * Hides the tapped stop-count label, shows and fills both stop columns immediately, and marks
     * the leg open. The rebind triggered by notifyDataSetChanged then keeps the list expanded.
     */
    private void expandStopList(final RouteViewHolder holder, JourneyRoute potion, int i, View v) {
        v.setVisibility(View.GONE);
        holder.inBetweenStops.setVisibility(View.VISIBLE);
        holder.inBetweenStopsOutside.setVisibility(View.VISIBLE);
        addInBetweenStops(activity, holder.inBetweenStops, holder.inBetweenStopsOutside, potion.arrStopList);
        routes.get(i).isStopListOpen = true;
        notifyDataSetChanged();
    }


    /**
     * Tap handler on the stop-name column. It clears that column, shows the count label again and
     * marks the leg closed; the rebind that follows redraws the row from that flag.
     */
    private void clearInnerStops(final RouteViewHolder holder, int pos, View layout) {
        holder.inBetweenStops.removeAllViews();
        holder.stopsText.setVisibility(View.VISIBLE);
        routes.get(pos).isStopListOpen = false;
        notifyDataSetChanged();
    }

    /**
     * Tap handler on the dot column. It clears both columns, shows the count label and marks the
     * leg closed before rebinding.
     */
    private void collapseStopList(final RouteViewHolder holder, int pos, View v) {
        holder.inBetweenStops.removeAllViews();
        holder.inBetweenStopsOutside.removeAllViews();
        holder.stopsText.setVisibility(View.VISIBLE);
        routes.get(pos).isStopListOpen = false;
        notifyDataSetChanged();
    }

    /**
     * Static, so the close-icon lambda only captures the dialog.
     */
    private static void dismissDialog(final Dialog dlg, View v) {
        dlg.dismiss();
    }


    /**
     * Adds an icon for each obstacle whose type is LIFT, ESCALATOR, STAIRS or WHEELCHAIR ACCESS,
     * in any case. Any other type is inflated but never added. For example, types [STAIRS, RAMP,
     * LIFT] show a stairs icon, then an elevator icon.
     */
    private void addObstacles(LinearLayout llObstacles, ArrayList<Obstacles> arrObstacles) {
        llObstacles.removeAllViews();
        for (int i = 0; i < arrObstacles.size(); i++) {
            Obstacles obst = arrObstacles.get(i);
            View vObstacles = inflater.inflate(R.layout.layout_obstacle, llObstacles, false);
            ImageView img = vObstacles.findViewById(R.id.imgObstacle);
            if (obst.type.equalsIgnoreCase("LIFT")) {
                img.setImageResource(R.drawable.elevator);
                llObstacles.addView(vObstacles);
            } else if (obst.type.equalsIgnoreCase("ESCALATOR")) {
                img.setImageResource(R.drawable.escalator);
                llObstacles.addView(vObstacles);
            } else if (obst.type.equalsIgnoreCase("STAIRS")) {
                img.setImageResource(R.drawable.stairs);
                llObstacles.addView(vObstacles);
            } else if (obst.type.equalsIgnoreCase("WHEELCHAIR ACCESS")) {
                img.setImageResource(R.drawable.wheelchair_access);
                llObstacles.addView(vObstacles);
            }
        }
    }

    /**
     * Inflates a new layout and creates a new holder on every call, then tags the holder onto the
     * view. Walking and transit layouts fill different holder fields, and the other layout's
     * fields stay null, so each branch below touches only its own fields.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        int type = getItemViewType(pos);
        View v = convertView;
        final JourneyRoute potion = this.routes.get(pos);

        final RouteViewHolder holder = new RouteViewHolder();

        if (type == walkViewType) {
            v = inflater.inflate(R.layout.partial_route_list_row_without_stops_v4, parent, false);
            holder.destinationLayout = v.findViewById(R.id.rlDestination);
            holder.walkLayout = v.findViewById(R.id.rlWalk);
            holder.walkInBetweenLayout = v.findViewById(R.id.rlWalkInBetween);
            holder.durationText = v.findViewById(R.id.txtDuration);
            holder.pathText = v.findViewById(R.id.txtPath);
            holder.destinationText = v.findViewById(R.id.txtJourneyDestination);
            holder.journeyStopText = v.findViewById(R.id.txtJourneyStop);
            holder.inBetweenWalkStopText = v.findViewById(R.id.txtInBetweenWalkStop);

            holder.inBetweenWalkIcon = v.findViewById(R.id.imgInBetweenWalk);
            holder.journeyTypeIcon = v.findViewById(R.id.imgJourneyType);
            holder.stopColorIcon = v.findViewById(R.id.imgStopColor);
            holder.wheelchairIcon = v.findViewById(R.id.imgWheelChairAccess);
            holder.walkIcon = v.findViewById(R.id.imgWalkIcon);
        } else {
            v = inflater.inflate(R.layout.partial_route_list_row_with_stops_v4, parent, false);
            holder.destinationLayout = v.findViewById(R.id.rlDestination);
            holder.inBetweenStops = v.findViewById(R.id.llInBetweenStops);
            holder.inBetweenStopsOutside = v.findViewById(R.id.llInBetweenStopsOutside);
            holder.inBetweenWalk = v.findViewById(R.id.llInBetweenWalk);
            holder.disruptionsLayout = v.findViewById(R.id.llDisruptions);
            holder.obstaclesLayout = v.findViewById(R.id.llObstacles);

            holder.durationText = v.findViewById(R.id.txtDuration);
            holder.pathText = v.findViewById(R.id.txtPath);
            holder.stopsText = v.findViewById(R.id.txtStops);
            holder.journeyStopText = v.findViewById(R.id.txtJourneyStop);
            holder.destinationText = v.findViewById(R.id.txtJourneyDestination);

            holder.journeyTypeIcon = v.findViewById(R.id.imgJourneyType);
            holder.stopColorIcon = v.findViewById(R.id.imgStopColor);
            holder.inBetweenLastStopIcon = v.findViewById(R.id.imgInBetweenLastStopType);
            holder.inBetweenStopColorIcon = v.findViewById(R.id.imgInBetweenStopColor);
            holder.wheelchairIcon = v.findViewById(R.id.imgWheelChairAccess);

            holder.fareText = v.findViewById(R.id.txtFare);
            holder.fareLayout = v.findViewById(R.id.llFare);

            holder.routeNameText = v.findViewById(R.id.txtRouteName);
            holder.lastStopCard = v.findViewById(R.id.cvLastStop);
        }

        v.setTag(holder);

        // A null entry in the list yields an inflated row with nothing bound.
        if (potion != null) {
            holder.durationText.setText(String.valueOf(potion.duration));
            GradientDrawable grdJourneyType = (GradientDrawable) holder.journeyTypeIcon.getBackground();
            if (!potion.journeyMode.name.equalsIgnoreCase("walking")) {
                int routeColor = TransitUtils.getColorCompat(activity, TransitUtils.getRouteTypeData(potion, AppSettings.isNmEnabled(activity)).route_color);
                // A resolved colour of 0 leaves the stop bar and the icon stroke as inflated.
                if (routeColor != 0) {
                    holder.stopColorIcon.setBackgroundColor(routeColor);
                    grdJourneyType.setStroke(activity.getResources().getDimensionPixelSize(R.dimen.stroke_width), routeColor);
                }
            } else {
                // Walking legs get a grey stroke in place of a route colour.
                grdJourneyType.setStroke(activity.getResources().getDimensionPixelSize(R.dimen.stroke_width), TransitUtils.getColorCompat(activity, R.color.colorGray5));
            }

            holder.journeyTypeIcon.setImageResource(TransitUtils.getRouteTypeData(potion, AppSettings.isNmEnabled(activity)).route_drawable);
            holder.journeyTypeIcon.setContentDescription(TransitUtils.getRouteTypeData(potion, AppSettings.isNmEnabled(activity)).route_name);

            String accDesc = "";
            if (potion.journeyMode.name.equalsIgnoreCase("walking")) {
                // A walk after another leg uses the compact in-between layout, tinted with the
                // previous leg's route colour when that leg has stops. A walk at position 0 shows
                // the full walk header instead.
                if (pos > 0) {
                    holder.walkLayout.setVisibility(View.GONE);
                    holder.wheelchairIcon.setVisibility(View.GONE);
                    holder.journeyTypeIcon.setVisibility(View.GONE);

                    holder.walkInBetweenLayout.setVisibility(View.VISIBLE);
                    holder.inBetweenWalkStopText.setVisibility(View.VISIBLE);

                    JourneyRoute previousRoute = routes.get(pos - 1);
                    ArrayList<JourneyStop> arrListStops = previousRoute.arrStopList;
                    if (arrListStops != null && arrListStops.size() > 0) {
                        GradientDrawable previousIconBg = (GradientDrawable) holder.inBetweenWalkIcon.getBackground();
                        previousIconBg.setColor(
                                TransitUtils.getColorCompat(activity, TransitUtils.getRouteTypeData(previousRoute, AppSettings.isNmEnabled(activity)).route_color));
                    }
                } else {
                    holder.walkLayout.setVisibility(View.VISIBLE);
                    holder.wheelchairIcon.setVisibility(View.VISIBLE);
                    holder.journeyTypeIcon.setVisibility(View.VISIBLE);

                    holder.walkInBetweenLayout.setVisibility(View.GONE);
                    holder.inBetweenWalkStopText.setVisibility(View.GONE);
                }

                // The dashed line marks a walking segment. Because this runs after the branch
                // above, the wheelchair icon ends up hidden for every walking row.
                holder.stopColorIcon.setImageResource(R.drawable.dash_line);
                holder.wheelchairIcon.setVisibility(View.GONE);

                // The final walk reads as a walk to the destination; any other walk uses the leg's
                // own summary.
                if (pos == routes.size() - 1) {
                    holder.pathText.setText(activity.getString(R.string.walk_to_message, activity.getString(R.string.journey_destination)));
                } else {
                    holder.pathText.setText(potion.summary);
                }
                String stop_letter = "";
                String stop_owner_postfix = "";

                // For the start label, a final walk that is not also the first uses its departure
                // stop plus " (Stop X)". A walk at position 0, whether or not it is the only leg,
                // uses the constructor's start name.
                if (pos == routes.size() - 1) {
                    if (pos > 0) {
                        JourneyPoint jPoint = routes.get(pos).departurePoint;
                        stop_letter = TransitUtils.getStopLabel(jPoint);
                        if (!TextUtils.isEmpty(stop_letter)) {
                            stop_owner_postfix = " (Stop " + stop_letter + ")";
                        }

                        holder.journeyStopText.setText(jPoint.commonName.concat(stop_owner_postfix));
                    } else {
                        holder.journeyStopText.setText(startName);
                    }
                } else {
                    stop_letter = TransitUtils.getStopLabel(potion.departurePoint);
                    if (!TextUtils.isEmpty(stop_letter)) {
                        stop_owner_postfix = " (Stop " + stop_letter + ")";
                    }
                    holder.journeyStopText.setText(pos == 0 ? startName : potion.departurePoint.commonName.concat(stop_owner_postfix));

                    holder.journeyStopText.setSelected(true);
                }

                // The accessibility text reads the texts already set on the views, so it has to
                // come after them. The position is 1-based, so row 0 is announced as 1.
                accDesc = activity.getString(R.string.journey_list_item_walk_talkback, pos + 1, holder.journeyStopText.getText().toString(), holder.pathText.getText().toString(), holder.durationText.getText().toString());

                // The in-between label repeats the start label set just above.
                holder.inBetweenWalkStopText.setText(holder.journeyStopText.getText().toString());
            } else {

                // A cost of -1 hides the fare chip; any other cost shows it and makes it open the
                // fare dialog on tap.
                if (potion.fare.cost != -1) {
                    holder.fareLayout.setVisibility(View.VISIBLE);
                    holder.fareText.setText("£".concat(TransitUtils.formatPrice(potion.fare.cost)));
                    holder.fareLayout.setOnClickListener(view -> showFareDetails(potion, view));
                } else {
                    holder.fareLayout.setVisibility(View.GONE);
                }

                addObstacles(holder.obstaclesLayout, potion.arrObstacles);

                holder.stopColorIcon.setImageResource(android.R.color.transparent);
                String summary;
                // Taxi legs read "Take a taxi" followed by the trimmed summary. Other modes append
                // the leg's departureTime, formatted by TransitUtils.formatLondonTime.
                if (potion.journeyMode.name.equalsIgnoreCase("taxi")) {
                    summary = "Take a taxi " + potion.summary.trim();
                } else {
                    summary = "Take the " + potion.summary + " arriving at " + TransitUtils.formatLondonTime(activity, potion.departureTime);
                }

                String stop_owner;

                String stop_letter;
                String stop_owner_postfix;

                stop_owner_postfix = "";

                JourneyPoint jPoint = potion.departurePoint;
                stop_owner = jPoint.commonName;

                stop_letter = TransitUtils.getStopLabel(jPoint);
                if (!TextUtils.isEmpty(stop_letter)) {
                    stop_owner_postfix = " (Stop " + stop_letter + ")";
                }

                String stop_desc = stop_owner.concat(stop_owner_postfix);

                holder.pathText.setText(summary);
                holder.journeyStopText.setText(stop_desc);
                holder.journeyStopText.setSelected(true);

                if (type == transitViewType) {
                    if (routes != null && routes.size() > 0) {
                        holder.routeNameText.setText(potion.journeyLineIdentifier.name);
                        holder.routeNameText.setBackgroundResource(R.drawable.bg_route);

                        GradientDrawable grdRouteBgColor = (GradientDrawable) holder.routeNameText.getBackground();
                        grdRouteBgColor.setColor(
                                ContextCompat.getColor(activity, TransitUtils.getRouteTypeData(potion, AppSettings.isNmEnabled(activity)).route_color));

                        // The walk strip shows only when a next leg exists, is not walking, and
                        // departs from a stop whose name differs (ignoring case) from this leg's
                        // arrival stop. For example, arriving at A with the next bus leaving from
                        // B shows a walk to B.
                        if (pos + 1 < routes.size()) {
                            JourneyRoute jNext = routes.get(pos + 1);
                            if (jNext.journeyMode.name.equalsIgnoreCase("walking") || jNext.departurePoint.commonName.equalsIgnoreCase(potion.arrivalPoint.commonName)) {
                                bindInBetweenWalk(null, null, null, holder.inBetweenWalk, View.GONE, holder.inBetweenLastStopIcon, holder.inBetweenStopColorIcon, holder.lastStopCard);
                            } else {
                                bindInBetweenWalk(potion, jNext, potion, holder.inBetweenWalk, View.VISIBLE, holder.inBetweenLastStopIcon, holder.inBetweenStopColorIcon, holder.lastStopCard);
                            }
                        } else {
                            bindInBetweenWalk(null, null, null, holder.inBetweenWalk, View.GONE, holder.inBetweenLastStopIcon, holder.inBetweenStopColorIcon, holder.lastStopCard);
                        }
                    }
                    // The count is the full size of arrStopList. When collapsed, a count of 0 or 1
                    // hides the label.
                    int stops = potion.arrStopList.size();
                    holder.stopsText.setText(activity.getString(R.string.stops_to_message, stops, potion.arrivalPoint.commonName));

                    // Open state comes from the leg, so an expanded list survives the full rebinds
                    // that the click handlers trigger.
                    if (potion.isStopListOpen) {
                        holder.stopsText.setVisibility(View.GONE);
                        holder.inBetweenStops.setVisibility(View.VISIBLE);
                        holder.inBetweenStopsOutside.setVisibility(View.VISIBLE);
                        addInBetweenStops(activity, holder.inBetweenStops, holder.inBetweenStopsOutside, potion.arrStopList);
                    } else {
                        holder.inBetweenStops.removeAllViews();
                        holder.inBetweenStopsOutside.removeAllViews();
                        holder.stopsText.setVisibility(stops <= 1 ? View.GONE : View.VISIBLE);
                    }
                    // These listeners capture this bind's pos and holder, and each new bind
                    // installs fresh ones.
                    holder.stopsText.setOnClickListener(view -> expandStopList(holder, potion, pos, view));
                    holder.inBetweenStops.setOnClickListener(view -> clearInnerStops(holder, pos, view));
                    holder.inBetweenStopsOutside.setOnClickListener(view -> collapseStopList(holder, pos, view));
                }


                // The disruption panel appears only when the leg has at least one group.
                if (potion.arrComninedDisruptions.size() > 0) {
                    holder.disruptionsLayout.setVisibility(View.VISIBLE);
                    addDisruptions(activity, pos, holder.disruptionsLayout);
                } else {
                    holder.disruptionsLayout.setVisibility(View.GONE);
                }

                accDesc = activity.getString(R.string.journey_list_item_with_stop_talkback, pos + 1, holder.journeyStopText.getText().toString(), summary, holder.durationText.getText().toString());
            }

            bindDestination(pos, holder);

            // Tapping the summary calls moveCameraToRoute on the hosting activity with this row's
            // position.
            holder.pathText.setOnClickListener(view -> openJourneyDetail(pos, view));

            v.setContentDescription(accDesc);
        }

        return v;
    }

    /**
     * The cast throws ClassCastException unless the adapter was built with a
     * JourneyPlannerDetailVersion4 activity.
     */
    private void openJourneyDetail(final int position, View v) {
        ((JourneyPlannerDetailVersion4) activity).moveCameraToRoute(position);
    }

    /**
     * Views looked up once per inflated row. Only the fields that exist in the inflated layout are
     * assigned; the rest stay null.
     */
    private class RouteViewHolder {
        ConstraintLayout destinationLayout;
        RelativeLayout walkLayout;
        RelativeLayout walkInBetweenLayout;
        LinearLayout inBetweenWalk;
        LinearLayout inBetweenStops;
        LinearLayout inBetweenStopsOutside;
        LinearLayout disruptionsLayout;
        LinearLayout obstaclesLayout;
        ImageView inBetweenWalkIcon;
        TextView durationText;
        TextView pathText;
        TextView destinationText;
        TextView stopsText;
        TextView journeyStopText;
        TextView inBetweenWalkStopText;
        ImageView journeyTypeIcon;
        ImageView stopColorIcon;
        ImageView inBetweenLastStopIcon;
        ImageView inBetweenStopColorIcon;
        ImageView wheelchairIcon;
        TextView fareText;
        LinearLayout fareLayout;
        TextView routeNameText;
        CardView lastStopCard;
        ImageView walkIcon;
    }

}
