/*
 * Lets the user choose the two ends of a trip: from the current location fix, from the results of
 * a text search (bus stops, lines and places), from recent addresses, or from a saved home or work
 * location. Once both ends are set it opens the journey list screen. When the intent carries
 * is_start_location or is_home_location, it instead returns the single chosen point as its result
 * and finishes. The toolbar title doubles as state: getPickType reads it to decide which end the
 * next choice fills, and setStartLocation, setEndLocation, updateTitle and readIntentExtras
 * rewrite it. Typing is debounced on searchHandler before NearbyLoadTask runs; that task fills the
 * full result lists, whose first entries are copied into the lists the adapters show.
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
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.connection.BaseMapConnection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.pelrera.dortenex.fragment.FragmentDrawer;
import com.pelrera.dortenex.models.HomeLocation;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyAddress;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.receivers.NotificationActionsReceiver;

import app.ui.AddressAdapter;
import app.ui.TubeLineAdapter;
import app.ui.LocationListAdapter;

import app.db.HomeLocationTable;
import app.db.AddressTable;

import app.ui.dialog.DateTimePickerDialog;

import app.launchers.MainActivityLauncher;
import app.launchers.PickFromMapLauncher;
import app.launchers.SantanderCyclesLauncher;
import app.launchers.TrafficCamsLauncher;

import app.dortenex.AppSettings;
import app.dortenex.Constants;
import app.dortenex.JourneyType;
import app.dortenex.TransitUtils;
import app.dortenex.TripEndpoint;
import app.dortenex.AsyncTaskRunner;

import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import listeners.DrawerItemListener;
import listeners.RemoveListener;

public class JourneyPlannerActivityV2 extends BaseMapConnection implements DrawerItemListener, RemoveListener {
	/**
	 * Saved home and work points, looked up by TripEndpoint value; the code treats a null lookup
	 * as nothing saved, which decides whether the set button or the menu icon is shown.
	 */
	private final HomeLocationTable locationStore = new HomeLocationTable();
	private ImageView homeMenuImage;
	private ImageView workMenuImage;
	private CardView homeCard;
	private CardView workCard;
	private Button setHomeButton;
	private Button setWorkButton;
	/**
	 * Starts as NOW; the time menu and the date-time dialog change it, and openJourneyList passes
	 * it on with journeyTime.
	 */
	private JourneyType journeyType = JourneyType.NOW;
	private TextView timeText;
	private AddressAdapter recentAdapter;
	private LinearLayout recentLayout;
	private LinearLayout busStopsLayout;
	private LinearLayout stopsLayout;
	private LinearLayout placesLayout;
	private LocationListAdapter busStopsAdapter;
	private TubeLineAdapter stopsAdapter;
	private AddressAdapter placesAdapter;
	private TextView titleText;
	private EditText searchEdit;
	private ProgressBar searchProgress;
	private LinearLayout serviceMessageLayout;
	private RelativeLayout loadBusStopsLayout;
	private RelativeLayout loadStopsLayout;
	/**
	 * Changed in place by the date-time dialog as its wheels move, and replaced with a fresh
	 * Calendar whenever the choice falls back to NOW.
	 */
	private Calendar journeyTime;
	/**
	 * Filled by setCurrentLatLng from a location fix; NearbyLoadTask sets it to
	 * Constants.londonCenter when it is still null, so that point then biases later searches until
	 * a real fix replaces it.
	 */
	private LatLng currentLatLng;
	private final AddressTable recentStore = new AddressTable();
	private final ArrayList<MyAddress> recentAddresses = new ArrayList<>();
	/**
	 * Every bus stop from the last search; busStopsShown must stay a prefix of this list, because
	 * loadMoreBusStops uses its size as the next start index.
	 */
	private final ArrayList<LocationInfo> busStopInfos = new ArrayList<>();
	/**
	 * The part of busStopInfos that busStopsAdapter shows; it grows by five per tap on the
	 * load-more row.
	 */
	private final ArrayList<LocationInfo> busStopsShown = new ArrayList<>();
	/**
	 * Every line result from the last search; stopsShown is its shown prefix, paged the same way
	 * as the bus stops.
	 */
	private final ArrayList<TubeLine> stopLines = new ArrayList<>();
	private final ArrayList<TubeLine> stopsShown = new ArrayList<>();
	private final ArrayList<MyAddress> placesList = new ArrayList<>();
	private LinearLayout rootLayout;
	/**
	 * Set by readIntentExtras when this screen was opened to pick a single point; selectLocation
	 * then returns that point as the result instead of opening the journey list.
	 */
	private boolean pickingLocation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_planner_v2);
		setCurrentScreenName(JourneyPlannerActivityV2.class.getSimpleName());
		journeyTime = Calendar.getInstance();
		TransitUtils.saveLastScreen(prefs, Constants.journeyPlannerTag);
		// initViews must run first: readIntentExtras and the lines below write to titleText, and
		// refreshRecent needs recentLayout.
		initViews();
		// May replace the default title that initViews set, and sets pickingLocation, which the
		// next steps check.
		readIntentExtras(getIntent());
		if (!pickingLocation) {
			resumeLocationTracking();
		}
		// With location services off there is no automatic start, so the user is asked for one
		// first. In pick mode the title set from the intent extras is kept.
		if (!pickingLocation && !TransitUtils.isLocationEnabled(this)) {
			titleText.setText(R.string.where_you_coming_from);
		}
		// Loads the saved recent addresses; the section stays hidden when there are none.
		refreshRecent();
	}


	/**
	 * Runs from the swap icon and flips which end the next choice fills, clearing the end that was
	 * being picked. For example, with the title asking where the user is coming from (START),
	 * startLatLng is cleared and the title then asks for the destination, so the next choice sets
	 * END; a HOME title flips to WORK and back.
	 */
	private void updateTitle() {
		TripEndpoint pickType = getPickType();
		if (pickType == TripEndpoint.START) {
			startLatLng = null;
			startName = "";
			titleText.setText(R.string.where_you_going);
		} else if (pickType == TripEndpoint.END) {
			endLatLng = null;
			endName = "";
			titleText.setText(R.string.where_you_coming_from);
		} else if (pickType == TripEndpoint.HOME) {
			titleText.setText(R.string.set_work_location);
		} else {
			titleText.setText(R.string.set_home_location);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the prefs again on every resume, so a journey saved or cleared on another screen
		// is reflected here.
		showSavedJourney();
		showServiceBannerFor(serviceMessageLayout);
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback; without this the location poll, which
		// reposts itself while no fix exists, would keep running after the screen is gone.
		locationPollHandler.removeCallbacksAndMessages(null);
		// Drops a debounced search still waiting, so it cannot run against a destroyed screen.
		searchHandler.removeCallbacks(searchRunnable);
		super.onDestroy();
	}

	private void initViews() {
		Toolbar toolbar = findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		setupDrawer(toolbar);
		rootLayout = findViewById(R.id.llRoot);
		serviceMessageLayout = findViewById(R.id.llServiceMessageContainer);
		LinearLayout myLocationLayout = findViewById(R.id.llMyLocation);
		// Checked once, when the views are built; the row stays as it was if location services are
		// switched later.
		myLocationLayout.setVisibility(TransitUtils.isLocationEnabled(this) ? View.VISIBLE : View.GONE);
		myLocationLayout.setOnClickListener(this::onMyLocationClick);
		titleText = toolbar.findViewById(R.id.txtTitle);
		titleText.setText(R.string.where_you_going);
		ImageView swapImage = toolbar.findViewById(R.id.imgSwap);
		swapImage.setOnClickListener(this::onSwapClick);
		ImageView settingsImage = findViewById(R.id.imgSettings);
		settingsImage.setOnClickListener(this::openSettings);
		TextView pickText = findViewById(R.id.txtPickFromMap);
		pickText.setOnClickListener(this::onPickFromMap);
		searchProgress = findViewById(R.id.searchProgressBar);
		searchEdit = findViewById(R.id.editSearch);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change restarts the 3000 ms delay, so a burst of typing leads to one
				// search.
				scheduleSearch();
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}


			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		ImageView searchImage = findViewById(R.id.imgSearch);
		searchImage.setOnClickListener(this::onSearchClick);
		searchEdit.setOnEditorActionListener(this::onSearchAction);
		recentLayout = findViewById(R.id.llRecent);
		ListView recentList = findViewById(R.id.listRecent);
		recentList.setOnItemClickListener(this::onRecentClick);
		// The same list instance is shared with the adapter, so refreshRecent and onAddressRemoved
		// edit it in place and then notify.
		recentAdapter = new AddressAdapter(this, recentAddresses, this);
		recentAdapter.setShowRemove(true);
		recentList.setAdapter(recentAdapter);
		busStopsLayout = findViewById(R.id.llBusStops);
		loadBusStopsLayout = findViewById(R.id.rlLoadBusStops);
		loadBusStopsLayout.setOnClickListener(this::loadMoreBusStops);
		ListView busStopsList = findViewById(R.id.listBusStops);
		busStopsList.setOnItemClickListener(this::onBusStopClick);
		busStopsAdapter = new LocationListAdapter(this, busStopsShown, AppSettings.isNewAppLayout(this));
		busStopsList.setAdapter(busStopsAdapter);
		stopsLayout = findViewById(R.id.llStops);
		loadStopsLayout = findViewById(R.id.rlLoadStops);
		loadStopsLayout.setOnClickListener(this::loadMoreStops);
		ListView stopsList = findViewById(R.id.listStops);
		stopsList.setOnItemClickListener(this::onStopClick);
		stopsAdapter = new TubeLineAdapter(this, stopsShown);
		stopsList.setAdapter(stopsAdapter);
		placesLayout = findViewById(R.id.llPlaces);
		ListView placesListView = findViewById(R.id.listPlaces);
		placesListView.setOnItemClickListener(this::onPlaceClick);
		placesAdapter = new AddressAdapter(this, placesList, this);
		placesListView.setAdapter(placesAdapter);
		TextView homeText = findViewById(R.id.txtHomeLocation);
		homeText.setOnClickListener(this::onHomeClick);
		TextView workText = findViewById(R.id.txtWorkLocation);
		workText.setOnClickListener(this::onWorkClick);
		homeMenuImage = findViewById(R.id.imgMenuHome);
		homeMenuImage.setOnClickListener(this::showHomeMenu);
		setHomeButton = findViewById(R.id.btnSetHomeLocation);
		setHomeButton.setOnClickListener(this::onSetHomeClick);
		// The set button and the menu icon are kept mutually exclusive here, in removeHome and in
		// onPickerResult.
		boolean hasHome = locationStore.getLocation(TripEndpoint.HOME.getValue()) != null;
		setHomeButton.setVisibility(hasHome ? View.GONE : View.VISIBLE);
		homeMenuImage.setVisibility(hasHome ? View.VISIBLE : View.GONE);
		homeCard = findViewById(R.id.cvHome);
		workCard = findViewById(R.id.cvWork);
		workMenuImage = findViewById(R.id.imgMenuWork);
		workMenuImage.setOnClickListener(this::showWorkMenu);
		setWorkButton = findViewById(R.id.btnSetWorkLocation);
		setWorkButton.setOnClickListener(this::onSetWorkClick);
		boolean hasWork = locationStore.getLocation(TripEndpoint.WORK.getValue()) != null;
		setWorkButton.setVisibility(hasWork ? View.GONE : View.VISIBLE);
		workMenuImage.setVisibility(hasWork ? View.VISIBLE : View.GONE);
		timeText = findViewById(R.id.txtSetTime);
		LinearLayout setTimeLayout = findViewById(R.id.llSetTime);
		setTimeLayout.setOnClickListener(this::showTimeMenu);
	}

	/**
	 * The choice fills whichever end the title currently asks for; with no fix yet, a toast is
	 * shown and nothing is set.
	 */
	private void onMyLocationClick(View v) {
		if (currentLocation != null) {
			String locationName = getString(R.string.your_location);
			LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			selectLocation(currentLatLng, locationName, getPickType());
		} else {
			Toast.makeText(this, R.string.still_finding_location, Toast.LENGTH_SHORT).show();
		}
	}

	private void onStopClick(AdapterView<?> parent, View view, int position, long id) {
		TubeLine lineInfo = stopsShown.get(position);
		String stationName = lineInfo.name;
		LatLng latLng = new LatLng(lineInfo.lat, lineInfo.lng);
		// Stored in recents before selecting, with the coordinates written as strings.
		recentStore.saveAddressValues(stationName, String.valueOf(lineInfo.lat), String.valueOf(lineInfo.lng));
		selectLocation(latLng, stationName, getPickType());
	}

	/**
	 * Requires a network connection; without one, only a toast is shown.
	 */
	private void onPlaceClick(AdapterView<?> parent, View view, int position, long id) {
		if (!TransitUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.connection_error_network, Toast.LENGTH_SHORT).show();
			return;
		}
		MyAddress address = placesList.get(position);
		LatLng placeLatLng = new LatLng(address.latitude, address.longitude);
		selectLocation(placeLatLng, address.addressLine, getPickType());
		// Runs after selectLocation; in pick mode finish() has already been requested, but the
		// save still happens in this call.
		recentStore.saveAddress(address);
	}

	/**
	 * Outside pick mode, a saved home starts a journey straight from the current fix, always sent
	 * as NOW along with whatever journeyTime holds; with no home saved, the picker opens. The
	 * checks run in order, so with location services off or no fix yet only a toast appears, even
	 * when no home is saved. In pick mode, the saved home becomes the chosen point, and nothing
	 * happens when none is saved.
	 */
	private void onHomeClick(View view) {
		HomeLocation homeLocation = locationStore.getLocation(TripEndpoint.HOME.getValue());
		if (!pickingLocation) {
			if (!TransitUtils.isLocationEnabled(this)) {
				Toast.makeText(this, R.string.location_services_error, Toast.LENGTH_SHORT).show();
			} else if (currentLocation == null) {
				Toast.makeText(this, R.string.finding_location, Toast.LENGTH_SHORT).show();
			} else if (homeLocation != null) {
				LatLng fromLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				LatLng toLatLng = new LatLng(homeLocation.latitude, homeLocation.longitude);
				Intent intent = new Intent(this, JourneyPlannerListActivityVersion2.class);
				intent.putExtra("start", getString(R.string.your_location));
				intent.putExtra("end", homeLocation.addressLine);
				intent.putExtra("sLat", fromLatLng.latitude);
				intent.putExtra("sLng", fromLatLng.longitude);
				intent.putExtra("dLat", toLatLng.latitude);
				intent.putExtra("dLng", toLatLng.longitude);
				intent.putExtra("journeyType", JourneyType.NOW);
				intent.putExtra("time", journeyTime);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				openHomeWorkPicker(TripEndpoint.HOME.getValue());
			}
		} else if (homeLocation != null) {
			LatLng homeLatLng = new LatLng(homeLocation.latitude, homeLocation.longitude);
			selectLocation(homeLatLng, homeLocation.addressLine, getPickType());
		}
	}

	/**
	 * Same flow as onHomeClick, using the saved work point and its picker.
	 */
	private void onWorkClick(View view) {
		HomeLocation workLocation = locationStore.getLocation(TripEndpoint.WORK.getValue());
		if (!pickingLocation) {
			if (!TransitUtils.isLocationEnabled(this)) {
				Toast.makeText(this, R.string.location_services_error, Toast.LENGTH_SHORT).show();
			} else if (currentLocation == null) {
				Toast.makeText(this, R.string.finding_location, Toast.LENGTH_SHORT).show();
			} else if (workLocation != null) {
				LatLng fromLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				LatLng toLatLng = new LatLng(workLocation.latitude, workLocation.longitude);
				Intent intent = new Intent(this, JourneyPlannerListActivityVersion2.class);
				intent.putExtra("start", getString(R.string.your_location));
				intent.putExtra("end", workLocation.addressLine);
				intent.putExtra("sLat", fromLatLng.latitude);
				intent.putExtra("sLng", fromLatLng.longitude);
				intent.putExtra("dLat", toLatLng.latitude);
				intent.putExtra("dLng", toLatLng.longitude);
				intent.putExtra("journeyType", JourneyType.NOW);
				intent.putExtra("time", journeyTime);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				openHomeWorkPicker(TripEndpoint.WORK.getValue());
			}
		} else if (workLocation != null) {
			LatLng workLatLng = new LatLng(workLocation.latitude, workLocation.longitude);
			selectLocation(workLatLng, workLocation.addressLine, getPickType());
		}
	}

	/**
	 * Runs only if the undo was not tapped within 2000 ms; view is the menu icon, which is hidden
	 * while the set button comes back.
	 */
	private void removeHome(View view) {
		locationStore.deleteByName(TripEndpoint.HOME.getValue());
		view.setVisibility(View.GONE);
		setHomeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Returning true marks the click as handled; edit opens the picker preloaded with the stored
	 * home.
	 */
	private boolean onHomeMenuItem(View view, MenuItem item) {
		if (item.getItemId() == R.id.action_edit_location) {
			openHomeWorkPicker(TripEndpoint.HOME.getValue());
		} else if (item.getItemId() == R.id.action_remove_location) {
			// Removal is delayed so the snackbar's undo can cancel it
			Handler deleteHandler = new Handler(Looper.getMainLooper());
			// The runnable and its handler are created per removal, so the undo lambda cancels
			// exactly this pending deletion.
			Runnable deleteRunnable = () -> removeHome(view);
			Snackbar snackbar = Snackbar.make(rootLayout, R.string.home_location_removed, Snackbar.LENGTH_SHORT)
					.setAction(R.string.undo, v -> cancelRemoval(deleteHandler, deleteRunnable, v));
			TransitUtils.styleSnackbarAction(this, snackbar);
			snackbar.show();
			deleteHandler.postDelayed(deleteRunnable, 2000);
		}
		return true;
	}

	private void showHomeMenu(View button) {
		PopupMenu popupMenu = new PopupMenu(this, button);
		popupMenu.getMenuInflater().inflate(R.menu.menu_home_location, popupMenu.getMenu());
		popupMenu.setGravity(Gravity.CENTER);
		popupMenu.setOnMenuItemClickListener(item -> onHomeMenuItem(button, item));
		// Titles are rewritten as HTML in white when AppSettings.isNmEnabled is true and in black
		// otherwise; items 0 and 1 of menu_home_location must be the edit and remove entries, or
		// the labels would not match their ids.
		String textColor = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
		popupMenu.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.txt_edit_location) + "</font>"));
		popupMenu.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.txt_remove_location) + "</font>"));
		popupMenu.show();
	}

	private void removeWork(View view) {
		locationStore.deleteByName(TripEndpoint.WORK.getValue());
		view.setVisibility(View.GONE);
		setWorkButton.setVisibility(View.VISIBLE);
	}

	private boolean onWorkMenuItem(View view, MenuItem item) {
		if (item.getItemId() == R.id.action_edit_location) {
			openHomeWorkPicker(TripEndpoint.WORK.getValue());
		} else if (item.getItemId() == R.id.action_remove_location) {
			// Removal is delayed so the snackbar's undo can cancel it
			Handler deleteHandler = new Handler(Looper.getMainLooper());
			Runnable deleteRunnable = () -> removeWork(view);
			Snackbar snackbar = Snackbar.make(rootLayout, R.string.work_location_removed, Snackbar.LENGTH_SHORT)
					.setAction(R.string.undo, v -> cancelWorkRemoval(deleteHandler, deleteRunnable, v));
			TransitUtils.styleSnackbarAction(this, snackbar);
			snackbar.show();
			deleteHandler.postDelayed(deleteRunnable, 2000);
		}
		return true;
	}

	private void showWorkMenu(View button) {
		PopupMenu popupMenu = new PopupMenu(this, button);
		popupMenu.getMenuInflater().inflate(R.menu.menu_home_location, popupMenu.getMenu());
		popupMenu.setGravity(Gravity.CENTER);
		popupMenu.setOnMenuItemClickListener(item -> onWorkMenuItem(button, item));
		String textColor = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
		popupMenu.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.txt_edit_location) + "</font>"));
		popupMenu.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.txt_remove_location) + "</font>"));
		popupMenu.show();
	}

	/**
	 * Outside pick mode, hands both ends and the time to the map picker, defaulting the start to
	 * the current fix when no start is named. In pick mode this opens the home picker, whichever
	 * point is being picked.
	 */
	private void onPickFromMap(View view) {
		if (!pickingLocation) {
			// TextUtils.isEmpty also accepts null, which is what startName holds before any start
			// is chosen.
			if (TextUtils.isEmpty(startName) && currentLocation != null) {
				startName = "Your Location";
				startLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			}
			// This local shadows the field, so the time label is passed here and the Calendar
			// field as this.journeyTime.
			String journeyTime = timeText.getText().toString();
			PickFromMapLauncher.openPickFromMapWithAddresses(this, startLatLng, endLatLng, startName, endName, journeyTime, this.journeyTime);
		} else {
			openHomeWorkPicker(TripEndpoint.HOME.getValue());
		}
	}

	/**
	 * The keyboard's search action searches at once and cancels the pending debounced run, so the
	 * same text is not searched twice; returning false for other actions leaves them to default
	 * handling.
	 */
	private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			TransitUtils.hideKeyboard(this);
			searchHandler.removeCallbacks(searchRunnable);
			search(view.getText().toString());
			return true;
		}
		return false;
	}

	/**
	 * Does not search at once; it restarts the same 3000 ms delay as typing.
	 */
	private void onSearchClick(View view) {
		TransitUtils.hideKeyboard(this);
		scheduleSearch();
	}

	/**
	 * Recent entries are not saved again when picked, unlike stops and places.
	 */
	private void onRecentClick(AdapterView<?> parent, View view, int position, long id) {
		String address = recentAddresses.get(position).addressLine;
		selectLocation(new LatLng(recentAddresses.get(position).latitude, recentAddresses.get(position).longitude), address, getPickType());
	}

	/**
	 * Example: with 12 results and 5 shown, endIndex = min(10, 12) = 10, rows 5 to 9 are added and
	 * the row stays visible since 10 < 12; the next tap gives endIndex 12, adds rows 10 and 11 and
	 * hides the row. Any exception is printed and the lists are left as they were.
	 */
	private void loadMoreBusStops(View view) {
		try {
			int endIndex = Math.min(busStopsShown.size() + 5, busStopInfos.size());
			busStopsShown.addAll(busStopInfos.subList(busStopsShown.size(), endIndex));
			view.setVisibility(endIndex < busStopInfos.size() ? View.VISIBLE : View.GONE);
			busStopsAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onBusStopClick(AdapterView<?> parent, View view, int position, long id) {
		LocationInfo locationInfo = busStopsShown.get(position);
		String stationName = locationInfo.mLocation_name;
		// Coordinates arrive as text; a value that is null or not a number throws here, and
		// nothing in this method catches it.
		double lat = Double.parseDouble(locationInfo.mLatitude);
		double lng = Double.parseDouble(locationInfo.mLongitude);
		LatLng latLng = new LatLng(lat, lng);
		recentStore.saveAddressValues(stationName, String.valueOf(lat), String.valueOf(lng));
		selectLocation(latLng, stationName, getPickType());
	}

	/**
	 * Same paging as loadMoreBusStops, five lines per tap, with no exception handling.
	 */
	private void loadMoreStops(View view) {
		int endIndex = Math.min(stopsShown.size() + 5, stopLines.size());
		stopsShown.addAll(stopLines.subList(stopsShown.size(), endIndex));
		view.setVisibility(endIndex < stopLines.size() ? View.VISIBLE : View.GONE);
		stopsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLocationUpdatesStarted(boolean userStarted) {
		super.onLocationUpdatesStarted(userStarted);
		if (!pickingLocation) {
			useCurrentLocation();
		}
	}

	@Override
	public void onLocationPermissionDenied() {
		super.onLocationPermissionDenied();
	}

	/**
	 * Without a fix this polls every 1295 ms, and keeps reposting for as long as currentLocation
	 * stays null, until the screen is destroyed. When a fix arrives it only fills the start if
	 * none was chosen, and opens no list. With a fix already present it goes through
	 * selectLocation as START, which also moves the title on to the destination.
	 */
	private void useCurrentLocation() {
		if (currentLocation == null) {
			// Without Play services no poll is posted, so the start stays empty until the user
			// chooses one.
			if (!isPlayServicesAvailable()) {
				return;
			}
			// Poll until a location fix arrives, then use it as the start point
			locationPollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (currentLocation == null) {
						locationPollHandler.postDelayed(this, 1295);
					} else {
						setCurrentLatLng();
						// Keeps a start the user chose while the poll was waiting.
						if (startLatLng == null) {
							startLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
							startName = "Your Location";
						}
					}
				}
			}, 1295);
		} else {
			setCurrentLatLng();
			String locationName = "Your Location";
			selectLocation(currentLatLng, locationName, TripEndpoint.START);
		}
	}

	@Override
	public void onDrawerItemSelected(View view, int position) {
		switch (position) {
			case 1:
				TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
				MainActivityLauncher.openMainActivityWithFlag(this, true);
				overridePendingTransition(0, 0);
				break;
			case 2:
				// The action string comes from the nt_brcst_exit resource.
				sendBroadcast(new Intent(getString(R.string.nt_brcst_exit)));
				break;
			case 3:
				ManageSchedulersActivity.launch(this);
				break;
			case 5:
				TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
				MainActivityLauncher.openMainActivityClearTop(this, true, true);
				break;
			case 6:
				// dualPane comes from the base class and decides between a separate status screen
				// and the main screen opened with startup set.
				if (!dualPane) {
					Intent intent = new Intent(this, StatusUpdateActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
					MainActivityLauncher.openMainActivityWithStartup(this, true, true);
				}
				break;
			case 7:
				TrafficCamsLauncher.openTrafficCams(this);
				break;
			case 8:
				SantanderCyclesLauncher.openSantanderCycles(this);
				break;
			case 9:
				startActivity(new Intent(this, MoreActivityVersion2.class));
				overridePendingTransition(0, 0);
				break;
			case 16:
				startActivity(new Intent(this, OffersActivity.class));
				overridePendingTransition(0, 0);
				break;
			case 19:
				showEmptyReportDialog();
				break;
			default:
				break;
		}
	}

	private void openSettings(View settingsImage) {
		EditPreferencesActivity.start(this, 2);
	}

	@Override
	public void onAddressRemoved(int position, MyAddress addressToDelete) {
		if (position < recentAddresses.size()) {
			recentStore.deleteById(recentAddresses.get(position).id);
			recentAddresses.remove(position);
			recentAdapter.notifyDataSetChanged();
		}
		// Hiding the section covers the removal of the last recent address.
		if (recentAddresses.size() == 0) {
			recentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Precondition: currentLocation is non-null, which every caller checks first; the recent list
	 * is redrawn with the new position.
	 */
	private void setCurrentLatLng() {
		currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		recentAdapter.setUserLocation(currentLatLng);
		recentAdapter.notifyDataSetChanged();
	}

	/**
	 * Reached through locationPickerLauncher; a cancelled picker or one with no data changes
	 * nothing.
	 */
	private void onPickerResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK && result.getData() != null) {
			HomeLocation homeLocation = result.getData().getParcelableExtra("location_picked");
			if (!pickingLocation) {
				// Outside pick mode the picked point is stored, and its location_type decides
				// which card's controls change; anything not marked HOME, a null result included,
				// updates the work controls.
				locationStore.saveLocation(homeLocation);
				if (homeLocation != null && homeLocation.location_type == TripEndpoint.HOME.getValue()) {
					setHomeButton.setVisibility(View.GONE);
					homeMenuImage.setVisibility(View.VISIBLE);
				} else {
					setWorkButton.setVisibility(View.GONE);
					workMenuImage.setVisibility(View.VISIBLE);
				}
			} else if (homeLocation != null) {
				selectLocation(new LatLng(homeLocation.latitude, homeLocation.longitude), homeLocation.addressLine, getPickType());
			}
		}
	}

	/**
	 * Items 0 to 2 of menu_journey_time get the now, arrival and departure labels in that order,
	 * coloured the same way as the home menu.
	 */
	private void showTimeMenu(View button) {
		PopupMenu popupMenu = new PopupMenu(this, button);
		popupMenu.getMenuInflater().inflate(R.menu.menu_journey_time, popupMenu.getMenu());
		popupMenu.setGravity(Gravity.CENTER);
		popupMenu.setOnMenuItemClickListener(this::onJourneyTimeMenu);
		String textColor = AppSettings.isNmEnabled(this) ? "#FFFFFF" : "#000000";
		popupMenu.getMenu().getItem(0).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.now) + "</font>"));
		popupMenu.getMenu().getItem(1).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.set_arrival_time) + "</font>"));
		popupMenu.getMenu().getItem(2).setTitle(TransitUtils.fromHtml("<font color='" + textColor + "'>" + getString(R.string.set_departure_time) + "</font>"));
		popupMenu.show();
	}

	/**
	 * NOW resets the time to the current instant at once; arrival and departure wait for the
	 * dialog.
	 */
	private boolean onJourneyTimeMenu(MenuItem item) {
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

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showDateTimePicker(JourneyType type) {
		DateTimePickerDialog dateTimePickerDialog = DateTimePickerDialog.newInstance(journeyTime);
		dateTimePickerDialog.setListener(new DateTimePickerDialog.DateTimePickerListener() {
			@Override
			public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
				journeyTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				journeyTime.set(Calendar.MINUTE, minute);
			}

			@Override
			public void onPositiveClick(DialogInterface dialog, int which) {
				Calendar present = Calendar.getInstance();
				// Example: at 14:30, a pick of 14:10 on the same day is in the past, so the choice
				// falls back to NOW with a toast; a pick of 15:00 is kept.
				if (present.after(journeyTime)) {
					journeyType = JourneyType.NOW;
					timeText.setText(R.string.now);
					journeyTime = Calendar.getInstance();
					Toast.makeText(JourneyPlannerActivityV2.this, R.string.val_past_time, Toast.LENGTH_LONG).show();
				} else {
					journeyType = type;
					// Pattern MMM dd, HH:mm gives an abbreviated month, the day and a 24-hour
					// time; a 15:00 arrival reads Arrive : followed by the month, the day and
					// 15:00.
					String datePart = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(new Date(journeyTime.getTimeInMillis()));
					String textPart = type == JourneyType.ARRIVAL ? "Arrive : " : "Depart : ";
					timeText.setText(textPart + datePart);
				}
			}

			@Override
			public void onNegativeClick(DialogInterface dialog, int which) {
				journeyType = JourneyType.NOW;
				timeText.setText(R.string.now);
				journeyTime = Calendar.getInstance();
			}

			@Override
			public void onDayChanged(NumberPicker view, int oldVal, int newVal, ArrayList<Calendar> days) {
				// The picker's value is used as an index into days, so its values must run from 0
				// up to days.size() - 1.
				Calendar selected = days.get(view.getValue());
				journeyTime.set(Calendar.DAY_OF_MONTH, selected.get(Calendar.DAY_OF_MONTH));
				journeyTime.set(Calendar.MONTH, selected.get(Calendar.MONTH));
				journeyTime.set(Calendar.YEAR, selected.get(Calendar.YEAR));
			}
		});
		dateTimePickerDialog.show(getSupportFragmentManager(), "datetimepickerdialog");
	}

	private void showSavedJourney() {
		String journeyJson = prefs.getString("journey_data", "");
		CardView journeyCard = findViewById(R.id.cvSavedJourney);
		TextView destinationText = findViewById(R.id.txtSavedJourney);
		ImageView deleteImage = findViewById(R.id.imgDelete);
		// An empty or missing journey_data pref hides the card; otherwise the card names the
		// stored journey's end, and its listeners are attached again on each resume.
		if (!TextUtils.isEmpty(journeyJson)) {
			journeyCard.setVisibility(View.VISIBLE);
			destinationText.setText(String.format(Locale.UK, "Continue to %s", TransitUtils.loadJourneyData(prefs).end));
			journeyCard.setOnClickListener(this::openSavedJourney);
			deleteImage.setOnClickListener(v -> dismissSavedJourney(journeyCard, v));
		} else {
			journeyCard.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the card is hidden here; on the next onResume its visibility is worked out from
	 * journey_data again.
	 */
	private void dismissSavedJourney(CardView journeyCard, View deleteView) {
		NotificationActionsReceiver.closeJourneyNotification(this);
		journeyCard.setVisibility(View.GONE);
	}

	private void openSavedJourney(View journeyCard) {
		// The same isNewAppLayout flag also picks the bus stop adapter's layout in initViews.
		Intent intent = new Intent(this, AppSettings.isNewAppLayout(this) ? JourneyPlannerDetailVersion4.class : JourneyPlannerDetailVersion3.class);
		startActivity(intent);
	}

	private void openHomeWorkPicker(int locationType) {
		HomeLocation location = locationStore.getLocation(locationType);
		// A blank HomeLocation stands in when nothing is stored, so the picker always receives a
		// saved_location extra.
		if (location == null) {
			location = new HomeLocation();
		}
		Intent intent = new Intent(this, PickHomeWorkLocationActivity.class);
		intent.putExtra("location_type", locationType);
		intent.putExtra("saved_location", location);
		// The answer comes back through locationPickerLauncher to onPickerResult.
		locationPickerLauncher.launch(intent);
		overridePendingTransition(0, 0);
	}

	// The toolbar title tells which end of the trip is being picked
	private TripEndpoint getPickType() {
		String titleName = titleText.getText().toString();
		if (titleName.equalsIgnoreCase(getString(R.string.where_you_coming_from))) {
			return TripEndpoint.START;
		} else if (titleName.equalsIgnoreCase(getString(R.string.where_you_going))) {
			return TripEndpoint.END;
		} else if (titleName.equalsIgnoreCase(getString(R.string.set_home_location))) {
			return TripEndpoint.HOME;
		} else {
			return TripEndpoint.WORK;
		}
	}

	private void setEndLocation(LatLng latLng, String locationName) {
		endLatLng = latLng;
		endName = locationName;
		// With no start yet, the title moves on to ask for it; openJourneyList then returns
		// without doing anything until both ends exist.
		if (startLatLng == null) {
			titleText.setText(R.string.where_you_coming_from);
		}
		openJourneyList();
	}

	/**
	 * The title always moves to the destination, even if one is already set; then the list opens
	 * when both ends are known.
	 */
	private void setStartLocation(LatLng latLng, String locationName) {
		startLatLng = latLng;
		startName = locationName;
		titleText.setText(R.string.where_you_going);
		openJourneyList();
	}

	/**
	 * Both ends stay set after the list opens, so on returning a single new choice opens the list
	 * again with the other end unchanged.
	 */
	private void openJourneyList() {
		if (startLatLng == null || endLatLng == null) {
			return;
		}
		Intent intent = new Intent(this, JourneyPlannerListActivityVersion2.class);
		intent.putExtra("start", startName);
		intent.putExtra("end", endName);
		intent.putExtra("sLat", startLatLng.latitude);
		intent.putExtra("sLng", startLatLng.longitude);
		intent.putExtra("dLat", endLatLng.latitude);
		intent.putExtra("dLng", endLatLng.longitude);
		intent.putExtra("journeyType", journeyType);
		intent.putExtra("time", journeyTime);
		startActivity(intent);
		// The end is added to recents unless its name matches either device-location label, so the
		// current position is not saved as an address.
		if (!endName.equalsIgnoreCase(getString(R.string.your_location)) && !endName.equalsIgnoreCase(getString(R.string.my_location))) {
			recentStore.saveAddressValues(endName, String.valueOf(endLatLng.latitude), String.valueOf(endLatLng.longitude));
		}
		overridePendingTransition(0, 0);
	}

	private void onSwapClick(View view) {
		updateTitle();
	}

	private void onSetHomeClick(View view) {
		openHomeWorkPicker(TripEndpoint.HOME.getValue());
	}

	private void onSetWorkClick(View view) {
		openHomeWorkPicker(TripEndpoint.WORK.getValue());
	}

	private void refreshRecent() {
		recentAddresses.clear();
		recentAddresses.addAll(recentStore.getAllAddresses());
		recentLayout.setVisibility(recentAddresses.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Outside pick mode START fills the start, while END, HOME and WORK all fill the end. In pick
	 * mode, START and END return a LatLng with is_start holding the type value, and HOME and WORK
	 * return separate latitude and longitude doubles under location_ keys; both carry the time and
	 * its label and then finish.
	 */
	private void selectLocation(LatLng latLng, String locationName, TripEndpoint type) {
		if (!pickingLocation) {
			if (type == TripEndpoint.START) {
				setStartLocation(latLng, locationName);
			} else {
				setEndLocation(latLng, locationName);
			}
			return;
		}
		if (type == TripEndpoint.START || type == TripEndpoint.END) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("is_start", type.getValue());
			resultIntent.putExtra("location", latLng);
			resultIntent.putExtra("address", locationName);
			resultIntent.putExtra("s_date", journeyTime);
			resultIntent.putExtra("adtime", timeText.getText().toString());
			setResult(RESULT_OK, resultIntent);
			finish();
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra("location_type", type.getValue());
		resultIntent.putExtra("location_lat", latLng.latitude);
		resultIntent.putExtra("location_lng", latLng.longitude);
		resultIntent.putExtra("location_address", locationName);
		resultIntent.putExtra("s_date", journeyTime);
		resultIntent.putExtra("adtime", timeText.getText().toString());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * is_start_location wins when both extras are present; a missing home-location value counts as
	 * HOME.
	 */
	private void readIntentExtras(Intent intent) {
		if (intent.hasExtra("is_start_location")) {
			final boolean isStartLocation = intent.getBooleanExtra("is_start_location", false);
			titleText.setText(isStartLocation ? R.string.where_you_coming_from : R.string.where_you_going);
			pickingLocation = true;
		} else if (intent.hasExtra("is_home_location")) {
			int locationType = intent.getIntExtra("is_home_location", TripEndpoint.HOME.getValue());
			titleText.setText(locationType == TripEndpoint.HOME.getValue() ? R.string.set_home_location : R.string.set_work_location);
			pickingLocation = true;
		}
	}

	private void setupDrawer(Toolbar toolbar) {
		FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
		// When the layout has no drawer fragment, the screen works without a drawer and drawer
		// callbacks never arrive.
		if (drawerFragment != null) {
			DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
			drawerFragment.setUp(R.id.fragment_navigation_drawer, drawerLayout, toolbar);
			drawerFragment.setDrawerListener(this);
		}
	}

	private void showSuggestions() {
		homeCard.setVisibility(View.VISIBLE);
		workCard.setVisibility(View.VISIBLE);
	}

	private void hideSuggestions() {
		homeCard.setVisibility(View.GONE);
		workCard.setVisibility(View.GONE);
	}

	/**
	 * Example: typing bak and then bake within 3 s removes the first pending run, so only one
	 * search runs, for bake, 3 s after the last change.
	 */
	private void scheduleSearch() {
		searchHandler.removeCallbacks(searchRunnable);
		searchHandler.postDelayed(searchRunnable, 3000);
	}

	/**
	 * Only queries of 3 or more characters search. An empty box clears the results and restores
	 * recents and the home and work cards when any recents exist; with 1 or 2 characters nothing
	 * changes and earlier results stay on screen.
	 */
	private void search(String query) {
		if (query.length() > 2) {
			recentLayout.setVisibility(View.GONE);
			hideSuggestions();
			NearbyLoadTask task = new NearbyLoadTask(new WeakReference<>(this), query);
			task.execute();
		} else if (query.length() == 0) {
			busStopsLayout.setVisibility(View.GONE);
			stopsLayout.setVisibility(View.GONE);
			placesLayout.setVisibility(View.GONE);
			if (recentAddresses.size() > 0) {
				recentLayout.setVisibility(View.VISIBLE);
				showSuggestions();
			}
		}
	}

	/**
	 * Both handlers post to the main looper, so every run touches views on the UI thread.
	 */
	private final Handler searchHandler = new Handler(Looper.getMainLooper());
	private final Handler locationPollHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reads the box when the delay expires, so the query is the text at that moment, not at the
	 * keystroke.
	 */
	private final Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			search(searchEdit.getText().toString());
		}
	};
	/**
	 * The chosen ends; each stays null until picked, and openJourneyList needs both.
	 */
	private LatLng startLatLng;
	private LatLng endLatLng;
	private String startName;
	private String endName;

	/**
	 * Holds the screen only through a WeakReference, and each step checks it, so a task outliving
	 * the screen does no UI work. Results are collected in the task's own lists and copied into
	 * the screen's lists only in onPostExecute.
	 */
	private static class NearbyLoadTask extends AsyncTaskRunner<Void> {
		private boolean hasResults;
		private String apiUrl;
		private long startedAt;
		/**
		 * Set by any exception during the lookups; one failure discards the stops, lines and
		 * places together.
		 */
		private boolean failed = false;
		private final ArrayList<LocationInfo> foundStops = new ArrayList<>();
		private final ArrayList<TubeLine> foundLines = new ArrayList<>();
		private final ArrayList<MyAddress> foundPlaces = new ArrayList<>();
		private final WeakReference<JourneyPlannerActivityV2> activityRef;
		private final String query;

		NearbyLoadTask(WeakReference<JourneyPlannerActivityV2> weakReference, String query) {
			activityRef = weakReference;
			this.query = query;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (activityRef.get() != null) {
				activityRef.get().searchProgress.setVisibility(View.VISIBLE);
				activityRef.get().placesList.clear();
				activityRef.get().placesAdapter.notifyDataSetChanged();
			}
		}


		@Override
		protected Void doInBackground() {
			try {
				if (activityRef.get() != null) {
					final TflApi busApiService = new TflApi();
					if (activityRef.get().currentLatLng != null) {
						apiUrl = BusApiUrls.searchStopsNear(query, activityRef.get().currentLatLng.latitude, activityRef.get().currentLatLng.longitude,
								"tfl", "tfl");
					} else {
						apiUrl = BusApiUrls.searchStops(query, "tfl", "tfl");
					}
					startedAt = System.currentTimeMillis();
					NearestAPIRes response = busApiService.getNearestLocations(activityRef.get(), apiUrl);
					// A null response is swapped for an empty one so the copying below still runs.
					if (response == null) {
						response = new NearestAPIRes();
					}
					hasResults = response.arrLocationInfos.size() > 0;
					foundStops.addAll(response.arrLocationInfos);
					foundLines.addAll(response.arrTubeLines);
					// The place suggestions need coordinates, so a missing position is filled with
					// Constants.londonCenter, which also changes the screen's own field for later
					// searches.
					if (activityRef.get().currentLatLng == null) {
						activityRef.get().currentLatLng = Constants.londonCenter;
					}
					foundPlaces.addAll(TflApi.getAddresses(activityRef.get(),
							BusApiUrls.hereAutosuggest(activityRef.get().currentLatLng.latitude, activityRef.get().currentLatLng.longitude, query, AppSettings.getPlAlertId(activityRef.get()), AppSettings.getPlClientKey(activityRef.get()))));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				failed = true;
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activityRef.get() == null) {
				return;
			}
			activityRef.get().searchProgress.setVisibility(View.GONE);
			// Results gathered in the background are published here on the UI thread; a failed
			// search shows no results.
			activityRef.get().busStopInfos.clear();
			activityRef.get().stopLines.clear();
			activityRef.get().placesList.clear();
			if (!failed) {
				activityRef.get().busStopInfos.addAll(foundStops);
				activityRef.get().stopLines.addAll(foundLines);
				activityRef.get().placesList.addAll(foundPlaces);
			}
			activityRef.get().busStopsShown.clear();
			int stopsToShow = Math.min(activityRef.get().busStopInfos.size(), 5);
			activityRef.get().loadBusStopsLayout.setVisibility(activityRef.get().busStopInfos.size() > 5 ? View.VISIBLE : View.GONE);
			activityRef.get().busStopsShown.addAll(activityRef.get().busStopInfos.subList(0, stopsToShow));
			activityRef.get().busStopsAdapter.notifyDataSetChanged();
			if (activityRef.get().busStopInfos.size() == 0) {
				activityRef.get().busStopsLayout.setVisibility(View.GONE);
			} else {
				activityRef.get().busStopsLayout.setVisibility(View.VISIBLE);
			}
			activityRef.get().stopsShown.clear();
			int tubeStopsToShow = Math.min(activityRef.get().stopLines.size(), 5);
			activityRef.get().loadStopsLayout.setVisibility(activityRef.get().stopLines.size() > 5 ? View.VISIBLE : View.GONE);
			activityRef.get().stopsShown.addAll(activityRef.get().stopLines.subList(0, tubeStopsToShow));
			activityRef.get().stopsAdapter.notifyDataSetChanged();
			if (activityRef.get().stopLines.size() == 0) {
				activityRef.get().stopsLayout.setVisibility(View.GONE);
			} else {
				activityRef.get().stopsLayout.setVisibility(View.VISIBLE);
			}
			activityRef.get().placesAdapter.notifyDataSetChanged();
			if (activityRef.get().placesList.size() == 0) {
				activityRef.get().placesLayout.setVisibility(View.GONE);
			} else {
				activityRef.get().placesLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Removing the pending runnable before its 2000 ms delay leaves the stored work point and both
	 * controls as they are; after the delay has passed there is nothing left to remove.
	 */
	private static void cancelWorkRemoval(Handler deleteHandler, Runnable deleteRunnable, View button){
		deleteHandler.removeCallbacks(deleteRunnable);
	}
	/**
	 * Same as cancelWorkRemoval, for the home removal.
	 */
	private static void cancelRemoval(Handler deleteHandler, Runnable deleteRunnable, View button){
		deleteHandler.removeCallbacks(deleteRunnable);
	}
	/**
	 * Registered as a field initializer so registration happens before the activity starts, as the
	 * Activity Result API requires.
	 */
	ActivityResultLauncher<Intent> locationPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		onPickerResult(result);
	});
}
