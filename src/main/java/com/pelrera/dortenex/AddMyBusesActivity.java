/*
 * Lets the user search bus stops by text, and shows recent and favourite stops whenever the query
 * is empty. Typing three or more characters schedules a search two seconds later on a main-thread
 * Handler, while the keyboard search action or the search button runs it at once. SearchStopsTask
 * fetches matching locations off the main thread, holding the activity only weakly, then turns
 * them into AddMyBuses rows. Every result set is copied into the one list the adapter reads. The
 * screen opens and closes with a circular reveal driven by intent extras that startWithReveal
 * sets, and the list and query are kept across recreation through the saved instance state.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.AddMyBuses;
import com.pelrera.dortenex.models.Agency;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.Region;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.CircularRevealHelper;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;
import app.db.StopHistoryStore;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.AddMyBusesAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class AddMyBusesActivity extends BaseMapConnection {
    /**
     * The adapter holds this exact list, so results are always swapped by clearing and refilling
     * it in place, then calling notifyDataSetChanged, never by assigning a new list.
     */
    private final ArrayList<AddMyBuses> searchResults = new ArrayList<>();
    /**
     * Scratch list rebuilt by each loadRecentStops call before showResults copies it into
     * searchResults.
     */
    private final ArrayList<AddMyBuses> recentAndFavStops = new ArrayList<>();
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the field when it fires, not when it was scheduled, so the search always uses the
     * latest text.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            search(searchEdit.getText().toString());
        }
    };
    private LinearLayout rootLayout, container;
    private CircularRevealHelper revealAnimator;
    private ProgressBar searchProgress;
    private EditText searchEdit;
    private AddMyBusesAdapter stopsAdapter;
    private TextView noInternetText;

    /**
     * Debounce: removing the pending runnable first means only the last keystroke in a two-second
     * window runs a search, e.g. "abc" then "abcd" 500 ms later gives one search for "abcd" two
     * seconds after the last key.
     */
    private void scheduleSearch() {
        searchHandler.removeCallbacks(searchRunnable);
        searchHandler.postDelayed(searchRunnable, 2000);
    }

    /**
     * Acts only on an empty list and a bound label; when data is present the label keeps whatever
     * visibility it already had.
     */
    private void updateEmptyView(ArrayList<AddMyBuses> data) {
        if (noInternetText != null && (data == null || data.size() == 0)) {
            if (!TransitUtils.isNetworkAvailable(this)) {
                noInternetText.setVisibility(View.VISIBLE);
            } else {
                noInternetText.setVisibility(View.GONE);
            }
        }
    }

    private void clearResults() {
        searchResults.clear();
        stopsAdapter.notifyDataSetChanged();
    }

    /**
     * An empty query falls back to recent and favourite stops instead of searching.
     */
    private void search(String query) {
        if (query.length() > 0) {
            clearResults();
            // The list was just cleared, so this adds nothing and only refreshes the empty-state
            // label before the background search starts.
            showResults(searchResults);
            new SearchStopsTask(new WeakReference<>(this), query).executeInParallel();
        } else {
            loadRecentStops();
        }
    }

    private void initRevealAnimation() {
        Intent intent = getIntent();
        // Content stays hidden until the reveal completes; hiding turns the background back to red
        // and hides the content.
        revealAnimator = new CircularRevealHelper(rootLayout, intent, this, new CircularRevealHelper.RevealListener() {
            @Override
            public void onRevealed(boolean forward) {
                if (forward) {
                    rootLayout.setBackgroundColor(ContextCompat.getColor(AddMyBusesActivity.this, AppSettings.isNmEnabled(AddMyBusesActivity.this) ? R.color.colorPrimaryGray : R.color.white));
                    container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onHidden(boolean forward) {
                if (forward) {
                    rootLayout.setBackgroundColor(ContextCompat.getColor(AddMyBusesActivity.this, R.color.colorPrimaryRed));
                    container.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void initViews() {
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppCompatImageView imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(this::onCloseClick);
        rootLayout = findViewById(R.id.llRoot);
        container = findViewById(R.id.llContainer);
        noInternetText = findViewById(R.id.txtNoInternet);
        // searchResults is still empty here, so the no-internet label reflects connectivity at
        // launch.
        updateEmptyView(searchResults);
        searchProgress = findViewById(R.id.searchProgressBar);
        searchProgress.setVisibility(View.GONE);
        ListView busStops = findViewById(R.id.listBusStops);
        stopsAdapter = new AddMyBusesAdapter(this, searchResults);
        busStops.setAdapter(stopsAdapter);
        searchEdit = findViewById(R.id.editSearch);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field restores recents immediately; one or two characters do
                // nothing, and three or more, e.g. "vic", schedule a debounced search.
                if (s.toString().length() == 0) loadRecentStops();
                if (s.length() > 2) scheduleSearch();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        searchEdit.setOnEditorActionListener(this::onSearchAction);
        AppCompatImageView imgSearch = findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(this::onSearchButtonClick);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        initRevealAnimation();
    }

    /**
     * Cancels any pending debounced search so the same query is not sent a second time two seconds
     * later; returning true consumes the action.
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
     * Runs at once with the current text, so an empty field reloads recents.
     */
    private void onSearchButtonClick(View view) {
        TransitUtils.hideKeyboard(this);
        search(searchEdit.getText().toString());
    }

    /**
     * Merges recent stops, then favourites, skips entries with no mText, and drops entries the
     * HashSet treats as equal, so displayed order follows set iteration rather than storage order.
     */
    private void loadRecentStops() {
        recentAndFavStops.clear();
        StopHistoryStore store = new StopHistoryStore();
        ArrayList<LocationInfo> locationInfos = store.getLocations(StopType.BUS_STOP_RECENT);
        locationInfos.addAll(store.getLocations(StopType.BUS_STOP_FAV));
        HashSet<AddMyBuses> set = new HashSet<>();
        for (LocationInfo info : locationInfos) {
            if (info.mText != null && info.mText.size() != 0) {
                AddMyBuses buses = new AddMyBuses();
                buses.mLatitude = info.mLatitude;
                buses.mLongitude = info.mLongitude;
                buses.mLocation_name = info.mLocation_name;
                buses.mLocation_id = info.mLocation_id;
                buses.mSubtitle = info.mSubtitle;
                buses.mText = info.mText;
                buses.mSPI = info.mSPI;
                buses.mHeading = info.mHeading;
                buses.mNapTanId = info.mNapTanId;
                // Stored stops with no source are treated as "tfl".
                buses.src = TextUtils.isEmpty(info.src) ? "tfl" : info.src;
                buses.a = info.a;
                buses.stopType = CombinedStops.CombineStopType.BUS_STOP;
                set.add(buses);
            }
        }
        recentAndFavStops.addAll(set);
        showResults(recentAndFavStops);
    }

    /**
     * Clearing first makes data replace the current contents rather than append to them.
     */
    private void showResults(ArrayList<AddMyBuses> data) {
        clearResults();
        searchResults.addAll(data);
        stopsAdapter.notifyDataSetChanged();
        updateEmptyView(data);
    }

    /**
     * Centres the reveal on the given view, pushed down by 2.5 view heights; e.g. x=0, width=200,
     * y=100, height=40 gives X=100 and Y=120+100=220.
     */
    public static void startWithReveal(Activity activity, View revealFrom) {
        int revealX = (int) (revealFrom.getX() + revealFrom.getWidth() / 2);
        int revealY = (int) (revealFrom.getY() + revealFrom.getHeight() / 2);
        int position = (int) (revealFrom.getHeight() * 2.5);
        Intent intent = new Intent(activity, AddMyBusesActivity.class);
        intent.putExtra("EXTRA_CIRCULAR_REVEAL_X", revealX);
        intent.putExtra("EXTRA_CIRCULAR_REVEAL_Y", revealY + position);
        ContextCompat.startActivity(activity, intent, null);
        // Turns off the default transition so the circular reveal is the only animation.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Both extras exist only when launched through startWithReveal; then the content is hidden
        // and the reveal runs backwards instead of a plain finish.
        if (getIntent().hasExtra("EXTRA_CIRCULAR_REVEAL_X") && getIntent().hasExtra("EXTRA_CIRCULAR_REVEAL_Y")) {
            container.setVisibility(View.INVISIBLE);
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
            revealAnimator.hide();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the layout inflates with the dark or light
        // reveal style.
        setTheme(AppSettings.isNmEnabled(this) ? R.style.AppTheme_Reveal_Animation_Dark : R.style.AppTheme_Reveal_Animation_Light);
        setContentView(AppSettings.isNewAppLayout(this) ? R.layout.activity_add_my_buses_v2 : R.layout.activity_add_my_buses);
        setCurrentScreenName(AddMyBusesActivity.class.getSimpleName());
        initViews();
        // On recreation the saved list and query replace the default recents load.
        if (savedInstanceState != null) {
            searchResults.clear();
            ArrayList<AddMyBuses> list = savedInstanceState.getParcelableArrayList("searched_data");
            if (list != null) searchResults.addAll(list);
            stopsAdapter.notifyDataSetChanged();
            // setText fires the text watcher, which may schedule a fresh search. Recent stops
            // are loaded below only on a fresh start, so the restored list is kept.
            searchEdit.setText(savedInstanceState.getString("searched_string"));
        } else {
            loadRecentStops();
        }
        logPage(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back.
        outState.putParcelableArrayList("searched_data", searchResults);
        outState.putString("searched_string", searchEdit.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending debounced search from firing after the activity is gone.
        searchHandler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * Rereads the weak reference at each step, because the activity may be collected while the
     * request is in flight.
     */
    private static class SearchStopsTask extends AsyncTaskRunner<Void> {
        private final WeakReference<AddMyBusesActivity> activityRef;
        private final String query;
        private final ArrayList<LocationInfo> locations = new ArrayList<>();

        SearchStopsTask(WeakReference<AddMyBusesActivity> activityRef, String query) {
            this.activityRef = activityRef;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() == null) return;
            activityRef.get().clearResults();
            activityRef.get().searchProgress.setVisibility(View.VISIBLE);
            activityRef.get().searchEdit.setFocusable(false);
            activityRef.get().searchEdit.setFocusableInTouchMode(false);
            activityRef.get().searchEdit.setClickable(false);
        }

        @Override
        protected Void doInBackground() {
            try {
                if (activityRef.get() == null) {
                    return null;
                }

                String src ="tfl";
                String agencies = "tfl";
                Region region = AppSettings.getSelectedRegion(activityRef.get());
                if (region != null) {
                    ArrayList<Agency> list = region.a;
                    if (list != null && list.size() > 0) {
                        src = region.a.get(0).src;
                        agencies = region.getAgencies();
                    }
                }
                locations.clear();
                NearestAPIRes res = new TflApi().getNearestLocations(activityRef.get(), BusApiUrls.searchStops(query, src, agencies));
                if (res == null) res = new NearestAPIRes();
                locations.addAll(res.arrLocationInfos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            try {
                if (activityRef.get() != null) {
                    if (activityRef.get().searchEdit.getText().toString().length() > 0) {
                        ArrayList<AddMyBuses> list = new ArrayList<>();
                        for (LocationInfo info : locations) {
                            AddMyBuses buses = new AddMyBuses();
                            buses.mLatitude = info.mLatitude;
                            buses.mLongitude = info.mLongitude;
                            buses.mLocation_name = info.mLocation_name;
                            buses.mLocation_id = info.mLocation_id;
                            buses.mSubtitle = info.mSubtitle;
                            buses.mText = info.mText;
                            buses.mSPI = info.mSPI;
                            buses.mHeading = info.mHeading;
                            buses.mNapTanId = info.mNapTanId;
                            buses.src = info.src;
                            buses.a = info.a;
                            buses.stopType = CombinedStops.CombineStopType.BUS_STOP;
                            list.add(buses);
                        }
                        activityRef.get().showResults(list);
                    } else {
                        activityRef.get().clearResults();
                    }
                    activityRef.get().searchProgress.setVisibility(View.GONE);
                    activityRef.get().searchEdit.setFocusable(true);
                    activityRef.get().searchEdit.setFocusableInTouchMode(true);
                    activityRef.get().searchEdit.setClickable(true);
                    activityRef.get().searchEdit.requestFocus();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
