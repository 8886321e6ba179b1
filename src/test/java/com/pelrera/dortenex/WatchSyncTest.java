/*
 * Saves one favourite bus stop, with route 25, and one favourite station through StopHistoryStore
 * into a fresh database. It then checks the JSON that LocationJsonExporter builds from them: bus
 * stops with their routes under bus_stops, and stations under stops.
 */
package com.pelrera.dortenex;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeLine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.LocationJsonExporter;
import app.db.StopHistoryStore;
import app.dortenex.StopType;

import static org.junit.Assert.assertEquals;

/** What the stop screen's sync sends a watch, built from the saved favourite stops and stations. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {

    @Test
    public void theWatchGetsTheSavedFavourites() throws Exception {
        // The database is reset first, so each array holds only what is saved here and index 0 is
        // the item added.
        StartSupport.freshDatabase();
        Route route = new Route();
        route.id = "25";
        route.name = "25";
        LocationInfo stop = FavouriteStopsTest.holborn();
        stop.mText.add(route);
        TubeLine station = new TubeLine();
        station.id = "940GZZLUOXC";
        station.name = "Oxford Circus";
        StopHistoryStore store = new StopHistoryStore();
        store.addLocation(stop, StopType.BUS_STOP_FAV);
        store.addTubeLine(station, StopType.TUBE_STOP_FAV);

        // The export is turned into text and parsed again, so the checks see only what survives as
        // JSON.
        JSONObject payload = new JSONObject(new LocationJsonExporter().getFavoritesJson().toString());

        JSONObject sentStop = payload.getJSONArray("bus_stops").getJSONObject(0);
        assertEquals("Holborn Station", sentStop.getString("mLocation_name"));
        assertEquals("490000173RB", sentStop.getString("mNapTanId"));
        // The route's id and name are both 25, so the "n" value matches either one.
        assertEquals("25", sentStop.getJSONArray("routes").getJSONObject(0).getString("n"));
        assertEquals("Oxford Circus", payload.getJSONArray("stops").getJSONObject(0).getString("name"));
    }
}
