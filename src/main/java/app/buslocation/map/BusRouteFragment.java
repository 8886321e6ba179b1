/*
 * Shows the stops of one bus route in a list and passes them to the host activity's map.
 * onViewCreated reads the newInstance arguments, binds the views, switches the host into stops map
 * mode, and then loads routes. A background RouteLoadTask fetches the routes unless the routes
 * list already holds some. showFirstRoute copies the first route's stops into the shared stops
 * list that the adapter shows. The host can later call showRoute and setRouteName with another run
 * index. Host callbacks only fire when the activity is a MainActivityVersion4.
 */
package app.buslocation.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.LocationListAdapter;

import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusRoutes;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.views.ExpandListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link BusRouteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BusRouteFragment extends BaseFragment {
	private String routeName;
	private String routeId;
	private String direction;
	private String source;

	private LocationListAdapter routeStopAdapter;

	private ProgressBar progressBar;
	private TextView routeNameView;
	private LinearLayout changeRouteButton;
	private final ArrayList<LocationInfo> stops = new ArrayList<>();
	private final ArrayList<BusRoutes> routes = new ArrayList<>();

	/**
	 * The bundle keys "rnm", "rid", "a" and "src" must match the keys that readArguments reads
	 * back.
	 */
	public static BusRouteFragment newInstance(String routeName, String rid, String a, String src) {
		BusRouteFragment fragment = new BusRouteFragment();
		Bundle args = new Bundle();
		args.putString("rnm", routeName);
		args.putString("rid", rid);
		args.putString("a", a);
		args.putString("src", src);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Without arguments the fields stay null. A null source then fails inside the load task, which
	 * reports a load error.
	 */
	private void readArguments(@Nullable Bundle arguments) {
		if (arguments == null) return;
		routeName = arguments.getString("rnm");
		routeId = arguments.getString("rid");
		direction = arguments.getString("a");
		source = arguments.getString("src");
	}

	private void loadRoutes() {
		// routes is a field, so it outlives a recreated view while the fragment instance lives. A
		// rebuilt view then reuses the loaded routes without a second request.
		if (routes.size() == 0) {
			// The weak reference lets the task finish without holding the fragment in memory. Each
			// task callback checks it for null before touching views.
			new RouteLoadTask(new WeakReference<>(this), routeId, direction, source).executeInParallel();
		} else {
			showFirstRoute();
		}

	}

	private void bindViews(View view) {
		progressBar = view.findViewById(R.id.progressBar);
		routeNameView = view.findViewById(R.id.txtRoute);
		this.changeRouteButton = view.findViewById(R.id.llChangeRoute);
		changeRouteButton.setOnClickListener(this::onChangeRouteClick);
		ListView lvBusRoute = view.findViewById(R.id.lv_bus_route);
		// The adapter wraps this same stops list. showRoute refills that list in place and
		// notifies the adapter rather than handing it a new list.
		routeStopAdapter = new LocationListAdapter(getActivity(), stops, AppSettings.isNewAppLayout(context));
		lvBusRoute.setAdapter(routeStopAdapter);
		lvBusRoute.setOnItemClickListener(this::onStopClick);
	}

	private void onChangeRouteClick(View view) {
		if (getActivity() instanceof MainActivityVersion4) {
			((MainActivityVersion4) getActivity()).toggleRouteOptions();
		}
	}

	private void onStopClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes stops directly, because stops is the adapter's own backing list.
		LocationInfo stop = stops.get(position);
		onStopSelected(stop);
	}

	private void showRouteSelector() {
		if (getActivity() instanceof MainActivityVersion4) {
			((MainActivityVersion4) getActivity()).showStopsMapMode();
		}
	}

	private void showStopsOnMap(ArrayList<LocationInfo> stops) {
		if (getActivity() instanceof MainActivityVersion4) {
			((MainActivityVersion4) getActivity()).setFavouriteStops(stops);
		}
	}

	private void notifyRoutesLoaded() {
		if (getActivity() instanceof MainActivityVersion4) {
			((MainActivityVersion4) getActivity()).showRouteOptions(this, routes);
		}
	}

	private void onStopSelected(LocationInfo stop) {
		// A stop is passed to the host only when the network is available; otherwise only a toast
		// appears.
		if (TransitUtils.isNetworkAvailable(context)) {
			if (getActivity() instanceof MainActivityVersion4) {
				((MainActivityVersion4) getActivity()).onLocationInfo(false, false, -1, stop);
			}
		} else {
			Toast.makeText(context, getString(R.string.connection_error_network), Toast.LENGTH_SHORT).show();
		}
	}

	private void showFirstRoute() {
		notifyRoutesLoaded();
		// This needs a non-empty routes list. Both callers guarantee it: loadRoutes takes this
		// path only when routes has entries, and onPostExecute only after checking the size is
		// above zero.
		routeNameView.setText(routes.get(0).run.getName());
		// With two routes the change-route button shows; with one it is hidden, since there is
		// nothing to switch to.
		changeRouteButton.setVisibility(routes.size() > 1 ? View.VISIBLE : View.GONE);
		showRoute(routes, 0);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		readArguments(getArguments());
		bindViews(view);
		// bindViews must run before loadRoutes, because showFirstRoute writes to routeNameView and
		// the adapter.
		showRouteSelector();
		loadRoutes();
	}

	public void showRoute(@NonNull ArrayList<BusRoutes> routes, int run) {
		// An index past the end is ignored. For example, run 2 with two routes changes nothing.
		if (run < routes.size()) {
			stops.clear();
			stops.addAll(routes.get(run).arRoute);
			routeStopAdapter.notifyDataSetChanged();
			showStopsOnMap(stops);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflates with an inflater built from the fragment's context field rather than the
		// inflater passed in.
		LayoutInflater customInflater = LayoutInflater.from(context);
		return customInflater.inflate(R.layout.fragment_bus_route, container, false);
	}

	public void setRouteName(int run) {
		routeNameView.setText(routes.get(run).run.getName());
	}

	private static class RouteLoadTask extends AsyncTaskRunner<ArrayList<BusRoutes>> {

		private final WeakReference<BusRouteFragment> fragmentRef;
		private final String routeId;
		private final String direction;
		private final String source;

		RouteLoadTask(WeakReference<BusRouteFragment> fragmentRef, String routeId, String direction, String source) {
			this.fragmentRef = fragmentRef;
			this.routeId = routeId;
			this.direction = direction;
			this.source = source;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fragmentRef.get() != null) {
				fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ArrayList<BusRoutes> doInBackground() {
			try {
				TflApi tflApi = new TflApi();
				// "nb", matched case-insensitively, selects the routeNb URL with the alternate
				// flag off. Any other source uses routeData with the flag on.
				boolean useAltUrl = true;
				String url;
				if (source.equalsIgnoreCase("nb")) {
					url = BusApiUrls.routeNb(routeId, direction, source);
					useAltUrl = false;
				} else {
					url = BusApiUrls.routeData(routeId, direction, source);
				}

				return tflApi.getBusRoutes(url, useAltUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<BusRoutes> busRouteResult) {
			super.onPostExecute(busRouteResult);
			if (fragmentRef.get() != null) {
				fragmentRef.get().progressBar.setVisibility(View.GONE);
				// There are three outcomes: null gives a network toast, an empty list gives a
				// not-found toast, and otherwise the routes are replaced and the first one is
				// shown.
				if (busRouteResult == null) {
					Toast.makeText(fragmentRef.get().context, R.string.connection_error_network, Toast.LENGTH_SHORT).show();
				} else if (busRouteResult.size() == 0) {
					Toast.makeText(fragmentRef.get().context, R.string.search_not_found, Toast.LENGTH_SHORT).show();
				} else {
					fragmentRef.get().routes.clear();
					fragmentRef.get().routes.addAll(busRouteResult);
					fragmentRef.get().showFirstRoute();
				}
			}
		}
	}
}
