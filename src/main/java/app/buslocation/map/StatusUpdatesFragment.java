/*
 * Shows transit status updates for the selected region, with a text search and a
 * Now/Weekend/Custom time switch. loadStatusUpdates chooses the path. For regions where
 * AppSettings.isTflRegion is true, it starts a LiveLoadTask built from the user's saved routes;
 * otherwise it starts a RoutesLoadTask that collects agency announcements. A non-empty search
 * starts a SearchTask instead. Each task runs off the main thread, holds the fragment through a
 * WeakReference, shows the shimmer while loading and hands its list to showStatusUpdates, which
 * refills the one list the adapter draws from. The mode, startDate and endDate fields are shared
 * state that the tasks read while running.
 */
package app.buslocation.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.OysterTopupLocationsActivity;
import com.pelrera.dortenex.OysterTopupLocationsActivityV2;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StatusUpdateDetailsActivity;
import com.pelrera.dortenex.StatusUpdateDetailsActivityV2;
import com.pelrera.dortenex.models.Agency;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.StatusUpdate;
import com.facebook.shimmer.ShimmerFrameLayout;

import app.db.LocationTable;
import app.db.StopHistoryStore;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.BottomSpacingDecoration;
import app.dortenex.RecyclerClickListener;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.StatusUpdateAdapter;
import app.listeners.ItemClickListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class StatusUpdatesFragment extends BaseFragment {

    private TextView noInternetText;
    private TextView timeText;
    /**
     * Row of transit map links, shown only when the selected region's name equals Ontario ignoring
     * case; onResume rechecks it because the region can change while the screen is away.
     */
    private LinearLayout ttcMapsLayout;
    private ShimmerFrameLayout shimmerContainer;
    private RecyclerView recyclerView;
    private EditText searchEdit;
    private StatusUpdateAdapter adapter;
    /**
     * The same list object given to the adapter in bindViews; showStatusUpdates clears and refills
     * it in place instead of replacing it, so the adapter and the click handler always see the
     * current rows.
     */
    private ArrayList<StatusUpdate> statusUpdates;
    /**
     * Bounds of the custom range in yyyy-MM-dd'T'HH:mm:ss form, set by onCustomDatesPicked;
     * loadStatusUpdates overwrites both with its arguments in the isTflRegion branch, so a reload
     * with nulls clears them.
     */
    private String startDate;
    private String endDate;
    /**
     * Source of the saved routes whose line ids make up the LiveLoadTask query.
     */
    private final LocationTable routeStore = new LocationTable();
    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where it may read
     * searchEdit and start a task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleSearch and cancelled by the explicit search actions; it reads the box when
     * it runs, so it searches the text as it stands after the last edit, not as it was when
     * posted. The isAdded check drops the run if the fragment was detached during the delay.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isAdded()) return;
                String query = searchEdit.getText().toString();
                search(query, startDate, endDate);
            } catch (Exception e) { }
        }
    };

    // Debounces the search so it runs two seconds after the last change
    private void scheduleSearch() {
        // Removing first keeps at most one run pending; without it each keystroke would fire its
        // own search two seconds later.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 2000);
    }

    /**
     * Called when each load finishes, so the banner reflects connectivity at the moment results
     * arrive rather than when the request started.
     */
    private void updateNoInternetVisibility() {
        if (noInternetText == null) return;
        if (!TransitUtils.isNetworkAvailable(context)) {
            noInternetText.setVisibility(View.VISIBLE);
        } else {
            noInternetText.setVisibility(View.GONE);
        }
    }

    /**
     * An empty query returns to the full list through loadStatusUpdates with null dates rather
     * than searching, which in the isTflRegion branch also clears any stored custom range.
     */
    private void search(String query, String startDate, String endDate) {
        if (query.length() > 0) {
            // SearchTask copies the dates now, so later changes to the fields do not affect a
            // search already running.
            new SearchTask(new WeakReference<>(this), query, startDate, endDate).executeInParallel();
        } else {
            loadStatusUpdates(null, null);
        }
    }

    /**
     * LIVE requests current status; WEEKEND and CUSTOM both take the dated request path in the
     * tasks and differ only in the dates passed.
     */
    public enum TimeMode {
        LIVE(0), WEEKEND(1), CUSTOM(2);
        private final int value;
        TimeMode(int value) { this.value = value; }
    }

    /**
     * Read by every task while it runs, and captured by LiveLoadTask when it is built so results
     * for a mode the user has since left can be discarded.
     */
    private TimeMode mode = TimeMode.LIVE;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // A picker restored after the screen is recreated has lost its listener, so it gets it again.
        DatePickerFragment datePicker = (DatePickerFragment) getChildFragmentManager().findFragmentByTag("datePicker");
        if (datePicker != null) datePicker.setOnDateSetListener(this::onCustomDatesPicked);
    }

    /**
     * Looks up and wires every view once per view creation; each id used here must exist in
     * whichever layout onCreateView inflated.
     */
    private void bindViews(@NonNull View view) {
        ttcMapsLayout = view.findViewById(R.id.llTTCMaps);
        ttcMapsLayout.setVisibility(AppSettings.getSelectedRegion(getContext()).r.equalsIgnoreCase("Ontario")
                ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.llTTCSystemMap).setOnClickListener(this::openSystemMap);
        view.findViewById(R.id.llTTCStreetCarMap).setOnClickListener(this::openStreetcarMap);
        view.<TextView>findViewById(R.id.txtBalance).setOnClickListener(this::openOysterCards);
        view.<TextView>findViewById(R.id.txtLocations).setOnClickListener(this::openTopUpLocations);

        shimmerContainer = view.findViewById(R.id.shimmer_view_container);
        noInternetText = view.findViewById(R.id.txtNoInternet);
        searchEdit = view.findViewById(R.id.editSearch);
        // Both callbacks reschedule, but scheduleSearch cancels the pending run first, so one edit
        // still leaves a single search queued.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { scheduleSearch(); }
            @Override public void afterTextChanged(Editable s) { scheduleSearch(); }
        });
        // A TextView keeps only one editor action listener, so this one is replaced below when the
        // layout has no search icon.
        searchEdit.setOnEditorActionListener(this::onSearchEditorAction);

        ImageView imgSearch = view.findViewById(R.id.imgSearch);
        // With the icon present, both the icon and the keyboard search key search at once; without
        // it, the keyboard key only restarts the two-second delay.
        if (imgSearch != null) {
            imgSearch.setOnClickListener(this::onSearchButtonClick);
        } else {
            searchEdit.setOnEditorActionListener(this::onSearchKeyboardAction);
        }

        timeText = view.findViewById(R.id.txtSetTime);
        view.<LinearLayout>findViewById(R.id.llSetTime).setOnClickListener(this::showTimeMenu);

        recyclerView = view.findViewById(R.id.rvStatusUpdate);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new BottomSpacingDecoration((int) getResources().getDimension(R.dimen.divider_status_update_height)));

        statusUpdates = new ArrayList<>();
        adapter = new StatusUpdateAdapter(getActivity(), statusUpdates);
        recyclerView.setAdapter(adapter);

        // Positions are looked up in statusUpdates, which matches the adapter's rows because
        // showStatusUpdates refills that same list.
        recyclerView.addOnItemTouchListener(new RecyclerClickListener(getContext(), recyclerView, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                StatusUpdate statusUpdate = statusUpdates.get(position);
                // Rows with an empty id and rows that TransitUtils.isRelevantUpdate rejects open
                // nothing.
                if (TextUtils.isEmpty(statusUpdate.id) || !TransitUtils.isRelevantUpdate(statusUpdate)) return;
                // A row with its own su_url opens that page in the in-app browser; only rows
                // without one go to the details screen, whose version follows the new-layout
                // setting.
                if (!TextUtils.isEmpty(statusUpdate.su_url)) {
                    openWebPage(statusUpdate.su_url);
                } else if (AppSettings.isNewAppLayout(context)) {
                    StatusUpdateDetailsActivityV2.startWithStatus(getContext(), statusUpdate);
                } else {
                    StatusUpdateDetailsActivity.start(getContext(), statusUpdate);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) { }
        }));
    }

    /**
     * Wraps the PDF link in a document viewer URL so the in-app browser can display it; the
     * streetcar map below works the same way.
     */
    private void openSystemMap(View view) {
        openWebPage("http://docs.google.com/viewer?url=http://www.ttc.ca/PDF/Maps/TTC_SystemMap.pdf");
    }

    private void openStreetcarMap(View view) {
        openWebPage("http://docs.google.com/viewer?url=http://www.ttc.ca/PDF/Maps/TTC_StreetcarMap.pdf");
    }

    /**
     * Opens the card-balance page in the in-app browser and passes the stored user_name and
     * password preferences as extras, each empty when unset.
     */
    private void openOysterCards(View view) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", "https://oyster.tfl.gov.uk/oyster/showCards.do?method=display");
        intent.putExtra("UserName", prefs.getString("user_name", ""));
        intent.putExtra("Password", prefs.getString("password", ""));
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    private void openTopUpLocations(View view) {
        // The top-up screen version follows the same new-layout setting as the fragment layout and
        // the details screen.
        Class<?> activityClass = AppSettings.isNewAppLayout(context)
                ? OysterTopupLocationsActivityV2.class
                : OysterTopupLocationsActivity.class;
        startActivity(new Intent(context, activityClass));
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Handles only the keyboard search key; returning false for other actions leaves them to
     * default handling. The pending delayed run is cancelled so the same query is not searched
     * twice.
     */
    private boolean onSearchEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH || getActivity() == null) return false;
        TransitUtils.hideKeyboard(getActivity());
        handler.removeCallbacks(searchRunnable);
        search(textView.getText().toString(), startDate, endDate);
        return true;
    }

    private void onSearchButtonClick(View view) {
        if (getActivity() != null) {
            TransitUtils.hideKeyboard(getActivity());
            handler.removeCallbacks(searchRunnable);
            search(searchEdit.getText().toString(), startDate, endDate);
        }
    }

    /**
     * Used only when the layout has no search icon; unlike onSearchEditorAction it restarts the
     * delay instead of searching now, so results appear two seconds later. It returns true even
     * when detached, which consumes the action.
     */
    private boolean onSearchKeyboardAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        if (getActivity() != null) {
            TransitUtils.hideKeyboard(getActivity());
            scheduleSearch();
        }
        return true;
    }

    /**
     * Builds a whole-day range for the picked date, from 00:00:00 to 23:59:59 of the same day,
     * printed to the second. DatePicker and Calendar.MONTH both count months from zero, so month
     * passes through unchanged.
     */
    private void onCustomDatesPicked(DatePicker datePicker, int year, int month, int day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // The calendar starts from the current instant, and the fields set here replace its date
        // and time; the combined value is resolved when getTime is called.
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        startDate = format.format(calendar.getTime());

        // A second calendar leaves the start instant untouched while the end of the day is set.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.DATE, day);
        endCalendar.set(Calendar.MONTH, month);
        endCalendar.set(Calendar.YEAR, year);
        endDate = format.format(endCalendar.getTime());

        // mode must be CUSTOM before the load starts, because the tasks read it to choose the
        // dated request and LiveLoadTask captures it.
        mode = TimeMode.CUSTOM;
        timeText.setText(R.string.custom);
        // This loads with the picked range as a timed request.
        loadStatusUpdates(startDate, endDate);
    }

    /**
     * Carries both candidate lists; each task fills the list for the fragment's mode, and
     * onPostExecute displays only the one matching the mode.
     */
    private class SearchResult {
        ArrayList<StatusUpdate> liveUpdates = new ArrayList<>();
        ArrayList<StatusUpdate> scheduledUpdates = new ArrayList<>();
    }

    /**
     * Provided as an instance method because SearchResult is an inner class, and the static tasks
     * need a fragment instance to create one.
     */
    private SearchResult createResultHolder() {
        return new SearchResult();
    }

    /**
     * Runs a typed search: onPreExecute shows the shimmer, doInBackground requests the encoded
     * text using the fragment's current mode, and onPostExecute sorts and displays the list for
     * that mode.
     */
    private static class SearchTask extends AsyncTaskRunner<SearchResult> {

        private WeakReference<StatusUpdatesFragment> activityRef;
        private String query;
        private String encodedQuery;
        private String fromDate;
        private String toDate;
        private long lastLoadTime;

        SearchTask(WeakReference<StatusUpdatesFragment> activity, String query, String fromDate, String toDate) {
            try {
                activityRef = activity;
                this.fromDate = fromDate;
                this.toDate = toDate;
                // The query is URL-encoded as UTF-8 for use in the request, so "Central line"
                // becomes "Central+line"; the catch keeps the raw text. The dates are assigned
                // before encoding so they are kept even if encoding throws.
                this.query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                this.query = query;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both the fragment and its activity are checked because the task may start while the
            // fragment is detaching.
            if (activityRef.get() != null && activityRef.get().getActivity() != null) {
                activityRef.get().shimmerContainer.setVisibility(View.VISIBLE);
                activityRef.get().shimmerContainer.startShimmer();
                activityRef.get().recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected SearchResult doInBackground() {
            // Stays null when the fragment has been collected, which onPostExecute treats as
            // nothing to show.
            SearchResult result = null;
            StatusUpdatesFragment fragment = activityRef.get();
            if (fragment != null) {
                result = fragment.createResultHolder();
                lastLoadTime = System.currentTimeMillis();
                ArrayList<StatusUpdate> liveUpdates = null;
                ArrayList<StatusUpdate> timedUpdates = null;
                TflApi api = new TflApi();
                ArrayList<StatusUpdate> combinedLiveUpdates = new ArrayList<>();
                ArrayList<StatusUpdate> combinedTimedUpdates = new ArrayList<>();
                // In LIVE mode the current-status request is used; WEEKEND and CUSTOM use the
                // dated request with fromDate and toDate. Only one list is filled and the other
                // stays empty.
                if (!TextUtils.isEmpty(query)) {
                    encodedQuery = BusApiUrls.serviceUpdates(query);
                    if (fragment.mode == TimeMode.LIVE) {
                        liveUpdates = api.getStatusUpdates(fragment.context, encodedQuery);
                    } else {
                        String timedUrl = BusApiUrls.lineStatusByPath(query, fromDate, toDate);
                        timedUpdates = api.getStatusUpdates(fragment.context, timedUrl);
                    }
                }
                if (liveUpdates != null) combinedLiveUpdates.addAll(liveUpdates);
                if (timedUpdates != null) combinedTimedUpdates.addAll(timedUpdates);
                result.liveUpdates = combinedLiveUpdates;
                result.scheduledUpdates = combinedTimedUpdates;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            super.onPostExecute(result);
            // The list shown is chosen by the fragment's mode at the time the task finishes.
            if (result == null || activityRef.get() == null) return;
            ArrayList<StatusUpdate> liveUpdates = result.liveUpdates;
            ArrayList<StatusUpdate> timedUpdates = result.scheduledUpdates;
            if (activityRef.get().getActivity() != null) {
                activityRef.get().shimmerContainer.setVisibility(View.GONE);
                activityRef.get().shimmerContainer.stopShimmer();
                activityRef.get().recyclerView.setVisibility(View.VISIBLE);
            }
            // Case-sensitive compareTo on modeName orders the rows; showStatusUpdates then
            // regroups them and keeps this order within each group.
            Collections.sort(liveUpdates, SearchTask::compareModes);
            Collections.sort(timedUpdates, SearchTask::compareModes);
            if (activityRef.get().mode == TimeMode.LIVE) {
                activityRef.get().showStatusUpdates(liveUpdates);
            } else {
                activityRef.get().showStatusUpdates(timedUpdates);
            }
            activityRef.get().updateNoInternetVisibility();
        }

        private static int compareModes(StatusUpdate o1, StatusUpdate o2) {
            return o1.modeName.compareTo(o2.modeName);
        }
    }

    // Groups the updates by transport mode in a fixed order; the rest go last
    private void showStatusUpdates(ArrayList<StatusUpdate> updates) {
        // Does nothing when detached. The passed list is consumed: each matched row is removed
        // from it as it moves into statusUpdates, so callers must not reuse it afterwards.
        if (!isAdded()) return;
        statusUpdates.clear();
        int i;
        // Each pass moves one mode's rows in their current order, and i-- rechecks the index that
        // a removal shifted the next row into. For modes tram, bus, Tube, ferry the result is bus,
        // Tube, tram, ferry, with ferry appended as a leftover.
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("bus")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("Tube")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("Overground")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("DLR")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("elizabeth-line")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("tram")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("river-bus")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("cable-car")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        for (i = 0; i < updates.size(); i++) {
            if (updates.get(i).modeName.equalsIgnoreCase("national-rail")) {
                statusUpdates.add(updates.get(i));
                updates.remove(i);
                i--;
            }
        }
        // Rows whose modeName matches none of the passes, such as most agency names from
        // RoutesLoadTask, keep their incoming order at the end.
        if (updates.size() > 0) {
            statusUpdates.addAll(updates);
        }
        // A full refresh is used because the rows were cleared and reordered rather than changed
        // one at a time.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared by the map links and by rows that carry su_url; both open the in-app browser with no
     * transition animation.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must provide every id that bindViews and loadStatusUpdates look up.
        int layoutRes = AppSettings.isNewAppLayout(context)
                ? R.layout.fragment_status_update_v2
                : R.layout.fragment_status_update;
        return inflater.inflate(layoutRes, container, false);
    }

    /**
     * Builds the list for regions outside isTflRegion. It fetches announcements for each agency of
     * the selected region, then for agencies in other regions that appear in the user's stop
     * history. Each agency yields its disruption rows followed by one summary row.
     */
    private static class RoutesLoadTask extends AsyncTaskRunner<ArrayList<StatusUpdate>> {

        private final WeakReference<StatusUpdatesFragment> activityRef;

        RoutesLoadTask(WeakReference<StatusUpdatesFragment> activity) {
            activityRef = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null && activityRef.get().getActivity() != null) {
                activityRef.get().shimmerContainer.setVisibility(View.VISIBLE);
                activityRef.get().shimmerContainer.startShimmer();
                activityRef.get().recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<StatusUpdate> doInBackground() {
            TflApi api = new TflApi();
            ArrayList<StatusUpdate> statusUpdates = new ArrayList<>();
            Region region = null;
            // The region is read only while the fragment is alive; otherwise region stays null and
            // the selected-region section is skipped.
            if (activityRef.get() != null) {
                region = AppSettings.getSelectedRegion(activityRef.get().getContext());
            }
            if (region != null && region.a.size() > 0) {
                Region selectedRegion = region;
                // hasContext is checked on each iteration, so leaving the screen stops further
                // network calls.
                for (int i = 0; i < region.a.size() && hasContext(); i++) {
                    ArrayList<DisruptionV2> disruptions = api.getAnnouncements(BusApiUrls.serviceMessages(region.a.get(i).a));
                    for (int j = 0; j < disruptions.size(); j++) {
                        // One row per disruption, carrying the agency id and name, with the
                        // disruption tag as its title.
                        statusUpdates.add(buildDisruptionUpdate(selectedRegion.r, selectedRegion.a.get(i), disruptions.get(j)));
                    }
                    // Copies the region name onto the agency so buildAgencyUpdate can set the
                    // summary row's region.
                    selectedRegion.a.get(i).r = selectedRegion.r;
                    StatusUpdatesFragment fragment = activityRef.get();
                    // If the fragment is collected between calls, the loop stops; disruption rows
                    // already added for this agency stay without their summary row.
                    if (fragment == null) break;
                    statusUpdates.add(buildAgencyUpdate(fragment.context, selectedRegion.a.get(i)));
                }
            }
            ArrayList<Agency> matchedAgencies = new ArrayList<>();
            // A set, so an agency id found in several histories, for example in both favorite and
            // recent stops, is fetched only once.
            HashSet<String> agencyIds = new HashSet<>();
            StopHistoryStore stopStore = new StopHistoryStore();
            // Favorite, recent and searched bus stops all contribute their agency id; entries with
            // an empty id are skipped.
            ArrayList<LocationInfo> locations = stopStore.getLocations(StopType.BUS_STOP_FAV);
            for (LocationInfo locationInfo : locations) {
                if (!TextUtils.isEmpty(locationInfo.a)) {
                    agencyIds.add(locationInfo.a);
                }
            }
            locations = stopStore.getLocations(StopType.BUS_STOP_RECENT);
            for (LocationInfo locationInfo : locations) {
                if (!TextUtils.isEmpty(locationInfo.a)) {
                    agencyIds.add(locationInfo.a);
                }
            }
            locations = stopStore.getLocations(StopType.BUS_STOP_SEARCH);
            for (LocationInfo locationInfo : locations) {
                if (!TextUtils.isEmpty(locationInfo.a)) {
                    agencyIds.add(locationInfo.a);
                }
            }
            // Entries of the selected region were already fetched above.
            if (region != null) {
                for (Agency agency : region.a) {
                    agencyIds.remove(agency.a);
                }
            }
            // Each remaining id is matched across every region; the first agency with that id wins
            // and the search moves to the next id. Ids found in no region are dropped.
            if (activityRef.get() != null) {
                ArrayList<Region> allRegions = AppSettings.getAllRegions(activityRef.get().getContext());
                for (String agencyId : agencyIds) {
                    boolean found = false;
                    for (Region regionItem : allRegions) {
                        for (Agency agency : regionItem.a) {
                            if (agencyId.equals(agency.a)) {
                                // Tags the agency with its own region's name, which the disruption
                                // rows and the summary row report.
                                agency.r = regionItem.r;
                                matchedAgencies.add(agency);
                                found = true;
                                break;
                            }
                        }
                        if (found) break;
                    }
                }
            }
            // Same per-agency fetch as above; these agencies come in set iteration order, so their
            // order in the list is not fixed.
            for (int i = 0; i < matchedAgencies.size() && hasContext(); i++) {
                ArrayList<DisruptionV2> disruptions = api.getAnnouncements(BusApiUrls.serviceMessages(matchedAgencies.get(i).a));
                for (int j = 0; j < disruptions.size(); j++) {
                    statusUpdates.add(buildDisruptionUpdate(matchedAgencies.get(i).r, matchedAgencies.get(i), disruptions.get(j)));
                }
                StatusUpdatesFragment fragment = activityRef.get();
                if (fragment == null) break;
                statusUpdates.add(buildAgencyUpdate(fragment.context, matchedAgencies.get(i)));
            }
            return statusUpdates;
        }

        /**
         * True only while the fragment exists and is attached; the loops use it to stop fetching
         * once the user leaves.
         */
        private boolean hasContext() {
            StatusUpdatesFragment fragment = activityRef.get();
            return fragment != null && fragment.getContext() != null;
        }

        @Override
        protected void onPostExecute(ArrayList<StatusUpdate> updates) {
            super.onPostExecute(updates);
            // This list is not sorted before display, so rows that showStatusUpdates does not
            // group keep their fetch order.
            if (activityRef.get() != null && activityRef.get().getActivity() != null) {
                activityRef.get().shimmerContainer.setVisibility(View.GONE);
                activityRef.get().shimmerContainer.stopShimmer();
                activityRef.get().recyclerView.setVisibility(View.VISIBLE);
                activityRef.get().showStatusUpdates(updates);
                activityRef.get().updateNoInternetVisibility();
            }
        }

        /**
         * Both description and reason hold the disruption text, severity is empty, and su_url is
         * not set here, so a click goes to the details screen rather than a web page.
         */
        private StatusUpdate buildDisruptionUpdate(String region, Agency agency, DisruptionV2 disruption) {
            StatusUpdate agencyUpdate = new StatusUpdate();
            agencyUpdate.id = agency.a;
            agencyUpdate.modeName = agency.an;
            agencyUpdate.statusSeverityDescription = "";
            agencyUpdate.name = disruption.tag;
            agencyUpdate.description = disruption.description;
            agencyUpdate.reason = disruption.description;
            agencyUpdate.region = region;
            return agencyUpdate;
        }

        /**
         * Summary row for one agency: its name is used as both modeName and title, the text comes
         * from a string resource, and su_url is copied from the agency so a click opens that page
         * when the agency has one. It needs a Context for the string, which is why callers stop
         * when the fragment is gone.
         */
        private StatusUpdate buildAgencyUpdate(Context context, Agency agency) {
            StatusUpdate str = new StatusUpdate();
            str.id = agency.a;
            str.modeName = str.name = agency.an;
            str.statusSeverityDescription = "";
            str.reason = str.description = context.getString(R.string.tap_to_see_status_updates);
            str.su_url = agency.su_url;
            str.region = agency.r;
            return str;
        }
    }

    /**
     * Loads the isTflRegion list: an optional request for the user's saved lines plus one request
     * covering a fixed set of rail, tube, tram, river and cable modes. Both requests are current
     * or dated according to the fragment's mode when doInBackground runs.
     */
    private static class LiveLoadTask extends AsyncTaskRunner<SearchResult> {

        private final WeakReference<StatusUpdatesFragment> activityRef;
        private final String query;
        private final String fromDate;
        private final String toDate;
        private String requestUrl;
        private long lastLoadTime;
        private final TimeMode loadMode;

        LiveLoadTask(WeakReference<StatusUpdatesFragment> activity, String query, String fromDate, String endDate) {
            activityRef = activity;
            // Precondition: the fragment must still be referenced when the task is built, since
            // its mode is read here; onPostExecute later compares against this captured value.
            loadMode = activity.get().mode;
            this.query = query;
            this.fromDate = fromDate;
            this.toDate = endDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                activityRef.get().shimmerContainer.setVisibility(View.VISIBLE);
                activityRef.get().shimmerContainer.startShimmer();
                activityRef.get().recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        protected SearchResult doInBackground() {
            SearchResult result = null;
            StatusUpdatesFragment fragment = activityRef.get();
            if (fragment != null) {
                result = fragment.createResultHolder();
                TflApi api = new TflApi();
                ArrayList<StatusUpdate> liveUpdates = new ArrayList<>();
                ArrayList<StatusUpdate> timedUpdates = new ArrayList<>();
                ArrayList<StatusUpdate> searchedLive = null;
                ArrayList<StatusUpdate> searchedTimed = null;
                ArrayList<StatusUpdate> authoritativeLive = null;
                ArrayList<StatusUpdate> authoritativeTimed = null;
                // Saved lines are requested only when there are some; query is the comma-joined id
                // list built by loadStatusUpdates.
                if (!TextUtils.isEmpty(query)) {
                    if (fragment.mode == TimeMode.LIVE) {
                        searchedLive = api.getStatusUpdates(fragment.context, BusApiUrls.serviceUpdates(query));
                    } else {
                        searchedTimed = api.getStatusUpdates(fragment.context, BusApiUrls.lineStatusByPath(query, fromDate, toDate));
                    }
                }
                lastLoadTime = System.currentTimeMillis();
                if (fragment.mode == TimeMode.LIVE) {
                    // This request runs whenever the fragment is alive, whatever lines are saved,
                    // and supplies most of the list.
                    requestUrl = BusApiUrls.serviceUpdates("mode/national-rail,tube,overground,dlr,elizabeth-line,tram,river-bus,cable-car");
                    authoritativeLive = api.getStatusUpdates(fragment.context, requestUrl);
                } else {
                    requestUrl = BusApiUrls.lineStatusByQuery("mode/national-rail,tube,overground,dlr,elizabeth-line,tram,river-bus,cable-car", fromDate, toDate);
                    authoritativeTimed = api.getStatusUpdates(fragment.context, requestUrl);
                }
                if (searchedTimed != null) timedUpdates.addAll(searchedTimed);
                if (searchedLive != null) {
                    liveUpdates.addAll(searchedLive);
                } else {
                    // When no saved-line live list was fetched, a single row with modeName bus is
                    // added, so the bus group that showStatusUpdates puts first has one entry. In
                    // non-LIVE modes this list is built but not shown.
                    StatusUpdate placeholder = new StatusUpdate();
                    placeholder.modeName = "bus";
                    liveUpdates.add(placeholder);
                }
                if (authoritativeLive != null) liveUpdates.addAll(authoritativeLive);
                if (authoritativeTimed != null) timedUpdates.addAll(authoritativeTimed);
                result.liveUpdates = liveUpdates;
                result.scheduledUpdates = timedUpdates;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            super.onPostExecute(result);
            // The result is dropped if the mode changed after the task was built. For example,
            // switching to Weekend while a Now load is running means the late Now result cannot
            // overwrite the Weekend list; the newer load then clears the shimmer.
            if (activityRef.get() == null || result == null || activityRef.get().mode != loadMode) return;
            ArrayList<StatusUpdate> liveUpdates = result.liveUpdates;
            ArrayList<StatusUpdate> timedUpdates = result.scheduledUpdates;
            activityRef.get().shimmerContainer.setVisibility(View.GONE);
            activityRef.get().shimmerContainer.stopShimmer();
            activityRef.get().recyclerView.setVisibility(View.VISIBLE);
            // Both comparators use the same case-sensitive modeName order; showStatusUpdates
            // regroups the rows afterwards.
            Collections.sort(liveUpdates, LiveLoadTask::compareLiveModes);
            Collections.sort(timedUpdates, LiveLoadTask::compareTimedModes);
            if (activityRef.get().mode == TimeMode.LIVE) {
                activityRef.get().showStatusUpdates(liveUpdates);
            } else {
                activityRef.get().showStatusUpdates(timedUpdates);
            }
            activityRef.get().updateNoInternetVisibility();
        }

        private static int compareLiveModes(StatusUpdate o1, StatusUpdate o2) {
            return o1.modeName.compareTo(o2.modeName);
        }

        private static int compareTimedModes(StatusUpdate o1, StatusUpdate o2) {
            return o1.modeName.compareTo(o2.modeName);
        }
    }

    /**
     * Entry point for full reloads from onResume, the time menu, the date picker, refresh and an
     * emptied search. It shows the top-up bar and the search bar only for isTflRegion regions,
     * then starts the matching task.
     */
    private void loadStatusUpdates(String startDate, String endDate) {
        boolean isTfl = AppSettings.isTflRegion(getContext());
        if (getView() != null) {
            // getView is null before onCreateView and after the view is destroyed; in that case
            // the bars are left alone but the load still starts.
            getView().<LinearLayout>findViewById(R.id.llTopUp).setVisibility(isTfl ? View.VISIBLE : View.GONE);
            if (AppSettings.isNewAppLayout(context)) {
                // rlSearchTopBar is a LinearLayout in the new layout and a RelativeLayout in the
                // old one, so the typed lookup follows the layout setting.
                getView().<LinearLayout>findViewById(R.id.rlSearchTopBar).setVisibility(isTfl ? View.VISIBLE : View.GONE);
            } else {
                getView().<RelativeLayout>findViewById(R.id.rlSearchTopBar).setVisibility(isTfl ? View.VISIBLE : View.GONE);
            }
        }
        if (isTfl) {
            // The given dates replace the stored range, so a call with nulls clears a previous
            // custom range.
            this.startDate = startDate;
            this.endDate = endDate;
            ArrayList<MyRoutes>MyRoutesLines = routeStore.getAllRoutes();
            ArrayList<String> lineIds = new ArrayList<>();
            for (MyRoutes MyRoutes : MyRoutesLines) {
                // Only routes with no source, or with source tfl in any case, contribute. Ids are
                // deduplicated ignoring case and the first spelling is kept, so routes central,
                // Central and victoria give the list central, victoria.
                if (TextUtils.isEmpty(MyRoutes.src) || MyRoutes.src.equalsIgnoreCase("tfl")) {
                    boolean found = false;
                    for (String id : lineIds) {
                        if (id.equalsIgnoreCase(MyRoutes.mEventName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) lineIds.add(MyRoutes.mEventName);
                }
            }
            // Joins the ids with commas and drops the trailing one, so central, victoria becomes
            // central,victoria; with no ids the query stays empty and LiveLoadTask skips the
            // saved-line request.
            String query = "";
            for (String lineId : lineIds) {
                query = query.concat(lineId).concat(",");
            }
            if (!TextUtils.isEmpty(query)) {
                query = query.substring(0, query.length() - 1);
            }
            new LiveLoadTask(new WeakReference<>(this), query, startDate, endDate).executeInParallel();
        } else {
            // Outside isTflRegion the dates and mode play no part; RoutesLoadTask reads only the
            // region settings and stop history.
            new RoutesLoadTask(new WeakReference<>(this)).executeInParallel();
        }
    }

    /**
     * Items are retitled by position in grey through HTML: index 0 is Now or Live following the
     * layout setting, 1 is Weekend and 2 is Custom, so the menu resource must keep at least three
     * items in that order.
     */
    private void showTimeMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_status_update, popup.getMenu());
        popup.setGravity(Gravity.CENTER);
        popup.setOnMenuItemClickListener(this::onTimeMenuItemClick);
        popup.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='#757575'>" +
                getString(AppSettings.isNewAppLayout(context) ? R.string.now : R.string.live) + "</font>"));
        popup.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='#757575'>" +
                getString(R.string.weekend) + "</font>"));
        popup.getMenu().getItem(2).setTitle(TransitUtils.fromHtml("<font color='#757575'>" +
                getString(R.string.custom) + "</font>"));
        popup.show();
    }

    /**
     * Now and Weekend set the mode and label before reloading with null dates, because the tasks
     * read mode while running. Custom only opens the picker; mode and label change in
     * onCustomDatesPicked once a date is chosen, so until then the previous mode stays.
     */
    private boolean onTimeMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_now) {
            mode = TimeMode.LIVE;
            timeText.setText(AppSettings.isNewAppLayout(context) ? R.string.now : R.string.live);
            loadStatusUpdates(null, null);
        } else if (item.getItemId() == R.id.action_weekend) {
            mode = TimeMode.WEEKEND;
            timeText.setText(R.string.weekend);
            loadStatusUpdates(null, null);
        } else if (item.getItemId() == R.id.action_custom) {
            // The tag must match the one onViewCreated looks up to reattach the listener after the
            // screen is recreated.
            new DatePickerFragment()
                    .setOnDateSetListener(this::onCustomDatesPicked)
                    .show(getChildFragmentManager(), "datePicker");
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume unless the search box has text, in which case the search results
        // stay on screen. The stored range is reused, so a custom range survives leaving and
        // returning.
        if (TextUtils.isEmpty(searchEdit.getText().toString())) {
            loadStatusUpdates(startDate, endDate);
        }
        // stopShimmer() runs in onPause, so startShimmer() is called again if a load left the shimmer visible.
        if (isAdded() && shimmerContainer != null && shimmerContainer.getVisibility() == View.VISIBLE) {
            shimmerContainer.startShimmer();
            recyclerView.setVisibility(View.GONE);
        }
        // The region may have changed while the fragment was paused, so the map row is rechecked.
        if (isAdded() && ttcMapsLayout != null) {
            ttcMapsLayout.setVisibility(AppSettings.getSelectedRegion(getContext()).r.equalsIgnoreCase("Ontario")
                    ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded() && shimmerContainer != null) {
            shimmerContainer.stopShimmer();
        }
    }

    /**
     * Public reload with null dates; mode is left unchanged, and in the isTflRegion branch the
     * stored custom range is cleared.
     */
    public void refresh() {
        loadStatusUpdates(null, null);
    }
}
