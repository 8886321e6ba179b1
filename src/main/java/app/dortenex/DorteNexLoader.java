/*
 * Loads live arrival or departure times for one stop from one of several transit feeds, picked by
 * the kind of stop, and hands the result to a ResultListener. loadTimes picks a fetch method; each
 * fetch builds a URL, reads the response, and a matching parser turns JSON or XML into EventInfo
 * rows. Most parsers then group those rows into CombinedEventInfo entries, one per destination and
 * route and sometimes per platform, live flag or reliability. For TfL stops, loadTimes also starts
 * a countdown on the UI thread whose FallbackTask queries the other TfL feed. The shared
 * timeoutState flags, read and set under its lock, decide which of the two results reaches the
 * listener.
 */
package app.dortenex;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.TubeLine;

import app.db.LocationTable;
import app.db.StopHistoryStore;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.transit.BusApiUrls;
import app.transit.TflApi;

/**
 * Loads live times for one stop, choosing the API by the kind of stop. It passes the
 * ResultListener a DorteNexData holding both the raw rows and rows grouped by route and
 * destination. For TfL stops, a 7-second timer may switch to the other TfL API.
 */
public class DorteNexLoader {

    /**
     * Disruptions carried from one loadTimes call to the next. The TfL branch stores each result's
     * disruption list here, and the next call passes it on, so it is not requested again.
     */
    private ArrayList<DisruptionV2> disruptions = new ArrayList<>();
    /**
     * Set the first time fetchNewTimes requests stop disruptions. After that this loader never
     * requests them again, whatever stop it is asked for, and relies on the lists callers pass in.
     */
    private boolean disruptionsFetched=false;
    /**
     * Each constructor sets exactly one of location, tubeLine or railStop. loadTimes checks them
     * in that order to decide which feed to use.
     */
    private DorteNexLoader.ResultListener resultListener;
    private Context context;
    private TubeLine tubeLine;
    private TflApi apiClient = new TflApi();
    private LocationInfo location;
    private RailStop railStop;
    /**
     * Only the location constructor sets this. With the other constructors it stays null, so
     * showLoading shows nothing.
     */
    private LoadingListener loadingListener;
    /**
     * Created lazily by startTimeout and then reused. Its ids and mode flag are those given when
     * it was first created.
     */
    private TimeoutTimer timeoutTimer;
    /**
     * Per-load flags shared by loadTimes, the timer and FallbackTask. finished means loadTimes has
     * decided or delivered, timeoutStarted means the fallback request was launched, and
     * resultApplied means the fallback already delivered. loadTimes and FallbackTask.onPostExecute
     * read and change them inside synchronized blocks on this object.
     */
    private TimeoutState timeoutState = new TimeoutState() {
        boolean finished = false;
        boolean timeoutStarted = false;
        boolean resultApplied = false;

        @Override
        public void startFallback(boolean useOldTimes, String locationId, String naptanId, boolean sortByPlatform) {
            // Set before the task is built. loadTimes reads it to skip its own second-feed attempt
            // and to leave an empty result for the fallback to deliver.
            timeoutStarted = true;
            try {
                // The task holds the loader only weakly. If the loader has been collected,
                // doInBackground returns null and nothing is delivered.
                DorteNexLoader.FallbackTask fallbackTask = new DorteNexLoader.FallbackTask(new WeakReference<>(DorteNexLoader.this), naptanId, locationId, useOldTimes,sortByPlatform);
                fallbackTask.executeInParallel();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public void setFinished(boolean finished) {
            // loadTimes calls this with false at the start of every load and with true once it
            // settles.
            this.finished = finished;
            // Resetting to false also clears the other two flags, so a fallback from an earlier
            // load does not suppress or pre-empt this one.
            if (!finished) {
                timeoutStarted = false;
                resultApplied = false;
            }
        }

        @Override
        public boolean isResultApplied() {
            return resultApplied;
        }

        @Override
        public void setResultApplied(boolean resultApplied) {
            this.resultApplied = resultApplied;
        }

        @Override
        public boolean isTimeoutStarted() {
            return timeoutStarted;
        }
    };

    /**
     * Used for bus-style stops. This is the only constructor that takes a LoadingListener.
     */
    public DorteNexLoader(Context context, LocationInfo location, LoadingListener loadingListener, ResultListener resultListener) {
        this.resultListener = resultListener;
        this.context = context;
        this.location = location;
        this.loadingListener = loadingListener;
    }

    /**
     * Used for tube and other TfL rail stations. loadTimes tries each mode in tubeLine.modes in
     * turn.
     */
    public DorteNexLoader(Context context, TubeLine eventInfo, DorteNexLoader.ResultListener resultListener) {
        this.resultListener = resultListener;
        this.context = context;
        this.tubeLine = eventInfo;
    }

    /**
     * Used for plain rail stops, which always go to the rail departures feed.
     */
    public DorteNexLoader(Context context, RailStop railStop, DorteNexLoader.ResultListener resultListener) {
        this.resultListener = resultListener;
        this.context = context;
        this.railStop = railStop;
    }

    /**
     * Called just before a second feed is tried, so the UI can show a standby message while the
     * extra request runs.
     */
    private void showLoading() {
        if (loadingListener != null && context != null) {
            loadingListener.showMessage(context.getString(R.string.standby_loading));
        }
    }

    /**
     * parseMbtTimes is given the URL rather than a response body, and does the request itself.
     */
    private DorteNexData fetchMbt(String napTanId) {
        Logger.debug("API", "calling mbt for times");
        String url = BusApiUrls.dorteNex(napTanId);
        DorteNexData timesData = parseMbtTimes(context, url);
        Logger.debug("API", "result from mbt");
        timesData.url=url;
        return timesData;
    }

    /**
     * The URL, not a response, is passed to parseSpny, which hands it to TflApi.emptyDorteNex.
     */
    private DorteNexData fetchSpny(String napTanId) {
        Logger.debug("API", "calling spny for times");
        String url = BusApiUrls.transitTimes(napTanId);
        DorteNexData timesData = parseSpny(context, url);
        Logger.debug("API", "result from spny");
        timesData.url=url;
        return timesData;
    }

    /**
     * An empty stop id gives an empty DorteNexData with no URL and no request.
     */
    private DorteNexData fetchRb(String napTanId) {
        DorteNexData timesData;
        Logger.debug("API", "calling rb API");
        if (!TextUtils.isEmpty(napTanId)) {
            String url = BusApiUrls.siriLocation(napTanId);
            String apiResponse = apiClient.fetchTextOrEmpty(context,url);
            Logger.debug("API", "results from rb API");
            timesData = parseRbTimes(context, apiResponse);
            timesData.url=url;
        } else {
            timesData = new DorteNexData();
        }
        return timesData;
    }

    /**
     * Same shape as fetchRb: an empty id gives an empty result and no request.
     */
    private DorteNexData fetchDub(String napTanId) {
        DorteNexData timesData;
        Logger.debug("API", "calling dubTimes API");
        if (!TextUtils.isEmpty(napTanId)) {
            String url = BusApiUrls.dublinStopTimes(napTanId);
            String apiResponse = apiClient.fetchTextOrEmpty(context,url);
            Logger.debug("API", "results from dubTimes API");
            timesData = parseDubTimes(context, apiResponse);
            timesData.url=url;
        } else {
            timesData = new DorteNexData();
        }
        return timesData;
    }

    /**
     * Like fetchSpny, this passes the URL itself to the parser, here
     * TflApi.emptyDorteNexUnchecked.
     */
    private DorteNexData fetchTapi(String napTanId) {
        Logger.debug("API", "calling tapi for times");
        String url = BusApiUrls.liveStopBuses(napTanId);
        DorteNexData timesData = parseTapi(context, url);
        Logger.debug("API", "result from tapi");
        timesData.url=url;
        return timesData;
    }

    /**
     * With a stop id, this makes one stop-predictions request. Without one, it makes one request
     * per route in info.mText and merges the rows. It returns null when there is no stop id and
     * mText has no routes.
     */
    private DorteNexData fetchNationalBus(LocationInfo info) {

        DorteNexData timesData = null;
        Logger.debug("API", "calling NB for times");
        if (!TextUtils.isEmpty(info.mNapTanId)) {
            String url=BusApiUrls.stopPredictions(info.a, info.mNapTanId);
            timesData = parseNationalBus(context, url);
            timesData.url=url;
        } else {
            for (Route route : info.mText) {
                String url=BusApiUrls.routePredictions(route.id, info.a, info.mLocation_id);
                // The first route's result becomes the base. Later results only add their raw
                // rows, and the grouped list is cleared so the block below rebuilds it over every
                // route. For example, three routes give one grouped list built from all three.
                if (timesData == null) {
                    timesData = parseNationalBus(context, url);
                    timesData.url=url;
                } else {
                    DorteNexData tempData = parseNationalBus(context, url);
                    timesData.arrEventInfos.addAll(tempData.arrEventInfos);
                    timesData.arrCombinedEventInfos.clear();
                }
            }
            // With a single route, the grouping the parser built is kept as long as it is
            // non-empty. After a merge the grouping is empty, so the rows are sorted by seconds to
            // station and regrouped by TflApi.combineEventInfos.
            if (timesData != null && timesData.arrCombinedEventInfos.size() == 0) {
                Collections.sort(timesData.arrEventInfos, (lhs, rhs) -> compareNationalBusByTime(lhs, rhs));
                timesData.arrCombinedEventInfos.clear();
                timesData.arrCombinedEventInfos.addAll(TflApi.combineEventInfos(timesData.arrEventInfos));
            }
        }
        Logger.debug("API", "result from NB");
        if (timesData != null && info.isNbAPI()) {
            // Replaces the result's disruption list with announcements for the routes named by
            // getMTextStr.
            timesData.arrDisMsgs = apiClient.getAnnouncements(BusApiUrls.routeMessages(info.a, info.getMTextStr()));
        }
        return timesData;
    }


    /**
     * Requests the older TfL countdown feed when either a line id or a stop code is present.
     * Otherwise it returns an empty result.
     */
    private DorteNexData fetchOldTimes(String lineId, String stopcode, ArrayList<DisruptionV2> arrDisMsg) {

        DorteNexData dorteNexData;
        Logger.debug("API", "calling oldTimes API");
        if (!TextUtils.isEmpty(lineId) || !TextUtils.isEmpty(stopcode)) {
            String url = BusApiUrls.countdownArrivals(lineId, stopcode);
            String apiResponse = apiClient.fetchTextOrEmpty(context,url);
            Logger.debug("API", "results from oldTimes API");
            dorteNexData = parseOldTimes(context, apiResponse);
            dorteNexData.url=url;
            // Announcements parsed from the feed take precedence. The passed-in list is used only
            // when the feed gave none.
            if (dorteNexData.arrDisMsgs == null || dorteNexData.arrDisMsgs.size() == 0) {
                dorteNexData.arrDisMsgs = arrDisMsg;
            }
        } else {
            dorteNexData = new DorteNexData();
        }
        return dorteNexData;
    }

    /**
     * Starts from a fresh empty disruption list and sorts rows by time, never by platform.
     */
    private DorteNexData fetchTfwm(String napTanId) {
        DorteNexData dorteNexData;
        Logger.debug("API", "calling otherTimes API");
        if (!TextUtils.isEmpty(napTanId)) {
            ArrayList<DisruptionV2> arrDisMsg = new ArrayList<>();
            String url = BusApiUrls.westMidlandsArrivals(napTanId);
            String apiResponse = apiClient.fetchTextOrEmpty(context,url);
            Logger.debug("API", "results from otherTimes API");
            dorteNexData = parseTfwmTimes(context, apiResponse, arrDisMsg, false);
            dorteNexData.url=url;
        } else {
            dorteNexData = new DorteNexData();
        }
        return dorteNexData;
    }

    /**
     * source must not be null, since equalsIgnoreCase is called on it. The response goes through
     * parseNewTimes, so it must have the same JSON array shape as the TfL arrivals feed.
     */
    private DorteNexData fetchOtherTimes(String naptanId, String lineId, String agency,String source) {
        DorteNexData dorteNexData;
        Logger.debug("API", "calling otherTimes API");
        if (!TextUtils.isEmpty(naptanId) || !TextUtils.isEmpty(lineId)) {
            ArrayList<DisruptionV2> arrDisMsg = new ArrayList<>();
            // A source of "birmingham", in any case, is sent to the feed as "tfwm". Every other
            // source is passed through unchanged.
            String url = BusApiUrls.otherTimes(lineId, naptanId, (source.equalsIgnoreCase("birmingham") ? "tfwm" : source),agency);
            String apiResponse = apiClient.fetchTextOrEmpty(context,url);
            Logger.debug("API", "results from otherTimes API");
            dorteNexData = parseNewTimes(context, apiResponse, arrDisMsg, false);
            dorteNexData.url=url;
        } else {
            dorteNexData = new DorteNexData();
        }
        return dorteNexData;
    }

    /**
     * Requests the TfL arrivals feed for a stop. The result's disruption list is the caller's
     * list, or a freshly fetched one.
     */
    private DorteNexData fetchNewTimes(String naptanId, ArrayList<DisruptionV2> arrDisMsgs, boolean sortByPlatform) {
        DorteNexData dorteNexData;
        Logger.debug("API", "calling newTimes API");

        if (!TextUtils.isEmpty(naptanId)) {
            // Disruptions are fetched only once per loader, and only when the caller has none to
            // pass. The fetched list then flows back through loadTimes into the disruptions field.
            if (!TextUtils.isEmpty(naptanId) && !disruptionsFetched && (arrDisMsgs == null || arrDisMsgs.size() == 0)) {
                arrDisMsgs = apiClient.getDisruptions(BusApiUrls.stopDisruptions(naptanId), "bus");

                disruptionsFetched=true;
            }
            String url = BusApiUrls.stopArrivalsUk(naptanId);
            String apiResponse = apiClient.fetchTextOrEmpty(context,url);
            Logger.debug("API", "results from newTimes API");
            dorteNexData = parseNewTimes(context, apiResponse, arrDisMsgs, sortByPlatform);
            dorteNexData.arrDisMsgs = arrDisMsgs;
            dorteNexData.url=url;
        } else {
            dorteNexData = new DorteNexData();
        }
        return dorteNexData;
    }

    /**
     * Builds tube times by querying the train tracker once per route on the line. Rows are sorted
     * by platform or by time, then grouped by destination, route name and platform.
     */
    private DorteNexData fetchTubeTimes(TubeLine eventInfo,boolean sortByPlatform) {
        Logger.debug("API", "calling newTubeTimes API");
        DorteNexData dorteNexData = new DorteNexData();
        // A missing tracker id means the stop must first be resolved by a search. The first match
        // replaces the local TubeLine and is written to stop history and the location table.
        if (TextUtils.isEmpty(eventInfo.tid)) {
            String url = "";
            try {
                // If building the search URL throws, the URL stays empty and the search is still
                // attempted with it.
                url = BusApiUrls.searchStops(TransitUtils.urlEncode(eventInfo.id), eventInfo.src, eventInfo.a);
            } catch (Exception ignored) {
            }
            NearestAPIRes nearestAPIRes = apiClient.getNearestLocations(context,url);

            if (nearestAPIRes != null && nearestAPIRes.arrTubeLines.size() > 0) {
                // Only the local variable changes here. The loader's tubeLine field keeps the
                // object it was given.
                eventInfo = nearestAPIRes.arrTubeLines.get(0);
                new StopHistoryStore().updateTubeLine(eventInfo);
                new LocationTable().updateRouteText(eventInfo.id, eventInfo.tid, eventInfo.routes);
            }
        }

        if (eventInfo.routes.size() > 0) {
            dorteNexData.arrEventInfos.clear();
            for (int i = 0; i < eventInfo.routes.size(); i++) {
                String tubeRoute;
                // If the route name is null, upper-casing throws and the raw value is used
                // instead.
                try {
                    tubeRoute = eventInfo.routes.get(i).name.toUpperCase();
                } catch (Exception e) {
                    tubeRoute = eventInfo.routes.get(i).name;
                }
                String url = BusApiUrls.trackerPrediction(eventInfo.tid, tubeRoute);

                String apiResponse = apiClient.fetchTextOrEmpty(context,url);
                // Each route's XML is parsed separately, so every row is tagged with that route's
                // id and name.
                ArrayList<EventInfo> tubeEvents= parseLineXml(new WeakReference<>(context), apiResponse, eventInfo.routes.get(i).id, eventInfo.routes.get(i).name);
                dorteNexData.arrEventInfos.addAll(tubeEvents);
            }

            // loadTimes always asks for platform order here. Rows are ordered by platform name,
            // then by seconds to station within each platform.
            if (sortByPlatform){
                Collections.sort(dorteNexData.arrEventInfos, (o1, o2) -> compareTubeByPlatform(o1, o2));
            }else {
                Collections.sort(dorteNexData.arrEventInfos, (o1, o2) -> compareTubeByTime(o1, o2));
            }
            boolean isAdded;
            dorteNexData.arrCombinedEventInfos.clear();
            // Rows sharing destination, route name and platform, compared case-insensitively, join
            // one group. Because the rows are already sorted, each group's times come out
            // ascending. For example, Morden on P1 at 60 s and 240 s, plus Morden on P2 at 120 s,
            // give two groups, the first with two times.
            for (EventInfo event : dorteNexData.arrEventInfos) {
                isAdded = false;
                for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                    CombinedEventInfo combiedEvents = dorteNexData.arrCombinedEventInfos.get(i);
                    if (combiedEvents.mEventplace.equalsIgnoreCase(event.mEventplace) && combiedEvents.mEventname.equalsIgnoreCase(event.mEventname)
                            && combiedEvents.platformName.equalsIgnoreCase(event.platformName)) {
                        isAdded = true;
                        // A row missing its display time or arrival stamp still claims its group,
                        // but adds nothing to it.
                        if (event.mDetailTime != null && event.mIsRealTime != null) {
                            combiedEvents.mRegNumber.add(event.mRegNumber);
                            combiedEvents.mArrDetailText.add(event.mDetailTime);
                            combiedEvents.mArrIsRealTime.add(event.mIsRealTime);
                            combiedEvents.arTimeToStations.add(event.mTimeToStation);
                            dorteNexData.arrCombinedEventInfos.set(i, combiedEvents);
                        }
                        break;
                    }
                }

                // A new group takes its descriptive fields, such as status, location and mode,
                // from the first row seen for that key.
                if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                    CombinedEventInfo busEvent = new CombinedEventInfo();
                    busEvent.mEventid = event.mEventid;
                    busEvent.mEventname = event.mEventname;
                    busEvent.mEventplace = event.mEventplace;
                    busEvent.platformName = event.platformName;
                    busEvent.destinationName = event.destinationName;
                    busEvent.serviceStatus = event.serviceStatus;
                    busEvent.currentLocation = event.currentLocation;
                    busEvent.modeName = event.modeName;
                    busEvent.mRegNumber.add(event.mRegNumber);
                    busEvent.mArrDetailText.add(event.mDetailTime);
                    busEvent.mArrIsRealTime.add(event.mIsRealTime);
                    busEvent.arTimeToStations.add(event.mTimeToStation);
                    dorteNexData.arrCombinedEventInfos.add(busEvent);

                }
            }
        }
        Logger.debug("API", "results from newTubeTimes API : " + dorteNexData.arrEventInfos.size());
        return dorteNexData;
    }

    /**
     * Parses the old TfL countdown format: line-separated JSON arrays whose first element gives
     * the row type. Type 1 is a prediction, type 2 an announcement and type 4 the server's current
     * time. Predictions are then grouped by destination and route only, with no platform or
     * seconds list.
     */
    private DorteNexData parseOldTimes(Context context, String response) {
        // Starts as the device clock. A type 4 row replaces it with the server's time, and later
        // predictions are measured against it.
        long date = System.currentTimeMillis();
        DorteNexData dorteNexData = new DorteNexData();
        if (response != null && !response.equals("")) {
            try {
                JSONArray jsonArray;
                String formatter;
                // The response is a sequence of JSON arrays, one per line; join them into a single array
                formatter = response.replaceAll("(\\r|\\n)", "").replace("]", "],");
                formatter = "[" + formatter;
                formatter += "]";
                // The previous step leaves a trailing comma, so the text ends in "],]"; this
                // closes it. For example, two lines [4,"x",5] and [1,"24"] become
                // [[4,"x",5],[1,"24"]].
                formatter = formatter.replace("],]", "]]");
                formatter = formatter.replace("],null]", "]]");
                jsonArray = new JSONArray(formatter);
                // Only type "1" rows are put in order, by the time in column 4. Rows of other
                // types keep their order and come before them.
                jsonArray = sortJsonArrays(jsonArray);
                Set<DisruptionV2> disMsgs = new HashSet<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray arrayJsn = jsonArray.getJSONArray(i);
                    switch (arrayJsn.getString(0)) {
                        case "1":
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.mEventid = arrayJsn.getString(1);
                            eventInfo.mEventname = arrayJsn.getString(1);
                            eventInfo.mEventplace = arrayJsn.getString(2);
                            // Column 4 is the predicted arrival in epoch milliseconds, measured
                            // against the reference time.
                            long estTime = arrayJsn.getLong(4);
                            String detailTime;
                            long secToStation = (long) ((((estTime) / 1000) - (date / 1000)));
                            // Minutes are rounded, not truncated. For example, 90 s gives
                            // round(1.5) = 2, so "2 min". Anything at or below 63 s, including
                            // negative values, shows "due".
                            long minVal = Math.round((secToStation / 60f));
                            if (secToStation <= 63) {
                                detailTime = context.getString(R.string.due);
                            } else {
                                detailTime = minVal + " " + context.getString(R.string.min);
                            }
                            // The stored seconds are the rounded minutes times 60, so 90 s is
                            // stored as 120.
                            eventInfo.mTimeToStation = TimeUnit.MINUTES.toSeconds(minVal);
                            eventInfo.mDetailTime = detailTime;
                            // Moves the arrival from the server's clock to the device clock. For
                            // example, server time 1,000,000, arrival 1,300,000 and device time
                            // 1,005,000 give a stored 1,305,000 ms as text.
                            long time = (long) (estTime - date);
                            time = time + System.currentTimeMillis();
                            eventInfo.mRegNumber = arrayJsn.getString(3);
                            eventInfo.mIsRealTime = Long.toString(time);
                            dorteNexData.arrEventInfos.add(eventInfo);
                            break;
                        case "2":
                            // An announcement is kept only if its column-3 timestamp is earlier
                            // than the reference time. Rows go into a HashSet, so duplicates drop
                            // out only as far as DisruptionV2's equals and hashCode allow.
                            long anndate = Long.parseLong(arrayJsn.getString(3));
                            if (anndate < date) {
                                DisruptionV2 messageEventInfo = new DisruptionV2();
                                messageEventInfo.type = "Announcement";
                                messageEventInfo.appearance = "Announcement";
                                messageEventInfo.description = arrayJsn.getString(2);
                                disMsgs.add(messageEventInfo);
                            }
                            break;
                        case "4":
                            Logger.v("tfl first line", arrayJsn.getString(2));
                            // Column 2 of a type 4 row becomes the reference time for every later
                            // row.
                            date = Long.parseLong(arrayJsn.getString(2));
                            break;
                    }
                }
                // The announcements gathered from the feed replace any disruption list the new
                // DorteNexData started with.
                dorteNexData.arrDisMsgs.clear();
                dorteNexData.arrDisMsgs.addAll(disMsgs);
                dorteNexData.arrCombinedEventInfos.clear();
                boolean isAdded;
                for (EventInfo event : dorteNexData.arrEventInfos) {
                    isAdded = false;
                    for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                        CombinedEventInfo combiedEvents = dorteNexData.arrCombinedEventInfos.get(i);
                        if (combiedEvents.mEventplace.equalsIgnoreCase(event.mEventplace)
                                && combiedEvents.mEventname.equalsIgnoreCase(event.mEventname)) {
                            isAdded = true;
                            if (event.mDetailTime != null && event.mIsRealTime != null) {
                                combiedEvents.mRegNumber.add(event.mRegNumber);
                                combiedEvents.mArrDetailText.add(event.mDetailTime);
                                combiedEvents.mArrIsRealTime.add(event.mIsRealTime);
                                dorteNexData.arrCombinedEventInfos.set(i, combiedEvents);
                            }
                            break;
                        }
                    }
                    if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                        CombinedEventInfo busEvent = new CombinedEventInfo();
                        busEvent.mEventid = event.mEventid;
                        busEvent.mEventname = event.mEventname;
                        busEvent.mEventplace = event.mEventplace;
                        busEvent.mRegNumber.add(event.mRegNumber);
                        busEvent.mArrDetailText.add(event.mDetailTime);
                        busEvent.mArrIsRealTime.add(event.mIsRealTime);
                        dorteNexData.arrCombinedEventInfos.add(busEvent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dorteNexData;
    }

    /**
     * Receives the load's result. It is called from the thread that ran loadTimes, or from
     * FallbackTask.onPostExecute when the fallback wins.
     */
    public interface ResultListener {
        void onTimesLoaded(DorteNexData result);
    }

    /**
     * Shows a standby message while a second feed is tried.
     */
    public interface LoadingListener {
        void showMessage(String message);
    }

    /**
     * Parses the TfL arrivals JSON array. Missing or null fields become "" or 0, and a fixed "Good
     * Service" status is set. The caller's disruption list is attached as is.
     */
    private DorteNexData parseNewTimes(Context context, String response, ArrayList<DisruptionV2> arrDisMsgs, boolean sortByPlatform) {
        DorteNexData dorteNexData = new DorteNexData();
        dorteNexData.arrDisMsgs = arrDisMsgs;
        if (response != null && !response.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.mEventid = (jsonObject.isNull("lineId") ? "" : jsonObject.getString("lineId"));
                    eventInfo.mEventname = (jsonObject.isNull("lineName") ? "" : jsonObject.getString("lineName"));
                    eventInfo.destinationName =(jsonObject.isNull("destinationName") || jsonObject.isNull("destinationName")) ? "" : jsonObject.getString("destinationName");
                    eventInfo.mIsRealTime = (jsonObject.isNull("expectedArrival") ? "" : jsonObject.getString("expectedArrival"));
                    eventInfo.mRegNumber = (jsonObject.isNull("vehicleId") ? "" : jsonObject.getString("vehicleId"));
                    eventInfo.mEventplace = (jsonObject.isNull("destinationName") ? "" : jsonObject.getString("destinationName"));
                    eventInfo.twrds = (jsonObject.isNull("towards") ? "" : jsonObject.getString("towards"));
                    eventInfo.platformName =(jsonObject.isNull("platformName") ? "" : jsonObject.getString("platformName"));
                    eventInfo.mTimeToStation =(jsonObject.isNull("timeToStation") ? 0 : jsonObject.getLong("timeToStation"));
                    eventInfo.currentLocation = (jsonObject.isNull("currentLocation") || jsonObject.isNull("currentLocation")) ? "" : jsonObject.getString("currentLocation");
                    eventInfo.serviceStatus = "Good Service";
                    eventInfo.modeName = jsonObject.optString("modeName");
                    // Minutes use integer division here, unlike the rounding in parseOldTimes. For
                    // example, 299 s gives "4 min", while 63 s or less gives "due".
                    if (eventInfo.mTimeToStation > 63) {
                        eventInfo.mDetailTime = ((int) eventInfo.mTimeToStation / 60) + " " + context.getString(R.string.min);
                    } else {
                        eventInfo.mDetailTime = context.getString(R.string.due);
                    }
                    if (eventInfo.mIsRealTime != null) {
                        dorteNexData.arrEventInfos.add(eventInfo);
                    }
                }
                // Platform order compares names with String.compareTo, so "10" comes before "9".
                // Ties are broken by seconds to station.
                if (sortByPlatform){
                    Collections.sort(dorteNexData.arrEventInfos, (lhs, rhs) -> compareNewByPlatform(lhs, rhs));
                }else {
                    Collections.sort(dorteNexData.arrEventInfos, (lhs, rhs) -> compareNewByTime(lhs, rhs));
                }

                dorteNexData.arrCombinedEventInfos.clear();
                boolean isAdded;
                for (EventInfo event : dorteNexData.arrEventInfos) {
                    isAdded = false;
                    for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                        CombinedEventInfo combineEvent = dorteNexData.arrCombinedEventInfos.get(i);
                        // Groups are keyed by destination, line name and platform. When
                        // destination and line match but the platform differs, continue moves on
                        // to later groups instead of stopping.
                        if (combineEvent.mEventplace.equalsIgnoreCase(event.mEventplace)
                                && combineEvent.mEventname.equalsIgnoreCase(event.mEventname)) {
                            if (combineEvent.platformName != null && !(combineEvent.platformName.equalsIgnoreCase(event.platformName))) {
                                continue;
                            }
                            isAdded = true;
                            if (event.mDetailTime != null && event.mIsRealTime != null) {
                                combineEvent.mRegNumber.add(event.mRegNumber);
                                combineEvent.mArrDetailText.add(event.mDetailTime);
                                combineEvent.mArrIsRealTime.add(event.mIsRealTime);
                                combineEvent.arTimeToStations.add(event.mTimeToStation);
                                dorteNexData.arrCombinedEventInfos.set(i, combineEvent);
                            }
                            break;
                        }
                    }
                    if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                        CombinedEventInfo combinedEventInfo = new CombinedEventInfo();
                        combinedEventInfo.mEventid = event.mEventid;
                        combinedEventInfo.mEventname = event.mEventname;
                        combinedEventInfo.mEventplace = event.mEventplace;
                        combinedEventInfo.platformName = event.platformName;
                        combinedEventInfo.destinationName = event.destinationName;
                        combinedEventInfo.serviceStatus = event.serviceStatus;
                        combinedEventInfo.currentLocation = event.currentLocation;
                        combinedEventInfo.modeName = event.modeName;
                        combinedEventInfo.mRegNumber.add(event.mRegNumber);
                        combinedEventInfo.mArrDetailText.add(event.mDetailTime);
                        combinedEventInfo.mArrIsRealTime.add(event.mIsRealTime);
                        combinedEventInfo.arTimeToStations.add(event.mTimeToStation);
                        dorteNexData.arrCombinedEventInfos.add(combinedEventInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dorteNexData;
    }

    /**
     * Parses a JSON object whose "results" array holds route, destination and duetime. Rows keep
     * the feed's order, since nothing sorts them, and are grouped by destination and route.
     */
    private DorteNexData parseDubTimes(Context context, String response) {
        DorteNexData dorteNexData = new DorteNexData();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                JSONArray jsonArray = jsonObj.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.mEventid = jsonObject.optString("route");
                    eventInfo.mEventname = jsonObject.optString("route");
                    eventInfo.mEventplace = jsonObject.optString("destination");
                    Calendar calendar = Calendar.getInstance();
                    String detailTime = jsonObject.optString("duetime");
                    // A digits-only duetime is a minute count. For example, "7" gives 420 s, "7
                    // min", and an arrival stamp of now plus 7 minutes. Other non-empty text is
                    // shown as is, with "Due" lowered to "due", and its seconds are left at the
                    // default.
                    if (!TextUtils.isEmpty(detailTime) && TextUtils.isDigitsOnly(detailTime)) {
                        int minutes = Integer.parseInt(detailTime);
                        calendar.add(Calendar.MINUTE, minutes);
                        eventInfo.mTimeToStation = TimeUnit.MINUTES.toSeconds(minutes);
                        detailTime += " " + context.getString(R.string.min);
                    } else if (!TextUtils.isEmpty(detailTime)) {
                        detailTime = detailTime.replace("Due", "due");
                    }
                    // An empty duetime stores "", which is not null, so the row still joins a
                    // group with a blank time.
                    eventInfo.mDetailTime = detailTime;
                    eventInfo.mRegNumber = "";
                    // The 'Z' is a literal, and the time is written in the device's zone.
                    // SimpleDateFormat pads the millisecond field to seven digits.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault());
                    inputFormat.setTimeZone(TimeZone.getDefault());
                    eventInfo.mIsRealTime = inputFormat.format(calendar.getTime());
                    dorteNexData.arrEventInfos.add(eventInfo);
                }
                dorteNexData.arrCombinedEventInfos.clear();
                boolean isAdded;
                for (EventInfo event : dorteNexData.arrEventInfos) {
                    isAdded = false;
                    for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                        CombinedEventInfo combineEvent = dorteNexData.arrCombinedEventInfos.get(i);
                        if (combineEvent.mEventplace.equalsIgnoreCase(event.mEventplace) && combineEvent.mEventname.equalsIgnoreCase(event.mEventname)) {
                            isAdded = true;
                            if (event.mDetailTime != null && event.mIsRealTime != null) {
                                combineEvent.mRegNumber.add(event.mRegNumber);
                                combineEvent.mArrDetailText.add(event.mDetailTime);
                                combineEvent.mArrIsRealTime.add(event.mIsRealTime);
                                dorteNexData.arrCombinedEventInfos.set(i, combineEvent);
                            }
                            break;
                        }
                    }
                    if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                        CombinedEventInfo combinedEventInfo = new CombinedEventInfo();
                        combinedEventInfo.mEventid = event.mEventid;
                        combinedEventInfo.mEventname = event.mEventname;
                        combinedEventInfo.mEventplace = event.mEventplace;
                        combinedEventInfo.mRegNumber.add(event.mRegNumber);
                        combinedEventInfo.mArrDetailText.add(event.mDetailTime);
                        combinedEventInfo.mArrIsRealTime.add(event.mIsRealTime);
                        dorteNexData.arrCombinedEventInfos.add(combinedEventInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dorteNexData;
    }

    /**
     * Walks SIRI-style XML with a pull parser. A row starts at each MonitoredStopVisit start tag,
     * its fields are filled at end tags from the most recent text, and it is added at the visit's
     * end tag.
     */
    private DorteNexData parseRbTimes(Context context, String response) {
        DorteNexData dorteNexData = new DorteNexData();
        try {
            if (!TextUtils.isEmpty(response)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(response));
                int eventType = xpp.getEventType();
                EventInfo busVehicle = null;
                // Holds the most recent text event. An element with no text of its own takes
                // whatever text came before it.
                String value = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        Logger.debug("API", "Start document");
                    } else if (eventType == XmlPullParser.START_TAG) {
                        Logger.debug("API", "Start tag " + xpp.getName());
                        if (xpp.getName().equals("MonitoredStopVisit")) {
                            busVehicle = new EventInfo();
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        Logger.debug("API", "End tag " + xpp.getName());
                        if (busVehicle != null) {
                            switch (xpp.getName()) {
                                case "VehicleRef":
                                    try {
                                        // Keeps only the part after the first hyphen. For example,
                                        // "ABC-1234" becomes "1234". If nothing follows the
                                        // hyphen, indexing throws, the catch runs, and the whole
                                        // value is kept.
                                        if (value.contains("-")){
                                            value = value.split("-")[1];
                                        }
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    busVehicle.mRegNumber = value;
                                    break;
                                // LineRef and ItemIdentifier both write the id, so whichever ends
                                // later in the document wins.
                                case "LineRef":
                                    busVehicle.mEventid = value;
                                    break;
                                case "ItemIdentifier":
                                    busVehicle.mEventid = value;
                                    break;
                                case "PublishedLineName":
                                    busVehicle.mEventname = value;
                                    break;
                                case "DestinationName":
                                    busVehicle.mEventplace = value;
                                    busVehicle.destinationName = value;
                                    break;
                                case "Via":
                                    // Via text is appended with a space. For example, destination
                                    // "Town" plus via "Park" gives "Town Park" for both the
                                    // display place and the destination.
                                    busVehicle.destinationName = String.format("%s %s", busVehicle.destinationName, value).trim();
                                    busVehicle.mEventplace = String.format("%s %s", busVehicle.mEventplace, value).trim();
                                    break;
                                case "Monitored":
                                    busVehicle.isLiveTime = Boolean.parseBoolean(value);
                                    break;
                                case "AimedArrivalTime":
                                    Logger.debug("Time", value);
                                    try {
                                        DateFormat df;
                                        // If parsing fails, the exception is caught and the row
                                        // keeps no display time. It stays in the raw rows but
                                        // never joins a group.
                                        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                        Date timeDate = df.parse(value);


                                        if (timeDate != null) {
                                            long time = timeDate.getTime();
                                            Calendar now = Calendar.getInstance();
                                            long secToStation;
                                            String detailTime;
                                            secToStation = TimeUnit.MILLISECONDS.toSeconds(time - now.getTimeInMillis());
                                            busVehicle.mTimeToStation = secToStation;

                                            // Seconds are measured from the device clock and
                                            // minutes rounded. For example, 150 s gives round(2.5)
                                            // = 3, so "3 min", and 63 s or less gives "due".
                                            long minVal = Math.round((secToStation / 60f));
                                            if (secToStation <= 63) {
                                                detailTime = context.getString(R.string.due);
                                            } else {
                                                detailTime = minVal + " " + context.getString(R.string.min);
                                            }
                                            busVehicle.mDetailTime = detailTime;
                                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault());
                                            inputFormat.setTimeZone(TimeZone.getDefault());
                                            busVehicle.mIsRealTime = inputFormat.format(timeDate);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "MonitoredStopVisit":
                                    // busVehicle is not cleared here, so end tags that arrive
                                    // before the next visit starts still write to this row.
                                    dorteNexData.arrEventInfos.add(busVehicle);
                                    break;
                            }
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        value = xpp.getText();
                    }
                    eventType = xpp.next();
                }
                dorteNexData.arrCombinedEventInfos.clear();
                boolean isAdded;
                for (EventInfo event : dorteNexData.arrEventInfos) {
                    isAdded = false;
                    for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                        CombinedEventInfo combiedEvents = dorteNexData.arrCombinedEventInfos.get(i);
                        // The live flag is part of the key, so live and scheduled times for the
                        // same service and destination stay in separate groups.
                        if (combiedEvents.mEventplace.equalsIgnoreCase(event.mEventplace)
                                && combiedEvents.mEventname.equalsIgnoreCase(event.mEventname) && combiedEvents.isLiveTime == event.isLiveTime) {
                            isAdded = true;
                            if (event.mDetailTime != null && event.mIsRealTime != null) {
                                combiedEvents.mRegNumber.add(event.mRegNumber);
                                combiedEvents.mArrDetailText.add(event.mDetailTime);
                                combiedEvents.mArrIsRealTime.add(event.mIsRealTime);
                                dorteNexData.arrCombinedEventInfos.set(i, combiedEvents);
                            }
                            break;
                        }
                    }
                    if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                        CombinedEventInfo combinedEventInfo = new CombinedEventInfo();
                        combinedEventInfo.mEventid = event.mEventid;
                        combinedEventInfo.mEventname = event.mEventname;
                        combinedEventInfo.mEventplace = event.mEventplace;
                        combinedEventInfo.isLiveTime = event.isLiveTime;
                        combinedEventInfo.mRegNumber.add(event.mRegNumber);
                        combinedEventInfo.mArrDetailText.add(event.mDetailTime);
                        combinedEventInfo.mArrIsRealTime.add(event.mIsRealTime);
                        dorteNexData.arrCombinedEventInfos.add(combinedEventInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNexData;
    }

    /**
     * TflApi.getBusArrivals does both the request and the parsing from the URL.
     */
    private DorteNexData parseNationalBus(Context context, String url) {
        return TflApi.getBusArrivals(context, url);
    }

    private DorteNexData parseSpny(Context context, String response) {
        return TflApi.emptyDorteNex(context, response);
    }

    private DorteNexData parseTapi(Context context, String response) {
        return TflApi.emptyDorteNexUnchecked(context, response);
    }

    /**
     * Same flow as parseNewTimes, for the West Midlands feed. Rows come from the
     * Predictions.Prediction array with capitalised keys, and no mode name is read.
     */
    private DorteNexData parseTfwmTimes(Context context, String response, ArrayList<DisruptionV2> arrDisMsgs, boolean sortByPlatform) {
        DorteNexData dorteNexData = new DorteNexData();
        dorteNexData.arrDisMsgs = arrDisMsgs;
        if (response != null && !response.equals("")) {
            try {
                JSONObject jsonBody = new JSONObject(response);
                JSONArray jsonArray = jsonBody.getJSONObject("Predictions").getJSONArray("Prediction");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.mEventid = (jsonObject.isNull("LineId") ? "" : jsonObject.getString("LineId"));
                    eventInfo.mEventname = (jsonObject.isNull("LineName") ? "" : jsonObject.getString("LineName"));
                    eventInfo.destinationName = (jsonObject.isNull("DestinationName") || jsonObject.isNull("DestinationName")) ? "" : jsonObject.getString("DestinationName");
                    eventInfo.mIsRealTime = (jsonObject.isNull("ExpectedArrival") ? "" : jsonObject.getString("ExpectedArrival"));
                    eventInfo.mRegNumber = (jsonObject.isNull("VehicleId") ? "" : jsonObject.getString("VehicleId"));
                    eventInfo.mEventplace = (jsonObject.isNull("DestinationName") ? "" : jsonObject.getString("DestinationName"));
                    eventInfo.twrds = (jsonObject.isNull("Towards") ? "" : jsonObject.getString("Towards"));
                    eventInfo.platformName = (jsonObject.isNull("PlatformName") ? "" : jsonObject.getString("PlatformName"));
                    eventInfo.mTimeToStation = (jsonObject.isNull("TimeToStation") ? 0 : jsonObject.getLong("TimeToStation"));
                    eventInfo.currentLocation = (jsonObject.isNull("currentLocation") || jsonObject.isNull("currentLocation")) ? "" : jsonObject.getString("currentLocation");
                    eventInfo.serviceStatus = "Good Service";
                    // Integer division again. For example, 150 s gives "2 min".
                    if (eventInfo.mTimeToStation > 63) {
                        eventInfo.mDetailTime = ((int) eventInfo.mTimeToStation / 60) + " " + context.getString(R.string.min);
                    } else {
                        eventInfo.mDetailTime = context.getString(R.string.due);
                    }
                    if (eventInfo.mIsRealTime != null) {
                        dorteNexData.arrEventInfos.add(eventInfo);
                    }
                }
                if (sortByPlatform){
                    Collections.sort(dorteNexData.arrEventInfos, (lhs, rhs) -> compareTfwmByPlatform(lhs, rhs));
                }else {
                    Collections.sort(dorteNexData.arrEventInfos, (lhs, rhs) -> compareTfwmByTime(lhs, rhs));
                }
                dorteNexData.arrCombinedEventInfos.clear();
                boolean isAdded;
                for (EventInfo event : dorteNexData.arrEventInfos) {
                    isAdded = false;
                    for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                        CombinedEventInfo combineEvent = dorteNexData.arrCombinedEventInfos.get(i);
                        if (combineEvent.mEventplace.equalsIgnoreCase(event.mEventplace)
                                && combineEvent.mEventname.equalsIgnoreCase(event.mEventname)) {
                            if (combineEvent.platformName != null && !(combineEvent.platformName.equalsIgnoreCase(event.platformName))) {
                                continue;
                            }
                            isAdded = true;
                            if (event.mDetailTime != null && event.mIsRealTime != null) {
                                combineEvent.mRegNumber.add(event.mRegNumber);
                                combineEvent.mArrDetailText.add(event.mDetailTime);
                                combineEvent.mArrIsRealTime.add(event.mIsRealTime);
                                combineEvent.arTimeToStations.add(event.mTimeToStation);
                                dorteNexData.arrCombinedEventInfos.set(i, combineEvent);
                            }
                            break;
                        }
                    }
                    if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                        CombinedEventInfo combinedEventInfo = new CombinedEventInfo();
                        combinedEventInfo.mEventid = event.mEventid;
                        combinedEventInfo.mEventname = event.mEventname;
                        combinedEventInfo.mEventplace = event.mEventplace;
                        combinedEventInfo.platformName = event.platformName;
                        combinedEventInfo.destinationName = event.destinationName;
                        combinedEventInfo.serviceStatus = event.serviceStatus;
                        combinedEventInfo.currentLocation = event.currentLocation;
                        combinedEventInfo.mRegNumber.add(event.mRegNumber);
                        combinedEventInfo.mArrDetailText.add(event.mDetailTime);
                        combinedEventInfo.mArrIsRealTime.add(event.mIsRealTime);
                        combinedEventInfo.arTimeToStations.add(event.mTimeToStation);
                        dorteNexData.arrCombinedEventInfos.add(combinedEventInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dorteNexData;
    }

    /**
     * Builds one tube row per T element of tracker XML. The N attribute of the most recent P
     * element gives the platform for every T that follows it. Any error, including a null body or
     * a collected Context, returns the rows gathered so far.
     */
    public static ArrayList<EventInfo> parseLineXml(WeakReference<Context> context,String _htmlText, String eventId, String eventName) {
        ArrayList<EventInfo> events=new ArrayList<>();
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(_htmlText));
            int eventType = xpp.getEventType();
            String platForm="";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Logger.debug("API", "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    Logger.debug("API", "Start tag " + xpp.getName());
                    if (xpp.getName().equals("P")) {
                        for (int i=0;i<xpp.getAttributeCount();i++){
                            if (xpp.getAttributeName(i).equals("N")){

                                platForm= xpp.getAttributeValue(i);
                            }
                        }
                    }else if (xpp.getName().equals("T")) {
                        EventInfo eventInfo=new EventInfo();
                        eventInfo.serviceStatus = "Good Service";
                        eventInfo.mEventid=eventId;
                        eventInfo.mEventname= eventName;
                        eventInfo.mRegNumber="";
                        eventInfo.platformName=platForm;
                        eventInfo.dirTag="";
                        eventInfo.modeName = "tube";

                        for (int i=0;i<xpp.getAttributeCount();i++){
                            switch (xpp.getAttributeName(i)){
                                // Minutes are rounded. For example, SecondsTo 200 gives
                                // round(3.33) = 3, so "3 min", and the arrival stamp is now plus
                                // 200,000 ms as text. A T without SecondsTo keeps no display time
                                // and is dropped when fetchTubeTimes groups.
                                case "SecondsTo":

                                    eventInfo.mTimeToStation=Long.parseLong(xpp.getAttributeValue(i));
                                    String detailTime;
                                    long minVal = Math.round(((eventInfo.mTimeToStation) / 60f));
                                    if (eventInfo.mTimeToStation <= 63) {
                                        detailTime = context.get().getString(R.string.due);
                                    } else {
                                        detailTime = minVal + " " + context.get().getString(R.string.min);
                                    }
                                    eventInfo.mDetailTime=detailTime;
                                    eventInfo.mIsRealTime=String.valueOf(TimeUnit.SECONDS.toMillis(eventInfo.mTimeToStation)+System.currentTimeMillis());
                                    break;
                                case "Destination":
                                    eventInfo.mEventplace=xpp.getAttributeValue(i);
                                    eventInfo.destinationName=xpp.getAttributeValue(i);
                                    break;
                                case "Location":
                                    eventInfo.currentLocation=xpp.getAttributeValue(i);
                                    break;
                            }
                        }
                        events.add(eventInfo);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Requests the feed itself, and only when TflApi reports a network. Otherwise the result is
     * empty. Service-level fields, such as service name and disruption flags, are copied onto
     * every time row of that service.
     */
    private DorteNexData parseMbtTimes(Context context, String url) {
        Logger.debug("mbt", "mbt :" + url);
        DorteNexData dorteNexData = new DorteNexData();
        try {
            if (TflApi.isNetworkAvailable(context)) {

                String apiResponse = apiClient.fetchTextOrEmpty(context,url);
                JSONObject jsonBody;
                jsonBody = new JSONObject(apiResponse);
                JSONArray jsonArray = jsonBody.getJSONArray("dorteNex");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dorteNex = jsonArray.getJSONObject(i);
                    JSONArray timeDatas = dorteNex.getJSONArray("timeDatas");
                    for (int j = 0; j < timeDatas.length(); j++) {
                        JSONObject timeData = timeDatas.getJSONObject(j);
                        EventInfo eventInfo = new EventInfo();
                        eventInfo.mEventid = timeData.optString("journeyId");
                        eventInfo.mEventname = dorteNex.optString("mnemoService");
                        eventInfo.destinationName = timeData.optString("nameDest");
                        eventInfo.mRegNumber = timeData.optString("busId");
                        eventInfo.mEventplace = timeData.optString("nameDest");
                        eventInfo.twrds = "";
                        eventInfo.platformName = "";
                        // The feed gives whole minutes, so seconds are always a multiple of 60,
                        // and the arrival stamp is now plus those minutes.
                        eventInfo.mTimeToStation = timeData.optInt("minutes") * 60;
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MINUTE, timeData.optInt("minutes"));
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault());
                        inputFormat.setTimeZone(TimeZone.getDefault());
                        eventInfo.mIsRealTime = inputFormat.format(calendar.getTime());
                        eventInfo.currentLocation = "";
                        eventInfo.serviceStatus = "Good Service";
                        eventInfo.reliability = timeData.optString("reliability");

                        eventInfo.serviceDisruption = dorteNex.optBoolean("serviceDisruption");
                        eventInfo.busStopDisruption = dorteNex.optBoolean("busStopDisruption");
                        eventInfo.serviceDiversion = dorteNex.optBoolean("serviceDiversion");
                        eventInfo.globalDisruption = dorteNex.optBoolean("globalDisruption");

                        long secToStation = eventInfo.mTimeToStation;
                        String detailTime = "";
                        // Beyond a day, the display is "1 day" plus the remaining minutes. For
                        // example, 1500 minutes is 90,000 s, which becomes 1500 − 1440 = 60, so "1
                        // day 60 min". One minute (60 s) falls at or below 63 and shows "due".
                        if (secToStation > 86400) {
                            secToStation = secToStation / 60;
                            secToStation = secToStation - (60 * 24);
                            // Uses the loader's own context rather than the one passed in.
                            detailTime = "1 day " + ((int) secToStation) + " " + this.context.getString(R.string.min);
                        } else if (secToStation > 63) {
                            detailTime = ((int) secToStation / 60) + " " + this.context.getString(R.string.min);
                        } else {
                            detailTime = this.context.getString(R.string.due);
                        }
                        eventInfo.mDetailTime = detailTime;
                        dorteNexData.arrEventInfos.add(eventInfo);

                    }
                }
                Collections.sort(dorteNexData.arrEventInfos, (lhs, rhs) -> compareMbtByTime(lhs, rhs));
                dorteNexData.arrCombinedEventInfos.clear();
                boolean isAdded;
                for (EventInfo event : dorteNexData.arrEventInfos) {
                    isAdded = false;
                    for (int i = 0; i < dorteNexData.arrCombinedEventInfos.size(); i++) {
                        CombinedEventInfo combineEvent = dorteNexData.arrCombinedEventInfos.get(i);
                        // Reliability is part of the key, so equal route and destination with
                        // different reliability text form separate groups. Platform is always "",
                        // so the platform check never splits them.
                        if (combineEvent.mEventplace.equalsIgnoreCase(event.mEventplace)
                                && combineEvent.mEventname.equalsIgnoreCase(event.mEventname) && combineEvent.reliability.equalsIgnoreCase(event.reliability)) {
                            if (combineEvent.platformName != null && !(combineEvent.platformName.equalsIgnoreCase(event.platformName))) {
                                continue;
                            }
                            isAdded = true;
                            if (event.mDetailTime != null && event.mIsRealTime != null) {
                                combineEvent.mRegNumber.add(event.mRegNumber);
                                combineEvent.mArrDetailText.add(event.mDetailTime);
                                combineEvent.mArrIsRealTime.add(event.mIsRealTime);
                                combineEvent.arTimeToStations.add(event.mTimeToStation);
                                dorteNexData.arrCombinedEventInfos.set(i, combineEvent);
                            }
                            break;
                        }
                    }
                    if (!isAdded && event.mDetailTime != null && event.mIsRealTime != null) {
                        CombinedEventInfo combinedEventInfo = new CombinedEventInfo();
                        combinedEventInfo.mEventid = event.mEventid;
                        combinedEventInfo.mEventname = event.mEventname;
                        combinedEventInfo.mEventplace = event.mEventplace;
                        combinedEventInfo.platformName = event.platformName;
                        combinedEventInfo.destinationName = event.destinationName;
                        combinedEventInfo.serviceStatus = event.serviceStatus;
                        combinedEventInfo.currentLocation = event.currentLocation;
                        combinedEventInfo.mRegNumber.add(event.mRegNumber);
                        combinedEventInfo.mArrDetailText.add(event.mDetailTime);
                        combinedEventInfo.mArrIsRealTime.add(event.mIsRealTime);
                        combinedEventInfo.reliability = event.reliability;
                        combinedEventInfo.arTimeToStations.add(event.mTimeToStation);
                        combinedEventInfo.serviceDisruption = event.serviceDisruption;
                        combinedEventInfo.busStopDisruption = event.busStopDisruption;
                        combinedEventInfo.serviceDiversion = event.serviceDiversion;
                        combinedEventInfo.globalDisruption = event.globalDisruption;
                        dorteNexData.arrCombinedEventInfos.add(combinedEventInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ensures callers always get a non-null disruption list from this parser, even after an
        // error.
        if (dorteNexData.arrDisMsgs == null) {
            dorteNexData.arrDisMsgs = new ArrayList<DisruptionV2>();
        }
        return dorteNexData;
    }

    /**
     * Rail results arrive in arRailTimes rather than arrEventInfos, which is why loadTimes checks
     * both lists.
     */
    private DorteNexData fetchNationalRail(String crs) {
        return TflApi.getRailDepartures(context,BusApiUrls.railAll(crs));
    }

    /**
     * Runs every fetch on the calling thread, while the timeout timer is posted to the UI thread
     * through the Activity. One of location, tubeLine or railStop must be set, or reading
     * railStop.id fails.
     */
    public void loadTimes() {
        DorteNexData dorteNexData = null;
        String lineId = "";
        String naptanId;
        if (location != null) {
            naptanId = location.mNapTanId;
            lineId = location.mLocation_id;
        } else {
            if (tubeLine != null) {
                naptanId = tubeLine.id;
            } else {
                naptanId=railStop.id;
            }

        }
        // Clears the flags left by the previous load before any timer or fallback can start for
        // this one.
        timeoutState.setFinished(false);
        if (this.location != null) {
            if (location.isNbAPI()) {
                dorteNexData = fetchNationalBus(location);
            } else if (location.isTAPI()) {
                dorteNexData = fetchTapi(naptanId);
            } else if (location.isSPNY()) {
                dorteNexData = fetchSpny(naptanId);
            } else if (location.isMbt()) {
                dorteNexData = fetchMbt(naptanId);
            } else if (location.isTfL()) {
                // The timer runs only when context is an Activity. Otherwise no fallback is ever
                // attempted.
                startTimeoutOnUi(lineId,naptanId,false);
                if (AppConfig.defaultMode == TimesMode.OLD_TIMES) {
                    dorteNexData = fetchOldTimes(lineId, naptanId, disruptions);
                    // If the timer has already launched the other feed, the second request is left
                    // to it rather than made twice.
                    if ((dorteNexData.arrEventInfos == null || dorteNexData.arrEventInfos.size() <= 0) && !timeoutState.isTimeoutStarted()) {
                        showLoading();
                        // The disruptions from the first attempt are passed on, so the second feed
                        // need not fetch them again.
                        dorteNexData = fetchNewTimes(naptanId, dorteNexData.arrDisMsgs,false);
                    }
                } else {
                    dorteNexData = fetchNewTimes(naptanId, disruptions,false);
                    if ((dorteNexData.arrEventInfos == null || dorteNexData.arrEventInfos.size() <= 0) && !timeoutState.isTimeoutStarted()) {
                        showLoading();
                        dorteNexData = fetchOldTimes(lineId, naptanId, dorteNexData.arrDisMsgs);
                    }
                }
                // Saves this load's disruptions for the next call, since fetchNewTimes stops
                // fetching them once disruptionsFetched is set.
                disruptions=dorteNexData.arrDisMsgs;
            } else if (location.isTfwm()) {
                dorteNexData = fetchTfwm(location.mNapTanId);
            } else if (location.isSDub()) {
                dorteNexData = fetchDub(location.mNapTanId);
            } else if (location.isRB()) {
                dorteNexData = fetchRb(location.mNapTanId);
            } else {
                dorteNexData = fetchOtherTimes(location.mNapTanId, location.mLocation_id, location.a,location.src);
            }
        } else if (tubeLine != null) {
            if (tubeLine.modes == null) {
                tubeLine.modes = "";
            }
            // Modes are tried in listed order until one yields event or rail rows. For example,
            // "overground,tube" tries rail departures, then TfL arrivals, then tube tracker times.
            String[] modes=tubeLine.modes.split(",");
            for (String mode:modes){
                if (mode.equalsIgnoreCase("tube")) {
                    // Tube tries the tracker first and falls back to TfL arrivals when it returns
                    // no rows.
                    dorteNexData = fetchTubeTimes(tubeLine,true);
                    if (dorteNexData.arrEventInfos.size()==0){
                        dorteNexData = fetchNewTimes(naptanId,new ArrayList<DisruptionV2>(),true);
                    }
                } else if (mode.equalsIgnoreCase("dlr") || mode.equalsIgnoreCase("tram") || mode.equalsIgnoreCase("river-bus")
                || mode.equalsIgnoreCase("river-tour")|| mode.equalsIgnoreCase("river-bus/river-tour")) {
                    dorteNexData = fetchNewTimes(naptanId,new ArrayList<DisruptionV2>(),true);
                }else if (mode.equalsIgnoreCase("overground")) {
                    dorteNexData = fetchNationalRail(tubeLine.toRailStop().crs);
                    if (dorteNexData.arRailTimes.size()==0){
                        dorteNexData = fetchNewTimes(naptanId,new ArrayList<DisruptionV2>(),true);
                    }
                } else if (mode.equalsIgnoreCase("tflrail") || mode.equalsIgnoreCase("elizabeth-line")) {
                    dorteNexData = fetchNewTimes(naptanId,new ArrayList<DisruptionV2>(),true);
                    if (dorteNexData.arrEventInfos.size()==0){
                        dorteNexData = fetchNationalRail(tubeLine.toRailStop().crs);
                    }
                }else if (mode.equalsIgnoreCase("national-rail")) {
                    dorteNexData = fetchNationalRail(tubeLine.toRailStop().crs);
                }
                // An unrecognised mode leaves the previous mode's result in place, and the loop
                // goes on.
                if (dorteNexData != null && (dorteNexData.arrEventInfos.size()>0 || dorteNexData.arRailTimes.size()>0)){
                    break;
                }
            }
            // No mode ran at all, so an empty result is delivered instead of null.
            if(dorteNexData==null){

                dorteNexData = new DorteNexData();
            }
        }else {
            dorteNexData = fetchNationalRail(railStop.crs);
        }
        if (timeoutTimer != null) {
            // cancel2 only sets a flag. The timer stops at its next tick, and onFinish then
            // declines to start the fallback.
            timeoutTimer.cancel2();
        }
        boolean deliver;
        synchronized (timeoutState) {
            // If the timeout fallback is running and this load found no arrivals, the fallback
            // delivers.
            if (timeoutState.isTimeoutStarted() && (dorteNexData.arrEventInfos == null || dorteNexData.arrEventInfos.size() <= 0)) {
                return;
            }
            // From here a pending fallback will not deliver, and the regular result is dropped if
            // the fallback already has.
            timeoutState.setFinished(true);
            deliver = !timeoutState.isResultApplied();
        }
        if (deliver) {
            Logger.debug("API", "regular API call results have been applied to list");
            resultListener.onTimesLoaded(dorteNexData);
        }
    }

    /**
     * Rows that are not arrays are logged and skipped. The rest are sorted with compareOldEntries
     * and wrapped in a new array.
     */
    private JSONArray sortJsonArrays(JSONArray jsonArray) {
        List<JSONArray> jsonList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonList.add(jsonArray.getJSONArray(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsonList, (lhs, rhs) -> compareOldEntries(lhs, rhs));
        return new JSONArray(jsonList);
    }

    /**
     * Puts type 1 rows after all others and orders them by column 4. If reading a type fails, the
     * type not yet read stays "0". For example, types [4, 1 at 900, 2, 1 at 300] become [4, 2, 1
     * at 300, 1 at 900].
     */
    private static int compareOldEntries(JSONArray lhs, JSONArray rhs) {
        String lhType = "0";

        String rhType = "0";

        try {
            lhType = lhs.getString(0);
            rhType = rhs.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("1".equals(lhType) && "1".equals(rhType)) {
            // A missing or non-numeric time counts as 0, so that row sorts before every other
            // prediction.
            long lhTime = 0;
            try {
                lhTime = lhs.getLong(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            long rhTime = 0;
            try {
                rhTime = rhs.getLong(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Long.compare(lhTime, rhTime);

        } else if ("1".equals(lhType)) {
            return 1;
        } else if ("1".equals(rhType)) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Ascending seconds to station, used after merging several route requests.
     */
    private static int compareNationalBusByTime(EventInfo lhs, EventInfo rhs) {
        return Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
    }

    /**
     * platformName must not be null. The parsers set "" when it is absent.
     */
    private static int compareNewByPlatform(EventInfo lhs, EventInfo rhs) {
        int retVal = lhs.platformName.compareTo(rhs.platformName);
        if (retVal == 0) {
            retVal = Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
        }
        return retVal;
    }

    private static int compareNewByTime(EventInfo lhs, EventInfo rhs) {
        return Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
    }

    private static int compareTfwmByPlatform(EventInfo lhs, EventInfo rhs) {
        int retVal = lhs.platformName.compareTo(rhs.platformName);
        if (retVal == 0) {
            retVal = Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
        }
        return retVal;
    }

    private static int compareTfwmByTime(EventInfo lhs, EventInfo rhs) {
        return Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
    }

    /**
     * Ascending seconds, which here are always whole minutes times 60.
     */
    private static int compareMbtByTime(EventInfo lhs, EventInfo rhs) {
        return Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
    }

    /**
     * Same order as compareNewByPlatform: string order of platform, then seconds.
     */
    private static int compareTubeByPlatform(EventInfo lhs, EventInfo rhs) {
        int retVal = lhs.platformName.compareTo(rhs.platformName);
        if (retVal == 0) {
            retVal = Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);
        }
        return retVal;
    }

    private static int compareTubeByTime(EventInfo lhs, EventInfo rhs) {
        return Long.compare(lhs.mTimeToStation, rhs.mTimeToStation);

    }

    // Switches to the other TfL API if the first call has not finished within 7 seconds
    private void startTimeout(final String locationId, final String naptanId,boolean sortByPlatform) {
        // The timer is built once, with 7000 ms in total and a 1000 ms tick. It records whether
        // the default mode is the old feed, so the fallback asks the other one.
        if (timeoutTimer == null) {
            timeoutTimer = new TimeoutTimer(7000, 1000, locationId, naptanId, AppConfig.defaultMode== TimesMode.OLD_TIMES, sortByPlatform,timeoutState);
        }
        // Cancelling and restarting begins a full 7 seconds again. Resetting cancelled undoes the
        // cancel2 from the previous load.
        timeoutTimer.cancel();
        timeoutTimer.cancelled = false;
        timeoutTimer.start();
    }

    /**
     * CountDownTimer callbacks run on the thread that starts the timer, so it is started on the UI
     * thread through the Activity. Any error here is logged, and no timer runs.
     */
    private void startTimeoutOnUi(String locationId, String naptanId,boolean sortByPlatform) {
        try {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> startTimeout(locationId, naptanId,sortByPlatform));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags loadTimes, TimeoutTimer and FallbackTask use to agree on one result per load, plus
     * the hook that launches the fallback.
     */
    interface TimeoutState {
        boolean isFinished();
        void setFinished(boolean finished);
        boolean isResultApplied();
        void setResultApplied(boolean timeoutResultApplied);
        boolean isTimeoutStarted();
        void startFallback(boolean useOldTimes,String locationId, String naptanId,boolean sortByPlatform);
    }

    /**
     * Counts down once per load. Because cancel2 only marks it, the timer stops at its next tick,
     * and onFinish is the only place the fallback starts.
     */
    class TimeoutTimer extends CountDownTimer {

        boolean cancelled;
        boolean useOldTimes;
        boolean sortByPlatform;
        String naptanId;
        String locationId;
        TimeoutState state;

        TimeoutTimer(long millisInFuture, long countDownInterval, String locationId, String naptanId, boolean useOldTimes, boolean sortByPlatform, TimeoutState state) {
            super(millisInFuture, countDownInterval);
            this.locationId = locationId;
            this.naptanId = naptanId;
            this.useOldTimes = useOldTimes;
            this.state = state;
            this.cancelled = false;
            this.sortByPlatform = sortByPlatform;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (cancelled) {
                cancel();
            }
        }

        void cancel2() {
            cancelled = true;
        }

        @Override
        public void onFinish() {
            // The fallback starts only if this load was neither cancelled nor settled when the 7
            // seconds ran out.
            if (!cancelled && !state.isFinished()) {
                Logger.debug("API", "In timeOut switching API");
                showLoading();
                state.startFallback(useOldTimes,locationId,naptanId,sortByPlatform);

            }
        }
    }

    /**
     * Fetches the feed opposite to the default mode with a fresh disruption list. It calls into
     * the parent's fetch methods, so fetchNewTimes may set the parent's disruptionsFetched. The
     * result is delivered only if loadTimes has not settled yet.
     */
    static class FallbackTask extends AsyncTaskRunner<DorteNexData> {
        WeakReference<DorteNexLoader> parentRef;
        String naptanId;
        String locationId;
        boolean useOldTimes;
        boolean sortByPlatform;

        FallbackTask(WeakReference<DorteNexLoader> parentRef, String naptanId, String locationId, boolean useOldTimes, boolean platForm) {
            this.parentRef = parentRef;
            this.naptanId = naptanId;
            this.locationId = locationId;
            this.useOldTimes = useOldTimes;
            this.sortByPlatform= platForm;
        }

        @Override
        protected DorteNexData doInBackground() {
            if (parentRef.get() != null) {
                // useOldTimes means the old feed is the default, so the fallback asks the new one,
                // and the reverse.
                if (useOldTimes){
                    return parentRef.get().fetchNewTimes(naptanId,new ArrayList<DisruptionV2>(),sortByPlatform);
                } else {
                    return parentRef.get().fetchOldTimes(locationId, naptanId, new ArrayList<DisruptionV2>());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(DorteNexData result) {
            super.onPostExecute(result);
            DorteNexLoader parent = parentRef.get();
            // A null result means the loader had been collected before the background work ran.
            if (result != null && parent != null) {
                boolean apply;
                synchronized (parent.timeoutState) {
                    // If loadTimes has not settled, this result wins. resultApplied makes
                    // loadTimes drop its own result when it arrives later.
                    apply = !parent.timeoutState.isFinished();
                    if (apply) {
                        parent.timeoutState.setResultApplied(true);
                    }
                }
                if (apply) {
                    Logger.debug("API", "timeOut API response applied to list");
                    parent.resultListener.onTimesLoaded(result);
                }
            }
        }
    }
}
