/*
 * Shows live departure times for a single tube or rail stop and refreshes them on a countdown.
 * onResume calls reloadTimes, and reloadTimes calls fetchTimes, which clears the lists, attaches
 * an empty adapter and submits a DataLoader to a single-thread executor. DataLoader fetches line
 * statuses once, loads times through DorteNexLoader, writes the results into this fragment's list
 * fields and posts updateTimesView to the UI thread. updateTimesView fills in the disruption
 * banner, picks an adapter and restarts the 41-second RefreshTimer, whose onFinish calls
 * reloadTimes again. The "old_times_view_other" preference switches between TubeTimesAdapter2 over
 * eventInfos and TubeTimesAdapter over combinedEventInfos.
 */
package app.buslocation.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.DorteNex;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.CircularProgressbar;
import com.pelrera.dortenex.views.ProgressWheel;

import app.ui.RailDeparturesAdapter;
import app.ui.TubeTimesAdapter;
import app.ui.TubeTimesAdapter2;

import app.db.StopHistoryStore;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.TimesActionListener;
import app.listeners.ItemClickListener2;

import app.launchers.PickFromMapLauncher;

import app.dortenex.StopType;
import app.dortenex.DorteNexLoader;
import app.dortenex.TransitUtils;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import androidx.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;

public class TubeTimesFragment extends BaseFragment {

    private RecyclerView timesList;
    /**
     * The host activity, cast in onAttach; row taps are passed on to it.
     */
    private TimesActionListener timesActionListener;

    private LinearLayout noBusesLayout;
    private ProgressWheel countdownWheel;

    private LinearLayout disruptionLayout, disruptionMessagesLayout;
    private TextView lastRefreshText;
    private TextView serviceMessageText;
    private TextView noInternetText;

    /**
     * Final so the RailDeparturesAdapter keeps the same list; onRailDataLoaded clears it and
     * refills it in place.
     */
    private final ArrayList<RailDepartures> railDepartures = new ArrayList<>();
    /**
     * handleData replaces this list with the loader's own list, and updateTimesView then builds a
     * new adapter over the new list.
     */
    private ArrayList<EventInfo> eventInfos = new ArrayList<>();
    private ArrayList<CombinedEventInfo> combinedEventInfos = new ArrayList<>();

    private CircularProgressbar loadingIndicator;
    private ArrayList<DisruptionV2> disruptions = new ArrayList<>();

    private TubeLine tubeLine;
    private ItemClickListener2 itemClickListener;

    private SwipeRefreshLayout swipeRefresh;
    private CircularProgressbar lastRefreshProgress;

    /**
     * Fetched once by DataLoader.run and reused for the life of the fragment to attach a service
     * status to each arrival.
     */
    private ArrayList<StatusUpdate> statusUpdates;
    private RefreshTimer refreshTimer;

    /**
     * Re-read from prefs on every reloadTimes, so a changed setting takes effect at the next load.
     */
    private boolean useOldView;


    /**
     * A single thread, so loads run one at a time in the order they were submitted; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final StopHistoryStore favourites = new StopHistoryStore();

    /**
     * Shows the no-internet text only when the network is down and there are no arrivals to show;
     * in every other case it is hidden.
     */
    private void updateEmptyState() {
        if (!TransitUtils.isNetworkAvailable(context)) {
            if (eventInfos == null || eventInfos.size() == 0) {
                noInternetText.setVisibility(View.VISIBLE);
                return;
            }
        }

        noInternetText.setVisibility(View.GONE);

    }

    /**
     * An empty adapter is attached before the load starts, so stale rows disappear at once.
     * eventInfos must be empty here, because DataLoader.run only loads when that list is empty.
     * When offline, or if anything throws, the only thing that happens is the swipe spinner being
     * stopped.
     */
    private void fetchTimes() {
        try {
            if (TflApi.isNetworkAvailable(getActivity())) {
                loadingIndicator.setVisibility(View.VISIBLE);
                eventInfos.clear();
                combinedEventInfos.clear();
                timesList.setLayoutManager(new LinearLayoutManager(context));

                if (useOldView) {
                    TubeTimesAdapter2 tubeTimesAdapter = new TubeTimesAdapter2(context, eventInfos, tubeLine);
                    tubeTimesAdapter.setClickListener(itemClickListener);
                    timesList.setAdapter(tubeTimesAdapter);
                } else {
                    TubeTimesAdapter tubeTimesAdapter = new TubeTimesAdapter(context, combinedEventInfos, tubeLine);
                    tubeTimesAdapter.setClickListener(itemClickListener);
                    timesList.setAdapter(tubeTimesAdapter);
                }


                timesList.setNestedScrollingEnabled(false);

                // The loader is skipped when the fragment is no longer attached, since its
                // callbacks need the activity.
                if (isAdded()) {
                    executor.execute(new DataLoader(new WeakReference<>(this)));
                }
            } else {
                setRefreshingDelayed(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setRefreshingDelayed(false);
        }
    }

    /**
     * Both values go into the arguments bundle, but readArguments only reads "tube_line" back.
     */
    public static TubeTimesFragment newInstance(Location currentLocation, TubeLine extraTubeStop) {
        TubeTimesFragment fragment = new TubeTimesFragment();

        Bundle args = new Bundle();
        args.putParcelable("current_location", currentLocation);
        args.putParcelable("tube_line", extraTubeStop);

        fragment.setArguments(args);

        return fragment;

    }

    private void updateLastRefreshTime() {

        if (!isAdded()) {
            return;
        }

        // The 24-hour form gives, for example, "14:05"; otherwise the pattern "h:mm" gives "2:05",
        // with no AM/PM marker.
        String lastUpdateTime = "";
        if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            lastUpdateTime = sdf.format(new Date());
        } else {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("h:mm", Locale.ENGLISH);
            lastUpdateTime = sdf.format(new Date());
        }

        lastRefreshText.setText(getString(R.string.last_refresh, lastUpdateTime));

    }

    /**
     * Only closes any open menu on whichever times adapter is attached; it does not tell the
     * adapter that its data changed.
     */
    private void notifyAdaptersChanged() {
        RecyclerView.Adapter adapter = timesList.getAdapter();
        if (adapter != null) {
            if (adapter instanceof TubeTimesAdapter) {
                ((TubeTimesAdapter) adapter).dismissMenu();
            } else if (adapter instanceof TubeTimesAdapter2) {
                ((TubeTimesAdapter2) adapter).dismissMenu();
            }
        }
    }

    private void initViews(View rootView) {


        LinearLayout llMainList = ((LinearLayout) rootView
                .findViewById(R.id.ll_main_list));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) llMainList.getLayoutParams();
        // The list's top margin is set in code to dp120 when the map is hidden and to dp70
        // otherwise.
        params.setMargins(0, (int) getResources().getDimension(hideMap ? R.dimen.dp120 : R.dimen.dp70), 0, 0);
        llMainList.setLayoutParams(params);
        swipeRefresh = rootView.findViewById(R.id.srlRefresh);
        swipeRefresh.setColorSchemeResources(R.color.red_light);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        lastRefreshProgress = rootView.findViewById(R.id.last_refresh_progresh_bar);
        countdownWheel = (rootView.findViewById(R.id.pwTimer));
        countdownWheel.setOnClickListener(this::onWheelClick);
        lastRefreshText = (rootView.findViewById(R.id.txt_last_refresh));
        serviceMessageText = (rootView.findViewById(R.id.txt_serviceMessage));
        // Selecting the TextView is posted so it runs after the view has been attached.
        serviceMessageText.post(this::startMarquee);
        noInternetText = (rootView.findViewById(R.id.txtNoInternet));

        updateEmptyState();

        noBusesLayout = (rootView.findViewById(R.id.llNoBuses));
        noBusesLayout.setOnClickListener(this::onNoBusesClick);
        disruptionLayout = (rootView.findViewById(R.id.llDis));
        disruptionLayout.setOnClickListener(this::toggleDisruptionMessages);
        disruptionMessagesLayout = (rootView.findViewById(R.id.llDisMsgs));


        timesList = (rootView.findViewById(R.id.elvList));
        itemClickListener = this::onTimeClicked;
        loadingIndicator = (rootView.findViewById(R.id.progressBar));

        // counts down 41 seconds, ticking once a second, then reloads
        refreshTimer = new RefreshTimer(41000L, 1000L);

    }

    private void onRefresh() {
        setRefreshingDelayed(true);
        reloadTimes();
    }

    private void onWheelClick(View view) {
        setRefreshingDelayed(true);
        reloadTimes();
    }

    /**
     * Opens the stop's web page in BrowserActivity with no transition animation; nothing happens
     * if the activity is gone or no URL could be built.
     */
    private void onNoBusesClick(View view) {

        String url = TransitUtils.buildTflStopUrl(tubeLine);
        if (getActivity() != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Toggles between two states: a one-line summary, or one row per disruption. The rows are
     * removed and rebuilt each time the list is expanded, so they always reflect the current
     * disruptions.
     */
    private void toggleDisruptionMessages(View view) {

        if (serviceMessageText.getVisibility() == View.VISIBLE) {
            serviceMessageText.setVisibility(View.GONE);
            disruptionMessagesLayout.setVisibility(View.VISIBLE);
        } else {
            serviceMessageText.setVisibility(View.VISIBLE);
            disruptionMessagesLayout.removeAllViews();
            disruptionMessagesLayout.setVisibility(View.GONE);
            return;
        }

        disruptionMessagesLayout.removeAllViews();

        for (int i = 0; i < disruptions.size(); i++) {
            DisruptionV2 disruptionData = disruptions.get(i);
            View view1 = LayoutInflater.from(getContext()).inflate(R.layout.item_dis_msg, null);
            TextView txtDis = view1.findViewById(R.id.txtDisMsg);

            txtDis.setText(TransitUtils.getCrowdingPrefix(disruptionData) + disruptionData.description);

            ImageView imgDis = view1.findViewById(R.id.imgDis);

            // Disruptions of type "Information" (in any letter case) get the info icon; every
            // other type gets the microphone icon.
            if (disruptionData.type.equalsIgnoreCase("Information")) {
                imgDis.setImageResource(R.drawable.ic_info);
            } else {
                imgDis.setImageResource(R.drawable.ic_mike);
            }
            disruptionMessagesLayout.addView(view1);

        }

    }

    private void onTimeClicked(View view) {

        // The index is -1 when the view is no longer bound to a position, which is why each branch
        // checks pos > -1.
        int pos = timesList.getChildAdapterPosition(view);
        // rail stops list their departures first
        if ((tubeLine.isRailStop() || tubeLine.isRailStopForMultiMode()) && pos > -1 && pos < railDepartures.size()) {
            timesActionListener.onRailDepartureClicked(railDepartures.get(pos), tubeLine.toRailStop());
            return;
        }

        if (pos > -1) {

            EventInfo eventInfo = null;

            // The same index is looked up in whichever list the current adapter shows, and
            // combined entries are converted to an EventInfo before being passed on.
            if (useOldView) {
                if (pos < eventInfos.size()) {
                    eventInfo = eventInfos.get(pos);
                }

            } else {
                if (pos < combinedEventInfos.size()) {
                    eventInfo = combinedEventInfos.get(pos).toEventInfo();
                }
            }

            if (eventInfo != null) {
                timesActionListener.onEventClicked(eventInfo);
            }
        }


    }

    private void updateTimesView() {

        if (!isAdded()) {
            return;
        }

        lastRefreshProgress.setVisibility(View.GONE);
        updateEmptyState();
        String sMsgs = "";
        int i = 0;

        // Builds a numbered summary. For example, two disruptions "A" and "B" give "1) A\n2) B"
        // once the trailing newline is trimmed.
        while (i < disruptions.size()) {
            DisruptionV2 disruptionData = disruptions.get(i);
            sMsgs += ((i + 1) + ") " + TransitUtils.getCrowdingPrefix(disruptionData) + disruptionData.description + "\n");
            i++;
        }

        sMsgs = sMsgs.trim();

        if (!TextUtils.isEmpty(sMsgs)) {

            disruptionLayout.setVisibility(View.VISIBLE);
            // The one-line summary stays hidden while the expanded message list is open, so the
            // two never show at the same time.
            serviceMessageText.setVisibility(disruptionMessagesLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            serviceMessageText.setText(sMsgs);
            serviceMessageText.setSingleLine(true);
            // Focus, together with the selection set in startMarquee, lets the single-line text
            // scroll.
            serviceMessageText.requestFocus();

        } else {

            disruptionLayout.setVisibility(View.GONE);
        }

        // Three outcomes: arrivals, rail departures, or nothing. Only the first two restart the
        // countdown; with nothing to show, the timer stays cancelled until the user refreshes or
        // the screen resumes.
        if (eventInfos != null && eventInfos.size() > 0) {

            noBusesLayout.setVisibility(View.GONE);

            if (useOldView) {
                TubeTimesAdapter2 tubeTimesAdapter = new TubeTimesAdapter2(context, eventInfos, tubeLine);
                tubeTimesAdapter.setClickListener(itemClickListener);
                timesList.setAdapter(tubeTimesAdapter);
            } else {
                TubeTimesAdapter tubeTimesAdapter = new TubeTimesAdapter(context, combinedEventInfos, tubeLine);
                tubeTimesAdapter.setClickListener(itemClickListener);
                timesList.setAdapter(tubeTimesAdapter);
            }


            refreshTimer.cancel();
            refreshTimer.start();
            updateLastRefreshTime();
        } else {
            if (railDepartures.size() > 0) {
                noBusesLayout.setVisibility(View.GONE);
                final RailDeparturesAdapter adapter = new RailDeparturesAdapter(context, railDepartures, itemClickListener);
                timesList.setAdapter(adapter);
                refreshTimer.cancel();
                refreshTimer.start();
                updateLastRefreshTime();

            } else {
                noBusesLayout.setVisibility(View.VISIBLE);
                if (useOldView) {
                    // A fresh empty list is swapped in, so the "no buses" state shows an empty
                    // list rather than old rows.
                    eventInfos = new ArrayList<>();
                    TubeTimesAdapter2 tubeTimesAdapter = new TubeTimesAdapter2(context, eventInfos, tubeLine);
                    tubeTimesAdapter.setClickListener(itemClickListener);
                    timesList.setAdapter(tubeTimesAdapter);
                } else {
                    combinedEventInfos = new ArrayList<>();
                    TubeTimesAdapter tubeTimesAdapter = new TubeTimesAdapter(context, combinedEventInfos, tubeLine);
                    tubeTimesAdapter.setClickListener(itemClickListener);
                    timesList.setAdapter(tubeTimesAdapter);
                }
                updateLastRefreshTime();
                refreshTimer.cancel();
            }
        }

        // The host gets the combined arrivals even when they are empty, so it can clear whatever
        // it showed before.
        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).setTubeEvents(tubeLine, combinedEventInfos);
        }

    }

    /**
     * Toggles the stop in the saved store. Removal counts as done when more than zero rows were
     * affected, and adding counts as done when the result is not -1. The undo action clicks the
     * star again, which runs this method once more and adds the stop back.
     */
    public void onFavouriteClicked(AppCompatImageView imgFavourite) {

        boolean isFavorite = favourites.isTubeLineSaved(tubeLine, StopType.TUBE_STOP_FAV);
        if (isFavorite) {

            long i = favourites.removeTubeLine(tubeLine, StopType.TUBE_STOP_FAV);
            if (i > 0) {
                imgFavourite.setImageResource(R.drawable.ic_star_not_favourite);
                if (getView() != null) {
                    final Snackbar snack = Snackbar.make(getView(), getResources().getString(R.string.favourites_removed), Snackbar.LENGTH_LONG);
                    snack.setAction(R.string.undo, view -> onUndoFavouriteClicked(imgFavourite, view));
                    TransitUtils.styleSnackbarAction(getContext(), snack);
                    snack.show();
                }
            }
        } else {
            long i = favourites.addTubeLine(tubeLine, StopType.TUBE_STOP_FAV);
            if (i != -1) {
                imgFavourite.setImageResource(R.drawable.ic_star);
                if (getView() != null) {
                    Snackbar snack = Snackbar.make(getView(), getResources().getString(R.string.favourites_added), Snackbar.LENGTH_LONG);
                    snack.show();
                }
                // The host activity is cast to BaseMapConnection to record the newly saved stop.
                if (isAdded() && getActivity() != null) {
                    ((BaseMapConnection) getActivity()).reportLocationEvent("addrecent", "", tubeLine.id, tubeLine.name, tubeLine.isRailStop() ? "Railstop" : "Tubestop", tubeLine.lastAccessedAt, tubeLine.lat, tubeLine.lng);

                }
            }
        }

    }

    /**
     * Cancels the countdown so no reload happens while the map picker is open; onResume restarts
     * loading when the user comes back. A route is opened only when a last known location exists.
     */
    public void onDirectionsClicked() {

        if (TransitUtils.isLocationEnabled(context)) {
            refreshTimer.cancel();
            if (context == null) {
                context = getActivity();
            }

            if (getActivity() != null && DorteNex.getInstance(getActivity()).getLastLocation() != null) {
                LatLng start = new LatLng(DorteNex.getInstance(getActivity()).getLastLocation().getLatitude(), DorteNex.getInstance(getActivity()).getLastLocation().getLongitude());
                LatLng end = new LatLng(tubeLine.lat, tubeLine.lng);
                PickFromMapLauncher.openPickFromMap(getActivity(), start, end, tubeLine.name);

            }
        } else {
            Toast.makeText(context, getString(R.string.location_services_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Clearing eventInfos is what lets the next DataLoader run fetch again. The adapter is
     * notified so it stops showing the cleared rows before fetchTimes attaches a new one.
     */
    public void reloadTimes() {

        useOldView = prefs.getBoolean("old_times_view_other", false);
        eventInfos.clear();
        if (timesList.getAdapter() != null) {
            timesList.getAdapter().notifyDataSetChanged();
        }
        refreshTimer.cancel();
        fetchTimes();

    }


    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // The host activity must implement TimesActionListener, otherwise this cast throws
        // ClassCastException.
        timesActionListener = (TimesActionListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getActivity() != null) {
            // prefs must be set before initViews and the preference read below.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        isDualPane = getResources().getBoolean(R.bool.isDualPane);

        useOldView = prefs.getBoolean("old_times_view_other", false);

        final View rootView = inflater.inflate(R.layout.fragment_tube_times_v2,
                container, false);


        // readArguments must run before initViews, because tubeLine is read by the click handlers
        // and by the loader.
        readArguments(getArguments());
        initViews(rootView);


        return rootView;
    }

    @Override
    public void onPause() {
        // Stops the countdown so no tick or reload fires while the fragment is paused.
        refreshTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshTimer.cancel();
        // Each time the fragment resumes, a full reload starts, and with it a new countdown once
        // data arrives.
        reloadTimes();

        if (getActivity() instanceof MainActivityVersion4) {
            ((MainActivityVersion4) getActivity()).showTubeStop(tubeLine);
        }

    }


    @Override
    public void onDestroy() {
        // shutdown lets an already-submitted load finish but refuses new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();


        // Cleared on stop, so the next reload starts from empty lists.
        eventInfos.clear();
        combinedEventInfos.clear();

    }

    private void readArguments(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            tubeLine = savedInstanceState.getParcelable("tube_line");
        }
    }

    private static void onUndoFavouriteClicked(AppCompatImageView imgFavourite, View view) {
        imgFavourite.performClick();
    }

    private void startMarquee() {
        serviceMessageText.setSelected(true);
    }

    private void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    private void setRefreshingDelayed(boolean refreshing) {
        swipeRefresh.post(() -> setRefreshing(refreshing));
    }


    /**
     * Ticks once a second and drives the countdown wheel, then reloads when it reaches zero. Any
     * exception in a callback cancels the timer, so automatic refresh stops until reloadTimes is
     * called again.
     */
    public class RefreshTimer extends CountDownTimer {

        RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            try {
                // Shows the wheel as full and the text "0" just before the reload replaces the
                // data.
                countdownWheel.setProgress(100);
                countdownWheel.setText("0");

                notifyAdaptersChanged();
                reloadTimes();
            } catch (Exception ex) {
                cancel();
                ex.printStackTrace();

            }
        }

        @Override
        public void onTick(long millisUntilFinished) {


            try {
                countdownWheel.setVisibility(View.VISIBLE);
                // Progress counts up as the time runs out. For example, 20500 ms left gives 100 -
                // 50 = 50, and the text shows 20 seconds. The 41000 here has to match the duration
                // passed in initViews.
                int prog = 100 - (int) ((100 * millisUntilFinished) / 41000);
                countdownWheel.setProgress(prog);
                int sec = (int) millisUntilFinished / 1000;
                countdownWheel.setText(String.valueOf(sec));
            } catch (Exception ex) {
                cancel();
                ex.printStackTrace();
            }
        }
    }


    /**
     * Runs on the executor thread and holds the fragment only through a weak reference, so a
     * pending load does not keep a destroyed fragment in memory. Results are handed back through
     * postBusData and postRailData, which move the work to the UI thread.
     */
    private static class DataLoader implements Runnable {

        private final WeakReference<TubeTimesFragment> fragmentRef;

        DataLoader(WeakReference<TubeTimesFragment> fragment) {
            fragmentRef = fragment;
        }

        /**
         * Runs on the UI thread. The view is only redrawn when data came back; null data only
         * stops the spinners.
         */
        private void onBusDataLoaded(DorteNexData dorteNexData) {

            fragmentRef.get().setRefreshingDelayed(false);

            fragmentRef.get().loadingIndicator.setVisibility(View.GONE);
            if (dorteNexData != null) {
                fragmentRef.get().updateTimesView();
            }

        }

        /**
         * Copies the departures into the existing final list, so the adapter's reference stays
         * valid, and then redraws.
         */
        private void onRailDataLoaded(ArrayList<RailDepartures> departures) {

            fragmentRef.get().setRefreshingDelayed(false);

            fragmentRef.get().loadingIndicator.setVisibility(View.GONE);

            fragmentRef.get().railDepartures.clear();
            fragmentRef.get().railDepartures.addAll(departures);

            fragmentRef.get().updateTimesView();
        }

        /**
         * When there is at least one arrival, the loader's lists replace the fragment's lists.
         * Each arrival then takes the severity text of the first status whose name matches its
         * event name, ignoring case; for example, event "Victoria" picks up the status named
         * "victoria". When there are no arrivals, the rail times are shown instead.
         */
        private void handleData(DorteNexData dorteNexData) {


            if (dorteNexData.arrEventInfos.size() > 0) {


                fragmentRef.get().disruptions = dorteNexData.arrDisMsgs;
                fragmentRef.get().combinedEventInfos = dorteNexData.arrCombinedEventInfos;
                fragmentRef.get().eventInfos = dorteNexData.arrEventInfos;

                if (fragmentRef.get().statusUpdates != null) {

                    for (EventInfo eventInfo : fragmentRef.get().eventInfos) {
                        for (StatusUpdate statusUpdate : fragmentRef.get().statusUpdates) {
                            if (statusUpdate.name.equalsIgnoreCase(eventInfo.mEventname)) {
                                eventInfo.serviceStatus = statusUpdate.statusSeverityDescription;
                                break;
                            }
                        }
                    }
                    for (CombinedEventInfo eventInfo : fragmentRef.get().combinedEventInfos) {
                        for (StatusUpdate statusUpdate : fragmentRef.get().statusUpdates) {
                            if (statusUpdate.name.equalsIgnoreCase(eventInfo.mEventname)) {
                                eventInfo.serviceStatus = statusUpdate.statusSeverityDescription;
                                break;
                            }
                        }
                    }
                }


                postBusData(dorteNexData);
                return;
            }

            postRailData(dorteNexData.arRailTimes);
        }

        private void postBusData(DorteNexData dorteNexData) {


            // Drops the result if the fragment has been collected or detached while the load was
            // running.
            if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                return;
            }

            Activity activity = fragmentRef.get().getActivity();

            if (activity != null) {
                activity.runOnUiThread(() -> onBusDataLoaded(dorteNexData));

            }


        }

        private void postRailData(ArrayList<RailDepartures> departures) {

            if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                return;
            }

            Activity activity = fragmentRef.get().getActivity();

            if (activity != null) {
                activity.runOnUiThread(() -> onRailDataLoaded(departures));
            }

        }

        private void showLoading() {


            if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                return;
            }


            Activity activity = fragmentRef.get().getActivity();
            if (activity != null) {
                activity.runOnUiThread(this::showProgressBar);
            }


        }


        @Override
        public void run() {
            // Shows the small refresh progress bar on the UI thread before any network work
            // starts.
            showLoading();

            try {


                if (fragmentRef.get() != null) {

                    TflApi tflApi = new TflApi();

                    // Loading is skipped entirely while arrivals are already held; reloadTimes
                    // clears them first so that a refresh can get through.
                    if (fragmentRef.get().eventInfos == null || fragmentRef.get().eventInfos.size() <= 0) {

                        if (fragmentRef.get().isAdded()) {
                            // Rail stops skip the status lookup and go straight to the rail path.
                            // Other stops need a non-empty id, and without one the load is marked
                            // as failed.
                            if (fragmentRef.get().tubeLine.isRailStop()) {
                                new DorteNexLoader(fragmentRef.get().getContext(), fragmentRef.get().tubeLine.toRailStop(), this::onRailStopData).loadTimes();
                            } else if (!TextUtils.isEmpty(fragmentRef.get().tubeLine.id)) {

                                if (fragmentRef.get().statusUpdates == null) {
                                    // A single request covers every listed mode; the result is
                                    // cached on the fragment so later reloads do not repeat it.
                                    fragmentRef.get().statusUpdates = tflApi.getStatusUpdates(fragmentRef.get().getContext(), BusApiUrls.serviceUpdates("mode/national-rail,tube,overground,dlr,elizabeth-line,tram,river-bus,cable-car"));

                                }

                                new DorteNexLoader(fragmentRef.get().getContext(), fragmentRef.get().tubeLine, this::handleData).loadTimes();

                            } else {
                                TubeTimesFragment fragment = fragmentRef.get();
                                if (fragment != null && fragment.getActivity() != null) {
                                    fragment.getActivity().runOnUiThread(this::onLoadFailed);
                                }
                            }

                        }
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                TubeTimesFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(this::onLoadFailed);
                }
            }
        }

        /**
         * Stops all three loading indicators; nothing else on screen changes, so any previously
         * shown data stays visible.
         */
        private void onLoadFailed() {
            TubeTimesFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            fragment.setRefreshingDelayed(false);
            fragment.loadingIndicator.setVisibility(View.GONE);
            fragment.lastRefreshProgress.setVisibility(View.GONE);
        }

        /**
         * Goes straight to the rail path without the status merge that handleData does.
         */
        private void onRailStopData(DorteNexData dorteNexData) {
            postRailData(dorteNexData.arRailTimes);
        }

        private void showProgressBar() {
            fragmentRef.get().lastRefreshProgress.setVisibility(View.VISIBLE);
        }
    }
}
