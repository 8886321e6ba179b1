/*
 * Shows one leg of a journey as a page: a walking or taxi step, a ride listing its stops, or a
 * wait-for card with live arrival times. onCreateView reads the arguments set by newInstance,
 * draws the page dots and builds the leg view; the wait-for leg starts EventsLoadTask at once. If
 * no arrival matches, NaptanLookupTask resolves a stop id and a background thread asks
 * DorteNexLoader, whose result is posted back to the UI thread into showEvents. A main-looper
 * handler calls loadEvents every 45 seconds while the page is resumed, and onPause cancels it.
 */
package app.buslocation.map;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrera.dortenex.JourneyRouteActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.JourneyPoint;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyRouteTypeData;
import com.pelrera.dortenex.models.JourneyStop;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.views.CircularProgressbar;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.dortenex.AppSettings;
import app.dortenex.DorteNexLoader;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;
import app.dortenex.Logger;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyRouteFragment extends Fragment {

    /**
     * Page position from the "pos" argument; addPageDots draws the dot at this index as selected.
     */
    private int selectedIndex;
    private JourneyRoute journeyRoute;
    private LinearLayout containerLayout;
    private LinearLayout dotsLayout;
    /**
     * Leg kinds returned by getRouteType; buildRouteView picks one of three layouts by them.
     */
    private final int modeWalk = 0;
    private final int modeWaitFor = 2;
    private final int modeWithStops = 1;
    /**
     * From "isWaitFor"; when true it overrides the journey mode and forces the wait-for layout.
     */
    private boolean waitFor = false;
    private FrameLayout timingFrame;
    /**
     * Set only in the wait-for branch of buildRouteView, so they stay null on other legs, which
     * loadEvents checks before polling the network.
     */
    private TextView towardsText, arrivalTimeText, thenTimeText;
    private CircularProgressbar timerProgress;
    private LinearLayout timingLayout;
    /**
     * Spoken description built in buildRouteView; showEvents puts it in front of the arrival
     * times.
     */
    private String talkbackText;
    /**
     * Kept from onAttach and read by the tasks, string lookups and layout helpers.
     */
    private android.content.Context context;

    /**
     * The bundle keys here must match those read back in restoreArguments.
     */
    public static JourneyRouteFragment newInstance(int position, JourneyRoute journeyRoute, boolean isWaitFor) {
        JourneyRouteFragment myFragment = new JourneyRouteFragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putParcelable("journeyRoute", journeyRoute);
        args.putBoolean("isWaitFor", isWaitFor);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * A timer tick passes false: on a leg without timing views it only re-arms the 45-second delay
     * and makes no request. Any wait-for leg, or an explicit instant load, starts a fetch instead.
     */
    private void loadEvents(boolean doInstantly) {
        if (!doInstantly && (arrivalTimeText == null || thenTimeText == null)) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 45 * 1000);
        } else {
            new EventsLoadTask(new WeakReference<>(this), journeyRoute).executeInParallel();
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a page that is gone can be collected while
     * the request runs; each callback checks the reference before use.
     */
    private static class EventsLoadTask extends AsyncTaskRunner<ArrayList<EventInfo>> {

        private WeakReference<JourneyRouteFragment> fragmentRef;
        private JourneyRoute route;
        private String naptanId;
        private long startTime;

        EventsLoadTask(WeakReference<JourneyRouteFragment> reference, JourneyRoute journeyRoute) {
            fragmentRef = reference;
            route = journeyRoute;
        }

        @Override
        protected ArrayList<EventInfo> doInBackground() {
            startTime = System.currentTimeMillis();
            if (fragmentRef.get() != null) {
                // The naptanId field receives the arrivals URL built from the departure stop's id,
                // and the fetch is limited to this leg's line id.
                naptanId = BusApiUrls.stopArrivals(route.departurePoint.naptanId);
                return new TflApi().getVehicleArrivals(fragmentRef.get().context, naptanId, route.journeyLineIdentifier.id);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<EventInfo> eventInfos) {
            super.onPostExecute(eventInfos);
            // Keeps arrivals whose event id equals the line id and whose destination equals one of
            // the route's directions, both case-insensitive. Example: of 8 arrivals, 3 on the line
            // towards a listed direction leaves 3 events.
            if (eventInfos != null && fragmentRef.get() != null) {
                // Clearing the shared list makes each refresh replace the previous arrivals
                // instead of adding to them.
                fragmentRef.get().events.clear();
                for (int i = 0; i < eventInfos.size(); i++) {
                    EventInfo e = eventInfos.get(i);
                    if (e.mEventid.equalsIgnoreCase(route.journeyLineIdentifier.id)) {
                        for (String destination : route.arrDirections) {
                            if (!TextUtils.isEmpty(e.destinationName)) {
                                if (e.destinationName.equalsIgnoreCase(destination)) {
                                    fragmentRef.get().events.add(e);
                                    break;
                                }
                            }
                        }
                        // Checked only after a line match, so the loop stops as soon as the fifth
                        // event is added.
                        if (fragmentRef.get().events.size() == 5) {
                            break;
                        }
                    }
                }

                // With nothing matched, the fallback resolves the stop id again and asks the other
                // loader.
                if (fragmentRef.get().events.size() > 0) {
                    fragmentRef.get().showEvents(fragmentRef.get().events);
                } else {
                    fragmentRef.get().lookupNaptanId(route.departurePoint);
                }

            }
        }
    }

    /**
     * Puts the first arrival in the large text and the rest in a "Then" line. Example: 50, 130 and
     * 400 seconds give "due", then round(2.17)=2 and round(6.67)=7, so " Then 2, 7 " plus the min
     * string and a full stop.
     */
    private void showEvents(List<EventInfo> events) {
        // The fallback path delivers an uncapped list, so this limits any caller to five.
        if (events.size() > 5) {
            events = events.subList(0, 5);
        }
        StringBuilder times = new StringBuilder();
        if (events.size() > 0) {
            String arrival = formatMinutes(events.get(0).mTimeToStation, false);
            String description;
            // Decides between the spoken forms "is due" and "in N min".
            if (arrival.equalsIgnoreCase(context.getString(R.string.due))) {
                arrivalTimeText.setText(arrival);
                description = talkbackText + " is " + arrival + ".";
            } else {
                String text = arrival + " " + context.getString(R.string.min);
                arrivalTimeText.setText(text);
                description = talkbackText + " in " + text + ".";
            }
            for (int i = 1; i < events.size(); i++) {
                times.append(formatMinutes(events.get(i).mTimeToStation, true)).append(", ");
            }

            if (!TextUtils.isEmpty(times.toString())) {
                // The substring drops the trailing ", " left by the loop; with a single arrival
                // the builder stays empty and thenTimeText is cleared.
                times = new StringBuilder(" Then " + times.substring(0, times.length() - 2) + " " + context.getString(R.string.min) + ".");
                description += " " + times;
            }

            // Child 0 is the leg view that onCreateView added, so the description lands on the
            // card being read aloud.
            if (isAdded()) {
                containerLayout.getChildAt(0).setContentDescription(description);
            }

            thenTimeText.setText(times.toString());
        }


        // The timer is only re-armed while arrivals are shown and the page is resumed. With none,
        // or while paused, polling waits for onResume.
        if (events.size() > 0) {
            // Swaps the spinner for the timing rows once real times exist.
            timerProgress.setVisibility(View.GONE);
            timingLayout.setVisibility(View.VISIBLE);
            handler.removeCallbacks(refreshRunnable);
            if (isResumed())
                handler.postDelayed(refreshRunnable, 45 * 1000);

        } else {
            // With no arrivals the timing block is hidden and the scheduled departure time is
            // shown instead.
            timingFrame.setVisibility(View.GONE);
            String text = "Take the " + journeyRoute.summary + " arriving at " + TransitUtils.formatLondonTime(context, journeyRoute.departureTime);
            towardsText.setText(text);
        }

    }

    private void lookupNaptanId(JourneyPoint departurePoint) {
        new NaptanLookupTask(new WeakReference<>(this), departurePoint).executeInParallel();
    }

    /**
     * Fetches the departure stop's details and searches its children up to three levels deep for
     * an entry whose stop letter is empty or matches the point's, and whose latitude and longitude
     * equal the point's after rounding.
     */
    private static class NaptanLookupTask extends AsyncTaskRunner<String> {

        private WeakReference<JourneyRouteFragment> fragmentRef;
        private JourneyPoint point;

        NaptanLookupTask(WeakReference<JourneyRouteFragment> reference, JourneyPoint departurePoint) {
            fragmentRef = reference;
            point = departurePoint;
        }

        @Override
        protected String doInBackground() {
            String result = null;
            try {
                // US symbols keep the decimal point a '.', so Double.parseDouble reads the text on
                // any device locale; "##.####" rounds to four decimals, e.g. 51.501234 becomes
                // 51.5012.
                DecimalFormat df = new DecimalFormat("##.####", DecimalFormatSymbols.getInstance(Locale.US));
                JSONObject mainObject;
                JSONArray children;
                mainObject = new JSONObject(new TflApi().fetchTextIfOnline(fragmentRef.get().getContext(), BusApiUrls.stopPointDetails(point.naptanId)));
                children = mainObject.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    JSONObject obj = children.getJSONObject(i);
                    boolean isFound = false;
                    // An entry with no stop letter and a non-empty children array is treated as a
                    // group and searched one level down; any other entry is compared itself.
                    if (obj.isNull("stopLetter") && obj.optJSONArray("children").length() != 0) {
                        JSONArray children1 = obj.getJSONArray("children");
                        for (int j = 0; j < children1.length(); j++) {
                            JSONObject obj1 = children1.getJSONObject(j);
                            if (obj1.isNull("stopLetter") && obj1.optJSONArray("children").length() != 0) {
                                JSONArray children2 = obj1.getJSONArray("children");
                                for (int k = 0; k < children2.length(); k++) {
                                    JSONObject obj2 = children2.getJSONObject(k);
                                    if ((TextUtils.isEmpty(obj2.optString("stopLetter")) || point.stopLetter.equalsIgnoreCase(obj2.optString("stopLetter"))) && Double.parseDouble(df.format(point.lat)) == Double.parseDouble(df.format(obj2.getDouble("lat"))) && Double.parseDouble(df.format(point.lon)) == Double.parseDouble(df.format(obj2.getDouble("lon")))) {
                                        isFound = true;
                                        result = obj2.getString("naptanId");
                                        break;
                                    }
                                }

                                // isFound carries a match out one loop at a time, since each break
                                // leaves only the innermost loop.
                                if (!isFound) {
                                    continue;
                                } else {
                                    break;
                                }

                            } else if ((TextUtils.isEmpty(obj1.optString("stopLetter")) || point.stopLetter.equalsIgnoreCase(obj1.optString("stopLetter"))) && Double.parseDouble(df.format(point.lat)) == Double.parseDouble(df.format(obj1.getDouble("lat"))) && Double.parseDouble(df.format(point.lon)) == Double.parseDouble(df.format(obj1.getDouble("lon")))) {
                                isFound = true;
                                result = obj1.getString("naptanId");
                                break;
                            }
                        }

                        if (!isFound) {
                            continue;
                        } else {
                            break;
                        }

                    } else if ((TextUtils.isEmpty(obj.optString("stopLetter")) || point.stopLetter.equalsIgnoreCase(obj.getString("stopLetter"))) && Double.parseDouble(df.format(point.lat)) == Double.parseDouble(df.format(obj.getDouble("lat"))) && Double.parseDouble(df.format(point.lon)) == Double.parseDouble(df.format(obj.getDouble("lon")))) {
                        result = obj.getString("naptanId");
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String napTanID) {
            super.onPostExecute(napTanID);
            if (fragmentRef.get() != null) {
                Logger.debug("napTanID", "napTanID : " + napTanID);
                fragmentRef.get().startStopEventsThread(fragmentRef, napTanID);
            }

        }
    }

    /**
     * Converts seconds to rounded minutes. Only the first arrival can read as due, at 63 seconds
     * or less; in the "then" list 30 seconds gives round(0.5)=1.
     */
    private String formatMinutes(long timeToStation, boolean isThenContext) {
        if (timeToStation <= 63 && !isThenContext) {
            return context.getString(R.string.due);
        }
        return String.valueOf(Math.round((timeToStation / 60f)));
    }


    /**
     * requestStopEvents runs on a plain thread, so it must not touch views; onEventsReceived hands
     * its result back to the UI thread.
     */
    private void startStopEventsThread(WeakReference<JourneyRouteFragment> reference, String s) {
        Thread thread = new Thread(() -> requestStopEvents(s, reference));
        thread.start();
    }

    /**
     * Clears the container and inflates one layout chosen by getRouteType, then sets talkbackText
     * as the view's content description.
     */
    private View buildRouteView(JourneyRoute route) {
        View view;
        int type = getRouteType(route);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        containerLayout.removeAllViews();
        if (type == modeWalk) {
            view = inflater.inflate(R.layout.item_route_without_stop, containerLayout, false);

            ImageView imgView = view.findViewById(R.id.imgWalk);
            TextView txtWalk = view.findViewById(R.id.txtWalkToTitle);
            TextView txtDuration = view.findViewById(R.id.txtDuration);
            TextView txtWalkTo = view.findViewById(R.id.txtWalkTo);
            txtDuration.setText(route.duration + " " + context.getString(R.string.min));
            // A taxi leg reuses the walking layout with its own icon, title and text.
            if (route.journeyMode.name.equalsIgnoreCase("taxi")) {
                imgView.setImageResource(R.drawable.transport_taxi);
                txtWalk.setText(TransitUtils.capitalize(route.journeyMode.name));
                txtWalkTo.setText("Take a taxi " + route.summary.trim());
                talkbackText = txtWalkTo.getText().toString();
            } else {
                imgView.setImageResource(R.drawable.transport_fussweg);
                txtWalkTo.setText("Walk to " + route.arrivalPoint.commonName);
                talkbackText = txtWalkTo.getText().toString() + " in " + txtDuration.getText().toString();
            }
        } else if (type == modeWaitFor) {
            view = inflater.inflate(R.layout.item_route_wait_for, containerLayout, false);

            TextView txtLineName = view.findViewById(R.id.txtLineName);
            TextView txtWaitFor = view.findViewById(R.id.txtWaitFor);
            towardsText = view.findViewById(R.id.txtTowards);
            timingFrame = view.findViewById(R.id.flTiming);
            timingLayout = view.findViewById(R.id.llTiming);
            timerProgress = view.findViewById(R.id.cpTimer);
            arrivalTimeText = view.findViewById(R.id.txtArrivalTime);
            thenTimeText = view.findViewById(R.id.txtThenTime);
            final ImageView imgLineType = view.findViewById(R.id.imgLineType);


            // The timing view fields above must be assigned first, because showEvents writes into
            // them when the load finishes.
            loadEvents(true);

            String lineName = route.journeyLineIdentifier.name;
            if (route.journeyMode.name.equalsIgnoreCase("bus")) {
                lineName = lineName.concat(" bus");
            }
            txtLineName.setText(lineName);
            JourneyRouteTypeData journeyRouteTypeData = TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(context));
            imgLineType.setImageResource(journeyRouteTypeData.route_drawable);
            towardsText.setText(!TextUtils.isEmpty(route.detailed) ? route.detailed : "");
            thenTimeText.setSelected(true);
            talkbackText = txtWaitFor.getText().toString() + " " + lineName + ". " + towardsText.getText().toString() + ".";
        } else {
            view = inflater.inflate(R.layout.item_route_with_stop, containerLayout, false);

            LinearLayout llStops = view.findViewById(R.id.llInBetweenStops);
            TextView rideTitle = view.findViewById(R.id.txtRideTitle);
            TextView txtDuration = view.findViewById(R.id.txtDuration);
            TextView txtSPI = view.findViewById(R.id.txtSPI);
            ImageView imgStop = view.findViewById(R.id.imgStopImg);
            TextView txtRidetoMsg = view.findViewById(R.id.txtRideMsg);

            // Counts only the intermediate stops, before the departure row is added below, so the
            // title and spoken text exclude it.
            int stopSize = route.arrStopList.size();
            rideTitle.setText("Ride " + stopSize + " stops to");
            txtDuration.setText(route.duration + " " + context.getString(R.string.min));

            JourneyRouteTypeData journeyRouteTypeData = TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(context));
            if (route.journeyMode.name.equalsIgnoreCase("bus")) {
                imgStop.setVisibility(View.GONE);
                txtSPI.setVisibility(View.VISIBLE);
                txtSPI.setText(TransitUtils.getStopLabel(route.arrivalPoint));
            } else {
                txtSPI.setVisibility(View.GONE);
                imgStop.setVisibility(View.VISIBLE);
                imgStop.setImageResource(journeyRouteTypeData.route_drawable);
            }
            txtRidetoMsg.setText(route.arrivalPoint.commonName);

            // Both branches put the departure stop first, in a copy, so the route's own list (the
            // argument a recreated view reads again) is left as it was.
            ArrayList<JourneyStop> stopRows = new ArrayList<>(route.arrStopList);
            if (stopRows.size() > 0) {
                stopRows.add(0, route.departurePoint.toJourneyStop());
            } else {
                stopRows.add(route.departurePoint.toJourneyStop());
            }
            addStopRows((Activity) context, view, llStops, stopRows, journeyRouteTypeData);

            talkbackText = "Ride " + stopSize + " stops to " + txtRidetoMsg.getText().toString() + " in " + txtDuration.getText().toString() + ".";
        }
        Logger.debug("Talkback", talkbackText);
        view.setContentDescription(talkbackText);
        return view;
    }

    /**
     * Tints the line strip's background, which the cast requires to be a GradientDrawable, with
     * the route colour, then adds one row per stop and hides the divider on the last row; with no
     * intermediate stops the single departure row has none.
     */
    private void addStopRows(Activity context, View parentView, LinearLayout llStops, ArrayList<JourneyStop> arrStopList, JourneyRouteTypeData journeyRouteTypeData) {
        llStops.removeAllViews();
        final GradientDrawable bgcolor = (GradientDrawable) parentView.findViewById(R.id.view).getBackground();
        bgcolor.setColor(TransitUtils.getColorCompat(this.context, journeyRouteTypeData.route_color));
        for (int i = 0; i < arrStopList.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.row_route_stop, llStops, false);
            View divider = view.findViewById(R.id.divider);
            TextView stopName = view.findViewById(R.id.txtInBetweenStopName);

            // For example "Bank Underground Station" is shown as "Bank".
            String stopNameFirstName = arrStopList.get(i).name.replace(" Underground Station", "");
            stopName.setText(stopNameFirstName);

            llStops.addView(view);
            if (i == arrStopList.size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindViews(View view) {
        containerLayout = view.findViewById(R.id.llContainer);
        dotsLayout = view.findViewById(R.id.viewPagerCountDots);

        addPageDots();
    }

    /**
     * Draws one dot per page as counted by JourneyRouteActivity, the dot at selectedIndex using
     * the selected drawable and night-mode variants when that setting is on. It does nothing when
     * the fragment is detached or hosted by any other activity.
     */
    private void addPageDots() {
        dotsLayout.removeAllViews();
        if (!isAdded() || getContext() == null || getActivity() == null) {
            return;
        }
        Activity activity = getActivity();

        if (activity instanceof JourneyRouteActivity) {
            int dotsMargin = TransitUtils.dpToPx(getContext(), 4);
            if (dotsLayout != null)
                dotsLayout.removeAllViews();
            boolean isNightMode = AppSettings.isNmEnabled(getContext());
            int count = ((JourneyRouteActivity) activity).getPageCount();
            for (int i = 0; i < count; i++) {
                ImageView imgView = new ImageView(getContext());
                if (i == selectedIndex)
                    imgView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), isNightMode ? R.drawable.item_selected_night_mode : R.drawable.item_selected));
                else
                    imgView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), isNightMode ? R.drawable.item_unselected_night_mode : R.drawable.item_unselected));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(dotsMargin, 0, dotsMargin, 0);
                dotsLayout.addView(imgView, params);
            }
        }
    }

    /**
     * Called with the fragment's arguments; a null bundle leaves the fields at their defaults.
     */
    private void restoreArguments(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("pos");
            journeyRoute = savedInstanceState.getParcelable("journeyRoute");
            waitFor = savedInstanceState.getBoolean("isWaitFor");
        }
    }

    @Override
    public void onAttach(@NonNull android.content.Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journey_route, container, false);
        // Must run before bindViews and buildRouteView, which read selectedIndex, journeyRoute and
        // waitFor.
        restoreArguments(getArguments());
        bindViews(view);
        containerLayout.removeAllViews();
        containerLayout.addView(buildRouteView(journeyRoute));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Together with the isResumed check in showEvents, this stops polling while the page is
        // hidden.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first leaves at most one tick pending even if onResume runs again.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 45 * 1000);
    }

    /**
     * waitFor takes priority; otherwise a mode named "walking" gives modeWalk and any other mode
     * name gives modeWithStops.
     */
    public int getRouteType(JourneyRoute route) {
        return waitFor ? modeWaitFor
                : !route.journeyMode.name.equalsIgnoreCase("walking")
                ? modeWithStops
                : modeWalk;
    }

    private void onRefreshTick() {
        loadEvents(false);
    }

    /**
     * Bound to the main looper, so refresh ticks run on the UI thread where views may be changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable = () -> onRefreshTick();
    /**
     * Receives loader errors and discards them, so a failed fallback leaves the display unchanged.
     */
    private static void ignoreResult(String result) {

    }

    /**
     * Runs on the background thread: describes the departure stop with the resolved id, an empty
     * id string when none was found, and asks DorteNexLoader for times.
     */
    private void requestStopEvents(String napTanId, WeakReference reference) {
        LocationInfo info = new LocationInfo();
        info.mLocation_name = journeyRoute.departurePoint.commonName;
        info.mText = new ArrayList<>();
        info.mSubtitle = journeyRoute.departurePoint.platformName;
        info.mSPI = journeyRoute.departurePoint.stopLetter;
        info.mNapTanId = napTanId == null ? "" : napTanId;
        info.mLocation_id = "";
        if(reference.get() != null) {
            new DorteNexLoader(((JourneyRouteFragment) reference.get()).getContext(),
                    info,
                    error -> { ignoreResult(error); },
                    response -> {onEventsReceived(reference, response); }).loadTimes();
        }

    }

    /**
     * Shared buffer filled by EventsLoadTask and handed to showEvents.
     */
    private ArrayList<EventInfo> events = new ArrayList<>();

    /**
     * Keeps arrivals on this leg's line only, without the direction filter or five-item cap of
     * EventsLoadTask, and returns early once the fragment or its activity is gone.
     */
    private void onEventsReceived(WeakReference ref, DorteNexData response) {
        if(ref.get() == null || ((JourneyRouteFragment)ref.get()).getActivity() == null) {
            return;
        }

        ArrayList<EventInfo> events = new ArrayList<>();
        for(int i=0;i<response.arrEventInfos.size();i++) {
            if(response.arrEventInfos.get(i).mEventid.equalsIgnoreCase(journeyRoute.journeyLineIdentifier.id)) {
                events.add(response.arrEventInfos.get(i));
            }
        }

        ((JourneyRouteFragment)ref.get()).getActivity().runOnUiThread(() -> showEventsOnUi(events));

    }

    private void showEventsOnUi(ArrayList events) {
        showEvents(events);
    }

    public boolean isWaitFor() {
        return waitFor;
    }

    public JourneyRoute getJourneyRoute() {
        return journeyRoute;
    }
}
