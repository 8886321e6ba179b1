/*
 * Shows the stops of one bus line for a status update passed in the fragment's arguments. Once the
 * view exists it loads data in one of two ways. A full line runs a background task that fetches
 * the route sequence, fills each direction's ordered stops, stores the line on the host activity
 * and selects the direction matching the update's destination. A single journey runs on a
 * one-thread executor and posts its stops back to the UI thread. Both paths clear and refill the
 * shared `stops` list that backs the adapter. Tapping a stop shows a loading dialog, runs a
 * nearest-stop lookup and hands the result to the host activity.
 */
package app.buslocation.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StatusUpdateDetailsActivityV2;
import com.pelrera.dortenex.models.BusJourneyData;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.Line;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.StatusUpdate;

import app.ui.StopListAdapter3;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.DorteNexFetcher;
import app.dortenex.NearestStopTask;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineStatusFragment2 extends BaseFragment {

    /**
     * Set by readArguments from the "k_l" argument; initViews and loadLine dereference it, so the
     * fragment must be created with arguments, as newInstance does.
     */
    private StatusUpdate statusUpdate;
    private LinearLayout noDataLayout;
    private LinearLayout changeRouteLayout;
    private ProgressBar loadingBar;
    private RecyclerView stopsList;
    private StopListAdapter3 stopAdapter;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it and then calling
     * notifyDataSetChanged is how the visible list changes.
     */
    public ArrayList<BusStop> stops = new ArrayList<>();
    private TextView routeText;
    private AppBarLayout appBar;
    /**
     * Having one thread means queued JourneyLoader runs happen one after another, never in
     * parallel; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    private void onChangeRouteClicked(View view) {
        if (getActivity() instanceof StatusUpdateDetailsActivityV2) {
            ((StatusUpdateDetailsActivityV2) getActivity()).toggleRouteOptions();
        }
    }

    /**
     * If the dialog is still showing, the result is delivered from its dismiss listener, so the
     * activity receives it only after the dialog has gone; otherwise it is delivered at once. Any
     * exception is swallowed.
     */
    private void handleNearestResult(Dialog loadingDialog, NearestAPIRes res) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                if (getActivity() instanceof StatusUpdateDetailsActivityV2) {
                    // The listener must be attached before dismissDialog so that it fires for this
                    // dismissal.
                    loadingDialog.setOnDismissListener(dialog -> onDialogDismissed(res, dialog));
                }
                dismissDialog(loadingDialog);
            } else if (getActivity() instanceof StatusUpdateDetailsActivityV2) {
                ((StatusUpdateDetailsActivityV2) getActivity()).onNearestResult(res);
            }
        } catch (Exception ignored) {

        }
    }

    private void onStopClicked(View view) {
        int position = stopsList.getChildAdapterPosition(view);
        if (getContext() != null) {
            Dialog loadingDialog = null;
            try {
                loadingDialog = showLoadingDialog(getContext());
                // The lambda needs an effectively final variable, and loadingDialog is reassigned,
                // so the dialog is copied here.
                Dialog shownDialog = loadingDialog;
                new NearestStopTask(getContext(), stopAdapter.getStop(position).naptanId, "tfl", "tfl", res -> handleNearestResult(shownDialog, res)).execute();
            } catch (Exception e) {
                e.printStackTrace();
                // Without this, a failure after the dialog appeared would leave it on screen,
                // since no result would ever dismiss it.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    dismissDialog(loadingDialog);
                }
            }
        }
    }

    // Scrolls the app bar up by half of its height
    private void collapseAppBar(AppBarLayout.Behavior behavior, CoordinatorLayout clMain) {
        try {
            // With a 600 px app bar, dy is 300, which the behavior treats as an upward pre-scroll;
            // the consumed array is discarded.
            int height = appBar.getHeight() / 2;
            behavior.onNestedPreScroll(clMain, appBar, null, 0, height, new int[]{0, 0}, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a fresh Behavior whose drag callback refuses drags, so the bar moves only from
     * code. It is called from initViews and again after a full line loads, and each call replaces
     * the behavior.
     */
    private void setupAppBar(@NonNull View root) {
        try {
            boolean hideMap = prefs.getBoolean("hide_map", false);
            appBar = root.findViewById(R.id.app_bar);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);

            if (!hideMap) {
                CoordinatorLayout clMain = root.findViewById(R.id.clMain);
                // Posted so it runs after layout; before that getHeight can still be 0 and nothing
                // would scroll.
                appBar.post(() -> collapseAppBar(behavior, clMain));
            }
            if (hideMap)
                setAppBarHeight(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the bar and sets its layout height; 0 hides it completely. It does nothing before
     * setupAppBar has found appBar.
     */
    private void setAppBarHeight(int height) {
        if (appBar != null) {
            appBar.setExpanded(false);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            layoutParams.height = height;
            appBar.setLayoutParams(layoutParams);
        }
    }


    /**
     * Static, and holds the fragment and context through weak references, so a running task does
     * not keep them reachable; each step checks the references before touching views.
     */
    private static class LineLoadTask extends AsyncTaskRunner<Line> {

        private final StatusUpdate statusUpdate;
        private final WeakReference<Context> contextRef;
        private final WeakReference<LineStatusFragment2> fragmentRef;

        LineLoadTask(WeakReference<Context> contextRef, WeakReference<LineStatusFragment2> fragmentRef, StatusUpdate statusUpdate) {
            this.statusUpdate = statusUpdate;
            this.contextRef = contextRef;
            this.fragmentRef = fragmentRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragmentRef.get() != null)
                fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Line doInBackground() {
            try {
                if (contextRef.get() == null || fragmentRef.get() == null)
                    return null;
                Context context = contextRef.get();
                Line line = TflApi.getLineDetails(context, statusUpdate.id, BusApiUrls.routeSequence(statusUpdate.id));
                // Runs on the background thread and mutates only the Line object, filling every
                // direction before it is returned to the UI thread.
                for (int i = 0; i < line.arOrderedLine.size(); i++) {
                    fragmentRef.get().fillOrderedStops(i, line);
                }
                return line;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Line line) {
            super.onPostExecute(line);
            try {
                if (contextRef.get() == null || fragmentRef.get() == null)
                    return;
                fragmentRef.get().loadingBar.setVisibility(View.GONE);

                // The line is stored even when it is null; onLineSelected reads it back from the
                // activity, so this must happen before onLineSelected runs below.
                if (fragmentRef.get() != null && fragmentRef.get().getActivity() instanceof StatusUpdateDetailsActivityV2)
                    ((StatusUpdateDetailsActivityV2) fragmentRef.get().getActivity()).line = line;


                // No view, no line or an empty stop list: hide the list and route picker, hide the
                // app bar and show the retry layout.
                if (fragmentRef.get().getView() == null || line == null || line.arStops.size() <= 0) {
                    fragmentRef.get().changeRouteLayout.setVisibility(View.GONE);
                    fragmentRef.get().stopsList.setVisibility(View.GONE);
                    fragmentRef.get().setAppBarHeight(0);
                    fragmentRef.get().setNoDataVisibility(View.VISIBLE);
                    return;
                }

                fragmentRef.get().changeRouteLayout.setVisibility(View.VISIBLE);
                fragmentRef.get().stopsList.setVisibility(View.VISIBLE);
                if (fragmentRef.get().getView() != null)
                    fragmentRef.get().setupAppBar(fragmentRef.get().getView());
                fragmentRef.get().setNoDataVisibility(View.GONE);

                // The activity is told the index first, then onLineSelected fills the list from
                // the activity's line assigned above.
                int index = fragmentRef.get().findTowardsIndex(statusUpdate, line);
                if (fragmentRef.get() != null && fragmentRef.get().getActivity() instanceof StatusUpdateDetailsActivityV2) {
                    ((StatusUpdateDetailsActivityV2) fragmentRef.get().getActivity()).selectRouteItem(index);
                    ((StatusUpdateDetailsActivityV2) fragmentRef.get().getActivity()).setupRouteList();
                }
                fragmentRef.get().onLineSelected(index);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full-journey updates load the whole line with its selectable directions. Any other update
     * hides the route picker and loads one journey on the executor.
     */
    private void loadLine(StatusUpdate statusUpdate) {
        if (!isAdded())
            return;

        if (statusUpdate.isShowingFullJourney()) {
            new LineLoadTask(new WeakReference<>(getContext()), new WeakReference<>(this), statusUpdate).execute();
        } else {
            changeRouteLayout.setVisibility(View.GONE);
            executor.execute(new JourneyLoader(statusUpdate));
        }
    }

    /**
     * The update goes under "k_l", the key readArguments reads back in onCreateView.
     */
    public static LineStatusFragment2 newInstance(StatusUpdate update) {
        LineStatusFragment2 fragment = new LineStatusFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelable("k_l", update);
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Returns the first direction whose name ends with the update's towards text. For towards
     * "Victoria" and names ["to Brixton", "to Victoria"], the result is 1. An empty or null
     * towards, or no match, gives 0.
     */
    private int findTowardsIndex(StatusUpdate statusUpdate, Line line) {
        if (!TextUtils.isEmpty(statusUpdate.towards)) {
            for (int i = 0; i < line.arOrderedLine.size(); i++) {
                if (line.arOrderedLine.get(i).name.endsWith(statusUpdate.towards))
                    return i;
            }
        }
        return 0;
    }

    private void initViews(View view) {
        loadingBar = view.findViewById(R.id.pbLoading);
        noDataLayout = view.findViewById(R.id.llNoData);
        view.findViewById(R.id.llTapToRetry).setOnClickListener(this::onRetryClicked);
        changeRouteLayout = view.findViewById(R.id.llChangeRoute);
        changeRouteLayout.setOnClickListener(this::onChangeRouteClicked);
        routeText = view.findViewById(R.id.txtRoute);
        TextView tvName = view.findViewById(R.id.tvName);
        tvName.setText(statusUpdate.name);
        stopsList = view.findViewById(R.id.rvStops);
        stopsList.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsList.setNestedScrollingEnabled(false);
        // The adapter receives `stops` itself, not a copy, which is what the refill logic
        // elsewhere relies on.
        stopAdapter = new StopListAdapter3(prefs, getContext(), stops, statusUpdate.id);
        stopAdapter.setClickListener(this::onStopClicked);
        stopsList.setAdapter(stopAdapter);
        setupAppBar(view);
    }

    /**
     * Works only when the direction has no stops yet, so repeat calls do not duplicate entries.
     * Each NaPTAN id in route order is matched case-insensitively against line.arStops, and only
     * the first match is added; ids with no match are skipped. For example, ids [A, B, C] with
     * stops [C, a] give [a, C].
     */
    private void fillOrderedStops(int position, Line line) {
        if (line.arOrderedLine.get(position).arStops.size() == 0) {
            ArrayList<String> arOrderedNapTanID = line.arOrderedLine.get(position).arNapTanIds;
            for (int k = 0; k < arOrderedNapTanID.size(); k++) {
                String sOrderedNaptanId = arOrderedNapTanID.get(k);
                for (int m = 0; m < line.arStops.size(); m++) {
                    BusStop busStop = line.arStops.get(m);
                    if (sOrderedNaptanId.equalsIgnoreCase(busStop.naptanId)) {
                        line.arOrderedLine.get(position).arStops.add(busStop);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hides the no-data layout and repeats the load that depends on the update's journey type.
     */
    private void onRetryClicked(View view) {
        setNoDataVisibility(View.GONE);
        loadLine(statusUpdate);
    }

    /**
     * Reads the direction from the activity's line, so that must already be set and position must
     * be a valid index. The route label is the direction name rendered from HTML. Only
     * full-journey updates ask the activity to draw the route.
     */
    public void onLineSelected(int position) {
        stops.clear();
        if (getActivity() instanceof StatusUpdateDetailsActivityV2)
            stops.addAll(((StatusUpdateDetailsActivityV2) getActivity()).line.arOrderedLine.get(position).arStops);
        stopAdapter.notifyDataSetChanged();
        if (getActivity() instanceof StatusUpdateDetailsActivityV2)
            routeText.setText(TransitUtils.fromHtml(((StatusUpdateDetailsActivityV2) getActivity()).line.arOrderedLine.get(position).name));
        if (statusUpdate.isShowingFullJourney() && getActivity() instanceof StatusUpdateDetailsActivityV2) {
            ((StatusUpdateDetailsActivityV2) getActivity()).showRoute(position);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line_status_v2, container, false);
        // Arguments must be read before initViews, which uses statusUpdate.name and
        // statusUpdate.id.
        readArguments(getArguments());
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the views are bound, because both load paths touch loadingBar
        // and changeRouteLayout.
        loadLine(statusUpdate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * The cast is unchecked; this listener is registered only after confirming the host is
     * StatusUpdateDetailsActivityV2.
     */
    private void onDialogDismissed(NearestAPIRes res, DialogInterface dialogInterface) {
        ((StatusUpdateDetailsActivityV2) getActivity()).onNearestResult(res);
    }

    private void setNoDataVisibility(int visibility) {
        noDataLayout.setVisibility(visibility);
    }

    private void readArguments(@Nullable Bundle args) {
        if (args != null) {
            statusUpdate = args.getParcelable("k_l");
        }
    }

    /**
     * An inner class, so it reads the fragment's fields directly. It runs on the executor thread
     * and sends each view change through runOnUiThread, skipping it when the fragment is no longer
     * added.
     */
    private class JourneyLoader implements Runnable {
        StatusUpdate update;

        JourneyLoader(StatusUpdate update) {
            this.update = update;
        }


        private void hideLoadingOnUi() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(this::hideLoading);
            }
        }

        /**
         * Runs on the UI thread. It replaces the shared list with the journey's stops and passes
         * that same list to the activity.
         */
        private void updateStops(BusJourneyData data) {
            stops.clear();
            stops.addAll(data.mBusStops);
            stopAdapter.notifyDataSetChanged();
            ((StatusUpdateDetailsActivityV2) getActivity()).showStops(stops);
        }

        /**
         * Both UI posts are queued in order, so the progress bar is hidden before the stops are
         * shown.
         */
        private void onJourneyLoaded(BusJourneyData data) {
            hideLoadingOnUi();
            postJourneyStops(data);

        }


        private void postJourneyStops(BusJourneyData data) {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> updateStops(data));
            }

        }

        /**
         * Used as the fetcher's message callback, so messages are dropped.
         */
        private static void ignoreMessage(String t) {

        }


        private void showLoadingOnUi() {
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(this::showLoading);
            }
        }

        @Override
        public void run() {
            showLoadingOnUi();
            // The fetcher's data callback leads to onJourneyLoaded, which posts the results back
            // to the UI thread.
            new DorteNexFetcher(getContext(), update.toEventInfo(), "", LineStatusFragment2.JourneyLoader::ignoreMessage, this::onJourneyLoaded).refresh();

        }

        private void hideLoading() {
            loadingBar.setVisibility(View.GONE);
        }

        private void showLoading() {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }
}
