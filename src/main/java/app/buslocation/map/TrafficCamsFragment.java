/*
 * Shows a list of traffic cameras for one tab of a host traffic-cam activity, chosen by the
 * integer "position" argument. Position 0 registers as the nearby tab and 1 as the favourites tab.
 * The host pushes data through setCams and clearCams and controls the loading shimmer and
 * location-off panel through the public methods. The lifecycle order matters: onAttach stores
 * context3, onCreate reads position, onCreateView binds views using context3, and onViewCreated
 * registers with the host. bindViews also sets up the map area from the orientation and the
 * "hide_map" preference.
 */
package app.buslocation.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;
import app.listeners.ItemClickListener2;
import androidx.preference.PreferenceManager;
import app.ui.TrafficCamAdapter;

import com.connection.BaseMapConnection;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.TrafficCamsListActivity;
import com.pelrera.dortenex.TrafficCamsListActivityV2;
import com.pelrera.dortenex.models.TrafficCam;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link TrafficCamsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrafficCamsFragment extends BaseFragment {
	/**
	 * Set in onAttach, before onCreateView. bindViews uses it for preferences and the recycler's
	 * layout manager.
	 */
	private   Context context3;
	private LinearLayout locationOffOptions;
	private ShimmerFrameLayout shimmerContainer;

	/**
	 * 0 is the nearby tab and 1 the favourites tab. It defaults to 0 when no argument is given.
	 */
	private int position = 0;
	private RecyclerView camsRecycler;
	private final ArrayList<TrafficCam> cams = new ArrayList<>();
	private TrafficCamAdapter adapter;
	private TextView favouriteHint;

	private void updateHintVisibility() {
		// For example, position 1 with no cams shows the favourites hint. An empty list on
		// position 0 keeps it hidden.
		if (position == 1 && cams.size() == 0) {
			favouriteHint.setVisibility(View.VISIBLE);
		} else {
			favouriteHint.setVisibility(View.GONE);
		}
	}

	private void registerWithActivity() {
		// A position other than 0 or 1 registers nothing.
		if (getActivity() instanceof TrafficCamsListActivity || getActivity() instanceof TrafficCamsListActivityV2) {
			switch (position) {
				case 0:
					if (getActivity() instanceof TrafficCamsListActivity)
						((TrafficCamsListActivity) getActivity()).registerNearbyFragment(this);
					else if (getActivity() instanceof TrafficCamsListActivityV2)
						((TrafficCamsListActivityV2) getActivity()).registerNearbyFragment(this);
					break;
				case 1:
					if (getActivity() instanceof TrafficCamsListActivity)
						((TrafficCamsListActivity) getActivity()).registerFavouritesFragment(this);
					else if (getActivity() instanceof TrafficCamsListActivityV2)
						((TrafficCamsListActivityV2) getActivity()).registerFavouritesFragment(this);
					break;
			}
		}
	}

	private void bindViews(View view) {
		shimmerContainer = view.findViewById(R.id.shimmer_view_container);
		locationOffOptions = view.findViewById(R.id.llLocationOffOptions);
		LinearLayout llSearchOption = view.findViewById(R.id.llSearchOption);
		llSearchOption.setOnClickListener(this::onSearchClick);
		LinearLayout llTapAndHold = view.findViewById(R.id.llTapAndHold);
		llTapAndHold.setOnClickListener(this::onTapAndHoldClick);
		LinearLayout llLocationSettings = view.findViewById(R.id.llLocationSettings);
		llLocationSettings.setOnClickListener(this::onLocationSettingsClick);
		LinearLayout llFavouriteStops = view.findViewById(R.id.llFavouriteStops);
		llFavouriteStops.setOnClickListener(this::onFavouriteStopsClick);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context3);
		favouriteHint = view.findViewById(R.id.txtHintFavourite);
		camsRecycler = view.findViewById(R.id.rvTrafficCams);
		setupRecycler();
		try {
			boolean mapDisabled = sharedPreferences.getBoolean("hide_map", false);
			// In portrait the map sits in the app bar. Dragging the bar itself is disabled, so it
			// moves only through list scrolling.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				AppBarLayout appBarLayout = view.findViewById(R.id.app_bar);
				CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
				AppBarLayout.Behavior appBarLayoutBehaviour = new AppBarLayout.Behavior();
				appBarLayoutBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
					@Override
					public boolean canDrag(@NonNull AppBarLayout baseBar) {
						return false;
					}
				});
				coordinatorParams.setBehavior(appBarLayoutBehaviour);
				if (!mapDisabled) {
					CoordinatorLayout coordinatorLayout = view.findViewById(R.id.clMain);
					// post defers the pre-scroll until after layout, so getHeight returns the
					// measured height rather than 0.
					appBarLayout.post(() -> scrollAppBar(appBarLayout, appBarLayoutBehaviour, coordinatorLayout));
				}
				// With the map hidden, the app bar is collapsed and its height set to 0, so it
				// takes no space.
				if (mapDisabled) {
					appBarLayout.setExpanded(false);
					CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
					layoutParams.height = 0;
					appBarLayout.setLayoutParams(layoutParams);
				}
			} else {
				// In landscape the map container is simply shown or hidden by the same preference.
				view.findViewById(R.id.flMap).setVisibility(mapDisabled ? View.GONE : View.VISIBLE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void onSearchClick(View view) {
		if (this.isAdded() && getActivity() instanceof TrafficCamsListActivity) {
			((TrafficCamsListActivity) getActivity()).openSearch();
		}
	}

	private void onTapAndHoldClick(View view) {
		if (this.isAdded() && getActivity() instanceof TrafficCamsListActivity) {
			((TrafficCamsListActivity) getActivity()).showTapAndHold();
		}
	}

	private void onLocationSettingsClick(View view) {
		// The cast requires the host activity to implement BaseMapConnection.
		if (getActivity() != null) {
			((BaseMapConnection) getActivity()).startLocationTracking(true);
		}
	}

	private void onFavouriteStopsClick(View view) {
		if (this.isAdded() && getActivity() instanceof TrafficCamsListActivity) {
			((TrafficCamsListActivity) getActivity()).selectTab(1);
		}
	}

	private static void scrollAppBar(AppBarLayout appBarLayout, AppBarLayout.Behavior appBarLayoutBehavior, CoordinatorLayout coordinatorLayout) {
		try {
			// Pre-scrolls by half the bar's height: for example, a 600 px bar is moved 300 px, so
			// it starts part-collapsed.
			appBarLayoutBehavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, appBarLayout.getHeight() / 2, new int[]{0, 0}, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onCamClick(View view) {
		// The adapter position of the tapped child indexes cams. Entries flagged isAd open
		// nothing.
		int pos = camsRecycler.getChildAdapterPosition(view);
		TrafficCam trafficCam = cams.get(pos);
		if (!trafficCam.isAd) {
			if (getActivity() instanceof TrafficCamsListActivity) {
				((TrafficCamsListActivity) getActivity()).openTrafficCam(trafficCam);
			} else if (getActivity() instanceof TrafficCamsListActivityV2) {
				((TrafficCamsListActivityV2) getActivity()).openTrafficCam(trafficCam);
			}
		}
	}

	public static TrafficCamsFragment newInstance(int position) {
		TrafficCamsFragment fragment = new TrafficCamsFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupRecycler() {
		// The adapter shares the cams list, so setCams and clearCams change it in place and then
		// notify.
		adapter = new TrafficCamAdapter(getActivity(), cams);
		ItemClickListener2 itemClickListener = this::onCamClick;
		camsRecycler.setLayoutManager(new LinearLayoutManager(context3));
		adapter.setListener(itemClickListener);
		camsRecycler.setAdapter(adapter);
		camsRecycler.setNestedScrollingEnabled(false);
	}

	/**
	 * Shows the location-off options when online and location is disabled or not permitted.
	 */
	public void updateLocationOptions() {
		int visibility;
		// Runs only for the nearby tab, while the fragment is added and after bindViews has set
		// locationOffOptions.
		if (position != 0 || !isAdded() || getActivity() == null || locationOffOptions == null)
			return;
		// && binds tighter than ||. The panel hides when offline, or when location is on and
		// neither permission check returns -1, the denied result. Example: online, location on and
		// fine location denied gives VISIBLE.
		if (!TransitUtils.isNetworkAvailable(context) || TransitUtils.isLocationEnabled(context) &&
				(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != -1 &&
						ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != -1)) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		locationOffOptions.setVisibility(visibility);
	}

	public void showShimmer() {
		if (shimmerContainer != null) {
			shimmerContainer.setVisibility(View.VISIBLE);
			shimmerContainer.startShimmer();
		}
	}

	public void hideShimmer() {
		if (shimmerContainer != null) {
			shimmerContainer.setVisibility(View.GONE);
			shimmerContainer.stopShimmer();
		}
	}

	@Override
	public void onAttach(@NotNull Context context) {
		super.onAttach(context);
		context3 = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A bundle without the key yields getInt's default of 0.
			position = getArguments().getInt("position");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout variant follows the app's layout setting. Both variants must contain the ids
		// that bindViews looks up.
		int l = AppSettings.isNewAppLayout(context) ? R.layout.fragment_traffic_cams_v2 : R.layout.fragment_traffic_cams;
		View view = inflater.inflate(l, container, false);
		bindViews(view);
		updateHintVisibility();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isAdded() && shimmerContainer != null) {
			shimmerContainer.stopShimmer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a container still visible gets startShimmer() again after onPause, so one hidden by
		// hideShimmer stays hidden.
		if (isAdded() && shimmerContainer != null && shimmerContainer.getVisibility() == View.VISIBLE) {
			shimmerContainer.startShimmer();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateLocationOptions();
		registerWithActivity();
	}

	/**
	 * The caller's entries are copied into this fragment's own list.
	 */
	public void setCams(ArrayList<TrafficCam> cams) {
		this.cams.clear();
		this.cams.addAll(cams);
		if (isAdded() && !getResources().getBoolean(R.bool.isLandscape))
			AppSettings.hasPremium(context);
		// Before onCreateView the adapter is null. The copied data still shows later, because
		// setupRecycler wraps this same list and onCreateView updates the hint.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			updateHintVisibility();
		}
	}

	public void setLocationOptionsVisibility(int visibility) {
		// visibility is a View visibility constant. The call is ignored before the views are bound
		// or when the fragment is detached.
		if (this.isAdded() && locationOffOptions != null)
			locationOffOptions.setVisibility(visibility);
	}

	public void clearCams() {
		cams.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		// Emptying the list starts the shimmer as a loading placeholder until hideLoading stops
		// it.
		showShimmer();
	}

	public void refreshLocationOptions() {
		updateLocationOptions();
	}

	public void hideLoading() {
		hideShimmer();
	}

	public void refreshAll() {
		refreshLocationOptions();
	}

}
