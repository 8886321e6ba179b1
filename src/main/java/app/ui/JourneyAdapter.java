/*
 * A ListView adapter for journey results that inflates a fresh row on each getView, using the v2
 * or older layout chosen once in the constructor. Each row shows the duration, start and end clock
 * times, the fare and a horizontal strip of route steps built by addRouteSteps. addRouteSteps also
 * returns a step-by-step summary, which becomes the row's content description. Tapping the fare
 * section opens FareDetailsActivity. Touches on the step strip are forwarded to the ListView's
 * item click listener, which only works after setListView has been called.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelrera.dortenex.FareDetailsActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.listeners.RowTouchListener;
import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;
import androidx.preference.PreferenceManager;

public class JourneyAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<Journey> journeys;
    private ListView listView;
    private SharedPreferences preferences;
    /**
     * Read once, so changing the layout setting only affects adapters created afterwards.
     */
    private final boolean useV2Layout;

    public JourneyAdapter(Activity activity, ArrayList<Journey> list) {
        this.activity = activity;
        this.journeys = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        useV2Layout = AppSettings.isNewAppLayout(activity);
    }

    /**
     * Calls the ListView's listener directly with a null parent, a null view and id 0. It does
     * nothing until setListView has supplied a list that has a listener.
     */
    private void performItemClick(int position, View view) {
        if (listView != null && listView.getOnItemClickListener() != null) {
            listView.getOnItemClickListener().onItemClick(null, null, position, 0);
        }
    }

    /**
     * Adds one step view per route leg to routeHolder and returns the spoken summary. Legs whose
     * mode id is null or empty are skipped, but numbering keeps the original index, so if leg 0 is
     * skipped the first summary entry reads "Step 2".
     */
    private String addRouteSteps(LinearLayout routeHolder, Journey journey) {
        int padding5DP = (int) TransitUtils.dpToPxFloat(activity, 5);
        View view = null;
        String steps = "";
        for (int i = 0; i < journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute journeyRoute = journey.arrJourneyRoutes.get(i);
            if (TextUtils.isEmpty(journeyRoute.journeyMode.id)) {
                continue;
            }
            view = inflater.inflate(R.layout.route_item_view, routeHolder, false);
            ImageView imgTransport = view.findViewById(R.id.imgTransport);
            ImageView imgWalk = view.findViewById(R.id.imgWalk);
            TextView txtTransport = view.findViewById(R.id.txtTransport);
            TextView txtTimeMinute = view.findViewById(R.id.txtTimeMinute);
            ImageView imgArrowRight = view.findViewById(R.id.imgArrowRight);
            // This only catches a last leg that is shown; the check after the loop covers the case
            // where the last leg was skipped.
            if (i == journey.arrJourneyRoutes.size() - 1) {
                //hide ending arrow
                imgArrowRight.setVisibility(View.GONE);
            }
            txtTimeMinute.setVisibility(View.GONE);

            // Non-walking legs show the line name. Walking legs show the walk label plus their
            // duration in txtTimeMinute.
            if (!journeyRoute.journeyMode.id.equals("walking")) {
                imgWalk.setVisibility(View.GONE);
                imgTransport.setVisibility(View.VISIBLE);
                txtTransport.setText(journeyRoute.journeyLineIdentifier.name);
            } else {
                imgTransport.setVisibility(View.GONE);
                imgWalk.setVisibility(View.VISIBLE);
                txtTransport.setText(activity.getString(R.string.walk));
                txtTimeMinute.setText(String.valueOf(journeyRoute.duration));
                txtTimeMinute.setVisibility(View.VISIBLE);
                imgTransport.setPadding(0, padding5DP, 0, padding5DP);
            }

            int routeDrawable = TransitUtils.getRouteTypeData(journeyRoute, AppSettings.isNmEnabled(activity)).route_drawable;

            // A positive drawable id is used as the leg icon, and anything else falls back to the
            // red pin.
            if (routeDrawable > 0) {
                imgTransport.setImageResource(routeDrawable);
                // Only bus and replacement-bus legs keep their label, drawn on bg_route tinted
                // red. The cast means bg_route must inflate as a GradientDrawable. Other legs with
                // an icon hide the label, including a walking leg's label.
                if (journeyRoute.journeyMode.name.equalsIgnoreCase("bus") || journeyRoute.journeyMode.name.equalsIgnoreCase("replacement-bus")) {
                    txtTransport.setVisibility(View.VISIBLE);

                    txtTransport.setBackgroundResource(R.drawable.bg_route);
                    Drawable backgroundShape = txtTransport.getBackground();
                    GradientDrawable backgroundShapeDrawable = (GradientDrawable) backgroundShape;
                    backgroundShapeDrawable.setColor(ContextCompat.getColor(activity, R.color.colorPrimaryRed));
                } else {
                    txtTransport.setVisibility(View.GONE);
                    txtTransport.setBackgroundResource(android.R.color.transparent);
                }
            } else {
                imgTransport.setImageResource(R.drawable.pin_redcircle_tfl);
            }
            // Adds for example "Step 1 : <summary>. " per shown leg, so the summary ends with a
            // space.
            steps += "Step ".concat(String.valueOf(i + 1)).concat(" : ").concat(journeyRoute.summary).concat(". ");
            routeHolder.addView(view);
        }
        // view is the last step inflated, so its arrow is hidden whatever its index. If every leg
        // was skipped, view is null and nothing is hidden.
        if (view != null) {
            //hide ending arrow on the last shown step
            view.findViewById(R.id.imgArrowRight).setVisibility(View.GONE);
        }
        return steps;
    }

    @SuppressLint({"ClickableViewAccessibility", "ViewHolder"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated each call, so rows are never recycled.
        convertView = inflater.inflate(useV2Layout ? R.layout.route_list_row_v2 : R.layout.route_list_row, parent, false);
        LinearLayout routeHolder = convertView.findViewById(R.id.llPath);
        LinearLayout viewFrag = convertView.findViewById(R.id.llTotalCost);
        LinearLayout layoutStartEnd = convertView.findViewById(R.id.llStartEndTimes);
        TextView txtClockTimes = convertView.findViewById(R.id.txtClockTime);
        TextView txtAtime = convertView.findViewById(R.id.txtDuration);
        TextView txtTotalCost = convertView.findViewById(R.id.txtTotalCost);

        HorizontalScrollView horizontalScrollView = convertView.findViewById(R.id.horizontalScrollView);
        Journey journey = journeys.get(position);
        // A null journey leaves the row with its layout defaults but still gets the touch
        // forwarding below.
        if (journey != null) {
            txtAtime.setText(String.valueOf(journey.duration));
            try {
                // Timestamps are read as London local time and shown in the device zone, as
                // 24-hour "HH:mm" or 12-hour "hh:mm a" per the device setting. For example,
                // "…T08:15:00" on a device set to London and 24-hour shows "08:15".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                Date sDate = simpleDateFormat.parse(journey.startDateTime);
                Date eDate = simpleDateFormat.parse(journey.arrivalDateTime);
                SimpleDateFormat timeFormat = new SimpleDateFormat(DateFormat.is24HourFormat(activity) ? "HH:mm" : "hh:mm a", Locale.getDefault());
                timeFormat.setTimeZone(TimeZone.getDefault());
                String sTime = timeFormat.format(sDate);
                String eTime = timeFormat.format(eDate);
                //if show start end time option is enabled then show it
                int visibility = View.VISIBLE;
                // The start-end block is shown only when "show_j_se_t" is true. If parsing fails,
                // this is skipped and the block keeps its layout visibility.
                if (!preferences.getBoolean("show_j_se_t", false)) {
                    visibility = View.GONE;//hide
                }
                layoutStartEnd.setVisibility(visibility);
                txtClockTimes.setText(sTime.concat(" - ").concat(eTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The fare block appears only for a positive total cost, but its text and click
            // handler are set either way.
            viewFrag.setVisibility(journey.fareDetails.totalCost > 0 ? View.VISIBLE : View.GONE);
            txtTotalCost.setText(TransitUtils.formatPrice(journey.fareDetails.totalCost));
            viewFrag.setOnClickListener(v -> openFareDetails(position, v));

            String steps = addRouteSteps(routeHolder, journey);

            // For example, the first row with a duration of 25 reads "Route : 1, Duration is
            // 25.Step 1 : <summary>. ..".
            convertView.setContentDescription("Route : " + (position + 1) + ", Duration is " + txtAtime.getText().toString() + "." + steps + ".");
        }
        // The RowTouchListener callback sends touches on the step strip through performItemClick
        // for this row's position.
        horizontalScrollView.setOnTouchListener(new RowTouchListener(v -> performItemClick(position, v)));

        return convertView;
    }

    private void openFareDetails(int position, View view) {
        // Opens fare details for the journey at this position; the clicked view is not passed on.
        FareDetailsActivity.start(activity, getItem(position));
    }

    @Override
    public Journey getItem(int position) {
        return journeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must be called before performItemClick can reach the list's item click listener.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return journeys.size();
    }
}
