/*
 * Turns a list of journey legs into list rows, using one layout for walking legs and another for
 * every other mode, chosen by getItemViewType. getView fills each row from its own leg and also
 * from its neighbours: the previous leg colours a walk connector, and the next leg decides whether
 * an in-between walk block appears. The first row shows originName and the last row shows
 * destinationName. Stop lists and disruption groups open and close through flags kept on the model
 * objects (isStopListOpen, isDisruptionOpen). Click handlers flip a flag and call
 * notifyDataSetChanged, so every row is rebuilt from that state.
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

import com.pelrera.dortenex.JourneyPlannerDetailVersion3;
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

public class JourneyRouteAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list without copying it, so flags set by click handlers
     * land on the caller's JourneyRoute objects, and each position indexes this list directly.
     */
    private ArrayList<JourneyRoute> routes;
    private Activity activity;
    private LayoutInflater inflater;
    private String originName;
    private String destinationName;

    /**
     * Walking legs map to 0; every other mode, taxi included, maps to 1, which picks the layout
     * with stops, fare, obstacles and disruptions.
     */
    private final int walkingViewType = 0;
    private final int transitViewType = 1;

    /**
     * Which fields get filled depends on the layout. The walking branch leaves the ll* fields,
     * txtStops and txtFare null. The transit branch leaves rlWalk, rlWalkInBetween,
     * imgInBetweenWalk, txtInBetweenWalkStop and imgWalkIcon null. Each branch below reads only
     * the fields its own layout filled.
     */
    private class RouteViewHolder {
        TextView txtDuration, txtPath, txtStops, txtJourneyStop, txtJourneyDestination, txtInBetweenWalkStop, txtFare;
        RelativeLayout rlDestination, rlWalk, rlWalkInBetween;
        ImageView imgJourneyType, imgStopColor, imgWheelChairAccess, imgInBetweenWalk, imgWalkIcon;
        LinearLayout llInBetweenStops, llDisruptions, llInBetweenWalk, llObstacles, llFare;

    }

    /**
     * Takes an Activity rather than a plain Context because rows build Dialogs from it, resolve
     * strings and colours with it, and cast it to JourneyPlannerDetailVersion3 when the path text
     * is tapped.
     */
    public JourneyRouteAdapter(Activity activity, ArrayList<JourneyRoute> routes, String originName, String destinationName) {
        this.routes = routes;
        this.activity = activity;
        this.originName = originName;
        this.destinationName = destinationName;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        JourneyRoute route = routes.get(position);
        // The mode name is compared ignoring case, so "Walking" and "WALKING" both pick the
        // walking layout.
        return route.journeyMode.name.equalsIgnoreCase("walking") ? walkingViewType : transitViewType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row for the view type, then binds the shared parts (duration,
        // mode icon and stroke), then the mode-specific parts, the destination block and finally
        // the accessibility text.
        View vi;
        int viewType = getItemViewType(position);
        final JourneyRoute route = routes.get(position);
        RouteViewHolder holder = new RouteViewHolder();
        if (viewType == walkingViewType) {
            vi = inflater.inflate(R.layout.partial_route_list_row_without_stops, parent, false);
            holder.rlDestination = vi.findViewById(R.id.rlDestination);
            holder.rlWalk = vi.findViewById(R.id.rlWalk);
            holder.rlWalkInBetween = vi.findViewById(R.id.rlWalkInBetween);
            holder.txtDuration = vi.findViewById(R.id.txtDuration);
            holder.txtPath = vi.findViewById(R.id.txtPath);
            holder.txtJourneyDestination = vi.findViewById(R.id.txtJourneyDestination);
            holder.txtJourneyStop = vi.findViewById(R.id.txtJourneyStop);
            holder.txtInBetweenWalkStop = vi.findViewById(R.id.txtInBetweenWalkStop);
            holder.imgInBetweenWalk = vi.findViewById(R.id.imgInBetweenWalk);
            holder.imgJourneyType = vi.findViewById(R.id.imgJourneyType);
            holder.imgStopColor = vi.findViewById(R.id.imgStopColor);
            holder.imgWheelChairAccess = vi.findViewById(R.id.imgWheelChairAccess);
            holder.imgWalkIcon = vi.findViewById(R.id.imgWalkIcon);

        } else {
            vi = inflater.inflate(R.layout.partial_route_list_row_with_stops, parent, false);
            holder.rlDestination = vi.findViewById(R.id.rlDestination);
            holder.llInBetweenStops = vi.findViewById(R.id.llInBetweenStops);
            holder.llInBetweenWalk = vi.findViewById(R.id.llInBetweenWalk);
            holder.llDisruptions = vi.findViewById(R.id.llDisruptions);
            holder.llObstacles = vi.findViewById(R.id.llObstacles);
            holder.txtDuration = vi.findViewById(R.id.txtDuration);
            holder.txtPath = vi.findViewById(R.id.txtPath);
            holder.txtStops = vi.findViewById(R.id.txtStops);
            holder.txtJourneyStop = vi.findViewById(R.id.txtJourneyStop);
            holder.txtJourneyDestination = vi.findViewById(R.id.txtJourneyDestination);
            holder.imgJourneyType = vi.findViewById(R.id.imgJourneyType);
            holder.imgStopColor = vi.findViewById(R.id.imgStopColor);
            holder.imgWheelChairAccess = vi.findViewById(R.id.imgWheelChairAccess);
            holder.txtFare = vi.findViewById(R.id.txtFare);
            holder.llFare = vi.findViewById(R.id.llFare);
        }
        // Keeps the holder on the row view. The click lambdas below capture the holder directly,
        // not through this tag.
        vi.setTag(holder);
        String accessibilityTalkBackText = null;
        // With a null route, the inflated row is returned with no text set and no content
        // description.
        if (route != null) {
            // For example, a duration of 12 yields "12 " followed by the R.string.min text.
            holder.txtDuration.setText(String.valueOf(route.duration).concat(" ").concat(activity.getString(R.string.min)));
            // The mode icon's background is cast to GradientDrawable, so the layout must give it a
            // shape drawable; only its stroke colour changes per leg.
            GradientDrawable drawable = (GradientDrawable) holder.imgJourneyType.getBackground();
            if (!route.journeyMode.name.equalsIgnoreCase("walking")) {
                // The transit colour comes from the route type data, which depends on the Nm
                // setting. A result of 0 skips both the side line colour and the stroke, leaving
                // the layout's defaults.
                int colorCode = TransitUtils.getColorCompat(activity, TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(activity)).route_color);
                if (colorCode != 0) {
                    holder.imgStopColor.setBackgroundColor(colorCode);
                    drawable.setStroke(activity.getResources().getDimensionPixelSize(R.dimen.stroke_width), colorCode);
                }
            } else {
                // A walking leg at position 0 gets a transparent stroke; a walking leg at any
                // later position, say 3, gets gray_route.
                int colorCode = position == 0 ? android.R.color.transparent : R.color.gray_route;
                drawable.setStroke(activity.getResources().getDimensionPixelSize(R.dimen.stroke_width), TransitUtils.getColorCompat(activity, colorCode));
            }

            holder.imgJourneyType.setImageResource(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(activity)).route_drawable);
            holder.imgJourneyType.setContentDescription(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(activity)).route_name);

            if (route.journeyMode.name.equalsIgnoreCase("walking")) {
                // A walk that follows another leg swaps the start block for the in-between block.
                // Its dot takes the previous leg's route colour only when that leg lists stops;
                // otherwise the dot keeps its layout colour.
                if (position > 0) {
                    holder.rlWalk.setVisibility(View.GONE);
                    holder.rlWalkInBetween.setVisibility(View.VISIBLE);
                    JourneyRoute previousRoute = routes.get(position - 1);
                    ArrayList<JourneyStop> arrStopList = previousRoute.arrStopList;
                    if (arrStopList != null && arrStopList.size() > 0) {
                        GradientDrawable drawableWalk = (GradientDrawable) holder.imgInBetweenWalk.getBackground();
                        drawableWalk.setColor(TransitUtils.getColorCompat(activity, TransitUtils.getRouteTypeData(previousRoute, AppSettings.isNmEnabled(activity)).route_color));
                    }
                } else {
                    holder.rlWalk.setVisibility(View.VISIBLE);
                    holder.rlWalkInBetween.setVisibility(View.GONE);
                }
                holder.imgStopColor.setImageResource(R.drawable.dash_line);

                holder.imgWheelChairAccess.setVisibility(View.GONE);
                // The final walking row always reads as a walk to the destination label; earlier
                // walks show the leg's own summary.
                if (position == routes.size() - 1) {
                    holder.txtPath.setText(activity.getString(R.string.walk_to_message, activity.getString(R.string.journey_destination)));
                } else {
                    holder.txtPath.setText(route.summary);
                }

                if (position == routes.size() - 1) {
                    if (position > 0) {
                        // This reads index position, not position - 1, so the stop text comes from
                        // this same leg's departure point.
                        JourneyRoute previousRoute = routes.get(position);
                        JourneyPoint previousJourneyPoint = previousRoute.departurePoint;
                        String stopLabel = TransitUtils.getStopLabel(previousJourneyPoint);
                        String bracketLabel = "";
                        if (!TextUtils.isEmpty(stopLabel)) {
                            // For example, "Oxford Circus" with stop label "B" becomes "Oxford
                            // Circus (Stop B)"; an empty or null label adds nothing.
                            bracketLabel = bracketLabel.concat(" (Stop " + stopLabel + ")");
                        }
                        holder.txtJourneyStop.setText(previousJourneyPoint.commonName.concat(bracketLabel));
                    } else {
                        holder.txtJourneyStop.setText(originName);
                    }
                } else {
                    JourneyPoint departurePoint = route.departurePoint;
                    String stopLabel = TransitUtils.getStopLabel(departurePoint);
                    String bracketLabel = "";
                    if (!TextUtils.isEmpty(stopLabel)) {
                        bracketLabel = bracketLabel.concat(" (Stop " + stopLabel + ")");
                    }
                    // The first row shows originName instead of the leg's departure name, and
                    // there the bracket label is unused.
                    holder.txtJourneyStop.setText(position == 0 ? originName : route.departurePoint.commonName.concat(bracketLabel));
                    // TextView needs the selected state to run marquee scrolling when its layout
                    // sets ellipsize to marquee.
                    holder.txtJourneyStop.setSelected(true);
                }
                // Talkback positions are 1-based. The text reads txtJourneyStop and txtPath back
                // from the views, so it must come after both are set.
                int formatedPosition = position + 1;
                accessibilityTalkBackText = activity.getString(R.string.journey_list_item_walk_talkback, formatedPosition, holder.txtJourneyStop.getText().toString(),
                        holder.txtPath.getText().toString(), holder.txtDuration.getText().toString());
                // The in-between walk block repeats the same stop text shown in the start block.
                holder.txtInBetweenWalkStop.setText(holder.txtJourneyStop.getText().toString());
            } else {
                // A cost of -1 means no fare is known; the fare block is then hidden and gets no
                // click listener.
                if (route.fare.cost != -1) {
                    holder.llFare.setVisibility(View.VISIBLE);
                    holder.txtFare.setText("£".concat(TransitUtils.formatPrice(route.fare.cost)));
                    // The dialog is built anew on every tap from the captured route. The caveats
                    // HTML goes through Html.fromHtml and is trimmed, so only plain text shows.
                    holder.llFare.setOnClickListener(view -> {
                        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                        dialog.setContentView(R.layout.dialog_fare_details);
                        // Touches outside the dialog do not dismiss it; the close icon does so
                        // explicitly.
                        dialog.setCanceledOnTouchOutside(false);
                        TextView txtFare = dialog.findViewById(R.id.txtFare);
                        TextView txtTowards = dialog.findViewById(R.id.txtTowards);
                        TextView txtFareTiming = dialog.findViewById(R.id.txtFareTiming);
                        TextView txtCaveats = dialog.findViewById(R.id.txtCaveats);
                        ImageView imgMode = dialog.findViewById(R.id.imgMode);
                        ImageView imgClose = dialog.findViewById(R.id.imgClose);
                        imgClose.setOnClickListener(view12 -> {
                            dialog.dismiss();
                        });
                        txtFare.setText("£".concat(TransitUtils.formatPrice(route.fare.cost)));
                        txtTowards.setText(route.departurePoint.commonName.concat(" to ").concat(route.arrivalPoint.commonName));
                        txtFareTiming.setText(TransitUtils.getFareLabel(route.fare));
                        txtCaveats.setText(Html.fromHtml(route.caveats.text).toString().trim());
                        imgMode.setImageResource(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(activity)).route_drawable);
                        dialog.show();
                    });

                } else {
                    holder.llFare.setVisibility(View.GONE);
                }

                // The obstacle icons are rebuilt on every bind from the leg's obstacle list.
                addObstacles(holder.llObstacles, route.arrObstacles);

                // Transit rows clear the dash line image that walking rows set on the same view
                // id.
                holder.imgStopColor.setImageResource(android.R.color.transparent);

                // A taxi summary " to Bank " gives "Take a taxi to Bank". Other modes give "Take
                // the ", then the summary, then " arriving at " and route.departureTime formatted
                // by formatLondonTime.
                String instruction = route.journeyMode.name.equalsIgnoreCase("taxi") ? "Take a taxi " + route.summary.trim() : "Take the " + route.summary + " arriving at " + TransitUtils.formatLondonTime(activity, route.departureTime);

                JourneyPoint departurePoint = route.departurePoint;
                String placeName = departurePoint.commonName;
                String stopLabel = TransitUtils.getStopLabel(departurePoint);
                if (!TextUtils.isEmpty(stopLabel)) {
                    placeName = placeName.concat(" (Stop " + stopLabel + ")");
                }

                holder.txtPath.setText(instruction);
                holder.txtJourneyStop.setText(placeName);
                holder.txtJourneyStop.setSelected(true);
                if (viewType == transitViewType) {
                    if (routes != null && routes.size() > 0) {
                        if ((position + 1) < routes.size()) {
                            JourneyRoute nextRoute = routes.get(position + 1);
                            // The in-between walk is hidden when the next leg is itself a walk, or
                            // starts where this leg arrives (names compared ignoring case). For
                            // example, this leg arrives at "Bank": a next leg from "bank" hides
                            // it, while one from "Monument" shows "walk to Monument".
                            if (nextRoute.journeyMode.name.equalsIgnoreCase("walking") || nextRoute.departurePoint.commonName.equalsIgnoreCase(route.arrivalPoint.commonName)) {
                                bindInBetweenWalk(route, null, null, holder.llInBetweenWalk, View.GONE);
                            } else {
                                // route is passed as previousRoute too, so bindInBetweenWalk's
                                // null guard lets the fill go ahead.
                                bindInBetweenWalk(route, nextRoute, route, holder.llInBetweenWalk, View.VISIBLE);
                            }
                        } else {
                            // The last leg has no successor, so its in-between walk is always
                            // hidden.
                            bindInBetweenWalk(route, null, null, holder.llInBetweenWalk, View.GONE);
                        }
                    }
                    // Uses route.arrStopList directly, so a transit leg with a null stop list
                    // throws here.
                    int stops = route.arrStopList.size();
                    holder.txtStops.setText(activity.getString(R.string.stops_to_message, stops, route.arrivalPoint.commonName));
                    // The open state comes from the model, so an expanded list survives the full
                    // rebind that notifyDataSetChanged triggers. A closed leg with one stop or
                    // none hides the toggle text entirely.
                    if (route.isStopListOpen) {
                        holder.txtStops.setVisibility(View.GONE);
                        holder.llInBetweenStops.setVisibility(View.VISIBLE);
                        addInBetweenStops(activity, holder.llInBetweenStops, route.arrStopList);
                    } else {
                        holder.llInBetweenStops.removeAllViews();
                        holder.txtStops.setVisibility(stops <= 1 ? View.GONE : View.VISIBLE);
                    }
                    // Expands at once on this row, then records the flag and notifies, so the
                    // rebind redraws the same state.
                    holder.txtStops.setOnClickListener(view -> {
                        view.setVisibility(View.GONE);
                        holder.llInBetweenStops.setVisibility(View.VISIBLE);
                        addInBetweenStops(activity, holder.llInBetweenStops, route.arrStopList);
                        routes.get(position).isStopListOpen = true;
                        notifyDataSetChanged();
                    });
                    // Tapping the expanded list itself collapses it and restores the toggle text.
                    holder.llInBetweenStops.setOnClickListener(view -> {
                        holder.llInBetweenStops.removeAllViews();
                        holder.txtStops.setVisibility(View.VISIBLE);
                        routes.get(position).isStopListOpen = false;
                        notifyDataSetChanged();
                    });
                }
                // An empty disruption list hides the block; a null list would throw on size().
                if (route.arrComninedDisruptions.size() > 0) {
                    holder.llDisruptions.setVisibility(View.VISIBLE);
                    addDisruptions(activity, position, holder.llDisruptions);
                } else {
                    holder.llDisruptions.setVisibility(View.GONE);
                }
                // Uses the same 1-based position as the walking branch, but passes the instruction
                // string rather than reading txtPath back.
                int formatedPosition = position + 1;
                accessibilityTalkBackText = activity.getString(R.string.journey_list_item_with_stop_talkback, formatedPosition, holder.txtJourneyStop.getText().toString(),
                        instruction, holder.txtDuration.getText().toString());
            }
            bindDestinationRow(position, holder);

            // Any Activity other than JourneyPlannerDetailVersion3 makes this cast throw
            // ClassCastException on tap.
            holder.txtPath.setOnClickListener(view -> {
                ((JourneyPlannerDetailVersion3) activity).moveCameraToRoute(position);
            });

            // The whole row gets one description, built from the same texts shown on screen.
            vi.setContentDescription(accessibilityTalkBackText);
        }
        return vi;
    }

    /**
     * Only the last row shows the destination block with destinationName, whether or not it is
     * also the first row; every other row hides the block.
     */
    private void bindDestinationRow(int position, RouteViewHolder holder) {
        if (position == routes.size() - 1) {
            if (position > 0) {
                holder.txtJourneyDestination.setText(destinationName);
                holder.rlDestination.setVisibility(View.VISIBLE);
            } else {
                holder.txtJourneyDestination.setText(destinationName);
                holder.rlDestination.setVisibility(View.VISIBLE);
            }
        } else {
            holder.rlDestination.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one collapsible item per CombinedDisruptions group. Tapping a title inverts
     * isDisruptionOpen on the model and notifies, so the open state is redrawn from the flag, not
     * toggled in place. A category of "Information" (any case) is drawn yellow; every other
     * category is drawn in colorPrimaryRed.
     */
    private void addDisruptions(final Activity activity, final int position, LinearLayout llDisruptions) {
        llDisruptions.removeAllViews();
        final JourneyRoute route = routes.get(position);
        ArrayList<CombinedDisruptions> arrComninedDisruptions = route.arrComninedDisruptions;
        for (int count = 0; count < arrComninedDisruptions.size(); count++) {
            // The lambda needs an effectively final copy of the loop counter to find its own
            // group.
            final int index = count;
            CombinedDisruptions disruption = arrComninedDisruptions.get(count);
            View disruptionvi = LayoutInflater.from(activity).inflate(R.layout.item_disruption, llDisruptions, false);
            LinearLayout llTitle = disruptionvi.findViewById(R.id.llTitle);
            LinearLayout llDisruptionMsg = disruptionvi.findViewById(R.id.llDisruptionMsg);
            ImageView imgCollapse = disruptionvi.findViewById(R.id.imgCollapse);
            TextView txtTitle = disruptionvi.findViewById(R.id.txtTitleDisruption);
            txtTitle.setText(disruption.category);
            if (disruption.isDisruptionOpen) {
                llDisruptionMsg.setVisibility(View.VISIBLE);
                imgCollapse.setImageResource(R.drawable.img_up);

                // The message container is cleared before refilling, so rebinds don't stack
                // duplicate messages.
                llDisruptionMsg.removeAllViews();
                for (int count1 = 0; count1 < disruption.arrDisruptions.size(); count1++) {
                    Disruption disruptionMsg = disruption.arrDisruptions.get(count1);
                    View disruptionMsgvi = LayoutInflater.from(activity).inflate(R.layout.item_disruption_msg, llDisruptionMsg, false);
                    TextView txtMsg = disruptionMsgvi.findViewById(R.id.txtMsgDisruption);
                    txtMsg.setText(disruptionMsg.description);
                    // Message text uses the same colour rule as the title: yellow for
                    // "Information", red for anything else.
                    if (disruption.category.equalsIgnoreCase("Information")) {
                        txtMsg.setTextColor(TransitUtils.getColorCompat(activity, R.color.yellow));
                    } else {
                        txtMsg.setTextColor(TransitUtils.getColorCompat(activity, R.color.colorPrimaryRed));
                    }
                    llDisruptionMsg.addView(disruptionMsgvi);
                }
            } else {
                llDisruptionMsg.setVisibility(View.GONE);
                imgCollapse.setImageResource(R.drawable.img_down);
            }
            if (disruption.category.equalsIgnoreCase("Information")) {
                txtTitle.setTextColor(TransitUtils.getColorCompat(activity, R.color.yellow));
                imgCollapse.setColorFilter(TransitUtils.getColorCompat(activity, R.color.yellow));
            } else {
                txtTitle.setTextColor(TransitUtils.getColorCompat(activity, R.color.colorPrimaryRed));
                imgCollapse.setColorFilter(TransitUtils.getColorCompat(activity, R.color.colorPrimaryRed));
            }
            llTitle.setOnClickListener(view -> {
                route.arrComninedDisruptions.get(index).isDisruptionOpen = !route.arrComninedDisruptions.get(index).isDisruptionOpen;
                // This writes back the same object it already changed, so the list keeps the
                // toggled flag.
                routes.set(position, route);
                notifyDataSetChanged();
            });
            llDisruptions.addView(disruptionvi);
        }
    }

    /**
     * Clears the container and adds one row per stop except the last. For example, 5 stops give 4
     * rows, and an empty list gives none, since the bound is size() - 1.
     */
    private void addInBetweenStops(Activity activity, LinearLayout llInBetweenStops, ArrayList<JourneyStop> arrStopList) {
        llInBetweenStops.removeAllViews();
        for (int count = 0; count < arrStopList.size() - 1; count++) {
            View stopvi = LayoutInflater.from(activity).inflate(R.layout.row_item_stop, llInBetweenStops, false);
            TextView txtInBetweenStopName = stopvi.findViewById(R.id.txtInBetweenStopName);
            // Strips the literal " Underground Station" suffix, so "Green Park Underground
            // Station" shows as "Green Park".
            String journeyStop = arrStopList.get(count).name.replace(" Underground Station", "");
            txtInBetweenStopName.setText(journeyStop);
            if (count == arrStopList.size() - 1) {
                txtInBetweenStopName.setTypeface(null, Typeface.BOLD);
                txtInBetweenStopName.setTextSize(15);
            } else {
                txtInBetweenStopName.setTypeface(null, Typeface.NORMAL);
                txtInBetweenStopName.setTextSize(14);
            }

            llInBetweenStops.addView(stopvi);
        }
    }

    /**
     * Visibility is applied first, so GONE calls only hide the block. For VISIBLE it fills from
     * this leg's arrival point and nextRoute's departure name. A null neighbour returns after
     * showing the block, leaving the layout's existing texts.
     */
    private void bindInBetweenWalk(JourneyRoute route, JourneyRoute nextRoute, JourneyRoute previousRoute, LinearLayout llInBetweenWalk, int status) {
        llInBetweenWalk.setVisibility(status);
        if (status == View.VISIBLE) {
            if (nextRoute == null || previousRoute == null) {
                return;
            }
            TextView txtInBetweenWalkMsg = llInBetweenWalk.findViewById(R.id.txtInBetweenWalkMsg);
            TextView txtJourneyInBetweenLastStop = llInBetweenWalk.findViewById(R.id.txtJourneyInBetweenLastStop);
            ImageView imgInBetweenLastStopType = llInBetweenWalk.findViewById(R.id.imgInBetweenLastStopType);
            ImageView imgInBetweenStopColor = llInBetweenWalk.findViewById(R.id.imgInBetweenStopColor);
            // The side line is set transparent, so only the dot carries the leg's colour.
            imgInBetweenStopColor.setBackgroundColor(TransitUtils.getColorCompat(activity,android.R.color.transparent));
            GradientDrawable drawableLastStop = (GradientDrawable) imgInBetweenLastStopType.getBackground();
            // Uses the same route-type colour as the leg's own stroke, so the connector matches
            // the leg it ends.
            drawableLastStop.setColor(TransitUtils.getColorCompat(activity, TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(activity)).route_color));
            JourneyPoint previousJourneyPoint = route.arrivalPoint;
            String stopLabel = TransitUtils.getStopLabel(previousJourneyPoint);
            String bracketLabel = "";
            if (!TextUtils.isEmpty(stopLabel)) {
                bracketLabel = bracketLabel.concat(" (Stop " + stopLabel + ")");
            }
            txtJourneyInBetweenLastStop.setText(previousJourneyPoint.commonName.concat(bracketLabel));
            txtJourneyInBetweenLastStop.setSelected(true);
            // The walk message names nextRoute's departure point, the place the walk leads to.
            txtInBetweenWalkMsg.setText(activity.getString(R.string.walk_to_message, nextRoute.departurePoint.commonName));
        }
    }

    /**
     * Types are matched ignoring case. Any other type inflates a view that is never added, so
     * ["LIFT", "RAMP", "STAIRS"] shows two icons.
     */
    private void addObstacles(LinearLayout llObstacles, ArrayList<Obstacles> arrObstacles) {
        llObstacles.removeAllViews();
        for (int count = 0; count < arrObstacles.size(); count++) {
            Obstacles obstacle = arrObstacles.get(count);
            View vi = inflater.inflate(R.layout.layout_obstacle, llObstacles, false);
            ImageView imgObstacle = vi.findViewById(R.id.imgObstacle);
            if (obstacle.type.equalsIgnoreCase("LIFT")) {
                imgObstacle.setImageResource(R.drawable.elevator);
                llObstacles.addView(vi);
            } else if (obstacle.type.equalsIgnoreCase("ESCALATOR")) {
                imgObstacle.setImageResource(R.drawable.escalator);
                llObstacles.addView(vi);
            } else if (obstacle.type.equalsIgnoreCase("STAIRS")) {
                imgObstacle.setImageResource(R.drawable.stairs);
                llObstacles.addView(vi);
            } else if (obstacle.type.equalsIgnoreCase("WHEELCHAIR ACCESS")) {
                imgObstacle.setImageResource(R.drawable.wheelchair_access);
                llObstacles.addView(vi);
            }
        }
    }

    @Override
    public int getCount() {
        // The count tracks the live list, so callers must notify the adapter after changing it.
        return routes.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it is not stable if legs are reordered.
        return position;
    }

    @Override
    public JourneyRoute getItem(int position) {
        return routes.get(position);
    }
}
