/*
 * Lists the user's favourite bus stops and tube lines together, most recently accessed first, in a
 * RecyclerView with swipe support. loadFavourites fills one shared list from the stop history
 * store, converting each record to CombinedStops. The adapter is built over that same list,
 * together with a listener that deletes the matching favourite from the store. onPause asks the
 * adapter to save the stop order, so setupViews must have created the adapter before the activity
 * can pause.
 */
package com.pelrera.dortenex;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

import app.ui.StopsAdapter;

import app.db.StopHistoryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import listeners.FavouriteActionListener;

import app.dortenex.SwipeDeleteCallback;
import app.dortenex.StopType;

public class EditFavouritesActivity extends BaseMapConnection {

    private StopHistoryStore database = new StopHistoryStore();
    /**
     * Shared by reference with the adapter, so the list that loadFavourites refills is the one the
     * RecyclerView draws.
     */
    private ArrayList<CombinedStops> stops = new ArrayList<>();
    private StopsAdapter adapter;
    /**
     * Given to the adapter. Only action code 1 does anything; other codes are ignored. Tube
     * favourites are removed by the TubeLine object, and bus favourites by mLocation_id plus
     * mNapTanId.
     */
    private FavouriteActionListener favouriteListener = new FavouriteActionListener() {
        @Override
        public void onTubeLineAction(Context context, int i, int action, TubeLine tubeLineInfo) {
            if (action == 1) {//remove favourite
                database.removeTubeLine(tubeLineInfo, StopType.TUBE_STOP_FAV);
            }
        }

        @Override
        public void onLocationAction(Context context, int i, int action, LocationInfo locationInfo) {

            if (action == 1) {//remove favourite
                database.removeLocation(locationInfo.mLocation_id, locationInfo.mNapTanId, StopType.BUS_STOP_FAV);
            }
        }
    };

    private void loadFavourites() {
        // Cleared first so a repeat call does not duplicate entries. Bus favourites go in before
        // tube ones, but the sort below decides the final order.
        stops.clear();
        ArrayList<LocationInfo> bus = database.getLocations(StopType.BUS_STOP_FAV);
        for (int i = 0; i < bus.size(); i++) {
            stops.add(bus.get(i).toCombinedStops());
        }

        ArrayList<TubeLine> tube = database.getTubeLines(StopType.TUBE_STOP_FAV);
        for (int i = 0; i < tube.size(); i++) {
            stops.add(tube.get(i).toCombinedStops());
        }
        Collections.sort(stops, (stops, stops1) -> compareByLastAccessed(stops, stops1));
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.favourites);

        loadFavourites();
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        RecyclerView rvFavourites = findViewById(R.id.rvFavourites);
        rvFavourites.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is assigned only here, and onPause dereferences it, so onCreate must reach
        // setupViews before any pause.
        adapter = new StopsAdapter(this, stops, favouriteListener);
        SwipeDeleteCallback swipeCallback = new SwipeDeleteCallback(adapter);
        // Swipes are routed through SwipeDeleteCallback, which is given the adapter.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(rvFavourites);
        rvFavourites.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_favourites);
        setCurrentScreenName(EditFavouritesActivity.class.getSimpleName());
        setupViews();
        Toast.makeText(this, R.string.hint_edit_favourite, Toast.LENGTH_LONG).show();
        logPage(EditFavouritesActivity.this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.saveStopOrder();
    }

    // Most recently accessed stops first
    private static int compareByLastAccessed(CombinedStops stops, CombinedStops stops1) {
        // The arguments are swapped, comparing the second stop's time to the first's, which makes
        // the sort descending. With lastAccessedAt 100 for stops and 200 for stops1,
        // Date(200).compareTo(Date(100)) is positive, so stops sorts after stops1.
        Date first = new Date(stops1.lastAccessedAt);
        Date second = new Date(stops.lastAccessedAt);
        return first.compareTo(second);
    }
}
