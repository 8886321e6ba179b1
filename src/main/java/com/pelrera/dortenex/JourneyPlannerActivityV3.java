/*
 * Lets the user choose a journey's start and end by typing, by picking a recent address or a saved
 * home or work place, by using the current position or by picking a point on a map, and then opens
 * the journey results list once both points have coordinates. Typing in either field schedules a
 * search 3 s after the last change. SearchTask fetches stops, lines and places off the UI thread
 * and publishes them into list pairs shown five at a time. Every choice passes through
 * onLocationPicked, which either fills the fields or, when the launching intent asked for a single
 * location, returns that location with setResult and finishes. The start and end coordinates,
 * journeyType and journeyTime are shared by the fields, the time menu and every launch, and
 * readIntentFlags must run after setupViews.
 */
package com.pelrera.dortenex;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.HomeLocation;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyAddress;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.receivers.NotificationActionsReceiver;

import app.ui.AddressAdapter;
import app.ui.LocationListAdapter;
import app.ui.TubeLineAdapter;
import app.db.AddressTable;
import app.db.HomeLocationTable;
import app.ui.dialog.DateTimePickerDialog;
import app.launchers.PickFromMapLauncher;
import app.launchers.TrafficCamsLauncher;
import listeners.DrawerItemListener;
import listeners.RemoveListener;
import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.Constants;
import app.dortenex.JourneyType;
import app.dortenex.TransitUtils;
import app.dortenex.TripEndpoint;
import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Location state and tracking (currentLocation, prefs, dualPane, resumeLocationTracking) are
 * inherited from BaseMapConnection. Drawer selections arrive through onMenuOptionSelected, and
 * removals from the recent list arrive through onRemove.
 */
public class JourneyPlannerActivityV3 extends BaseMapConnection implements DrawerItemListener, RemoveListener {

    private TextView titleText;
    /**
     * Centre used by SearchTask for its nearby and autosuggest queries; it is null until
     * updateCurrentLocation copies currentLocation into it.
     */
    private LatLng myLocation;
    /**
     * Chosen start and end coordinates; openJourneyList launches nothing until both are non-null.
     * Each is assigned together with its address string, and swapLocations exchanges the two
     * pairs.
     */
    private LatLng startLatLng;
    private LatLng endLatLng;
    /**
     * Display labels for the endpoints, sent as the start and end extras; endAddress also decides
     * whether the destination is saved to recents.
     */
    private String startAddress;
    private String endAddress;

    private LinearLayout recentLayout;
    /**
     * recentList backs recentAdapter; refreshRecent fills it from recentStore and onRemove trims
     * it.
     */
    private AddressAdapter recentAdapter;
    private LinearLayout busStopsLayout;
    private RelativeLayout loadBusStopsLayout;
    private LocationListAdapter busStopsAdapter;

    private LinearLayout stopsLayout;
    private RelativeLayout loadStopsLayout;
    private TubeLineAdapter stopsAdapter;
    private LinearLayout placesLayout;
    private AddressAdapter placesAdapter;
    /**
     * Selected journey time. The date-time picker callbacks change this Calendar in place while
     * the dialog is open, and the Now paths replace it with a fresh instance. It is sent as the
     * time extra and returned as s_date in picking mode.
     */
    private Calendar journeyTime;
    /**
     * Shows Now or the Arrive/Depart label. Its text is returned as adtime in picking mode and is
     * passed to the map picker.
     */
    private TextView timeText;
    private EditText sourceEdit;
    private EditText destEdit;
    /**
     * Spinners that take the place of the clear buttons while SearchTask runs.
     */
    private ProgressBar sourceProgress;
    private ProgressBar destProgress;
    private AppCompatImageView clearSourceButton;
    private AppCompatImageView clearDestButton;

    private LinearLayout rootLayout;
    private LinearLayout serviceMessageContainer;
    private BottomNavigationView bottomNavigation;
    private CardView homeCard;
    private CardView workCard;
    private Button setHomeButton;
    private Button setWorkButton;
    private ImageView homeMenuButton;
    private ImageView workMenuButton;

    /**
     * Persistent stores: homeLocations holds the saved home and work places, looked up by
     * TripEndpoint value, and recentStore holds the recent addresses.
     */
    private final HomeLocationTable homeLocations = new HomeLocationTable();
    private final AddressTable recentStore = new AddressTable();
    private final ArrayList<MyAddress> recentList = new ArrayList<MyAddress>();
    /**
     * allBusStops holds every stop from the last successful search, and shownBusStops holds the
     * prefix given to the adapter, which loadMoreBusStops grows five at a time. allTubeLines and
     * shownTubeLines pair up the same way for lines.
     */
    private final ArrayList<LocationInfo> allBusStops = new ArrayList<LocationInfo>();
    private final ArrayList<LocationInfo> shownBusStops = new ArrayList<LocationInfo>();
    private final ArrayList<TubeLine> allTubeLines = new ArrayList<TubeLine>();
    private final ArrayList<TubeLine> shownTubeLines = new ArrayList<TubeLine>();
    /**
     * Place suggestions from the last search, shown in full; SearchTask empties this list as soon
     * as a new search starts.
     */
    private final ArrayList<MyAddress> places = new ArrayList<MyAddress>();
    /**
     * Starts as NOW and becomes ARRIVAL or DEPARTURE only when the picker is confirmed with a
     * future time.
     */
    private JourneyType journeyType = JourneyType.NOW;
    /**
     * True when the launching intent carried is_start_location or is_home_location. In that case a
     * chosen location is returned to the caller and the screen finishes instead of planning a
     * journey. readIntentFlags sets it only after setupViews has run.
     */
    private boolean pickingLocation = false;
    /**
     * Debounce pair for the source field: scheduleSourceSearch reposts searchRunnable, which reads
     * the field text when it runs, not when it was scheduled, so each search uses the latest text.
     * destHandler and destRunnable do the same for the destination field.
     */
    private final Handler searchHandler;
    private final Runnable searchRunnable;
    private final Handler destHandler;
    private final Runnable destRunnable;
    /**
     * A single handler for the position poll, so removeCallbacksAndMessages(null) in
     * useCurrentLocation and onDestroy cancels any loop already queued.
     */
    private final Handler locationPollHandler = new Handler(Looper.getMainLooper());

    /**
     * Registering in a field initialiser happens before the activity starts, as the Activity
     * Result API requires. Results from the home and work picker arrive in onPickLocationResult.
     */
    ActivityResultLauncher<Intent> pickLocationLauncher = registerForActivityResult(new
                    ActivityResultContracts.StartActivityForResult(),
            this::onPickLocationResult);

    /**
     * The handlers are bound to the main looper, so the delayed searches run on the UI thread. The
     * runnables read sourceEdit and destEdit, which setupViews assigns, so they must not be posted
     * before that.
     */
    public JourneyPlannerActivityV3() {
        searchHandler = new Handler(Looper.getMainLooper());
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                search(sourceEdit.getText().toString());
            }
        };
        destHandler = new Handler(Looper.getMainLooper());
        destRunnable = new Runnable() {
            @Override
            public void run() {
                search(destEdit.getText().toString());
            }
        };
    }

    /**
     * Bottom navigation handler. Returning true marks the tapped item as selected; returning false
     * for an unknown id leaves the selection unchanged. FLAG_ACTIVITY_CLEAR_TOP brings a running
     * main screen forward instead of stacking a new one, and overridePendingTransition(0, 0)
     * suppresses the switch animation.
     */
    private boolean handleNavigationItem(MenuItem item) {
        if (item.getItemId() == R.id.menuBusStops) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            // The last-screen preference is pointed at the main screen first, and the layout
            // setting picks which main screen class is opened.
            Intent i = new Intent(this, !AppSettings.isNewAppLayout(this) ? MainActivityVersion3.class : MainActivityVersion4.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(0, 0);
            return true;
        } else if (item.getItemId() == R.id.menuMyRoutes) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            Intent i = new Intent(this, !AppSettings.isNewAppLayout(this) ? MainActivityVersion3.class : MainActivityVersion4.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppSettings.isNewAppLayout(this);
            // This branch differs from the bus stops branch only by this extra.
            i.putExtra("open_my_buses_as_default", true);
            startActivity(i);
            overridePendingTransition(0, 0);
            return true;
        } else if (item.getItemId() == R.id.menuStatus) {
            Intent intent = null;
            // On a single-pane device the status screen opens on its own; in dual pane the main
            // screen opens instead, with the st_up extra.
            if (!dualPane) {
                intent = new Intent(this, StatusUpdateActivity.class);
            } else {
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                intent = new Intent(this, !AppSettings.isNewAppLayout(this) ? MainActivityVersion3.class : MainActivityVersion4.class);
                AppSettings.isNewAppLayout(this);
                intent.putExtra("st_up", true);
            }
            // The flags are applied after either branch, so both targets are brought forward the
            // same way.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        } else if (item.getItemId() == R.id.menuJourneyPlanner) {
            // This screen is already showing, so nothing is launched. onResume relies on this,
            // because setSelectedItemId on this item calls the listener again.
            return true;
        } else if (item.getItemId() == R.id.menuMore) {
            startActivity(new Intent(this, MoreActivityVersion2.class));
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

    /**
     * Now takes effect at once. Arrival and departure only open the picker, and journeyType
     * changes later in the picker's positive callback. The click is always consumed.
     */
    private boolean handleTimeMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.action_now) {
            journeyType = JourneyType.NOW;
            timeText.setText(R.string.now);
            journeyTime = Calendar.getInstance();
        } else if (item.getItemId() == R.id.action_arrival) {
            showDateTimePicker(JourneyType.ARRIVAL);
        } else if (item.getItemId() == R.id.action_dept) {
            showDateTimePicker(JourneyType.DEPARTURE);
        }

        return true;
    }

    /**
     * Launches the results list only when both coordinates exist; otherwise it does nothing, which
     * lets setStartLocation and setEndLocation call it whenever a field changes. After the launch,
     * the destination is written to recents unless its label matches the your_location or
     * my_location string (ignoring case), so the current-position shortcut never enters the list.
     */
    private void openJourneyList() {
        if (startLatLng != null && endLatLng != null) {
            Intent i = new Intent(this, JourneyPlannerListActivityVersion2.class);
            i.putExtra("start", startAddress);
            i.putExtra("end", endAddress);
            i.putExtra("sLat", startLatLng.latitude);
            i.putExtra("sLng", startLatLng.longitude);
            i.putExtra("dLat", endLatLng.latitude);
            i.putExtra("dLng", endLatLng.longitude);
            // journeyType and journeyTime go with the coordinates, so the list plans for the
            // chosen arrival or departure time.
            i.putExtra("journeyType", journeyType);
            i.putExtra("time", journeyTime);
            startActivity(i);
            // Recents store the coordinates as strings.
            if (!endAddress.equalsIgnoreCase(getString(R.string.your_location)) && !endAddress.equalsIgnoreCase(getString(R.string.my_location)))
                recentStore.saveAddressValues(endAddress, String.valueOf(endLatLng.latitude), String.valueOf(endLatLng.longitude));
            overridePendingTransition(0, 0);
        }

    }

    /**
     * Requires currentLocation to be non-null. It copies the position into myLocation, hands it to
     * recentAdapter and redraws the recent list.
     */
    private void updateCurrentLocation() {
        myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        recentAdapter.setUserLocation(myLocation);
        recentAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the destination, copies it into the field and its accessibility description, then tries
     * to open the results list. The condition also passes when the source field merely has text,
     * but openJourneyList still needs startLatLng, so typed source text that was never chosen
     * launches nothing. setText here fires the TextWatcher, which schedules a destination search
     * unless the label contains the your_location string.
     */
    private void setEndLocation(LatLng location, String address) {
        endLatLng = location;
        endAddress = address;
        destEdit.setText(endAddress);
        destEdit.setContentDescription(getString(R.string.end_location_talkback, endAddress));
        if (startLatLng != null || !TextUtils.isEmpty(sourceEdit.getText().toString()))
            openJourneyList();
    }

    /**
     * Seeds the picker with the saved home or work entry, or with an empty HomeLocation when none
     * is stored, so the picker always receives both a location_type and a saved_location extra.
     * The outcome comes back in onPickLocationResult.
     */
    private void openHomeLocationPicker(int location_type) {
        HomeLocation location = homeLocations.getLocation(location_type);
        if (location == null)
            location = new HomeLocation();
        Intent intent = new Intent(this, PickHomeWorkLocationActivity.class);
        intent.putExtra("location_type", location_type);
        intent.putExtra("saved_location", location);
        // The transition animation is suppressed here as it is on the other launches.
        pickLocationLauncher.launch(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Every chosen location passes through here. In normal mode, START fills the source, and every
     * other type (END, BOTH, HOME, WORK) fills the destination. In picking mode the result is
     * returned and the screen finishes. START and END results carry a LatLng under location, while
     * BOTH, HOME and WORK results carry separate latitude and longitude doubles tagged with their
     * location_type. Both result forms include journeyTime and the current time label.
     */
    private void onLocationPicked(LatLng location, String address, TripEndpoint locationType) {
        if (!pickingLocation) {
            if (locationType == TripEndpoint.START) {
                setStartLocation(location, address);
            } else {
                setEndLocation(location, address);
            }
        } else if (locationType == TripEndpoint.START || locationType == TripEndpoint.END) {
            Intent i = new Intent();
            // is_start holds the getValue of START or END.
            i.putExtra("is_start", locationType.getValue());
            i.putExtra("location", location);
            i.putExtra("address", address);
            i.putExtra("s_date", journeyTime);
            i.putExtra("adtime", timeText.getText().toString());
            setResult(RESULT_OK, i);
            finish();
        } else {
            Intent i = new Intent();
            i.putExtra("location_type", locationType.getValue());
            i.putExtra("location_lat", location.latitude);
            i.putExtra("location_lng", location.longitude);
            i.putExtra("location_address", address);
            i.putExtra("s_date", journeyTime);
            i.putExtra("adtime", timeText.getText().toString());
            setResult(RESULT_OK, i);
            finish();
        }

    }

    /**
     * Start counterpart of setEndLocation; it tries the results list only when the destination
     * field has text.
     */
    private void setStartLocation(LatLng location, String address) {
        startLatLng = location;
        startAddress = address;
        sourceEdit.setText(address);
        sourceEdit.setContentDescription(getString(R.string.start_location_talkback, startAddress));
        if (!TextUtils.isEmpty(destEdit.getText().toString()))
            openJourneyList();
    }

    /**
     * The fragment may be missing from the layout; then no drawer is wired and drawer callbacks
     * never arrive.
     */
    private void setupDrawer(Toolbar toolbar) {
        FragmentDrawer fragment_navigation_drawer = (FragmentDrawer) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer);
        if (fragment_navigation_drawer != null) {
            fragment_navigation_drawer.setup(R.id.fragment_navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
            fragment_navigation_drawer.setDrawerItemListener(this);
        }
    }

    /**
     * The popup titles are replaced with HTML-coloured text: white when AppSettings.isNmEnabled is
     * true, black otherwise. Titles are set by position, so menu_journey_time must list Now,
     * arrival and departure in that order for the labels to match the ids handled in
     * handleTimeMenuItem.
     */
    private void showTimeMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_journey_time, popup.getMenu());
        popup.setGravity(Gravity.CENTER);
        popup.setOnMenuItemClickListener(this::handleTimeMenuItem);
        String clr = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
        popup.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.now) + "</font>"));
        popup.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.set_arrival_time) + "</font>"));
        popup.getMenu().getItem(2).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.set_departure_time) + "</font>"));
        popup.show();
    }

    /**
     * The dialog starts from journeyTime, and its callbacks write straight into that Calendar, so
     * the value changes while the user scrolls, before any confirmation. Cancelling resets the
     * time to now; confirming checks the result against the current moment.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showDateTimePicker(final JourneyType jType) {
        DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(journeyTime);
        dialog.setListener(new DateTimePickerDialog.DateTimePickerListener() {

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                journeyType = JourneyType.NOW;
                timeText.setText(R.string.now);
                journeyTime = Calendar.getInstance();
            }

            @Override
            public void onDayChanged(NumberPicker picker, int oldVal, int newVal, ArrayList<Calendar> dates) {
                // The day picker's value indexes the dialog's list of candidate dates. Only day,
                // month and year are copied, so the chosen hour and minute survive a day change.
                Calendar cal = dates.get(picker.getValue());
                journeyTime.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
                journeyTime.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                journeyTime.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            }

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                journeyTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                journeyTime.set(Calendar.MINUTE, minute);
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // A past time is rejected: the state resets to Now and a toast gives the reason.
                // Otherwise the label is the prefix plus the time in pattern MMM dd, HH:mm, so a
                // 14:30 departure reads Depart : followed by the month, the day and 14:30.
                if (Calendar.getInstance().after(journeyTime)) {
                    journeyType = JourneyType.NOW;
                    timeText.setText(R.string.now);
                    journeyTime = Calendar.getInstance();
                    Toast.makeText(JourneyPlannerActivityV3.this, R.string.val_past_time, Toast.LENGTH_LONG).show();
                } else {
                    journeyType = jType;
                    // A new formatter is built on each confirmation, so it uses the device locale
                    // current at that moment.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                    String dateString = formatter.format(new Date(journeyTime.getTimeInMillis()));
                    String ts = jType == JourneyType.ARRIVAL ? "Arrive : " : "Depart : ";
                    timeText.setText(ts + dateString);
                }
            }

        });
        dialog.show(getSupportFragmentManager(), "datetimepickerdialog");
    }

    /**
     * search calls this when the query is emptied and recents exist; hideHomeWorkCards hides both
     * cards when a search starts.
     */
    private void showHomeWorkCards() {
        homeCard.setVisibility(View.VISIBLE);
        workCard.setVisibility(View.VISIBLE);
    }

    /**
     * Debounce: each edit cancels the pending search and posts a new one 3000 ms ahead, so typing
     * at 0 s, 1 s and 2 s produces a single search at about 5 s.
     */
    private void scheduleDestSearch() {
        destHandler.removeCallbacks(destRunnable);
        destHandler.postDelayed(destRunnable, 3000);
    }

    /**
     * Exchanges both coordinates and both labels, then rewrites both fields. The setText calls
     * fire the TextWatchers, which schedule searches for any label that lacks the your_location
     * text.
     */
    private void swapLocations() {
        LatLng l = startLatLng;
        String a = startAddress;
        startLatLng = endLatLng;
        startAddress = endAddress;
        endLatLng = l;
        endAddress = a;
        sourceEdit.setText(startAddress);
        destEdit.setText(endAddress);
        sourceEdit.requestFocus();
        // Passing the text length to setSelection puts the cursor after the last character.
        sourceEdit.setSelection(sourceEdit.getText().toString().length());
        sourceEdit.setContentDescription(getString(R.string.start_location_talkback, startAddress));
        destEdit.setContentDescription(getString(R.string.end_location_talkback, endAddress));
    }

    /**
     * The same 3000 ms debounce as scheduleDestSearch, applied to the source field.
     */
    private void scheduleSourceSearch() {
        searchHandler.removeCallbacks(searchRunnable);
        searchHandler.postDelayed(searchRunnable, 3000);
    }

    /**
     * Shared by both fields; SearchTask.onPreExecute decides from focus which field shows the
     * spinner. A query of three or more characters starts a search and hides recents and the home
     * and work cards. An empty query hides all result sections. One or two characters do nothing,
     * so earlier results stay visible: "ab" leaves the screen alone, while "abc" searches.
     */
    private void search(String q) {
        if (q.length() > 2) {
            recentLayout.setVisibility(View.GONE);
            hideHomeWorkCards();
            // Each call starts a new task and does not cancel one still running, so results are
            // published in whatever order the tasks finish.
            new SearchTask(new WeakReference<JourneyPlannerActivityV3>(this), q).executeInParallel();
        } else if (q.length() == 0) {
            busStopsLayout.setVisibility(View.GONE);
            stopsLayout.setVisibility(View.GONE);
            placesLayout.setVisibility(View.GONE);
            // Recents and the cards come back only when there are recents to show; otherwise the
            // screen stays blank below the fields.
            if (recentList.size() > 0) {
                recentLayout.setVisibility(View.VISIBLE);
                showHomeWorkCards();
            }

        }
    }

    /**
     * With no fix yet, this polls every 1295 ms until one arrives or the screen is destroyed,
     * replacing any earlier polling loop, as long as Play Services is
     * available. It then fills the source with the current position only if no start was chosen
     * meanwhile. With a fix already present it goes through onLocationPicked as START. In picking
     * mode that returns the result and finishes the screen.
     */
    private void useCurrentLocation() {
        if (currentLocation == null) {
            if (isPlayServicesAvailable()) {
                // Poll until a location fix is available
                locationPollHandler.removeCallbacksAndMessages(null);
                locationPollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reposts itself every 1295 ms while no position is known.
                        if (currentLocation == null)
                            locationPollHandler.postDelayed(this, 1295);
                        else {
                            updateCurrentLocation();
                            if (startLatLng == null) {
                                startLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                                startAddress = "Your Location";
                                sourceEdit.setText(getString(R.string.your_location));
                            }
                        }
                    }
                }, 1295);
            }
        } else {
            // Used when a position already exists: the label is set first, then
            // updateCurrentLocation fills myLocation, which onLocationPicked then receives as
            // START.
            sourceEdit.setText(getString(R.string.your_location));
            updateCurrentLocation();
            onLocationPicked(myLocation, "Your Location", TripEndpoint.START);
        }

    }

    /**
     * Decides picking mode from the launching intent. is_start_location chooses between the start
     * title and the destination title. is_home_location carries an int type that defaults to
     * HOME's value, and any value other than HOME's gives the work title. With neither extra, the
     * screen stays in normal mode and the title keeps whatever setupViews or onCreate gave it.
     */
    private void readIntentFlags(Intent intent) {
        if (intent.hasExtra("is_start_location")) {
            boolean isStartLocation = intent.getBooleanExtra("is_start_location", false);
            titleText.setText(isStartLocation ? R.string.where_you_coming_from : R.string.where_you_going);
            pickingLocation = true;
        } else if (intent.hasExtra("is_home_location")) {
            int location_type = intent.getIntExtra("is_home_location", TripEndpoint.HOME.getValue());
            titleText.setText(location_type == TripEndpoint.HOME.getValue() ? R.string.set_home_location : R.string.set_work_location);
            pickingLocation = true;
        }
    }

    /**
     * Works out which endpoint a chosen location fills, testing in this order: both fields
     * non-empty gives BOTH, even while one is focused; a focused source, or a source reading
     * exactly Your Location, gives START; a focused destination gives END; the home title gives
     * HOME; anything else falls through to WORK. For example, in normal mode with both fields
     * empty and neither focused, the result is WORK, which onLocationPicked treats as a
     * destination.
     */
    private TripEndpoint getLocationType() {
        String title = titleText.getText().toString();
        // BOTH is checked before focus, so once both fields have text every choice counts as BOTH.
        if (!TextUtils.isEmpty(sourceEdit.getText().toString()) && !TextUtils.isEmpty(destEdit.getText().toString()))
            return TripEndpoint.BOTH;
        else if (sourceEdit.isFocused() || sourceEdit.getText().toString().equals("Your Location")) {
            return TripEndpoint.START;
        } else if (destEdit.isFocused()) {
            return TripEndpoint.END;
        } else if (title.equalsIgnoreCase(getString(R.string.set_home_location))) {
            return TripEndpoint.HOME;
        }
        return TripEndpoint.WORK;
    }

    /**
     * Reloads recents from the store and hides the section when the store holds none.
     */
    private void refreshRecent() {
        recentList.clear();
        recentList.addAll(recentStore.getAllAddresses());
        recentLayout.setVisibility(recentList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void hideHomeWorkCards() {
        homeCard.setVisibility(View.GONE);
        workCard.setVisibility(View.GONE);
    }

    /**
     * Runs on every resume, so a journey stored in preferences under journey_data shows a Continue
     * to card naming the stored end, formatted with the UK locale. The delete icon hides the card
     * for this visit only; the next resume shows it again while the preference is still non-empty.
     */
    private void updateSavedJourney() {
        String journey_data = prefs.getString("journey_data", "");
        CardView savedJourney = findViewById(R.id.cvSavedJourney);
        TextView txtJourney = findViewById(R.id.txtSavedJourney);
        ImageView imgDel = findViewById(R.id.imgDelete);
        if (!TextUtils.isEmpty(journey_data)) {
            savedJourney.setVisibility(View.VISIBLE);
            // loadJourneyData reads the same preferences; only its end field is shown.
            txtJourney.setText(String.format(Locale.UK, "Continue to %s", TransitUtils.loadJourneyData(prefs).end));
            savedJourney.setOnClickListener(this::openSavedJourney);
            imgDel.setOnClickListener(v -> onSavedJourneyRemove(savedJourney, v));
        } else {
            savedJourney.setVisibility(View.GONE);

        }
    }

    /**
     * Looks up every view and wires its listeners. It must run before readIntentFlags,
     * refreshRecent and setupBottomNavigation, which use views assigned here. The title is blanked
     * here and set later by readIntentFlags or onCreate.
     */
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setupDrawer(toolbar);
        bottomNavigation = findViewById(R.id.bottomView);
        clearDestButton = findViewById(R.id.ivCloseDest);
        clearSourceButton = findViewById(R.id.ivCloseSource);

        clearSourceButton.setOnClickListener(this::clearSource);
        clearDestButton.setOnClickListener(this::clearDest);
        rootLayout = findViewById(R.id.llRoot);
        serviceMessageContainer = findViewById(R.id.llServiceMessageContainer);
        ((LinearLayout) findViewById(R.id.llMyLocation)).setOnClickListener(this::onMyLocationClicked);
        titleText = toolbar.findViewById(R.id.txtTitle);
        titleText.setText("");
        ((ImageView) findViewById(R.id.imgSwap)).setOnClickListener(this::onSwapClicked);
        ((ImageView) findViewById(R.id.imgSettings)).setOnClickListener(this::openSettings);
        ((TextView) findViewById(R.id.txtPickFromMap)).setOnClickListener(this::onPickFromMap);

        sourceProgress = findViewById(R.id.searchProgressBar);
        destProgress = findViewById(R.id.searchProgressBarDest);
        sourceEdit = findViewById(R.id.etSource);
        destEdit = findViewById(R.id.etDest);
        // With a known position, the source shows the your_location label at once; otherwise
        // useCurrentLocation starts polling, which can fill the field later.
        if (currentLocation != null)
            sourceEdit.setText(getString(R.string.your_location));
        else {
            useCurrentLocation();
        }
        sourceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that contains the your_location label skips the search, so filling a field
                // with the current-position label never triggers a lookup.
                if (!s.toString().contains(getString(R.string.your_location)))
                    scheduleSourceSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field has text.
                clearSourceButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        destEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().contains(getString(R.string.your_location)))
                    scheduleDestSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                clearDestButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        // The keyboard's search action skips the debounce; see onSourceEditorAction.
        sourceEdit.setOnEditorActionListener(this::onSourceEditorAction);
        destEdit.setOnEditorActionListener(this::onDestEditorAction);

        recentLayout = findViewById(R.id.llRecent);
        ListView listRecent = findViewById(R.id.listRecent);
        listRecent.setOnItemClickListener(this::onRecentClicked);
        recentAdapter = new AddressAdapter(this, recentList, this, true);
        // Shows remove controls in recents; their clicks reach onRemove through this activity as
        // the RemoveListener.
        recentAdapter.setShowRemove(true);
        listRecent.setAdapter(recentAdapter);
        busStopsLayout = findViewById(R.id.llBusStops);
        loadBusStopsLayout = findViewById(R.id.rlLoadBusStops);
        // The load-more rows page the stop and line lists. The handler receives the row itself,
        // which hides once everything is shown.
        loadBusStopsLayout.setOnClickListener(this::loadMoreBusStops);
        ListView listBusStops = findViewById(R.id.listBusStops);
        listBusStops.setOnItemClickListener(this::onBusStopClicked);
        // The layout setting is read once here, so a change to it affects only a newly created
        // screen.
        busStopsAdapter = new LocationListAdapter(this, shownBusStops, AppSettings.isNewAppLayout(this));
        listBusStops.setAdapter(busStopsAdapter);

        stopsLayout = findViewById(R.id.llStops);
        loadStopsLayout = findViewById(R.id.rlLoadStops);
        loadStopsLayout.setOnClickListener(this::loadMoreLines);

        ListView listStops = findViewById(R.id.listStops);
        listStops.setOnItemClickListener(this::onLineClicked);
        stopsAdapter = new TubeLineAdapter(this, shownTubeLines);
        listStops.setAdapter(stopsAdapter);

        placesLayout = findViewById(R.id.llPlaces);
        ListView listPlaces = findViewById(R.id.listPlaces);
        listPlaces.setOnItemClickListener(this::onPlaceClicked);
        placesAdapter = new AddressAdapter(this, places, this);
        listPlaces.setAdapter(placesAdapter);
        ((TextView) findViewById(R.id.txtHomeLocation)).setOnClickListener(this::onHomeClicked);
        ((TextView) findViewById(R.id.txtWorkLocation)).setOnClickListener(this::onWorkClicked);
        homeMenuButton = findViewById(R.id.imgMenuHome);
        homeMenuButton.setOnClickListener(this::showHomeMenu);
        setHomeButton = findViewById(R.id.btnSetHomeLocation);
        setHomeButton.setOnClickListener(this::setHomeClicked);
        // With no saved home, the set button shows; with a saved home, the menu button for edit
        // and remove shows instead. The work card below follows the same rule.
        HomeLocation home = homeLocations.getLocation(TripEndpoint.HOME.getValue());
        boolean shouldSet = home == null;
        setHomeButton.setVisibility(shouldSet ? View.VISIBLE : View.GONE);
        homeMenuButton.setVisibility(shouldSet ? View.GONE : View.VISIBLE);
        homeCard = findViewById(R.id.cvHome);
        workCard = findViewById(R.id.cvWork);
        workMenuButton = findViewById(R.id.imgMenuWork);
        workMenuButton.setOnClickListener(this::showWorkMenu);
        setWorkButton = findViewById(R.id.btnSetWorkLocation);
        setWorkButton.setOnClickListener(this::setWorkClicked);
        HomeLocation work = homeLocations.getLocation(TripEndpoint.WORK.getValue());
        shouldSet = work == null;
        setWorkButton.setVisibility(shouldSet ? View.VISIBLE : View.GONE);
        workMenuButton.setVisibility(shouldSet ? View.GONE : View.VISIBLE);
        // Starts with the layout's label; handleTimeMenuItem and the picker rewrite it.
        timeText = findViewById(R.id.txtSetTime);
        ((ImageView) findViewById(R.id.ivMore)).setOnClickListener(this::showTimeMenu);
    }

    /**
     * Opens the detail screen for the saved journey without extras; the layout setting picks which
     * version opens.
     */
    private void openSavedJourney(View v) {
        Intent i = new Intent(this, AppSettings.isNewAppLayout(this)
                ? JourneyPlannerDetailVersion4.class :
                JourneyPlannerDetailVersion3.class);
        startActivity(i);
    }

    /**
     * Closes the journey notification and hides the card; v is the delete icon.
     */
    private void onSavedJourneyRemove(CardView savedJourney, View v) {
        NotificationActionsReceiver.closeJourneyNotification(this);
        savedJourney.setVisibility(View.GONE);
    }

    /**
     * Clears the text only; startLatLng and startAddress keep their values. The TextWatcher then
     * schedules a search with an empty query, which after 3 s hides the result sections and
     * restores recents.
     */
    private void clearSource(View v) {
        sourceEdit.setText("");
        sourceEdit.requestFocus();
    }

    /**
     * Reveals up to five more stops from allBusStops. With 12 stops and 5 shown, maxItems is 10,
     * stops 5 to 9 are added and the row stays visible; the next tap gives 12, adds stops 10 and
     * 11 and hides the row. Exceptions are printed and swallowed.
     */
    private void loadMoreBusStops(View v) {
        try {
            int maxItems, currentSize;
            maxItems = Math.min(shownBusStops.size() + 5, allBusStops.size());
            currentSize = shownBusStops.size();
            shownBusStops.addAll(allBusStops.subList(currentSize, maxItems));
            v.setVisibility(maxItems < allBusStops.size() ? View.VISIBLE : View.GONE);
            busStopsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop coordinates arrive as strings and are parsed here. The stop is saved to recents before
     * it is dispatched, so it is stored even when picking mode then finishes the screen.
     */
    private void onBusStopClicked(AdapterView<?> parent, View view, int position, long id) {
        LocationInfo info = shownBusStops.get(position);
        String name = info.mLocation_name;
        double lat = Double.parseDouble(info.mLatitude);
        double lng = Double.parseDouble(info.mLongitude);
        LatLng latLng = new LatLng(lat, lng);
        recentStore.saveAddressValues(name, String.valueOf(lat), String.valueOf(lng));
        onLocationPicked(latLng, name, getLocationType());
    }

    /**
     * The same five-at-a-time paging as loadMoreBusStops, applied to lines and without the
     * exception guard.
     */
    private void loadMoreLines(View view) {
        int maxItems = Math.min(shownTubeLines.size() + 5, allTubeLines.size());
        int currentSize = shownTubeLines.size();
        shownTubeLines.addAll(allTubeLines.subList(currentSize, maxItems));
        view.setVisibility(maxItems < allTubeLines.size() ? View.VISIBLE : View.GONE);
        stopsAdapter.notifyDataSetChanged();
    }

    /**
     * Lines carry numeric coordinates. The line is saved to recents first, then dispatched with
     * the endpoint from getLocationType.
     */
    private void onLineClicked(AdapterView<?> parent, View v, int position, long id) {
        TubeLine line = shownTubeLines.get(position);
        String name = line.name;

        LatLng latLng = new LatLng(line.lat, line.lng);
        recentStore.saveAddressValues(name, String.valueOf(line.lat), String.valueOf(line.lng));
        onLocationPicked(latLng, name, getLocationType());
    }

    /**
     * Needs a network connection; without one, only a toast appears. The place is dispatched
     * before it is saved to recents. In picking mode finish() does not return from this method, so
     * the save still runs.
     */
    private void onPlaceClicked(AdapterView<?> parent, View v, int position, long id) {
        if (TransitUtils.isNetworkAvailable(this)) {
            MyAddress address = places.get(position);
            LatLng latLng = new LatLng(address.latitude, address.longitude);
            onLocationPicked(latLng, address.addressLine, getLocationType());
            recentStore.saveAddress(address);
        } else
            Toast.makeText(this, R.string.connection_error_network, Toast.LENGTH_SHORT).show();
    }

    /**
     * In normal mode a tap plans a journey straight from the current position to the saved home.
     * This needs location services and a known position, and each missing one gives its own toast.
     * With no saved home, the tap opens the picker instead. The journey type sent is NOW, but the
     * time extra is whatever journeyTime holds. In picking mode the saved home is returned as the
     * chosen location, and with none saved the tap does nothing.
     */
    private void onHomeClicked(View v) {
        HomeLocation location = homeLocations.getLocation(TripEndpoint.HOME.getValue());
        if (!pickingLocation) {
            if (!TransitUtils.isLocationEnabled(this)) {
                Toast.makeText(this, R.string.location_services_error, Toast.LENGTH_SHORT).show();
            } else if (currentLocation == null) {
                Toast.makeText(this, R.string.finding_location, Toast.LENGTH_SHORT).show();
            } else {
                if (location != null) {
                    LatLng source = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    LatLng dest = new LatLng(location.latitude, location.longitude);
                    Intent i = new Intent(this, JourneyPlannerListActivityVersion2.class);
                    i.putExtra("start", getString(R.string.your_location));
                    i.putExtra("end", location.addressLine);
                    i.putExtra("sLat", source.latitude);
                    i.putExtra("sLng", source.longitude);
                    i.putExtra("dLat", dest.latitude);
                    i.putExtra("dLng", dest.longitude);
                    i.putExtra("journeyType", JourneyType.NOW);
                    i.putExtra("time", journeyTime);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else {
                    openHomeLocationPicker(TripEndpoint.HOME.getValue());
                }
            }
        } else if (location != null) {
            onLocationPicked(new LatLng(location.latitude, location.longitude), location.addressLine, getLocationType());
        }
    }

    /**
     * Same flow as onHomeClicked, using the saved work location.
     */
    private void onWorkClicked(View v) {
        HomeLocation location = homeLocations.getLocation(TripEndpoint.WORK.getValue());
        if (!pickingLocation) {
            if (!TransitUtils.isLocationEnabled(this)) {
                Toast.makeText(this, R.string.location_services_error, Toast.LENGTH_SHORT).show();
            } else if (currentLocation == null) {
                Toast.makeText(this, R.string.finding_location, Toast.LENGTH_SHORT).show();
            } else {
                if (location != null) {
                    LatLng source = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    LatLng dest = new LatLng(location.latitude, location.longitude);
                    Intent i = new Intent(this, JourneyPlannerListActivityVersion2.class);
                    i.putExtra("start", getString(R.string.your_location));
                    i.putExtra("end", location.addressLine);
                    i.putExtra("sLat", source.latitude);
                    i.putExtra("sLng", source.longitude);
                    i.putExtra("dLat", dest.latitude);
                    i.putExtra("dLng", dest.longitude);
                    i.putExtra("journeyType", JourneyType.NOW);
                    i.putExtra("time", journeyTime);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } else {
                    openHomeLocationPicker(TripEndpoint.WORK.getValue());
                }
            }
        } else if (location != null) {
            onLocationPicked(new LatLng(location.latitude, location.longitude), location.addressLine, getLocationType());
        }
    }

    /**
     * Deletes the saved home, hides the menu button it was given and shows the set button again.
     */
    private void removeHome(View view) {
        homeLocations.deleteByName(TripEndpoint.HOME.getValue());
        view.setVisibility(View.GONE);
        setHomeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Edit reopens the picker with the saved home. Remove shows an undo snackbar and deletes after
     * 2000 ms, with its own Handler and Runnable for each removal. Once the delay has passed, undo
     * finds nothing to cancel and the location is already gone. The click is always consumed.
     */
    private boolean onHomeMenuItem(View view, MenuItem item) {
        if (item.getItemId() == R.id.action_edit_location) {
            openHomeLocationPicker(TripEndpoint.HOME.getValue());
        } else if (item.getItemId() == R.id.action_remove_location) {
            // Removal is delayed so the snackbar's undo can cancel it
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> removeHome(view);
            Snackbar snackbar = Snackbar.make(rootLayout, R.string.home_location_removed, Snackbar.LENGTH_SHORT).setAction(R.string.undo, v -> undoHomeRemoval(handler, runnable, v));
            TransitUtils.styleSnackbarAction(JourneyPlannerActivityV3.this, snackbar);
            snackbar.show();
            // The snackbar and the deletion timer start together, and the deletion runs at 2000
            // ms.
            handler.postDelayed(runnable, 2000);
        }
        return true;
    }

    /**
     * Cancelling the pending runnable is all that undo needs, because nothing is deleted until
     * that runnable runs.
     */
    private static void undoHomeRemoval(Handler handler, Runnable runnable, View v) {
        handler.removeCallbacks(runnable);
    }

    private void setHomeClicked(View view) {
        openHomeLocationPicker(TripEndpoint.HOME.getValue());
    }

    private void clearDest(View v) {
        destEdit.setText("");
        destEdit.requestFocus();
    }

    /**
     * Titles are set at positions 0 and 1, so menu_home_location must list edit, then remove. The
     * colour rule is the same as in showTimeMenu. view is the menu button that removeHome later
     * hides.
     */
    private void showHomeMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_home_location, popup.getMenu());
        popup.setGravity(Gravity.CENTER);
        popup.setOnMenuItemClickListener(menuItem -> onHomeMenuItem(view, menuItem));
        String clr = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
        popup.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.txt_edit_location) + "</font>"));
        popup.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.txt_remove_location) + "</font>"));
        popup.show();
    }

    private void removeWork(View view) {
        homeLocations.deleteByName(TripEndpoint.WORK.getValue());
        view.setVisibility(View.GONE);
        setWorkButton.setVisibility(View.VISIBLE);
    }

    /**
     * Work counterpart of onHomeMenuItem, with the same 2000 ms undo window.
     */
    private boolean onWorkMenuItem(View view, MenuItem item) {
        if (item.getItemId() == R.id.action_edit_location) {
            openHomeLocationPicker(TripEndpoint.WORK.getValue());
        } else if (item.getItemId() == R.id.action_remove_location) {
            // Removal is delayed so the snackbar's undo can cancel it
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> removeWork(view);
            Snackbar snackbar = Snackbar.make(rootLayout, R.string.work_location_removed, Snackbar.LENGTH_SHORT).setAction(R.string.undo, v -> undoWorkRemoval(handler, runnable, v));
            TransitUtils.styleSnackbarAction(JourneyPlannerActivityV3.this, snackbar);
            snackbar.show();
            handler.postDelayed(runnable, 2000);
        }
        return true;
    }

    /**
     * Work counterpart of undoHomeRemoval.
     */
    private static void undoWorkRemoval(Handler handler, Runnable runnable, View v) {
        handler.removeCallbacks(runnable);
    }

    private void setWorkClicked(View view) {
        openHomeLocationPicker(TripEndpoint.WORK.getValue());
    }

    /**
     * Uses the same menu resource as showHomeMenu; only the listener differs.
     */
    private void showWorkMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_home_location, popup.getMenu());
        popup.setGravity(Gravity.CENTER);
        popup.setOnMenuItemClickListener(menuItem -> onWorkMenuItem(view, menuItem));
        String clr = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
        popup.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.txt_edit_location) + "</font>"));
        popup.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + clr + "'>" + getString(R.string.txt_remove_location) + "</font>"));
        popup.show();
    }

    /**
     * Sends the current position, labelled with the your_location string, to whichever endpoint
     * getLocationType picks; without a known position, a toast asks the user to wait.
     */
    private void onMyLocationClicked(View v) {
        if (currentLocation != null) {
            String address = getString(R.string.your_location);
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            onLocationPicked(latLng, address, getLocationType());
        } else {
            Toast.makeText(this, R.string.still_finding_location, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * In normal mode an empty start defaults to the current position before the map opens, so the
     * map screen receives a start whenever a position is known. The endpoint mode comes from
     * getLocationType, and the time label and journeyTime are passed along. In picking mode this
     * opens the home and work picker with HOME's value, whatever the title says.
     */
    private void onPickFromMap(View v) {
        if (!pickingLocation) {
            if (TextUtils.isEmpty(startAddress) && currentLocation != null) {
                startAddress = "Your Location";
                startLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            PickFromMapLauncher.openPickFromMapForMode(this, getLocationType(), startLatLng, endLatLng, startAddress, endAddress, timeText.getText().toString(), journeyTime);
        } else {
            openHomeLocationPicker(TripEndpoint.HOME.getValue());
        }
    }

    private void onSwapClicked(View v) {
        swapLocations();
    }

    private void openSettings(View v) {
        EditPreferencesActivity.start(this, 2);
    }

    /**
     * On the keyboard's search action, hides the keyboard, cancels the pending debounced run and
     * searches at once, so one press does not search again 3 s later. Other actions return false
     * so the default handling applies.
     */
    private boolean onSourceEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TransitUtils.hideKeyboard(this);
            searchHandler.removeCallbacks(searchRunnable);
            search(v.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * Destination counterpart of onSourceEditorAction, using its own debounce pair.
     */
    private boolean onDestEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TransitUtils.hideKeyboard(this);
            destHandler.removeCallbacks(destRunnable);
            search(v.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * A tapped recent is dispatched like any other choice, with the endpoint taken from
     * getLocationType.
     */
    private void onRecentClicked(AdapterView<?> parent, View v, int position, long id) {
        String address = recentList.get(position).addressLine;
        LatLng latLng = new LatLng(recentList.get(position).latitude, recentList.get(position).longitude);
        onLocationPicked(latLng, address, getLocationType());
    }

    /**
     * Handles the result of the home and work picker; a cancelled result or a missing intent is
     * ignored. In normal mode the location is saved and the buttons switch: a HOME type updates
     * the home buttons, and any other result, including a null location, updates the work buttons.
     * In picking mode a non-null location is dispatched as the chosen one.
     */
    private void onPickLocationResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            if (activityResult.getData() != null) {
                // The picker returns its choice as a HomeLocation under location_picked.
                HomeLocation location = (HomeLocation) activityResult.getData().getParcelableExtra("location_picked");
                if (!pickingLocation) {
                    homeLocations.saveLocation(location);
                    if (location != null && location.location_type == TripEndpoint.HOME.getValue()) {
                        setHomeButton.setVisibility(View.GONE);
                        homeMenuButton.setVisibility(View.VISIBLE);
                    } else {
                        setWorkButton.setVisibility(View.GONE);
                        workMenuButton.setVisibility(View.VISIBLE);
                    }
                } else if (location != null)
                    onLocationPicked(new LatLng(location.latitude, location.longitude), location.addressLine, getLocationType());
            }
        }
    }

    /**
     * The superclass calls this once location updates begin. Only normal mode uses the current
     * position, so picking mode never fills the source automatically.
     */
    @Override
    public void onLocationUpdatesStarted(boolean status) {
        super.onLocationUpdatesStarted(status);
        if (!pickingLocation)
            useCurrentLocation();
    }

    /**
     * Maps drawer menu ids to destinations. Ids 1, 5 and 6 repeat the bottom navigation branches
     * for bus stops, my routes and status, and unknown ids are ignored. Case 2 broadcasts the
     * action named by the nt_brcst_exit string.
     */
    @Override
    public void onMenuOptionSelected(View v, int menuId) {
        switch (menuId) {
            case 1:
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                Intent i1 = new Intent(this, !AppSettings.isNewAppLayout(this) ? MainActivityVersion3.class : MainActivityVersion4.class);
                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                overridePendingTransition(0, 0);
                break;
            case 5:
                TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                Intent i = new Intent(this, !AppSettings.isNewAppLayout(this) ? MainActivityVersion3.class : MainActivityVersion4.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppSettings.isNewAppLayout(this);
                i.putExtra("open_my_buses_as_default", true);
                startActivity(i);
                overridePendingTransition(0, 0);
                break;
            case 6:
                Intent intent = null;
                if (!dualPane) {
                    intent = new Intent(this, StatusUpdateActivity.class);
                } else {
                    TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
                    intent = new Intent(this, !AppSettings.isNewAppLayout(this) ? MainActivityVersion3.class : MainActivityVersion4.class);
                    AppSettings.isNewAppLayout(this);
                    intent.putExtra("st_up", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case 8:
                Intent i2 = new Intent(this, SantanderCyclesActivity.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i2);
                overridePendingTransition(0, 0);
                break;
            case 7:
                TrafficCamsLauncher.openTrafficCams(this);
                break;
            case 16:
                startActivity(new Intent(this, OffersActivity.class));
                overridePendingTransition(0, 0);
                break;
            case 2:
                Intent si = new Intent(getString(R.string.nt_brcst_exit));
                sendBroadcast(si);
                break;
            case 3:
                ManageSchedulersActivity.launch(this);
                break;
            case 19:
                showEmptyReportDialog();
                break;
            case 9:
                startActivity(new Intent(this, MoreActivityVersion2.class));
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Called by the recent adapter. The index is checked against recentList, so a position past
     * the end is ignored. The database row is deleted by id before the list entry is removed, and
     * the section hides once the list is empty.
     */
    @Override
    public void onRemove(int i, MyAddress myAddress) {
        if (i < recentList.size()) {
            recentStore.deleteById(recentList.get(i).id);
            recentList.remove(i);
            recentAdapter.notifyDataSetChanged();
        }
        if (recentList.size() == 0)
            recentLayout.setVisibility(View.GONE);
    }

    /**
     * readIntentFlags must follow setupViews because it writes to titleText. Code reached from
     * setupViews therefore still sees pickingLocation as false. Location tracking starts only
     * outside picking mode. With location services off, the title is overwritten only outside
     * picking mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_planner_v3);
        setCurrentScreenName(JourneyPlannerActivityV3.class.getSimpleName());
        // journeyTime is set before any view exists, so every later launch and result carries a
        // time.
        journeyTime = Calendar.getInstance();
        // Records this screen as the last one shown.
        TransitUtils.saveLastScreen(prefs, Constants.journeyPlannerTag);
        setupViews();
        readIntentFlags(getIntent());
        if (!pickingLocation)
            resumeLocationTracking();
        if (!pickingLocation && !TransitUtils.isLocationEnabled(this))
            titleText.setText(R.string.where_you_coming_from);
        // refreshRecent and setupBottomNavigation both use views that setupViews assigned.
        refreshRecent();
        setupBottomNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a journey saved or closed elsewhere shows up here.
        updateSavedJourney();
        showServiceBannerFor(serviceMessageContainer);
        // setSelectedItemId calls handleNavigationItem, whose journey planner branch does nothing,
        // so marking this tab relaunches nothing.
        if (bottomNavigation != null)
            bottomNavigation.setSelectedItemId(R.id.menuJourneyPlanner);
    }

    private void setupBottomNavigation() {
        bottomNavigation.setOnItemSelectedListener(this::handleNavigationItem);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
    }

    @Override
    protected void onDestroy() {
        // Cancels the position poll and both pending searches, so no queued runnable touches views
        // after destruction.
        locationPollHandler.removeCallbacksAndMessages(null);
        searchHandler.removeCallbacks(searchRunnable);
        destHandler.removeCallbacks(destRunnable);
        super.onDestroy();
    }

    // Looks up stops, lines and places matching the query and fills the result lists
    private static class SearchTask extends AsyncTaskRunner<Void> {

        /**
         * A weak reference, so a running search does not keep a destroyed activity alive. Each
         * access calls get() again, and a null result skips the work.
         */
        private final WeakReference<JourneyPlannerActivityV3> activityRef;
        private final String query;
        /**
         * Set by any exception in doInBackground. The found lists stay private to this task until
         * onPostExecute copies them into the activity.
         */
        private boolean hasError = false;
        private final ArrayList<LocationInfo> foundStops = new ArrayList<>();
        private final ArrayList<TubeLine> foundLines = new ArrayList<>();
        private final ArrayList<MyAddress> foundPlaces = new ArrayList<>();

        SearchTask(WeakReference<JourneyPlannerActivityV3> wr, String query) {
            activityRef = wr;
            this.query = query;
        }

        /**
         * The places list is cleared at once. The background step fills task-local lists, and
         * the other result lists keep their old entries until onPostExecute. The spinner replaces
         * the clear button on whichever field has focus.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() != null) {
                if (activityRef.get().sourceEdit.isFocused()) {
                    activityRef.get().sourceProgress.setVisibility(View.VISIBLE);
                    activityRef.get().clearSourceButton.setVisibility(View.GONE);
                } else if (activityRef.get().destEdit.isFocused()) {
                    activityRef.get().destProgress.setVisibility(View.VISIBLE);
                    activityRef.get().clearDestButton.setVisibility(View.GONE);
                }
                activityRef.get().places.clear();
                activityRef.get().placesAdapter.notifyDataSetChanged();
            }
        }

        /**
         * When the position is unknown, the stop search is not location-biased. After that search
         * myLocation is set to the London centre, so every later search in this activity counts as
         * location-biased. Any exception sets hasError, and onPostExecute then hides the result
         * sections and shows an error message.
         */
        @Override
        protected Void doInBackground() {
            try {
                if (activityRef.get() != null) {
                    TflApi api = new TflApi();
                    String url = activityRef.get().myLocation != null
                            ? BusApiUrls.searchStopsNear(query, activityRef.get().myLocation.latitude, activityRef.get().myLocation.longitude, "tfl", "tfl")
                            : BusApiUrls.searchStops(query, "tfl", "tfl");
                    NearestAPIRes busRes = api.getNearestLocations(activityRef.get(), url);
                    // A null response is replaced by an empty NearestAPIRes, so stops and lines
                    // are read the same way in both cases.
                    if (busRes == null)
                        busRes = new NearestAPIRes();
                    foundStops.addAll(busRes.arrLocationInfos);
                    foundLines.addAll(busRes.arrTubeLines);
                    if (activityRef.get().myLocation == null)
                        activityRef.get().myLocation = Constants.londonCenter;
                    // Places are searched around myLocation, which is non-null by this point,
                    // passing the query and two values from AppSettings.
                    String url2 = BusApiUrls.hereAutosuggest(activityRef.get().myLocation.latitude, activityRef.get().myLocation.longitude, query, AppSettings.getPlAlertId(activityRef.get()), AppSettings.getPlClientKey(activityRef.get()));
                    foundPlaces.addAll(TflApi.getAddresses(activityRef.get(), url2));
                }
            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (activityRef.get() == null)
                return;
            // Both spinners are hidden whichever one was shown, and each clear button comes back
            // only if its field has text.
            activityRef.get().sourceProgress.setVisibility(View.GONE);
            activityRef.get().clearSourceButton.setVisibility(TextUtils.isEmpty(activityRef.get().sourceEdit.getText().toString()) ? View.GONE : View.VISIBLE);
            activityRef.get().destProgress.setVisibility(View.GONE);
            activityRef.get().clearDestButton.setVisibility(TextUtils.isEmpty(activityRef.get().destEdit.getText().toString()) ? View.GONE : View.VISIBLE);
            // On failure, the previous result lists stay in memory but their sections are hidden.
            if (hasError) {
                activityRef.get().busStopsLayout.setVisibility(View.GONE);
                activityRef.get().stopsLayout.setVisibility(View.GONE);
                activityRef.get().placesLayout.setVisibility(View.GONE);
                Toast.makeText(activityRef.get(), R.string.connection_error_network, Toast.LENGTH_SHORT).show();
            } else {
                // Results gathered in the background are published here on the UI thread.
                activityRef.get().allBusStops.clear();
                activityRef.get().allTubeLines.clear();
                activityRef.get().places.clear();
                activityRef.get().allBusStops.addAll(foundStops);
                activityRef.get().allTubeLines.addAll(foundLines);
                activityRef.get().places.addAll(foundPlaces);
                activityRef.get().shownBusStops.clear();
                // The first page holds up to five stops: 7 stops show 5 with the load-more row
                // visible, 5 stops show 5 with it hidden, and 0 stops hide the whole section.
                int endItems = Math.min(activityRef.get().allBusStops.size(), 5);
                activityRef.get().loadBusStopsLayout.setVisibility(activityRef.get().allBusStops.size() <= 5 ? View.GONE : View.VISIBLE);
                activityRef.get().shownBusStops.addAll(activityRef.get().allBusStops.subList(0, endItems));
                activityRef.get().busStopsAdapter.notifyDataSetChanged();
                if (activityRef.get().allBusStops.size() == 0)
                    activityRef.get().busStopsLayout.setVisibility(View.GONE);
                else
                    activityRef.get().busStopsLayout.setVisibility(View.VISIBLE);
                activityRef.get().shownTubeLines.clear();
                // Lines use the same first page of five and the same load-more rule.
                int maxItems = Math.min(activityRef.get().allTubeLines.size(), 5);
                activityRef.get().loadStopsLayout.setVisibility(activityRef.get().allTubeLines.size() <= 5 ? View.GONE : View.VISIBLE);
                activityRef.get().shownTubeLines.addAll(activityRef.get().allTubeLines.subList(0, maxItems));
                activityRef.get().stopsAdapter.notifyDataSetChanged();
                if (activityRef.get().allTubeLines.size() == 0)
                    activityRef.get().stopsLayout.setVisibility(View.GONE);
                else
                    activityRef.get().stopsLayout.setVisibility(View.VISIBLE);
                // Places are shown in full, without paging.
                activityRef.get().placesAdapter.notifyDataSetChanged();
                if (activityRef.get().places.size() == 0)
                    activityRef.get().placesLayout.setVisibility(View.GONE);
                else
                    activityRef.get().placesLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
