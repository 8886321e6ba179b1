/*
 * Turns the user's saved stops into org.json structures: favourites and recents each become an
 * object holding a bus_stops array and a stops array, and saved routes become a flat array. Rows
 * are read through StopHistoryStore, chosen by BusStopListType, and through LocationTable, then
 * copied field by field into JSON keys. Each route badge is written as an object with the keys id,
 * n, tc_c1 and bc_c0. getFavoritesJson and getRecentJson build the same shape and differ only in
 * the lists they read. Nothing is written back to storage.
 */
package app.db;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyRoutes;
import com.pelrera.dortenex.models.TubeLine;

import java.util.ArrayList;

import app.dortenex.BusStopListType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationJsonExporter {

    /**
     * Favourite bus stops and favourite tube stops come from two separate lists read from one
     * StopHistoryStore.
     */
    public JSONObject getFavoritesJson() throws JSONException {
        ArrayList<LocationInfo> busData;

        ArrayList<TubeLine> tubeData;

        StopHistoryStore stopHistoryStore = new StopHistoryStore();
        busData = stopHistoryStore.getLocations(BusStopListType.BUS_STOP_FAV);
        tubeData = stopHistoryStore.getTubeLines(BusStopListType.TUBE_STOP_FAV);

        JSONObject finalJson = new JSONObject();

        JSONArray bus_json_array = new JSONArray();
        for (int j = 0; j < busData.size(); j++) {
            // The try wraps a single bus stop: a JSONException from any of its puts drops that
            // stop, prints the trace, and the loop moves on.
            try {
                JSONObject js = new JSONObject();
                LocationInfo location = busData.get(j);
                js.put("mLatitude", location.mLatitude);
                js.put("mLongitude", location.mLongitude);
                // With org.json, putting a null value removes the key, so null fields are left out
                // of the output instead of being written as null.
                js.put("mLocation_name", location.mLocation_name);
                js.put("mLocation_id", location.mLocation_id);
                js.put("mNapTanId", location.mNapTanId);
                js.put("mSubtitle", location.mSubtitle);
                // mText holds the stop's route badges; each becomes one object, in the list's
                // order.
                JSONArray routes_json_array = new JSONArray();
                for (int i = 0; i < location.mText.size(); i++) {
                    JSONObject text = new JSONObject();
                    text.put("id", location.mText.get(i).id);
                    text.put("n", location.mText.get(i).name);
                    text.put("tc_c1", location.mText.get(i).tc_c1);
                    text.put("bc_c0", location.mText.get(i).bc_c0);
                    routes_json_array.put(text);
                }

                js.put("routes", routes_json_array);
                js.put("mSPI", location.mSPI);
                js.put("mHeading", location.mHeading);
                js.put("isSelected", location.isSelected);
                js.put("src", location.src);
                js.put("a", location.a);
                js.put("m", location.m);
                // Written under lastAccessedAt, not under the field's own name.
                js.put("lastAccessedAt", location.mLastAccessedAt);
                bus_json_array.put(js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray tube_json_array = new JSONArray();
        // There is no try here, so a JSONException from any tube stop leaves the method and no
        // object is returned.
        for (int j = 0; j < tubeData.size(); j++) {
            TubeLine tubeLine = tubeData.get(j);
            JSONObject js = new JSONObject();
            js.put("name", tubeLine.name);
            JSONArray rt_array = new JSONArray();
            for (int i = 0; i < tubeLine.routes.size(); i++) {
                JSONObject text = new JSONObject();
                text.put("id", tubeLine.routes.get(i).id);
                text.put("n", tubeLine.routes.get(i).name);
                text.put("tc_c1", tubeLine.routes.get(i).tc_c1);
                text.put("bc_c0", tubeLine.routes.get(i).bc_c0);
                rt_array.put(text);

            }
            js.put("routes", rt_array);
            js.put("lng", tubeLine.lng);
            js.put("lat", tubeLine.lat);
            js.put("id", tubeLine.id);
            js.put("tid", tubeLine.tid);
            js.put("lastAccessedAt", tubeLine.lastAccessedAt);
            js.put("src", tubeLine.src);
            js.put("a", tubeLine.a);
            // modes goes under the short key m, the same key the bus entries use.
            js.put("m", tubeLine.modes);
            tube_json_array.put(js);
        }


        // Both keys are always present, holding empty arrays when a list has no entries.
        finalJson.put("bus_stops", bus_json_array);
        finalJson.put("stops", tube_json_array);

        return finalJson;
    }


    /**
     * Builds one object per saved route, in the order getAllRoutes returns them. There is no
     * per-item try, so any JSONException ends the whole call.
     */
    public JSONArray getMyRoutesJson() throws JSONException {

        LocationTable locationTable = new LocationTable();
        ArrayList<MyRoutes> routes = locationTable.getAllRoutes();
        JSONArray addresses = new JSONArray();
        for (int j = 0; j < routes.size(); j++) {
            JSONObject js = new JSONObject();
            MyRoutes location = routes.get(j);
            js.put("mLatitude", location.mLatitude);
            js.put("mLongitude", location.mLongitude);
            js.put("mLocation_name", location.mLocation_name);
            js.put("mLocation_id", location.mLocation_id);
            js.put("mSubtitle", location.mSubtitle);
            JSONArray routes_json_array = new JSONArray();
            for (int i = 0; i < location.mText.size(); i++) {
                JSONObject text = new JSONObject();
                text.put("id", location.mText.get(i).id);
                text.put("n", location.mText.get(i).name);
                text.put("tc_c1", location.mText.get(i).tc_c1);
                text.put("bc_c0", location.mText.get(i).bc_c0);
                routes_json_array.put(text);
            }


            js.put("routes", routes_json_array);
            js.put("destinationName", location.destinationName);
            js.put("mSPI", location.mSPI);
            js.put("mHeading", location.mHeading);
            js.put("mEventName", location.mEventName);
            js.put("mEventPlace", location.mEventPlace);
            js.put("mNapTanId", location.mNapTanId);
            js.put("modes", location.modes);
            // stopType is written as its getType() value, not as the object itself.
            js.put("stopType", location.stopType.getType());
            js.put("tid", location.tid);
            js.put("src", location.src);
            js.put("a", location.a);
            // modes is written a second time under m, so readers of either key get it.
            js.put("m", location.modes);

            // One more query per route: every row for the same mLocation_id and mNapTanId, whose
            // mEventName values become routes_added. With 10 saved routes this makes 11 reads in
            // all.
            ArrayList<MyRoutes> routes2 = locationTable.getRoutesByLocation(location.mLocation_id, location.mNapTanId);
            JSONArray routes_array = new JSONArray();
            for (int i = 0; i < routes2.size(); i++) {
                // put(i, ...) fills indices 0, 1, 2 in turn, which is the same as appending.
                routes_array.put(i, routes2.get(i).mEventName);
            }
            js.put("routes_added", routes_array);
            addresses.put(js);

        }


        return addresses;
    }


    /**
     * Same shape and keys as getFavoritesJson, read from the recent lists instead of the favourite
     * ones, so one reader can parse both.
     */
    public JSONObject getRecentJson() throws JSONException {
        ArrayList<LocationInfo> busData;

        ArrayList<TubeLine> tubeData;

        // Each list is read through its own StopHistoryStore instance.
        busData = new StopHistoryStore().getLocations(BusStopListType.BUS_STOP_RECENT);
        tubeData = new StopHistoryStore().getTubeLines(BusStopListType.TUBE_STOP_RECENT);

        JSONObject finalJson = new JSONObject();

        JSONArray bus_json_array = new JSONArray();
        for (int j = 0; j < busData.size(); j++) {
            try {
                JSONObject js = new JSONObject();
                LocationInfo location = busData.get(j);
                js.put("mLatitude", location.mLatitude);
                js.put("mLongitude", location.mLongitude);
                js.put("mLocation_name", location.mLocation_name);
                js.put("mLocation_id", location.mLocation_id);
                js.put("mNapTanId", location.mNapTanId);
                js.put("mSubtitle", location.mSubtitle);
                JSONArray routes_json_array = new JSONArray();
                for (int i = 0; i < location.mText.size(); i++) {
                    JSONObject text = new JSONObject();
                    text.put("id", location.mText.get(i).id);
                    text.put("n", location.mText.get(i).name);
                    text.put("tc_c1", location.mText.get(i).tc_c1);
                    text.put("bc_c0", location.mText.get(i).bc_c0);
                    routes_json_array.put(text);
                }


                js.put("routes", routes_json_array);
                js.put("mSPI", location.mSPI);
                js.put("mHeading", location.mHeading);
                js.put("lastAccessedAt", location.mLastAccessedAt);
                js.put("isSelected", location.isSelected);
                js.put("src", location.src);
                js.put("a", location.a);
                js.put("m", location.m);
                bus_json_array.put(js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray tube_json_array = new JSONArray();
        // As in the favourites export, a failing tube stop ends the call because this loop has no
        // try.
        for (int j = 0; j < tubeData.size(); j++) {
            TubeLine tubeLine = tubeData.get(j);
            JSONObject js = new JSONObject();
            js.put("name", tubeLine.name);
            JSONArray rt_array = new JSONArray();
            for (int i = 0; i < tubeLine.routes.size(); i++) {
                JSONObject text = new JSONObject();
                text.put("id", tubeLine.routes.get(i).id);
                text.put("n", tubeLine.routes.get(i).name);
                text.put("tc_c1", tubeLine.routes.get(i).tc_c1);
                text.put("bc_c0", tubeLine.routes.get(i).bc_c0);
                rt_array.put(text);

            }
            js.put("routes", rt_array);
            js.put("lng", tubeLine.lng);
            js.put("lat", tubeLine.lat);
            js.put("id", tubeLine.id);
            js.put("tid", tubeLine.tid);
            js.put("lastAccessedAt", tubeLine.lastAccessedAt);
            js.put("src", tubeLine.src);
            js.put("a", tubeLine.a);
            js.put("m", tubeLine.modes);
            tube_json_array.put(js);
        }


        finalJson.put("bus_stops", bus_json_array);
        finalJson.put("stops", tube_json_array);

        return finalJson;

    }
}
