/*
 * Shows the stops of one rail service around a chosen station. newInstance packs the departures
 * and the station into arguments, and onCreateView reads them and builds the list. refresh queues
 * a JourneyLoader on a single background thread, which fetches the journey and posts it to the UI
 * thread. There displayJourney rebuilds the shared stops list, disables earlier stops, assigns day
 * offsets across midnight and flags the next stop. Automatic refreshes come from a runnable posted
 * 500 ms after onResume and from a 41-second RefreshTimer restarted after each load while resumed.
 * The host activity is cast to MapRefreshListener and CountdownListener.
 */
package app.buslocation.map;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailJourney;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.views.CircularProgressbar;

import app.dortenex.AppSettings;
import app.dortenex.RecyclerClickListener;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.RailStopAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.CountdownListener;
import app.listeners.ItemClickListener;
import listeners.MapRefreshListener;

import org.jetbrains.annotations.NotNull;

import androidx.preference.PreferenceManager;

public class RailJourneyFragment extends BaseFragment {
    private RailStop stop;
    /**
     * Gates automatic refreshes: refreshRunnable and RefreshTimer refresh only when it is
     * non-null, while a swipe refresh calls refresh directly. JourneyLoader reads its serviceID.
     */
    private RailDepartures departures;

    private TextView txtNoInternet;

    private RailStopAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private CircularProgressbar last_refresh_progresh_bar;

    private RefreshTimer refreshTimer;

    private MapRefreshListener listener;

    private RecyclerView listView;

    private TextView lastRefresh;

    private TextView lineCodeTxt;

    private TextView lineNameTxt;
    /**
     * A single thread runs the loads one at a time, in the order refresh queued them.
     */
    private final ExecutorService executor  = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (departures != null) {
                refresh();
            }
        }
    };

    /**
     * Does nothing before the views exist or after the fragment loses its context.
     */
    private void updateNoInternetVisibility() {
        if (txtNoInternet != null && getContext() != null) {
            if (!TransitUtils.isNetworkAvailable(getContext())) {
                txtNoInternet.setVisibility(View.VISIBLE);
            } else {
                txtNoInternet.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keys match newInstance. A missing bundle leaves stop and departures null.
     */
    private void readArguments(@Nullable Bundle arguments) {
        if (arguments != null) {
            stop = arguments.getParcelable("r_s");
            departures = arguments.getParcelable("r_d");
        }
    }

    public static RailJourneyFragment newInstance(RailDepartures departures, RailStop stop) {
        RailJourneyFragment fragment = new RailJourneyFragment();
        Bundle args = new Bundle();
        args.putParcelable("r_d", departures);
        args.putParcelable("r_s", stop);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For example, at 14:05 this shows "14:05" in 24-hour mode and "2:05" otherwise, with no am/pm
     * marker.
     */
    private void updateLastRefreshText() {
        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(getActivity())) {
            sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        } else {
            sdf = new SimpleDateFormat("h:mm", Locale.ENGLISH);
        }
        String dateString = sdf.format(new Date());
        lastRefresh.setText(getString(R.string.last_refresh, dateString));
    }

    private void initViews(View rootView) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The new layout picks the line image from departures.operator, so departures must already
        // be read.
        if (AppSettings.isNewAppLayout(context)) {
            ((AppCompatImageView) rootView.findViewById(R.id.imgRail))
                    .setImageResource(TransitUtils.getTubeLineData(departures.operator, AppSettings.isNmEnabled(getContext())).imgResourceId);
        }
        txtNoInternet = rootView.findViewById(R.id.txtNoInternet);
        swipeRefreshLayout = rootView.findViewById(R.id.srlRefresh);
        last_refresh_progresh_bar = rootView.findViewById(R.id.last_refresh_progresh_bar);
        lineCodeTxt = rootView.findViewById(R.id.txtLineCode);
        lineNameTxt = rootView.findViewById(R.id.txtLineName);

        swipeRefreshLayout = rootView.findViewById(R.id.srlRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.red_light);
        // A swipe refresh goes straight to refresh without the departures check used by the timed
        // refreshes.
        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        listView = rootView.findViewById(R.id.list);
        if (AppSettings.isNewAppLayout(context)) {
            listView.setNestedScrollingEnabled(true);
        }
        listView.addOnItemTouchListener(new RecyclerClickListener(getActivity(), listView, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Checks the position against the current contents of stops, the same list the
                // adapter shows.
                if (position < stops.size()) {
                    RailStop stop = stops.get(position);
                    openStop(stop);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        // The adapter gets the stops list itself, so displayJourney edits it in place and then
        // notifies the adapter.
        adapter = new RailStopAdapter(getContext(), stops);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        lastRefresh = rootView.findViewById(R.id.txt_last_refresh);
        // Runs 41 s in total and ticks every second. It is created here but only started in
        // onJourneyLoaded.
        refreshTimer = new RefreshTimer(41000L, 1000L);
    }

    private void scrollToPosition(int position) {
        // Index 0 needs no scroll. isAdded guards the call, which is posted and may run after the
        // fragment is detached.
        if (position > 0 && isAdded()) {
            listView.smoothScrollToPosition(position);
        }
    }

    /**
     * Rebuilt on the UI thread by displayJourney and read by the adapter and the click listener.
     */
    private final ArrayList<RailStop> stops = new ArrayList<>();

    private void displayJourney(RailJourney journey) {
        if (adapter != null && journey != null) {
            if (!isAdded())
                return;
            RailStop currentStop;
            // The journey's generated-at time is the reference for resolving every stop's arrival
            // time below.
            adapter.setReferenceTime(journey.getGeneratedAtCal());
            stops.clear();

            int currentStopIndex = 0;
            boolean early = false, late = false, dayChangeExists = false;
            if (journey.arPrePoints != null && journey.arPrePoints.size() > 0) {
                stops.addAll(journey.arPrePoints);
            }
            // The selected station object itself is updated from the journey and marked as
            // current, so the same instance is reused on every refresh.
            stop.st = RailJourney.getRailArrivalTime(journey);
            stop.et = RailJourney.getRailDepartureTime(journey);
            stop.locationName = journey.locationName;
            stop.isCurrentStop = true;
            stop.isThisNextRailStop = false;

            // Order is previous points, the current stop, then subsequent points. With three
            // previous points the current stop lands at index 3.
            stops.add(stop);
            if (journey.arSubSeqPoints != null && journey.arSubSeqPoints.size() > 0) {
                stops.addAll(journey.arSubSeqPoints);
            }

            // Stops before the current one are shown as disabled
            boolean hasPass = false;
            int passIndex = -1; // day change
            // Stops before the current one are disabled. currentStopIndex records where the
            // current one sits, and the loop ends at the iteration after it.
            for (int i = 0; i < stops.size(); i++) {
                if (hasPass) {
                    break;
                }
                currentStop = stops.get(i);
                if (currentStop.isCurrentStop) {
                    hasPass = true;
                    currentStopIndex = i;
                } else {
                    stops.get(i).isDisabled = true;
                }
            }

            // Find where the journey crosses midnight (late evening and early morning arrivals)
            for (int i = 0; i < stops.size(); i++) {
                // early records any arrival in hours 0–2 seen so far, and late any arrival in
                // hours 21–23. passIndex becomes the first index by which both have appeared. For
                // arrivals 22:50, 23:40, 00:15 that is index 2.
                if (dayChangeExists) {
                    break;
                }
                currentStop = stops.get(i);
                Calendar arrivalCal = Calendar.getInstance();
                arrivalCal.setTime(currentStop.getArrivalTime(journey.getGeneratedAtCal()));

                if (arrivalCal.get(Calendar.HOUR_OF_DAY) == 00 || arrivalCal.get(Calendar.HOUR_OF_DAY) == 01 ||
                        arrivalCal.get(Calendar.HOUR_OF_DAY) == 02) {
                    early = true;
                }

                if (arrivalCal.get(Calendar.HOUR_OF_DAY) == 21 || arrivalCal.get(Calendar.HOUR_OF_DAY) == 22 ||
                        arrivalCal.get(Calendar.HOUR_OF_DAY) == 23) {
                    late = true;
                }
                if (early && late) {
                    dayChangeExists = true;
                    passIndex = i;
                }
            }

            Calendar pointCal = journey.getGeneratedAtCal();
            boolean isReferencePointEarly = false;
            // The reference is early when the journey was generated between 00:00 and 02:59.
            if (pointCal.get(Calendar.HOUR_OF_DAY) == 00 || pointCal.get(Calendar.HOUR_OF_DAY) == 01 ||
                    pointCal.get(Calendar.HOUR_OF_DAY) == 02) {
                isReferencePointEarly = true;
            }

            // Stops before passIndex share the reference's day, and stops from passIndex on fall
            // on the following day. Generated at 23:30 with passIndex 2, stops 0–1 get 0 and the
            // rest get 1. Generated at 00:20, they get -1 and 0. Without a day change, dayDiff is
            // left untouched.
            if (dayChangeExists) {
                for (int i = 0; i < stops.size(); i++) {
                    if (i < passIndex) {
                        if (isReferencePointEarly) {
                            stops.get(i).dayDiff = -1;
                        } else {
                            stops.get(i).dayDiff = 0;
                        }
                    } else {
                        if (isReferencePointEarly) {
                            stops.get(i).dayDiff = 0;
                        } else {
                            stops.get(i).dayDiff = 1;
                        }
                    }
                }
            }

            // Only the first stop whose resolved arrival is later than the generated-at time is
            // flagged. If every arrival is earlier, no stop is flagged.
            for (int i = 0; i < stops.size(); i++) {
                currentStop = stops.get(i);
                if (currentStop.getArrivalTime(journey.getGeneratedAtCal()).after(journey.getGeneratedAt())) {
                    currentStop.isThisNextRailStop = true;
                    break;
                }
            }
            adapter.notifyDataSetChanged();
            lineCodeTxt.setText(journey.operatorCode);
            lineNameTxt.setText(journey.operator);
            int scrollIndex = currentStopIndex;
            // The copy is needed because the lambda needs an effectively final value. Posting lets
            // the scroll run after the list has taken the new data.
            listView.post(()-> scrollToPosition(scrollIndex));
        }
    }

    /**
     * If the context is not a MapRefreshListener, the cast failure is only printed and listener
     * stays null. openStop calls it.
     */
    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        try {
            listener = (MapRefreshListener) context;
        } catch (ClassCastException e) {
            try {
                throw new Exception("Activity must implement RefreshLocationsFromMapListener");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppSettings.isNewAppLayout(context) ? R.layout.fragment_rail_journey_v2 : R.layout.fragment_rail_journey, container, false);
        // Arguments must be read before initViews, because initViews reads departures.
        readArguments(getArguments());
        initViews(view);
        return view;
    }

    @Override
    public void onPause() {
        // Stops both automatic refresh sources. A load already queued still runs, but while paused
        // onJourneyLoaded does not restart the timer.
        refreshTimer.cancel();
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the first load after resume. refreshRunnable skips it when departures is null.
        handler.postDelayed(refreshRunnable, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a running load finish. Its result is ignored once the fragment is no
        // longer added.
        executor.shutdown();
    }

    /**
     * Runs on the UI thread from the swipe, the handler and the timer. The banner is updated
     * before the load is queued.
     */
    public void refresh() {
        if(isAdded()){
            updateNoInternetVisibility();
            executor.execute(new JourneyLoader());
        }
    }

    private void setRefreshing(boolean refreshing){
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Posts to the layout's queue so background callers do not touch the view directly.
     */
    private void setRefreshingAsync(boolean refreshing){
        swipeRefreshLayout.post(()-> setRefreshing(refreshing));
    }

    private void openStop(RailStop stop) {
        listener.onTubeLineSelected(false, -1, stop.toTubeLine());
    }

    /**
     * host is the activity captured when initViews creates the timer, and it is cast to
     * CountdownListener there.
     */
    public class RefreshTimer extends CountDownTimer {
        private final CountdownListener host;
        RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.host = (CountdownListener) getActivity();
        }

        @Override
        public void onFinish() {
            if (departures != null) {
                refresh();
            }
            host.onCountdownFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Forwards the remaining milliseconds about once a second, counting down from 41000.
            host.onCountdownTick(millisUntilFinished);
        }
    }

    /**
     * Runs on the executor thread and posts all UI work through runOnUiThread. Each step rechecks
     * isAdded, because the fragment may detach during the network call.
     */
    private class JourneyLoader implements Runnable {

        private void showLoading(){
            if(isAdded()){
                setRefreshingAsync(true);
                last_refresh_progresh_bar.setVisibility(View.VISIBLE);
            }
        }

        private void onJourneyLoaded(RailJourney journey) {
            if(isAdded()){
                setRefreshingAsync(false);
                // The countdown restarts after every load while resumed, so the next automatic
                // refresh comes 41 seconds after this one finished. A load that lands while paused
                // leaves it to the refresh that onResume posts.
                if (isResumed())
                    refreshTimer.start();
                last_refresh_progresh_bar.setVisibility(View.GONE);
                // The time text is updated even when journey is null. displayJourney ignores a
                // null journey, so the list keeps its previous stops.
                updateLastRefreshText();
                displayJourney(journey);
            }
        }

        private void postShowLoading(){
            if(isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(()-> showLoading());
            }
        }


        private void postJourneyLoaded(RailJourney journey){
            if(isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(()-> onJourneyLoaded(journey));
            }
        }

        @Override
        public void run() {
            if(isAdded()){
                postShowLoading();
                // Blocking network call on the background thread. It reads departures.serviceID,
                // so departures must be non-null here.
                RailJourney journey = TflApi.getRailJourney(getContext(), BusApiUrls.railService(departures.serviceID));
                postJourneyLoaded(journey);
            }
        }
    }
}
