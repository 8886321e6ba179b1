/*
 * Plans a trip between a start and an end point and shows the results in three lists: routes
 * filtered by route-option preferences (the cj list), suggested routes and bus-only routes. Start
 * and end names, coordinates, journey type and journey time come from the launching intent, or
 * from the saved bundle when the activity is recreated. loadJourneys clears all three lists and
 * starts three background tasks. Each task builds a request URL from the shared journeyType and
 * journeyTime fields, fetches through TflApi and then refills its own list. The time menu, the
 * date-time dialog, location picks, swapping, refresh and a return from preferences all change
 * this shared state and reload; tapping a journey opens a detail screen.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyLog;
import com.pelrera.dortenex.views.ExpandListView;

import app.ui.JourneyAdapter;
import app.ui.dialog.DateTimePickerDialog;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.JourneyType;
import app.dortenex.TripEndpoint;
import app.dortenex.TransitUtils;
import app.dortenex.AnalyticsTracker;
import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The fields currentLocation, prefs and the helpers isPlayServicesAvailable, setCurrentScreenName
 * and logPage are not declared in this class and come from the BaseMapConnection side of the
 * hierarchy.
 */
public class JourneyPlannerListActivityVersion2 extends BaseMapConnection {

    // Journey request state
    private String startName;
    private String endName;
    private LatLng startLatLng;
    private LatLng endLatLng;
    /**
     * NOW and ARRIVAL each select their own URL form in the tasks; any other value, including
     * null, is handled as a departure time.
     */
    private JourneyType journeyType;
    /**
     * The date-time dialog callbacks mutate this Calendar in place, and the background tasks read
     * it when they run, not when they are created.
     */
    private Calendar journeyTime;
    /**
     * Query suffix built from preferences and appended to the cj request URL; when it is empty,
     * CjTask returns an empty list without making a request.
     */
    private String routeOptions;
    /**
     * Bound to the main looper so the polling runnable runs on the UI thread; onDestroy removes
     * everything posted to it.
     */
    private final Handler locationPollHandler = new Handler(Looper.getMainLooper());

    // UI elements
    private ProgressBar cjProgress;
    private ProgressBar suggestedProgress;
    private ProgressBar busOnlyProgress;
    private TextView startText;
    private TextView endText;
    private TextView noInternetText;
    private TextView noRouteText;
    private TextView cjTitleText;
    private TextView busOnlyTitleText;
    private TextView setTimeText;
    private ExpandListView cjListView;
    private ExpandListView busOnlyListView;
    /**
     * Each adapter is built over one of the lists below, which are only cleared and refilled in
     * place, never replaced, so notifyDataSetChanged is enough to refresh the view.
     */
    private JourneyAdapter cjAdapter;
    private JourneyAdapter busOnlyAdapter;
    private ArrayList<Journey> busOnlyJourneys;
    private ArrayList<Journey> cjJourneys;
    private JourneyAdapter suggestedAdapter;
    private ArrayList<Journey> suggestedJourneys;

    /**
     * Called only from SuggestedTask. The placeholder is shown only when the network is down and
     * the list is null or empty. With the network down and 0 journeys it becomes visible; with the
     * network down and 3 journeys it is hidden.
     */
    private void updateNoInternetVisibility(ArrayList<Journey> list) {
        // If network unavailable and the returned list is empty, show the placeholder.
        if (noInternetText != null) {
            if (!TransitUtils.isNetworkAvailable(this) && (list == null || list.size() == 0)) {
                noInternetText.setVisibility(View.VISIBLE);
            } else {
                noInternetText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If location is null and Play Services are available, keep checking
     * on the main thread until a location is present.
     */
    private void retryWhenReady() {
        // Polls on the main thread every 1295 ms for as long as currentLocation stays null, until
        // the screen is destroyed. It is not started when a location is already present or Play
        // Services are unavailable.
        if (currentLocation == null && isPlayServicesAvailable()) {
            // Each run reposts the same anonymous Runnable, so at most one poll is pending at a
            // time for each call to retryWhenReady.
            locationPollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentLocation == null) {
                        // Location hasn't arrived yet — try again shortly.
                        locationPollHandler.postDelayed(this, 1295);
                    }
                }
            }, 1295);
        }
    }

    // Pull origin/destination/journey mode from the launching intent
    private void readIntentExtras(Intent intent) {
        // Missing coordinate extras default to 0, so an absent point becomes LatLng(0, 0) rather
        // than null.
        startName = intent.getStringExtra("start");
        endName = intent.getStringExtra("end");
        // Start point
        startLatLng = new LatLng(this.getIntent().getDoubleExtra("sLat", 0),
                intent.getDoubleExtra("sLng", 0));
        // End point
        endLatLng = new LatLng(this.getIntent().getDoubleExtra("dLat", 0),
                intent.getDoubleExtra("dLng", 0));
        // A missing extra leaves journeyType null, and the tasks then take their departure branch
        // because null matches neither NOW nor ARRIVAL.
        journeyType = (JourneyType) intent.getSerializableExtra("journeyType");
        journeyTime = (Calendar) intent.getSerializableExtra("time");
        // Built here for completeness; loadJourneys rebuilds it from prefs on every load anyway.
        routeOptions = EditPreferencesActivity.buildPreferenceQuery(prefs);
    }

    /**
     * Null checks let this run even if the layout in use lacks these views; the same pattern
     * appears in the other show and hide helpers.
     */
    private void hideBusOnlySection() {
        if (busOnlyTitleText != null) {
            busOnlyTitleText.setVisibility(View.GONE);
        }
        if (busOnlyListView != null) {
            busOnlyListView.setVisibility(View.GONE);
        }
    }

    private void hideCjSection() {
        if (cjTitleText != null) {
            cjTitleText.setVisibility(View.GONE);
        }
        if (cjListView != null) {
            cjListView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before loadJourneys, because the lists and adapters the tasks fill are created
     * here. onCreate calls it before restoring state.
     */
    private void initViews() {
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView titleView = findViewById(R.id.txtTitle);
        titleView.setText(R.string.journey_planner_list);
        cjProgress = findViewById(R.id.progressBarCJ);
        suggestedProgress = findViewById(R.id.progressBarSuggested);
        busOnlyProgress = findViewById(R.id.progressBarBusOnly);
        startText = findViewById(R.id.txtStart);
        endText = findViewById(R.id.txtEnd);
        noInternetText = findViewById(R.id.txtNoInternet);
        noRouteText = findViewById(R.id.txtNoRoute);
        cjTitleText = findViewById(R.id.tvCJTitle);
        busOnlyTitleText = findViewById(R.id.tvBusOnlyTitle);
        // ListView
        cjListView = findViewById(R.id.lvRoutesCJ);
        ExpandListView suggestedListView = findViewById(R.id.lvRoutes);
        busOnlyListView = findViewById(R.id.lvBusOnly);

        // The adapter and list view are wired both ways: the adapter receives its list view, and
        // the list view receives the adapter.
        cjJourneys = new ArrayList<>();
        cjAdapter = new JourneyAdapter(this, cjJourneys);
        cjAdapter.setListView(cjListView);
        cjListView.setAdapter(cjAdapter);

        suggestedJourneys = new ArrayList<>();
        suggestedAdapter = new JourneyAdapter(this, suggestedJourneys);
        suggestedAdapter.setListView(suggestedListView);
        suggestedListView.setAdapter(suggestedAdapter);

        busOnlyJourneys = new ArrayList<>();
        busOnlyAdapter = new JourneyAdapter(this, busOnlyJourneys);
        busOnlyAdapter.setListView(busOnlyListView);
        busOnlyListView.setAdapter(busOnlyAdapter);

        // Clicks are routed to per-list handlers that index into the matching backing list.
        cjListView.setOnItemClickListener(
                (parent, view, position, id) -> onCjItemClick(parent, view, position, id));
        suggestedListView.setOnItemClickListener(
                (parent, view, position, id) -> onSuggestedItemClick(parent, view, position, id));
        busOnlyListView.setOnItemClickListener(
                (parent, view, position, id) -> onBusOnlyItemClick(parent, view, position, id));

        setTimeText = findViewById(R.id.txtSetTime);
        LinearLayout layoutSetTime = findViewById(R.id.llSetTime);

        // Tapping the time row opens the Now, Arrival and Departure popup anchored to that row.
        layoutSetTime.setOnClickListener(v -> showTimeMenu(v));
    }
    /**
     * Arrival and departure open the picker, which reloads on confirm. Now only resets the type,
     * label and time, with no reload here, so the change takes effect on the next load. Returning
     * true marks every item as handled.
     */
    private boolean onTimeMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_arrival) {
            showDateTimePicker(JourneyType.ARRIVAL);
        } else if (itemId == R.id.action_dept) {
            showDateTimePicker(JourneyType.DEPARTURE);
        } else if (itemId == R.id.action_now) {
            journeyType = JourneyType.NOW;
            setTimeText.setText(R.string.now);
            journeyTime = Calendar.getInstance();
        }
        return true;
    }

    /**
     * The detail screen class depends on the layout setting. Passing a Journey through putExtra
     * compiles only because Journey is Serializable or Parcelable. overridePendingTransition(0, 0)
     * turns off the transition animation.
     */
    private void openJourneyDetail(Journey journey) {
        Intent intent = new Intent(this, AppSettings.isNewAppLayout(this) ? JourneyPlannerDetailVersion4.class : JourneyPlannerDetailVersion3.class);
        intent.putExtra("start", startName);
        intent.putExtra("end", endName);
        intent.putExtra("sLat", startLatLng.latitude);
        intent.putExtra("sLng", startLatLng.longitude);
        intent.putExtra("dLat", endLatLng.latitude);
        intent.putExtra("dLng", endLatLng.longitude);
        intent.putExtra("journey", journey);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Items are fetched by position 0, 1 and 2, so the menu resource must list Now, Arrival and
     * Departure in that order. Each title is wrapped in a font tag, white when isNmEnabled returns
     * true and black otherwise, then converted with fromHtml.
     */
    private void showTimeMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_journey_time, popup.getMenu());
        popup.setGravity(Gravity.CENTER);
        popup.setOnMenuItemClickListener(item -> onTimeMenuItemSelected(item));
        MenuItem nowItem = popup.getMenu().getItem(0);
        StringBuilder nowSource = new StringBuilder();
        if(AppSettings.isNmEnabled(this)){
            nowItem.setTitle(TransitUtils.fromHtml(nowSource.append("<font color='#FFFFFF'>").append(getString(R.string.now)).append("</font>").toString()));
        }else{
            nowItem.setTitle(TransitUtils.fromHtml(nowSource.append("<font color='#000000'>").append(getString(R.string.now)).append("</font>").toString()));
        }

        MenuItem arrivalItem = popup.getMenu().getItem(1);
        StringBuilder arrivalHtml = new StringBuilder();
        if(AppSettings.isNmEnabled(this)){
            arrivalItem.setTitle(TransitUtils.fromHtml(arrivalHtml.append("<font color='#FFFFFF'>").append(getString(R.string.set_arrival_time)).append("</font>").toString()));
        }else{
            arrivalItem.setTitle(TransitUtils.fromHtml(arrivalHtml.append("<font color='#000000'>").append(getString(R.string.set_arrival_time)).append("</font>").toString()));
        }

        MenuItem departureItem = popup.getMenu().getItem(2);
        StringBuilder departureHtml = new StringBuilder();
        if(AppSettings.isNmEnabled(this)){
            departureItem.setTitle(TransitUtils.fromHtml(departureHtml.append("<font color='#FFFFFF'>").append(getString(R.string.set_departure_time)).append("</font>").toString()));
        }else{
            departureItem.setTitle(TransitUtils.fromHtml(departureHtml.append("<font color='#000000'>").append(getString(R.string.set_departure_time)).append("</font>").toString()));
        }
        popup.show();
    }

    private void showBusOnlySection() {
        if (busOnlyTitleText != null) {
            busOnlyTitleText.setVisibility(View.VISIBLE);
        }
        if (busOnlyListView != null) {
            busOnlyListView.setVisibility(View.VISIBLE);
        }
    }

    private void showCjSection() {
        if (cjTitleText != null) {
            cjTitleText.setVisibility(View.VISIBLE);
        }
        if (cjListView != null) {
            cjListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog starts from the current journeyTime. Its day and time callbacks write into
     * journeyTime as the user scrolls, so the edits land before any confirmation; cancel replaces
     * journeyTime with the current time.
     */
    private void showDateTimePicker(final JourneyType journeyType) {

        DateTimePickerDialog dateTimePicker = DateTimePickerDialog.newInstance(journeyTime);
        dateTimePicker.setListener(new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // The parameter journeyType shadows the field, so the field is set through the
                // qualified outer this.
                JourneyPlannerListActivityVersion2.this.journeyType = JourneyType.NOW;
                setTimeText.setText(R.string.now);
                journeyTime = Calendar.getInstance();
            }

            @Override
            public void onDayChanged(NumberPicker picker, int oldVal, int newVal, ArrayList<Calendar> displayValues) {
                // displayValues is indexed by the picker's current value. Only the day, month and
                // year are copied, so the hour and minute already chosen are kept.
                Calendar newDate = displayValues.get(picker.getValue());
                journeyTime.set(Calendar.DAY_OF_MONTH, newDate.get(Calendar.DAY_OF_MONTH));
                journeyTime.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
                journeyTime.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // If the edited time has already passed, for example 09:30 chosen at 10:00 on the
                // same day, the plan falls back to NOW with a toast. Both branches then reload.
                Calendar current = Calendar.getInstance();
                if (current.after(journeyTime)) {
                    JourneyPlannerListActivityVersion2.this.journeyType = JourneyType.NOW;
                    setTimeText.setText(R.string.now);
                    journeyTime = Calendar.getInstance();
                    Toast.makeText(JourneyPlannerListActivityVersion2.this, R.string.val_past_time, Toast.LENGTH_LONG).show();
                } else {
                    JourneyPlannerListActivityVersion2.this.journeyType = journeyType;
                    // The pattern "MMM dd, HH:mm" gives the short month, two-digit day and 24-hour
                    // time; 9 hours and 5 minutes shows as 09:05.
                    String date = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(new Date(
                            journeyTime.getTimeInMillis()));

                    // Only ARRIVAL gets the arrive label; any other type passed in is labelled as
                    // a departure.
                    String label = journeyType == JourneyType.ARRIVAL ? "Arrive : " : "Depart : ";

                    setTimeText.setText(label + date);
                }
                loadJourneys();
            }

            @Override
            public void onTimeChanged(TimePicker picker, int hour, int minute) {
                // Writes the picked hour and minute straight into journeyTime; seconds and
                // milliseconds keep their earlier values.
                journeyTime.set(Calendar.HOUR_OF_DAY, hour);
                journeyTime.set(Calendar.MINUTE, minute);
            }
        });
        dateTimePicker.show(getSupportFragmentManager(), "datetimepickerdialog");
    }

    /**
     * Called from every loadJourneys, which is how swapLocations and restored state get their
     * labels and accessibility descriptions refreshed.
     */
    public void updateLocationLabels() {
        startText.setText(startName);
        updateStartDescription(startName);
        endText.setText(endName);
        updateEndDescription(endName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are acted on. Request 1 is a location pick and request 2 is the
        // preferences screen launched from the settings menu item.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                TripEndpoint type = TripEndpoint.START;
                // When "is_start" is missing it defaults to the START value; any value other than
                // START is treated as END.
                int position = data.getIntExtra("is_start", type.getValue());
                if (position != type.getValue()) {
                    type = TripEndpoint.END;
                }
                LatLng position1 = data.getParcelableExtra("location");

                onLocationPicked(type, data.getStringExtra("address"),
                        position1);
            } else if (requestCode == 2) {
                // Reloading is enough after preferences change, because loadJourneys rebuilds
                // routeOptions from prefs.
                loadJourneys();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked by the same setting that chooses the detail screen class; both
        // layouts must contain every view id that initViews looks up.
        setContentView(AppSettings.isNewAppLayout(this) ? R.layout.activity_journey_planner_list_v3 : R.layout.activity_journey_planner_list_v2);
        setCurrentScreenName(JourneyPlannerListActivityVersion2.class.getSimpleName());
        initViews();
        if (savedInstanceState != null) {
            // Orientation change or process recreation: restore from the saved bundle.
            startName = savedInstanceState.getString("start");
            endName = savedInstanceState.getString("end");
            startLatLng = savedInstanceState.getParcelable("s_lat_lng");
            endLatLng = savedInstanceState.getParcelable("d_lat_lng");
            journeyType = (JourneyType) savedInstanceState.getSerializable("journeyType");
            journeyTime = (Calendar) savedInstanceState.getSerializable("time");
        } else {
            // Fresh launch: pull from intent extras.
            readIntentExtras(this.getIntent());
        }

        // If we have no location yet and Play Services are available, keep polling.
        retryWhenReady();

        // routeOptions is not in the saved bundle; this call rebuilds it before the tasks start.
        loadJourneys();
        logPage(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including unmatched ids, returns true, so the menu event is always
        // reported as consumed.
        switch (item.getItemId()) {
            case R.id.action_swap:
                swapLocations();
                break;
            case R.id.action_refresh:

                loadJourneys();
                break;
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                // Request code 2 makes onActivityResult reload the journeys when preferences
                // return OK.
                EditPreferencesActivity.start(this, 2);
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persist current coordinates and labels so the next process or orientation change restores
        outState.putString("start", startName);
        outState.putString("end", endName);
        // These keys must match those read back in onCreate; LatLng is stored as a Parcelable and
        // the type and time as Serializables.
        outState.putParcelable("s_lat_lng", startLatLng);
        outState.putParcelable("d_lat_lng", endLatLng);
        outState.putSerializable("journeyType", journeyType);
        outState.putSerializable("time", journeyTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, which stops the location poll.
        // Background tasks are not cancelled here.
        locationPollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Any TripEndpoint other than START or END is ignored. loadJourneys sets the label text again
     * through updateLocationLabels.
     */
    public void onLocationPicked(TripEndpoint type, String locationName, LatLng place) {
        // Update whichever endpoint the picker selected and reload.
        if (type == TripEndpoint.START) {
            startName = locationName;
            startLatLng = place;
            startText.setText(locationName);
            updateStartDescription(startName);
            loadJourneys();
        } else if (type == TripEndpoint.END) {
            endName = locationName;
            endLatLng = place;
            endText.setText(locationName);
            updateEndDescription(endName);
            loadJourneys();
        }
    }


    public void loadJourneys() {
        // Rebuild route options from prefs
        routeOptions = EditPreferencesActivity.buildPreferenceQuery(prefs);
        // Clear all lists before repopulating with fresh data
        suggestedJourneys.clear();
        // Lists are cleared and adapters notified before the tasks start, so old results disappear
        // at once while the spinners show.
        suggestedAdapter.notifyDataSetChanged();
        busOnlyJourneys.clear();
        busOnlyAdapter.notifyDataSetChanged();
        cjJourneys.clear();
        cjAdapter.notifyDataSetChanged();
        updateLocationLabels();
        // Start the three journey-fetch tasks
        new CjTask(new WeakReference<>(this), startLatLng, endLatLng).executeInParallel();
        new SuggestedTask(new WeakReference<>(this), startLatLng, endLatLng).executeInParallel();
        new BusOnlyTask(new WeakReference<>(this), startLatLng, endLatLng).executeInParallel();
    }

    public void swapLocations() {
        // Swap the start and end LatLng objects via a temp variable
        LatLng temp = startLatLng;
        startLatLng = endLatLng;
        endLatLng = temp;
        // Swap the display names as well so labels stay consistent
        String tempName = startName;
        startName = endName;
        endName = tempName;
        // Labels follow the swap because loadJourneys calls updateLocationLabels.
        loadJourneys();
    }

    private void onCjItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes straight into the list this list view's adapter was built
        // over.
        openJourneyDetail(cjJourneys.get(position));
    }

    private void onSuggestedItemClick(AdapterView<?> parent, View view, int position, long id) {
        openJourneyDetail(suggestedJourneys.get(position));
    }

    private void onBusOnlyItemClick(AdapterView<?> parent, View view, int position, long id) {
        openJourneyDetail(busOnlyJourneys.get(position));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the swap, refresh and settings items handled in onOptionsItemSelected.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_journey_list, menu);
        return true;
    }

    public void saveJourneyLog(JourneyLog journeyLog) {
        // Only BusOnlyTask calls this, once per non-null bus-only result.
        AnalyticsTracker.create(this).trackJourney(journeyLog);
    }

    public void updateEndDescription(String location) {
        // The string resource is a format string taking the location name, for screen readers.
        endText.setContentDescription(getString(R.string.end_location_talkback, location));
    }

    public void updateStartDescription(String location) {
        startText.setContentDescription(getString(R.string.start_location_talkback, location));
    }

    /**
     * Fetches bus-only journeys, toggles the bus-only section on the result and records a
     * JourneyLog for the search.
     */
    private static class BusOnlyTask extends AsyncTaskRunner<ArrayList<Journey>> {

        private String url;
        private long startTimeMillis;
        private WeakReference<JourneyPlannerListActivityVersion2> activityRef;
        private LatLng startPoint;
        private LatLng endPoint;
        /**
         * The activity is held only through a WeakReference, so every step first checks that get()
         * is not null before touching it.
         */
        BusOnlyTask(WeakReference<JourneyPlannerListActivityVersion2> journeyListActivity, LatLng start, LatLng finish) {
            activityRef = journeyListActivity;
            startPoint = start;
            endPoint = finish;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                // The spinner is shown only if the bus-only list is currently visible, so after an
                // empty result has hidden the section, later loads show no spinner for it.
                activityRef.get().busOnlyProgress.setVisibility(activityRef.get().busOnlyListView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected ArrayList<Journey> doInBackground() {
            if (activityRef.get() != null) {
                startTimeMillis = System.currentTimeMillis();
                if (activityRef.get().journeyType == JourneyType.NOW) {
                    // Plan a journey for the current time
                    this.url = BusApiUrls.journeyResultsDetailed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
                } else if (activityRef.get().journeyType == JourneyType.ARRIVAL) {
                    // Dates go to the URL as yyyyMMdd and times as HHmm, both taken from the same
                    // journeyTime instant.
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                    String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                    this.url = BusApiUrls.journeyResultsDetailedTimed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, time, "Arriving", date);
                } else {
                    // Plan relative to the selected departure time
                    if (activityRef.get().journeyTime == null) {
                        // In the departure branch a null journeyTime is replaced with the current
                        // time on the activity itself, which also affects later reads.
                        activityRef.get().journeyTime = Calendar.getInstance();
                    }
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                    String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));
                    this.url = BusApiUrls.journeyResultsDetailedTimed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, time, "Departing", date);
                }
                // Every branch above assigns url, so concat always has a receiver; concat returns
                // a new string with the bus mode filter added.
                url = url.concat("&mode=bus");
                // The activity is passed as the context for the request.
                return new TflApi().getJourneys(activityRef.get(), url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Journey> list) {
            super.onPostExecute(list);
            if (activityRef.get() != null) {
                if(list != null){
                    // A null result leaves the spinner, list and section as they were and logs
                    // nothing.
                    activityRef.get().busOnlyProgress.setVisibility(View.GONE);
                    activityRef.get().busOnlyJourneys.clear();
                    activityRef.get().busOnlyJourneys.addAll(list);
                    activityRef.get().busOnlyAdapter.notifyDataSetChanged();
                    if (activityRef.get().busOnlyJourneys.size() > 0) {
                        activityRef.get().showBusOnlySection();
                    } else {
                        activityRef.get().hideBusOnlySection();
                    }
                    // The log takes coordinates from the points captured by this task, but names
                    // from the activity's current fields.
                    JourneyLog journeyLog = new JourneyLog();
                    journeyLog.slat = this.startPoint.latitude;
                    journeyLog.slng = this.startPoint.longitude;
                    journeyLog.sloc = activityRef.get().startName;

                    journeyLog.dlat = this.endPoint.latitude;
                    journeyLog.dlng = this.endPoint.longitude;
                    journeyLog.dloc = activityRef.get().endName;
                    activityRef.get().saveJourneyLog(journeyLog);
                }
            }
        }
    }

    /**
     * Fetches suggested journeys with no mode or preference suffix and sets the no-internet and
     * no-route messages from the result.
     */
    private static class SuggestedTask extends AsyncTaskRunner<ArrayList<Journey>> {

        private String url;
        private long startTimeMillis;
        private WeakReference<JourneyPlannerListActivityVersion2> activityRef;
        private LatLng startPoint;
        private LatLng endPoint;

        SuggestedTask(WeakReference<JourneyPlannerListActivityVersion2> activityRef, LatLng startPoint, LatLng endPoint) {
            this.activityRef = activityRef;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                // Unlike the bus-only spinner, this one is shown on every load.
                activityRef.get().suggestedProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<Journey> doInBackground() {
            // Any exception while building or fetching is printed and turned into a null result,
            // which onPostExecute ignores.
            try {
                if (activityRef.get() != null) {
                    startTimeMillis = System.currentTimeMillis();
                    if (activityRef.get().journeyType == JourneyType.NOW) {
                        // Uses the same detailed URL builders as the bus-only task but adds no
                        // mode filter.
                        url = BusApiUrls.journeyResultsDetailed(this.startPoint.latitude, this.startPoint.longitude, this.endPoint.latitude, this.endPoint.longitude);
                    } else if (activityRef.get().journeyType == JourneyType.ARRIVAL) {

                        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                        String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));
                        url = BusApiUrls.journeyResultsDetailedTimed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, time, "Arriving", date);
                    } else {
                        // Plan relative to the selected departure time
                        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                        String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));
                        url = BusApiUrls.journeyResultsDetailedTimed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, time, "Departing", date);
                    }
                    return new TflApi().getJourneys(activityRef.get(), url);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Journey> list) {
            super.onPostExecute(list);
            if (activityRef.get() != null) {
                if(list!= null) {
                    // The no-internet state must be set first, because the no-route check reads
                    // its visibility. With the network up and 0 journeys, no-route is shown; with
                    // the network down and 0 journeys, only no-internet is shown.
                    activityRef.get().updateNoInternetVisibility(list);
                    activityRef.get().noRouteText.setVisibility(list.size() == 0 && activityRef.get().noInternetText.getVisibility() !=
                            View.VISIBLE ? View.VISIBLE : View.GONE);
                    // This section is never hidden; an empty result simply leaves an empty list
                    // under the no-route message.
                    activityRef.get().suggestedProgress.setVisibility(View.GONE);
                    activityRef.get().suggestedJourneys.clear();
                    activityRef.get().suggestedJourneys.addAll(list);
                    activityRef.get().suggestedAdapter.notifyDataSetChanged();

                }
            }
        }
    }

    /**
     * Fetches journeys filtered by the saved route options and shows or hides the cj section
     * depending on whether any come back.
     */
    private static class CjTask extends AsyncTaskRunner<ArrayList<Journey>> {

        private String url;
        private long startTimeMillis;
        private WeakReference<JourneyPlannerListActivityVersion2> activityRef;
        private LatLng startPoint;
        private LatLng endPoint;

        CjTask(WeakReference<JourneyPlannerListActivityVersion2> activityRef, LatLng startPoint, LatLng endPoint) {
            this.activityRef = activityRef;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                // Shown on every load, even when routeOptions turns out to be empty and no request
                // is made.
                activityRef.get().cjProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<Journey> doInBackground() {

            if (activityRef.get() != null) {
                startTimeMillis = System.currentTimeMillis();
                // Empty route options yield an empty list without a network call, and
                // onPostExecute then hides the cj section.
                if (TextUtils.isEmpty(activityRef.get().routeOptions)) {
                    return new ArrayList<>();
                }

                TflApi tflApi = new TflApi();
                // Uses the non-detailed URL builders, unlike the other two tasks.
                if (activityRef.get().journeyType == JourneyType.NOW) {
                    // Plan a journey for the current time
                    url = BusApiUrls.journeyResults(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
                } else if (activityRef.get().journeyType == JourneyType.ARRIVAL) {
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                    String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));
                    url = BusApiUrls.journeyResultsTimed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, time, "Arriving", date);
                } else {
                    // Plan relative to the selected departure time
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));

                    String time = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date(activityRef.get().journeyTime.getTimeInMillis()));
                    url = BusApiUrls.journeyResultsTimed(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, time, "Departing", date);
                }
                // routeOptions is appended as-is, so it must already be in query-string form from
                // buildPreferenceQuery.
                url = url.concat(activityRef.get().routeOptions);
                return tflApi.getJourneys(activityRef.get(), url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Journey> list) {
            super.onPostExecute(list);
            if (activityRef.get() != null) {
                if(list != null){
                    // As in the other tasks, a null result leaves the spinner and list unchanged.
                    activityRef.get().cjProgress.setVisibility(View.GONE);
                    activityRef.get().cjJourneys.clear();
                    activityRef.get().cjJourneys.addAll(list);
                    activityRef.get().cjAdapter.notifyDataSetChanged();
                    // Any non-empty result shows the section; 0 journeys hides the title and list
                    // together.
                    if (activityRef.get().cjJourneys.size() > 0) {
                        activityRef.get().showCjSection();
                    } else {
                        activityRef.get().hideCjSection();
                    }
                }

            }
        }
    }


}
