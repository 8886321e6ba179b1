/*
 * Shows offers for the user's saved places. onCreate builds the list and empty views, clears the
 * nt_badge preference and starts OffersLoader. The loader reads recent and favourite bus stops and
 * stations from StopHistoryStore and joins each pair into an access list. It adds the advertising
 * id and, when there is one, the current location, then fetches offers from the URL that
 * BusApiUrls builds. Its result reaches showOffers only if the activity still exists.
 */
package com.pelrera.dortenex;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Offer;
import com.pelrera.dortenex.models.TubeLine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.db.StopHistoryStore;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.OfferAdapter;

/**
 * Lists the offers for the user's favourite and recent stops, from the drawer's offers row and the
 * offers snackbar. Opening it clears the drawer's "new" badge.
 */
public class OffersActivity extends BaseMapConnection {
    /**
     * The adapter is built on this same list, so showOffers refills it in place and notifies
     * instead of replacing it.
     */
    private final ArrayList<Offer> offers = new ArrayList<>();
    private OfferAdapter adapter;
    private ProgressBar loadingProgress;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        setCurrentScreenName(OffersActivity.class.getSimpleName());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.offers);
        ListView offersList = findViewById(R.id.lvOffers);
        adapter = new OfferAdapter(this, offers);
        offersList.setAdapter(adapter);
        loadingProgress = findViewById(R.id.pbLoading);
        emptyText = findViewById(R.id.txtEmpty);
        prefs.edit().putBoolean("nt_badge", false).apply();
        // The loader holds the activity weakly so that a pending load does not keep a closed
        // screen alive.
        new OffersLoader(new WeakReference<>(this)).executeInParallel();
        logPage(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showOffers(ArrayList<Offer> list) {
        loadingProgress.setVisibility(View.GONE);
        offers.clear();
        offers.addAll(list);
        adapter.notifyDataSetChanged();
        // The progress bar is hidden even when nothing came back; the empty text then shows
        // instead.
        emptyText.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops and stations as the offers server takes them: "id.seconds" of the last access, bus stops
     * before stations, joined by commas.
     */
    private static String accessList(ArrayList<LocationInfo> stops, ArrayList<TubeLine> stations) {
        StringBuilder builder = new StringBuilder();
        for (LocationInfo stop : stops) {
            // Milliseconds become whole seconds by integer division. Example: stops s1 at 5000 ms
            // and s2 at 12999 ms plus station t1 at 4000 ms give "s1.5,s2.12,t1.4". No places give
            // an empty string.
            builder.append(builder.length() > 0 ? "," : "").append(stop.mNapTanId).append(".").append(stop.mLastAccessedAt / 1000);
        }
        for (TubeLine station : stations) {
            builder.append(builder.length() > 0 ? "," : "").append(station.id).append(".").append(station.lastAccessedAt / 1000);
        }
        return builder.toString();
    }

    private static class OffersLoader extends AsyncTaskRunner<ArrayList<Offer>> {
        private final WeakReference<OffersActivity> activityRef;

        OffersLoader(WeakReference<OffersActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected ArrayList<Offer> doInBackground() {
            OffersActivity activity = activityRef.get();
            // The activity may already be gone when the work starts. An empty list is then
            // returned without reading the store.
            if (activity == null) {
                return new ArrayList<>();
            }
            StopHistoryStore store = new StopHistoryStore();
            String recent = accessList(store.getLocations(StopType.BUS_STOP_RECENT), store.getTubeLines(StopType.TUBE_STOP_RECENT));
            String favourites = accessList(store.getLocations(StopType.BUS_STOP_FAV), store.getTubeLines(StopType.TUBE_STOP_FAV));
            // Stays empty if the advertising id lookup throws, and the offers request is still
            // made.
            String advertId = "";
            try {
                advertId = TransitUtils.getAdvertisingId(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a location fix, both coordinates are sent as empty strings.
            String lat = activity.currentLocation != null ? String.valueOf(activity.currentLocation.getLatitude()) : "";
            String lon = activity.currentLocation != null ? String.valueOf(activity.currentLocation.getLongitude()) : "";
            return new TflApi().getOffers(activity, BusApiUrls.offersList(recent, favourites, advertId, lat, lon));
        }

        @Override
        protected void onPostExecute(ArrayList<Offer> list) {
            super.onPostExecute(list);
            // Nothing is shown if the activity has been collected in the meantime.
            if (activityRef.get() != null) {
                activityRef.get().showOffers(list);
            }
        }
    }
}
