/*
 * Shows the ordered stops of one bus journey, read from the "curEvent" preference, and keeps the
 * list refreshed. onCreateView reads the arguments and resolves the region and agency, then builds
 * the views. onResume posts a delayed load, which runs JourneyLoadTask and sometimes VehicleLoader
 * on one background thread. Their results are posted back to the UI thread and refill the shared
 * busStops list that backs the adapter. After each load that returns stops, a 41-second
 * RefreshCountdown runs and reloads when it ends; pull-to-refresh and tapping the wheel reload at
 * once. Tapping a stop opens it on the map through the host's MapRefreshListener, after an id
 * lookup for "tfl" stops that lack one.
 */
package app.buslocation.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.Agency;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.BusJourneyData;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.VehicleLocation;
import com.pelrera.dortenex.views.CircularProgressbar;
import com.pelrera.dortenex.views.ProgressWheel;
import com.pelrera.dortenex.views.WorkaroundNestedScrollView;

import app.db.StopHistoryStore;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.listeners.ItemClickListener;
import listeners.MapRefreshListener;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexFetcher;
import app.dortenex.Logger;
import app.dortenex.RecyclerClickListener;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import app.ui.StopListAdapter;

import json.JsonMapper;

import androidx.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;

public class StopListFragment extends BaseFragment {


    private TextView errorText,lastRefreshText;
    private ProgressWheel countdownWheel;
    private CircularProgressbar refreshProgressBar;
    private RecyclerView stopList;
    private StopListAdapter stopAdapter;
    /**
     * Shared with the adapter in setupList, so it is cleared and refilled in place rather than
     * replaced, keeping the adapter on the same instance.
     */
    ArrayList<BusStop> busStops = new ArrayList<>();
    private WorkaroundNestedScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;
    private RefreshCountdown countdownTimer;
    private MapRefreshListener refreshListener;
    public boolean isDualPane5 = false;
    private Location location;
    private RouteLine routeLine;
    private EventInfo eventInfo;
    private Agency agency;
    private Region region;
    private LocationInfo locationInfo;
    private AllRoutes allRoutes;

    /**
     * Taken from the "_vehicles" argument; VehicleLoader requests positions for only the first
     * five entries.
     */
    private ArrayList<String> vehicleIds;
    /**
     * Lets showStops auto-scroll to the selected stop once per fragment instance; nothing sets it
     * back to true.
     */
    private boolean scrollPending = true;

    /**
     * Used only to delay the load started in onResume, and to cancel it in onPause.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a vehicle task queued after a journey task always runs after it
     * finishes; it is shut down in onDestroy.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if(eventInfo!=null)
                loadJourney();
        }
    };


    /**
     * A missing network connection takes priority over showError and shows its own message. With
     * showError true the countdown is cancelled, so no automatic reload happens until the user
     * refreshes. When the registration is empty, the text is left as it was and only made visible.
     */
    private void updateErrorView(boolean showError){
        if(errorText!=null){
            if(countdownTimer!=null && showError){
                countdownTimer.cancel();
            }
            if(!TransitUtils.isNetworkAvailable(context)){
                errorText.setText(getString(R.string.no_internet));
                errorText.setVisibility(View.VISIBLE);
            }else if(showError){
                if(eventInfo!=null && !TextUtils.isEmpty(eventInfo.mRegNumber))
                    errorText.setText(getString(R.string.no_journey_times_available,eventInfo.mRegNumber));
                errorText.setVisibility(View.VISIBLE);
            }else errorText.setVisibility(View.GONE);
        }
    }

    /**
     * A null bundle returns early and leaves region and agency null. With a location, the first
     * agency across all regions whose `a` equals locationInfo.a is taken, and both loops stop on
     * that match. An empty locationInfo.a never matches, and neither does an unknown one, so
     * region and agency then stay null.
     */
    private void readArguments(Bundle arguments) {
        if(arguments!=null) {
            allRoutes = arguments.getParcelable("a_r");
            routeLine = arguments.getParcelable("r_l");
            locationInfo = arguments.getParcelable("li");
            this.vehicleIds = arguments.getStringArrayList("_vehicles");
        }else return;
        if(locationInfo!=null){
            final ArrayList<Region> arRegion =  AppSettings.getAllRegions(context);
            for (int n=0;n<arRegion.size();n++){
                boolean agencyFound = false;
                for(int i=0;i<arRegion.get(n).a.size();i++){
                    if(!TextUtils.isEmpty(locationInfo.a) && arRegion.get(n).a.get(i).a.equals(locationInfo.a)){
                        agency = arRegion.get(n).a.get(i);
                        region = arRegion.get(n);
                        agencyFound = true;
                        break;
                    }
                }
                if(agencyFound)break;
            }
        }
        else {
            // Without a location, fall back to the London region and its first agency
            final String json = "{\n  \"r\": \"London\",\n  \"maxlt\": 51.5074,\n  \"maxlg\": -0.1278,\n  \"minlt\": 51.5074,\n  \"minlg\": -0.1278,\n  \"a\": [\n    {\n      \"src\": \"tfl\",\n      \"an\": \"Transport for London\",\n      \"a\": \"tfl\"\n    }\n  ]\n}";
            // The region comes from the JSON literal above, and its first agency entry becomes the
            // agency.
            region = new JsonMapper().<Region>fromJson(json, Region.class);
            agency = region.a.get(0);
        }
    }
    /**
     * The countdown is cancelled and the wheel hidden so the timer cannot fire again while a load
     * runs; showStops restarts it only when stops arrive. This needs initViews to have run,
     * because countdownTimer is created there. The vehicle task is queued only for non-tfl
     * locations.
     */
    private void loadJourney(){
        if (eventInfo == null) {
            postRefreshing(false);
            return;
        }
        if(isAdded()){
            countdownTimer.cancel();
            countdownWheel.setVisibility(View.GONE);
            executor.execute(new JourneyLoadTask());
            if(locationInfo!=null && !locationInfo.isTfL()){
                executor.execute(new VehicleLoader(new WeakReference<>(this), locationInfo.a, vehicleIds));
            }
        }
    }




    /**
     * Returns null when no fragment sits at that id, or when the fragment there is another type,
     * since the failed cast is caught.
     */
    @Nullable
    public static StopListFragment findFragment(AppCompatActivity activity, @IdRes int fragmentId) {
        try {
            return (StopListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The bundle keys match the ones readArguments reads back.
     */
    public static StopListFragment newInstance(AllRoutes routes, RouteLine routeLine, ArrayList<String> vehicleIds, LocationInfo locationInfo) {
        StopListFragment fragment = new StopListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("a_r", routes);
        bundle.putParcelable("r_l", routeLine);
        bundle.putStringArrayList("_vehicles", vehicleIds);
        bundle.putParcelable("li", locationInfo);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Runs on the executor; every view change goes through a post method that hops to the UI
     * thread with runOnUiThread and is dropped if the fragment is no longer added.
     */
    private class JourneyLoadTask implements Runnable {
        /**
         * Set at the start of run and paired with the end time in showJourney to report the
         * elapsed seconds.
         */
        long startTime;

        /**
         * For isRB results, each section's stops are appended onto mBusStops, and the first stop
         * of each section carries that section's title. For example, sections of 3 and 2 stops
         * append 5 stops, with titles on the 1st and 4th appended. The host must be a
         * BaseMapConnection; a failed cast is caught together with any other error.
         */
        private void showJourney(BusJourneyData busJourneyData) {
            try {
                if (isAdded() && getActivity() != null) {

                    if (allRoutes == null)
                        allRoutes = busJourneyData.allRoutes;

                    if (locationInfo.isRB()) {
                        if (busJourneyData.arRBJourneyData.size() > 0) {
                            for (int i = 0; i < busJourneyData.arRBJourneyData.size(); i++) {
                                final String sectionTitle = busJourneyData.arRBJourneyData.get(i).getTitle();
                                final ArrayList<BusStop> rbBusStops = busJourneyData.arRBJourneyData.get(i).mBusStops;
                                for (int j = 0; j < rbBusStops.size(); j++) {
                                    if (j == 0)
                                        rbBusStops.get(j).sectionTitle = sectionTitle;
                                    busJourneyData.mBusStops.add(rbBusStops.get(j));
                                }
                            }
                        }
                    }

                    postStops(busJourneyData.mBusStops, busJourneyData.isMatchFound);
                    long endTime = System.currentTimeMillis();
                    ((BaseMapConnection) getActivity()).reportDeviceEvent(busJourneyData.mBusStops.size() > 0, BusApiUrls.elapsedSeconds(startTime, endTime), busJourneyData.url, locationInfo.mNapTanId, locationInfo.mSPI != null ? locationInfo.mSPI : "", locationInfo.getMTextStr(), locationInfo.src);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Swaps the countdown wheel for the progress bar while the fetch runs; showStops hides the
         * bar again.
         */
        private void showLoading() {
            if (isAdded()) {
                countdownWheel.setVisibility(View.GONE);
                refreshProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Adds the list's y position inside the scroll view to the chosen child's y position, and
         * scrolls the outer scroll view to that sum.
         */
        private void scrollToStop(final int selectedIndex) {
            float y = stopList.getY() + stopList.getChildAt(selectedIndex).getY();
            scrollView.smoothScrollTo(0, (int) y);
        }

        /**
         * An empty result keeps the previous list and shows the error, which also stops the
         * countdown. For isNbAPI, the stop whose naptanId matches the location's (ignoring case)
         * is marked selected; if several match, the last one's index is kept.
         */
        private void showStops(ArrayList<BusStop> newStops, boolean isMatchFound) {
            refreshProgressBar.setVisibility(View.GONE);
            postRefreshing(false);
            if (newStops.size() > 0) {
                busStops.clear();
                busStops.addAll(newStops);
                int selectedStopIndex = -1;
                if (locationInfo.isNbAPI()) {
                    for (int n = 0; n < newStops.size(); n++) {
                        if (newStops.get(n).naptanId.equalsIgnoreCase(locationInfo.mNapTanId)) {
                            newStops.get(n).isSelected = true;
                            selectedStopIndex = n;
                        } else newStops.get(n).isSelected = false;
                    }
                }
                stopAdapter.notifyDataSetChanged();
                if (selectedStopIndex != -1 && scrollPending) {
                    scrollPending = false;
                    final int stopIndex = selectedStopIndex;
                    // Waits 2000 ms before scrolling, giving the list time to lay out the new rows
                    // before a child's position is read.
                    stopList.postDelayed(() -> scrollToStop(stopIndex), 2000);
                }
                updateLastRefreshTime();
                countdownTimer.cancel();
                // Restarting after cancel starts a fresh 41-second cycle even when a load finished
                // mid-countdown.
                countdownTimer.start();
                if (!AppSettings.isMapHidden(context) && (locationInfo.isTfL() || locationInfo.isNbAPI()) && isAdded() && getActivity() instanceof MainActivityVersion4) {
                    ((MainActivityVersion4) getActivity()).setRouteList(allRoutes, isMatchFound, busStops);
                }
                // The list is non-empty at this point, so this hides the error unless the device
                // is offline.
                updateErrorView(busStops==null || busStops.size()==0);
            } else {
                updateErrorView(true);
            }
            // Runs on both branches, so the route is selected on the map even when no stops came
            // back.
            if (getActivity() instanceof MainActivityVersion4) {
                if (routeLine != null) {
                    ((MainActivityVersion4) getActivity()).selectRouteOnMap(routeLine);
                }
            }
        }

        /**
         * Called back by DorteNexFetcher, which may run on another thread, hence the hop to the UI
         * thread.
         */
        private void postJourney(BusJourneyData busJourneyData) {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> showJourney(busJourneyData));
            }
        }

        private void postLoading() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(this::showLoading);
            }
        }

        private void postError(String error) {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> setTitleText(error));
            }
        }

        private void postStops(ArrayList<BusStop> newStops, boolean isMatchFound) {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> showStops(newStops, isMatchFound));
            }
        }

        /**
         * For isNbAPI with route lines present, no request is made. The route line whose tag
         * equals eventInfo.dirTag (ignoring case) is used, and if none matches, the first route
         * line is used with isMatchFound false. Every other case fetches arrivals, with postError
         * and postJourney as callbacks. A null locationInfo posts nothing, so the progress bar
         * stays visible.
         */
        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            postLoading();
            if (locationInfo != null) {
                if (locationInfo.isNbAPI() && allRoutes != null && allRoutes.arRouteLine != null && allRoutes.arRouteLine.size() > 0) {
                    boolean isMatchFound = false;
                    for (int i = 0; i < allRoutes.arRouteLine.size(); i++) {
                        if (allRoutes.arRouteLine.get(i).tag.equalsIgnoreCase(eventInfo.dirTag)) {
                            isMatchFound = true;
                            postStops(allRoutes.arRouteLine.get(i).arStops, true);
                            break;
                        }
                    }
                    if (!isMatchFound) {
                        postStops(allRoutes.arRouteLine.get(0).arStops, false);
                    }
                    Logger.debug("isMatchFound", "isMatchFound : " + isMatchFound);
                } else {
                    DorteNexFetcher dorteNexFetcher = new DorteNexFetcher(getContext(), eventInfo, "", JourneyLoadTask.this::postError, JourneyLoadTask.this::postJourney);
                    dorteNexFetcher.loadArrivals(locationInfo, eventInfo.mRegNumber, eventInfo.mEventid);
                }
            }
        }

        /**
         * Error messages replace the last-refresh text rather than using the error view.
         */
        private void setTitleText(String str) {
            lastRefreshText.setText(str);
        }

    }

    /**
     * At 14:05 this shows "14:05" in 24-hour mode and "2:05" otherwise, with no AM or PM marker.
     */
    private void updateLastRefreshTime() {
        if (getActivity() != null) {
            String currentTime = DateFormat.is24HourFormat(getActivity()) ? (new SimpleDateFormat("HH:mm", Locale.ENGLISH)).format(new Date()) : (new SimpleDateFormat("h:mm", Locale.ENGLISH)).format(new Date());
            lastRefreshText.setText(getString(R.string.last_refresh, currentTime));
        }
    }

    /**
     * eventInfo comes only from the "curEvent" preference. When that is empty, eventInfo stays
     * null and every load returns at once. countdownTimer is created last, so loads must not start
     * before this method finishes; onResume's delayed post waits 500 ms.
     */
    private void initViews(View rootView) {
        if (getActivity() != null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String eventString = prefs.getString("curEvent", "");
        if (!TextUtils.isEmpty(eventString)) {
            eventInfo = new EventInfo(eventString);
        }
        if (eventInfo != null) {
            ((TextView) rootView.findViewById(R.id.txtRoute)).setText(eventInfo.mEventname);
            ((TextView) rootView.findViewById(R.id.txtTowards)).setText(eventInfo.mEventplace);
        }
        final TextView txtRegPlate = rootView.findViewById(R.id.txtRegPlate);
        String busReg = eventInfo != null ? eventInfo.mRegNumber : null;
        if (eventInfo != null && busReg != null && busReg.length() > 0) {
            txtRegPlate.setText(eventInfo.mRegNumber.trim());
            txtRegPlate.setContentDescription(getString(R.string.bus_reg_talkback, eventInfo.mRegNumber));
        } else txtRegPlate.setText("-");
        scrollView = rootView.findViewById(R.id.wnsv);
        refreshLayout = rootView.findViewById(R.id.srlRefresh);
        refreshLayout.setColorSchemeResources(R.color.red_light);
        refreshLayout.setOnRefreshListener(this::refreshJourney);
        errorText = rootView.findViewById(R.id.txtError);
        // Sets the initial state: the no-internet message when offline, otherwise hidden.
        updateErrorView(false);
        countdownWheel = rootView.findViewById(R.id.pwTimer);
        countdownWheel.setOnClickListener(this::onCountdownClick);
        refreshProgressBar = rootView.findViewById(R.id.last_refresh_progress_bar);
        stopList = rootView.findViewById(R.id.list);
        stopList.addOnItemTouchListener(new RecyclerClickListener(getActivity(), stopList, new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Guards against a tap on a row position that the current list no longer holds.
                if (position < busStops.size()) {
                    final BusStop busStop = busStops.get(position);
                    onStopSelected(busStop);
                }

            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        }));
        setupList();
        lastRefreshText = rootView.findViewById(R.id.txt_last_refresh);
        // 41000 ms with 1000 ms ticks; updateCountdown divides by the same 41000.
        countdownTimer = new RefreshCountdown(41000, 1000);
    }

    /**
     * Shows the pull-to-refresh spinner first; loadJourney clears it again straight away when
     * there is no event.
     */
    public void refreshJourney() {
        postRefreshing(true);
        loadJourney();
    }

    /**
     * Tapping the countdown wheel forces an immediate reload, the same as pull-to-refresh.
     */
    private void onCountdownClick(View v) {
        postRefreshing(true);
        loadJourney();
    }

    /**
     * For tfl locations, a fixed page is opened with the event attached; for others, the agency's
     * staff help page is opened, and nothing happens when agency is null.
     */
    private void onStaffFeedbackClick(EventInfo eventInfo, View view) {
        if (locationInfo.isTfL()) {
            openUrlWithEvent("https://tfl.gov.uk/help-and-contact/contact-us-about-bus-staff", eventInfo);
        } else if (agency != null)
            openUrl(agency.s_help_url);
    }

    /**
     * Same choice as the staff option, using the agency's general help page.
     */
    private void onOtherFeedbackClick(EventInfo eventInfo, View view) {
        if (locationInfo.isTfL()) {
            openUrlWithEvent("https://tfl.gov.uk/help-and-contact/contact-us-about-buses", eventInfo);
        } else if (agency != null)
            openUrl(agency.help_url);
    }

    /**
     * Orders by epoch time, earliest first.
     */
    private int compareTimes(long epocTime1, long epocTime2) {
        return Long.compare(epocTime1, epocTime2);
    }

    private void setRefreshing(boolean mStatus) {
        refreshLayout.setRefreshing(mStatus);
    }

    /**
     * Posts to the layout's own queue, so it can be called from the background thread as well as
     * the UI thread.
     */
    private void postRefreshing(final boolean mStatus) {
        refreshLayout.post(() -> setRefreshing(mStatus));
    }

    /**
     * Leaves the wheel full and showing "0" after a cycle ends.
     */
    private void resetCountdown() {
        countdownWheel.setProgress(100);
        countdownWheel.setText("0");
    }

    /**
     * Progress is the share of time elapsed. With 20500 ms left: 100 - (100*20500)/41000 = 100 -
     * 50 = 50 percent, and 20500/1000 = 20 seconds shown.
     */
    private void updateCountdown(long millisUntilFinished) {
        try {
            countdownWheel.setVisibility(View.VISIBLE);
            // Get the reverse % of time left against total time
            int percent = 100 - (int) ((100 * millisUntilFinished) / (41000));
            countdownWheel.setProgress(percent);
            int secondsLeft = (int) millisUntilFinished / 1000;
            countdownWheel.setText(String.valueOf(secondsLeft));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "location" extra is whatever setLocation last stored, and may be null.
     * overridePendingTransition(0, 0) turns off the activity switch animation.
     */
    private void openUrl(String url) {
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("location", location);
        startActivity(intent);
        if (getActivity() != null)
            getActivity().overridePendingTransition(0, 0);
    }

    private void openUrlWithEvent(String url, EventInfo eventInfo) {
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("event_info", eventInfo);
        intent.putExtra("location", location);
        startActivity(intent);
        if (getActivity() != null)
            getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Ticks every second to drive the wheel. When it finishes, the list is emptied before
     * reloading so old times are not shown while the new ones load.
     */
    public class RefreshCountdown extends CountDownTimer {

        RefreshCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            busStops.clear();
            stopAdapter.notifyDataSetChanged();
            if (eventInfo != null) {
                loadJourney();
            }
            StopListFragment.this.resetCountdown();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            StopListFragment.this.updateCountdown(millisUntilFinished);
        }
    }

    /**
     * Saves the stop as a recent bus stop before showing it on the map; a null stop, such as a
     * failed lookup, shows an internal error toast instead.
     */
    private void openStopJourney(LocationInfo mBusStop) {
        if (mBusStop != null) {
            new StopHistoryStore().addLocation(mBusStop, StopType.BUS_STOP_RECENT);
            refreshListener.showStopOnMap(false, false, -1, mBusStop);
        } else {
            Toast.makeText(context, R.string.connection_error_internal, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter gets the same busStops list and locationInfo, so readArguments must run before
     * this. The list is sorted by epoch time, earliest first.
     */
    private void setupList() {
        stopAdapter = new StopListAdapter(getActivity(), busStops, locationInfo);
        Collections.sort(busStops, new StopTimeComparator());
        stopList.setLayoutManager(new LinearLayoutManager(context));
        stopList.setAdapter(stopAdapter);
        stopList.setNestedScrollingEnabled(false);

    }

    /**
     * The popup closes on an outside touch; each item opens the matching feedback page for the
     * given event.
     */
    private void showFeedbackMenu(View anchorView, EventInfo eventInfo) {
        View menuLayout = LayoutInflater.from(context).inflate(R.layout.menu_item, null);
        PopupWindow mPopup = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView mStaff = menuLayout.findViewById(R.id.tvFeedbackStaff);
        TextView mOther = menuLayout.findViewById(R.id.tvFeedbackOther);
        mStaff.setOnClickListener((view)-> this.onStaffFeedbackClick(eventInfo, view));
        mOther.setOnClickListener((view)-> this.onOtherFeedbackClick(eventInfo, view));
        mPopup.setOutsideTouchable(true);
        mPopup.showAsDropDown(anchorView);
    }

    /**
     * A "tfl" stop with no naptan id first needs a lookup by StopSelectTask; any other stop opens
     * at once. When offline, only a toast is shown.
     */
    public void onStopSelected(BusStop mSelectedStop) {
        if (mSelectedStop != null) {
            LocationInfo mBusStop = mSelectedStop.toLocationInfo();
            if (TransitUtils.isNetworkAvailable(context)) {
                if (TextUtils.isEmpty(mBusStop.mNapTanId) && "tfl".equalsIgnoreCase(mBusStop.src)) {
                    new StopSelectTask(new WeakReference<>(this), mBusStop).execute();
                } else {
                    openStopJourney(mBusStop);
                }
            } else {
                Toast.makeText(context, R.string.connection_error_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The host must implement MapRefreshListener; if it does not, the cast failure is only printed
     * and refreshListener stays null.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        try {
            refreshListener = (MapRefreshListener) context;
        } catch (ClassCastException e) {
            try {
                throw new Exception("Activity must implement RefreshLocationsFromMapListener");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * readArguments must come before initViews, because setupList hands locationInfo to the
     * adapter.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        isDualPane5 = getResources().getBoolean(R.bool.isDualPane);
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_bus_journey_without_map, container, false);
        readArguments(getArguments());
        initViews(rootView);
        return rootView;
    }

    /**
     * Removes the map fragment found at R.id.map_journey in the activity's manager and stops the
     * countdown; any failure is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
                if (getActivity() != null) {
                    final SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_journey);
                    if (mapFragment != null)
                        getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
                    countdownTimer.cancel();
                }
        } catch (Exception ignored) {
        }
    }

    /**
     * After shutdown no new task is accepted, but tasks already queued still run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Stops the timer and drops a load still waiting on the handler, so nothing reloads while
     * paused.
     */
    @Override
    public void onPause() {
        countdownTimer.cancel();
        super.onPause();
        mainHandler.removeCallbacks(loadRunnable);
    }

    @Override
    public void onResume() {
        try{
        super.onResume();
        // Each resume schedules a fresh load 500 ms later, which loadRunnable skips when there is
        // no event.
        mainHandler.postDelayed(loadRunnable, 500L);
        if(getActivity() instanceof MainActivityVersion4)
            ((MainActivityVersion4)getActivity()).showStopFeedback(locationInfo);
            }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The feedback menu opens only once an event exists and stops have loaded; before that, a
     * "loading" toast is shown.
     */
    public void openStopReport(View rptView) {
        if (eventInfo != null && busStops != null && busStops.size() > 0) {
            showFeedbackMenu(rptView, eventInfo);
        } else Toast.makeText(context, R.string.loading, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up a stop on a background thread from its location id and `a`, with a loading dialog
     * shown meanwhile. It holds the fragment weakly and does nothing if the fragment is gone.
     */
    private static class StopSelectTask extends AsyncTaskRunner<LocationInfo> {
        private final WeakReference<StopListFragment> activityRef;
        private final LocationInfo stopInfo;
        private Dialog progressDialog;

        StopSelectTask(WeakReference<StopListFragment> activityRef, LocationInfo stopInfo) {
            this.activityRef = activityRef;
            this.stopInfo = stopInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                if(activityRef.get()!=null)
                    progressDialog = activityRef.get().showLoadingDialog(activityRef.get().getContext());
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(final LocationInfo result) {
            super.onPostExecute(result);
            try{
            if (activityRef.get() != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // When the dialog is showing, the stop opens only after the dismissal
                    // finishes, so navigation never happens under a dialog that is still open.
                    progressDialog.setOnDismissListener(dialog -> onDialogDismiss(result, dialog));
                    activityRef.get().dismissDialog(progressDialog);
                } else {
                    activityRef.get().openStopJourney(result);
                }
            }
            }catch (Exception ignored){}finally {
                // Cleared in every case so the task keeps no reference to the dialog.
                progressDialog = null;
            }
        }

        private void onDialogDismiss(final LocationInfo result, final DialogInterface di) {
            activityRef.get().openStopJourney(result);
        }

        @Override
        protected LocationInfo doInBackground() {
            TflApi tflApi = new TflApi();
            return tflApi.getTflLocation(BusApiUrls.stopIdLookup(stopInfo.mLocation_id, stopInfo.a));
        }
    }

    /**
     * Requests a position for at most the first five vehicle ids, one request each, and skips null
     * replies. Whatever it collects goes to the host only if the host is a MainActivityVersion4.
     */
    private class VehicleLoader implements Runnable {
        private final WeakReference<StopListFragment> activityRef;
        private final String journeyId;
        private final ArrayList<String> vehicleIds;

        VehicleLoader(WeakReference<StopListFragment> activityRef, String journeyId, ArrayList<String> vehicleIds) {
            this.activityRef = activityRef;
            this.journeyId = journeyId;
            this.vehicleIds = vehicleIds;
        }

        @Override
        public void run() {
            // Show vehicles on map
            ArrayList<VehicleLocation> vehicleLocations = new ArrayList<>();
            for (int n = 0; n < vehicleIds.size(); n++) {
                // Ids from index 5 on are passed over, so no more than five requests are made.
                if (n < 5) {
                    String vehicleId = vehicleIds.get(n);
                    String url = BusApiUrls.vehicleLocations(journeyId, vehicleId);
                    VehicleLocation vehicleLocation = TflApi.getVehicleLocation(activityRef.get().getContext(), url);
                    if (vehicleLocation != null) {
                        vehicleLocations.add(vehicleLocation);
                    }
                }
            }
            if (activityRef.get() != null && isAdded() && getActivity() instanceof MainActivityVersion4) {
                ((MainActivityVersion4) getActivity()).setVehicles(activityRef, vehicleLocations);
            }
        }
    }

    /**
     * Stored for the "location" extra sent with browser intents.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Orders stops by epoch time, earliest first; any exception makes the pair compare as equal.
     */
    public class StopTimeComparator implements Comparator<BusStop> {
        @Override
        public int compare(BusStop busStop1, BusStop busStop2) {
            try {
                return compareTimes(busStop1.EpochTime, busStop2.EpochTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
