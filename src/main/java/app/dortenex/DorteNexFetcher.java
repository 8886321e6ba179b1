/*
 * Loads bus arrival lists for an event from one of several feeds and passes each result to a
 * ResultCallback. loadArrivals picks the source from the LocationInfo. Route lines, RB journeys
 * and MBT journeys are fetched once. Vehicle-based lookups try one arrivals feed and fall back to
 * the other when it returns no stops. They also start a seven-second TimeoutTimer, which launches
 * a TimeoutFetchTask for the alternative feed if no result has been applied yet. The shared
 * FetchState, locked on its own monitor, decides between the regular path and the timeout task, so
 * at most one of them delivers for each load. Each fetch method turns its feed into BusStops
 * sorted by arrival epoch.
 */
package app.dortenex;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.BusJourneyData;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RBJourneyData;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transit.BusApiUrls;
import app.transit.TflApi;

public class DorteNexFetcher
{

    private EventInfo event;
    private ResultCallback resultCallback;
    private Context context;
    /**
     * Route sequence JSON used to add coordinates to stops; fetchNewTimes fills it only while it
     * is empty and then keeps it for every later call.
     */
    private String fullJourney;
    private StatusListener statusListener;
    /**
     * Created on the first startTimeout call and reused by every later load.
     */
    private TimeoutTimer timer;
    private FetchState state;

    private TflApi client = new TflApi();

    public DorteNexFetcher(Context context, EventInfo event, String fullJourney, StatusListener statusListener,
                           ResultCallback resultCallback)
    {
        // requested means the timeout fallback has started, applied means the regular path has
        // claimed delivery, and callbackDone means the fallback has delivered. setApplied and
        // startFallbackFetch lock this object, the same monitor that loadArrivals and
        // TimeoutFetchTask.onPostExecute synchronize on.
        this.state = new FetchState()
        {
            boolean applied = false;
            boolean requested = false;
            boolean callbackDone = false;

            @Override
            public void startFallbackFetch(boolean primaryFirst)
            {
                synchronized (this)
                {
                    // Set before the task starts, so a loadArrivals call that sees requested skips
                    // its own second fetch and leaves an empty result for this task to cover.
                    requested = true;
                }
                try
                {
                    TimeoutFetchTask timeoutFetchTask = new TimeoutFetchTask(new WeakReference<>(DorteNexFetcher.this), primaryFirst);
                    timeoutFetchTask.executeInParallel();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean isApplied()
            {
                return applied;
            }

            @Override
            public synchronized void setApplied(boolean applied)
            {
                // loadArrivals calls this with false at the start of each load and with true when
                // it claims delivery.
                this.applied = applied;
                // Clearing applied begins a new load, so the flags of the previous load are reset.
                if (!applied)
                {
                    requested = false;
                    callbackDone = false;
                }
            }

            @Override
            public boolean isCallbackDone()
            {
                return callbackDone;
            }

            @Override
            public void setCallbackDone(boolean callbackDone)
            {
                this.callbackDone = callbackDone;
            }

            @Override
            public boolean isRequested()
            {
                return requested;
            }
        };
        this.resultCallback = resultCallback;
        this.context = context;
        this.event = event;
        this.fullJourney = fullJourney;
        this.statusListener = statusListener;
    }

    /**
     * Never returns null; a failed fetch or parse yields an empty BusJourneyData.
     */
    private BusJourneyData fetchMbtJourney(String source, String destination, String legId)
    {
        Logger.debug("API", "calling MBT Journey API");
        BusJourneyData results = null;
        try
        {
            String url = BusApiUrls.journeyTimes(source, destination, legId);
            results = parseMbtJourney(client.fetchTextIfOnline(context, url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (results == null) results = new BusJourneyData();
        return results;
    }

    /**
     * Takes the stops of the route line whose tag matches the event's dirTag. If no tag matches,
     * the first line's stops are used and isMatchFound is false. If there are no route lines at
     * all, the list is empty but isMatchFound is still true. On any exception the result keeps
     * BusJourneyData's default fields.
     */
    private BusJourneyData fetchNbRouteLines(String a, String mNapTanId, String src)
    {
        Logger.debug("API", "calling Nb route lines API");
        BusJourneyData results = new BusJourneyData();
        try
        {
            String url = BusApiUrls.routeLines(a, mNapTanId, src);
            String feedString = TflApi.fetchTextOrNull(context, url);
            Logger.debug("API", "URL : " + url);
            Logger.debug("API", "results from Nb route lines API");

            AllRoutes rootRouteObj = TflApi.parseAllRoutes(feedString);

            ArrayList<BusStop> stopListFetched = findRouteStops(rootRouteObj);
            // Example: lines tagged outbound and inbound with a dirTag of north match nothing, so
            // the outbound line's stops are shown with isMatchFound false.
            if (stopListFetched.size() == 0 && rootRouteObj.arRouteLine.size() > 0)
            {
                stopListFetched.addAll(rootRouteObj.arRouteLine.get(0).arStops);
                results.isMatchFound = false;
            }
            else results.isMatchFound = true;

            Logger.debug("isMatchFound", "isMatchFound : " + results.isMatchFound);

            Collections.sort(stopListFetched, new StopTimeComparator());
            results.mBusStops = stopListFetched;
            results.fullJourney = fullJourney;
            results.url = url;

            results.allRoutes = rootRouteObj;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Fetches live predictions by the event's registration, URL-encoded as UTF-8, then adds
     * coordinates from the route sequence. Any exception, including a route sequence that lacks
     * stopPointSequences, discards the whole result. In that case a BusJourneyData with default
     * fields is returned.
     */
    private BusJourneyData fetchNewTimes()
    {
        Logger.debug("API", "calling newTimes API");
        BusJourneyData results = new BusJourneyData();
        try
        {
            String url = BusApiUrls.vehicleArrivals(URLEncoder.encode(event.mRegNumber, "UTF-8"));
            String feedString = client.fetchTextIfOnline(context, url);
            ArrayList<BusStop> stopListFetched = parseNewTimes(feedString);
            // The sequence is looked up by event id and stored in the field, so later calls and
            // TimeoutFetchTask reuse it without refetching.
            if (TextUtils.isEmpty(fullJourney))
                fullJourney = client.fetchTextIfOnline(context, BusApiUrls.routeSequence(URLEncoder.encode(event.mEventid, "UTF-8")));
            Logger.debug("API", "URL : " + url);
            Logger.debug("API", "results from newTimes API");

            stopListFetched = applyStopSequences(fullJourney, stopListFetched);
            Collections.sort(stopListFetched, new StopTimeComparator());
            results.mBusStops = stopListFetched;
            results.fullJourney = fullJourney;
            results.url = url;
            results.isMatchFound = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Same flow as fetchNewTimes against the registration arrivals feed. No coordinates are added,
     * because parseOldTimes reads latitude and longitude from the feed itself.
     */
    private BusJourneyData fetchOldTimes()
    {
        Logger.debug("API", "calling oldTimes API");
        BusJourneyData results = new BusJourneyData();
        try
        {
            String url = BusApiUrls.registrationArrivals(URLEncoder.encode(event.mRegNumber, "UTF-8"));
            String feedString = client.fetchTextIfOnline(context, url);
            Logger.debug("API", "URL : " + url);
            Logger.debug("API", "results from oldTimes API");
            ArrayList<BusStop> stopListFetched = parseOldTimes(feedString);
            Collections.sort(stopListFetched, new StopTimeComparator());
            results.mBusStops = stopListFetched;
            results.fullJourney = fullJourney;
            results.url = url;
            results.isMatchFound = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Never returns null; any failure yields an empty BusJourneyData.
     */
    @NonNull
    private BusJourneyData fetchRbJourney(String source, String destination)
    {
        Logger.debug("API", "calling RB Journey API");
        BusJourneyData results = null;
        try
        {
            String url = BusApiUrls.liveJourneys(source, destination);
            results = parseRbJourney(client.fetchTextIfOnline(context, url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (results == null) results = new BusJourneyData();
        return results;
    }

    /**
     * Orders stops by ascending EpochTime. If the comparison throws, for example on a null stop,
     * the pair is treated as equal.
     */
    private class StopTimeComparator implements Comparator<BusStop>
    {
        @Override
        public int compare(BusStop o1, BusStop o2)
        {
            try
            {
                return compareTimes(o1.EpochTime, o2.EpochTime);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return 0;
        }
    }

    /**
     * Reads only the first entry of journeyTimes. A malformed entry ends the loop through the
     * outer catch, and the stops parsed before it are still returned.
     */
    private BusJourneyData parseMbtJourney(String feedString)
    {
        BusJourneyData data = new BusJourneyData();
        try
        {
            JSONObject jsonObject = new JSONObject(feedString);
            JSONArray journeyTimesArray =
                    jsonObject.getJSONArray("journeyTimes");
            JSONArray journeyTimeDatas =
                    journeyTimesArray.getJSONObject(0).getJSONArray("journeyTimeDatas");

            for (int i = 0; i < journeyTimeDatas.length(); i++)
            {
                BusStop bs = new BusStop();
                JSONObject journeyTimeData = journeyTimeDatas.getJSONObject(i);
                bs.naptanId = journeyTimeData.getString("stopId");
                bs.StopPointName = journeyTimeData.getString("stopName");
                bs.reliability = journeyTimeData.getString("reliability");
                // in format "18:54"
                Calendar current = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
                Calendar estimated = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
                // Only hour and minute are replaced, so the estimate keeps today's London date and
                // the seconds from when the calendar was created. A time already past today gives
                // a negative difference, which shows as due.
                String[] arrivalTime = journeyTimeData.optString("time").split(":");
                estimated.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrivalTime[0]));
                estimated.set(Calendar.MINUTE, Integer.parseInt(arrivalTime[1]));

                bs.EpochTime = estimated.getTimeInMillis();
                // Example: at 18:50:10, a time of 18:54 becomes 18:54:10, which is 240 s ahead,
                // and 240 / 60 gives 4 min. A difference of 63 s or less shows the due label.
                long sec = TimeUnit.MILLISECONDS.toSeconds(estimated.getTimeInMillis() - current.getTimeInMillis());
                if (sec > 63)
                {
                    int minutes = (int) sec / 60;
                    String requiredMinutes = minutes + " " + context.getString(R.string.min);
                    bs.EstimatedTime = requiredMinutes;
                }
                else
                {
                    bs.EstimatedTime = context.getString(R.string.due);
                }

                bs.m = "bus";
                bs.src = "mbt";
                data.mBusStops.add(bs);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * An empty or null feed yields an empty list, while JSON and date errors propagate to the
     * caller. Coordinates start at zero and StopCode1 empty until applyStopSequences fills them.
     */
    private ArrayList<BusStop> parseNewTimes(String sourceJsonWebBusServicesString) throws JSONException, ParseException
    {
        JSONObject currentObj;
        ArrayList<BusStop> stopList = new ArrayList<>();
        if ((!TextUtils.isEmpty(sourceJsonWebBusServicesString)))
        {
            JSONArray jsonObj = new JSONArray(sourceJsonWebBusServicesString);
            BusStop bus;
            for (int i = 0; i < jsonObj.length(); i++)
            {
                bus = new BusStop();
                currentObj = jsonObj.getJSONObject(i);
                bus.StopPointName = !currentObj.isNull("stationName") ? currentObj.getString("stationName") : "";
                // The bearing is kept only when the JSON value is an Integer; any other type,
                // including a decimal, leaves 0.
                if (!currentObj.isNull("bearing") && currentObj.get("bearing") instanceof Integer)
                {
                    bus.Bearing = currentObj.getInt("bearing");
                }
                else
                {
                    bus.Bearing = 0;
                }
                bus.StopPointIndicator = !currentObj.isNull("platformName") ? currentObj.getString("platformName") : "";
                bus.naptanId = !currentObj.isNull("naptanId") ? currentObj.getString("naptanId") : "";
                bus.direction = !currentObj.isNull("direction") ? currentObj.getString("direction") : "";
                bus.StopCode1 = "";
                bus.Latitude = 0;
                bus.Longitude = 0;
                bus.a = "tfl";
                bus.src = "tfl";
                bus.m = "bus";

                // timeToStation is in seconds. Above 63 it becomes whole minutes rounded down, so
                // 125 gives 2 min.
                long seconds = currentObj.getLong("timeToStation");
                if (seconds > 63)
                {
                    int minutes = (int) seconds / 60;
                    String requiredMinutes = minutes + " " + context.getString(R.string.min);
                    bus.EstimatedTime = requiredMinutes;
                } else {
                    bus.EstimatedTime = context.getString(R.string.due);
                }
                String expectedArrival = currentObj.getString("expectedArrival");
                // Digits after the third fractional one are dropped, as the fraction is read as
                // milliseconds.
                expectedArrival = expectedArrival.replaceAll("(\\.\\d{3})\\d+", "$1");
                // The trailing Z is matched as a literal, so the UTC zone comes from setTimeZone
                // below. Example: 12:30:45.1234567Z has already been cut to 12:30:45.123Z and
                // takes the fractional pattern.
                String pattern = (expectedArrival.contains(".")) ?
                        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'" :
                        "yyyy-MM-dd'T'HH:mm:ss'Z'";

                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = simpleDateFormat.parse(expectedArrival);
                if (date != null)
                    bus.EpochTime = date.getTime();
                stopList.add(bus);
            }
        }
        return stopList;
    }

    /**
     * The feed is a run of bracketed arrays, one per line, which is rewritten into a single JSON
     * array. Rows tagged 4 set the base time in milliseconds, and rows tagged 1 become stops whose
     * element 8 is the predicted arrival in milliseconds. Other tags are skipped. A null feed
     * throws on equals, and fetchOldTimes catches that.
     */
    private ArrayList<BusStop> parseOldTimes(String sourceBusRouteNoString) throws JSONException
    {
        long tempTime;
        long currentMillis = System.currentTimeMillis();
        JSONArray currentJsonObject;
        ArrayList<BusStop> stopList = new ArrayList<>();

        if (!sourceBusRouteNoString.equals("") && !sourceBusRouteNoString.equals("null\n"))
        {
            // The device clock is the base time until a row tagged 4 is read.
            tempTime = currentMillis;

            // Example: [4,"x",1000] and [1,...] on two lines become [[4,"x",1000][1,...] here. The
            // next line turns that into [[4,"x",1000],[1,...],], and the fix below gives
            // [[4,"x",1000],[1,...]].
            sourceBusRouteNoString = "[" + sourceBusRouteNoString.replaceAll("(\\r|\\n)", "");
            sourceBusRouteNoString = sourceBusRouteNoString.replace("]", "],") + "]";

            sourceBusRouteNoString = sourceBusRouteNoString.replace("],]", "]]");
            // Handles a trailing null after the last array the same way.
            sourceBusRouteNoString = sourceBusRouteNoString.replace("],null]", "]]");

            JSONArray jsonObj = new JSONArray(sourceBusRouteNoString);
            BusStop bus;
            for (int i = 0; i < jsonObj.length(); i++)
            {
                bus = new BusStop();
                currentJsonObject = jsonObj.getJSONArray(i);
                if (currentJsonObject.getString(0).equals("4"))
                {
                    tempTime = Long.parseLong(currentJsonObject.getString(2));
                } else if (currentJsonObject.getString(0).equals("1"))
                {
                    bus.StopPointName = currentJsonObject.getString(1);
                    bus.StopCode1 = currentJsonObject.getString(2);
                    bus.Bearing = currentJsonObject.getInt(3);
                    bus.StopPointIndicator = currentJsonObject.isNull(4) ? null : currentJsonObject.optString(4);
                    bus.Latitude = currentJsonObject.getDouble(5);
                    bus.Longitude = currentJsonObject.getDouble(6);
                    bus.LineName = currentJsonObject.getString(7);
                    bus.a = "tfl";
                    bus.src = "tfl";
                    bus.m = "bus";

                    long tempLong = (currentJsonObject.getLong(8));
                    // Both times are cut to whole seconds. Minutes here round to nearest rather
                    // than down, so 150 s gives 2.5, rounded to 3 min.
                    long seconds = (tempLong / 1000) - (tempTime / 1000);
                    long minutes = Math.round(seconds / 60.0f);

                    if (seconds > 63)
                    {
                        String requiredMinutes = minutes + " " + context.getString(R.string.min);
                        bus.EstimatedTime = requiredMinutes;
                    }
                    else
                    {
                        bus.EstimatedTime = context.getString(R.string.due);
                    }

                    bus.EpochTime = tempLong;
                    stopList.add(bus);
                }
            }
        }
        return stopList;
    }

    /**
     * Each row becomes one RBJourneyData holding its visits as stops. Arrival times are read as
     * London local time. Future arrivals get minutes or the due label as in the other parsers, and
     * past ones get an empty EstimatedTime. An unparsable time ends the whole parse through the
     * catch, dropping the row being built but keeping earlier rows.
     */
    @NonNull
    private BusJourneyData parseRbJourney(String sourceJsonWebBusServicesString)
    {
        BusJourneyData data = new BusJourneyData();
        try
        {
            JSONArray jsonObject = new JSONArray(sourceJsonWebBusServicesString);
            for (int i = 0; i < jsonObject.length(); i++)
            {
                JSONObject row = jsonObject.getJSONObject(i);
                RBJourneyData rbJourneyData = new RBJourneyData();

                JSONArray visits = row.getJSONArray("visits");
                for (int j = 0; j < visits.length(); j++)
                {
                    JSONObject visitData = visits.getJSONObject(j);

                    BusStop bs = new BusStop();
                    bs.naptanId = visitData.optString("Location");
                    bs.StopPointName = visitData.optString("LocationName");

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                    String convertedDate = visitData.optString("ArrivalTime");
                    Date arrivalTime = dateFormat.parse(convertedDate);
                    if (arrivalTime != null)
                    {
                        bs.EpochTime = arrivalTime.getTime();
                        if (arrivalTime.after(new Date()))
                        {
                            Calendar current = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
                            long sec = TimeUnit.MILLISECONDS.toSeconds(arrivalTime.getTime() - current.getTimeInMillis());
                            if (sec > 63)
                            {
                                int minutes = (int) sec / 60;
                                String requiredMinutes = minutes + " " + context.getString(R.string.min);
                                bs.EstimatedTime = requiredMinutes;
                            } else
                            {
                                bs.EstimatedTime = context.getString(R.string.due);
                            }
                        }
                        else
                        {
                            bs.EstimatedTime = "";
                        }
                    }
                    bs.m = "bus";
                    bs.src = "rb";

                    rbJourneyData.mBusStops.add(bs);

                }
                data.arRBJourneyData.add(rbJourneyData);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    private int compareTimes(long a, long b)
    {
        return Long.compare(a, b);
    }

    /**
     * Returns the stops of the first route line whose tag equals the event's dirTag, ignoring
     * case, or an empty list.
     */
    private ArrayList<BusStop> findRouteStops(AllRoutes rootRouteObj)
    {
        ArrayList<BusStop> stopList = new ArrayList<>();
        for (int i = 0; i < rootRouteObj.arRouteLine.size(); i++)
        {
            if (rootRouteObj.arRouteLine.get(i).tag.equalsIgnoreCase(event.dirTag))
            {
                stopList.addAll(rootRouteObj.arRouteLine.get(i).arStops);
                break;
            }
        }

        return stopList;
    }

    /**
     * The timer is built once, so its primaryFirst reflects defaultMode at the first call. Each
     * call cancels any running countdown, clears the cancelled flag and restarts the full 7
     * seconds.
     */
    private void startTimeout()
    {
        long timeoutMillis = 7000;
        if (timer == null)
        {
            // The one-second tick sets how long a cancelTimer request waits before onTick stops
            // the countdown.
            timer = new TimeoutTimer(timeoutMillis, 1000,
                    AppConfig.defaultMode == TimesMode.OLD_TIMES, state);
        }
        timer.cancel();
        timer.cancelled = false;
        timer.start();
    }

    /**
     * For each stop, searches the stopPointSequences whose direction matches the stop's direction,
     * ignoring case, for a stop point with the same id, and copies its lat and lon. The first
     * match wins, and stops with no match keep their coordinates. An empty route sequence returns
     * the list untouched, while a missing key throws JSONException to the caller.
     */
    private ArrayList<BusStop> applyStopSequences(String fullJouneyString, ArrayList<BusStop> stopList) throws JSONException
    {

        if ((!TextUtils.isEmpty(fullJouneyString)))
        {

            JSONObject fullJourneyObject = new JSONObject(fullJouneyString);
            if (stopList != null && stopList.size() > 0)
            {
                for (int i = 0; i < stopList.size(); i++)
                {
                    BusStop mostReliableStop = stopList.get(i);
                    String naptanId = mostReliableStop.naptanId;
                    boolean idFound = false;

                    JSONArray stopPointSequences = fullJourneyObject.getJSONArray("stopPointSequences");
                    for (int j = 0; j < stopPointSequences.length(); j++)
                    {
                        JSONObject stopPoint = stopPointSequences.getJSONObject(j);
                        String directionId = stopPoint.getString("direction");
                        if (directionId.equalsIgnoreCase(mostReliableStop.direction))
                        {
                            JSONArray stopPointArray = stopPoint.getJSONArray("stopPoint");

                            for (int k = 0; k < stopPointArray.length(); k++)
                            {
                                JSONObject stationInfo = stopPointArray.getJSONObject(k);
                                String stationId = stationInfo.getString("id");

                                if (naptanId.equalsIgnoreCase(stationId))
                                {
                                    mostReliableStop.StopCode1 = "";
                                    mostReliableStop.Latitude = stationInfo.getDouble("lat");
                                    mostReliableStop.Longitude = stationInfo.getDouble("lon");
                                    stopList.set(i, mostReliableStop);
                                    idFound = true;
                                    break;
                                }
                            }
                        }
                        if (idFound) break;
                    }
                }
            }
        }
        return stopList;
    }

    private void showLoadingStatus()
    {
        if (statusListener != null && context != null)
        {
            statusListener.onStatus(context.getString(R.string.standby_loading));
        }
    }

    /**
     * The timer is started on the UI thread through the Activity. If context is not an Activity,
     * the cast throws and is caught, and no timeout runs for this load.
     */
    private void startTimeoutOnUi()
    {
        try
        {
            ((Activity) context).runOnUiThread(this::startTimeout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the vehicle-based branch uses the timeout and the fallback; the other sources return
     * whatever their single fetch produced.
     */
    public void loadArrivals(LocationInfo location, String routeName, String routeDirection)
    {
        BusJourneyData data;
        // Clearing applied also clears requested and callbackDone, which starts a fresh handshake
        // with the timeout task.
        state.setApplied(false);
        // Route lines need a, mNapTanId and isNbAPI. Otherwise RB and then MBT are tried before
        // the vehicle feeds.
        if (!TextUtils.isEmpty(location.a) && !TextUtils.isEmpty(location.mNapTanId) && location.isNbAPI())
            data = fetchNbRouteLines(location.a, location.mNapTanId, location.src);
        else if (location.isRB())
            data = fetchRbJourney(routeName, routeDirection);
        else if (location.isMbt())
            data = fetchMbtJourney(routeName, routeDirection, location.mNapTanId);
        else
        {
            //API based on vehicle
            startTimeoutOnUi();

            ArrayList<BusStop> stopList;

            if (AppConfig.defaultMode == TimesMode.OLD_TIMES)
            {
                data = fetchOldTimes();
                stopList = data.mBusStops;

                // The other feed is tried only if this one found no stops and the timeout has not
                // already launched a fallback, so the same feed is not fetched twice.
                if ((stopList == null || stopList.size() <= 0) && !state.isRequested())
                {
                    showLoadingStatus();
                    data = fetchNewTimes();
                }
            }
            else
            {
                data = fetchNewTimes();
                stopList = data.mBusStops;

                if ((stopList == null || stopList.size() <= 0) && !state.isRequested())
                {
                    showLoadingStatus();
                    data = fetchOldTimes();
                }
            }
        }

        // cancelTimer only sets a flag; a countdown that has already finished and started the
        // fallback is not undone.
        if (timer != null)
            timer.cancelTimer();

        boolean deliver;
        // Checking requested and setting applied under the state lock ensures at most one of this
        // path and TimeoutFetchTask.onPostExecute delivers.
        synchronized (state)
        {
            // If the timeout fallback is running and this fetch found no stops, the fallback
            // delivers.
            if (state.isRequested() && (data.mBusStops == null || data.mBusStops.size() <= 0))
                return;
            state.setApplied(true);
            // If the fallback has already delivered, callbackDone is true and this result is
            // dropped even when it has stops.
            deliver = !state.isCallbackDone();
        }

        if (deliver)
        {
            Logger.debug("API", "regular API call results have been applied to list");
            resultCallback.onResult(data);
        }
    }

    //refresh based on new times API
    public void refresh()
    {
        // Bypasses FetchState and the timer, so it always delivers, even an empty result.
        resultCallback.onResult(fetchNewTimes());
    }

    public interface StatusListener
    {
        void onStatus(String message);
    }

    public interface ResultCallback
    {
        void onResult(BusJourneyData data);
    }

    /**
     * The class is static and holds only a WeakReference, so a pending task does not keep the
     * fetcher reachable. If the fetcher is gone, doInBackground returns null and nothing is
     * delivered.
     */
    static class TimeoutFetchTask extends AsyncTaskRunner<BusJourneyData>
    {
        WeakReference<DorteNexFetcher> owner;
        boolean primaryFirst;

        TimeoutFetchTask(WeakReference<DorteNexFetcher> owner, boolean primaryFirst)
        {
            this.owner = owner;
            this.primaryFirst = primaryFirst;
        }

        @Override
        protected BusJourneyData doInBackground()
        {
            BusJourneyData data = null;
            if (owner.get() != null)
            {
                // primaryFirst is true when the default mode is old times, so the fallback fetches
                // new times, and the reverse otherwise.
                if (primaryFirst) data = owner.get().fetchNewTimes();
                else data = owner.get().fetchOldTimes();
            }
            return data;
        }

        @Override
        protected void onPostExecute(BusJourneyData data)
        {
            super.onPostExecute(data);
            DorteNexFetcher fetcher = owner.get();
            if (data != null && fetcher != null)
            {
                boolean deliver;
                synchronized (fetcher.state)
                {
                    // The task delivers only if the regular path has not applied a result, and an
                    // empty but non-null result is still delivered. Setting callbackDone in the
                    // same locked step makes loadArrivals drop its own later result.
                    deliver = !fetcher.state.isApplied();
                    if (deliver) fetcher.state.setCallbackDone(true);
                }
                if (deliver)
                {
                    Logger.debug("API", "timeOut API response applied to list");
                    fetcher.resultCallback.onResult(data);
                }
            }
        }
    }

    interface FetchState
    {
        boolean isApplied();

        void setApplied(boolean applied);

        boolean isCallbackDone();

        void setCallbackDone(boolean callbackDone);

        boolean isRequested();

        void startFallbackFetch(boolean primaryFirst);
    }

    /**
     * cancelled lets loadArrivals stop the countdown without calling cancel directly: onTick
     * cancels at the next tick, and onFinish ignores a flagged run or one whose result was already
     * applied.
     */
    class TimeoutTimer extends CountDownTimer
    {

        boolean cancelled, primaryFirst;
        FetchState state;

        TimeoutTimer(long millisInFuture, long countDownInterval, boolean primaryFirst, FetchState state)
        {
            super(millisInFuture, countDownInterval);
            this.primaryFirst = primaryFirst;
            this.state = state;
            cancelled = false;
        }

        @Override
        public void onFinish()
        {
            if (!cancelled && !state.isApplied())
            {
                Logger.debug("API", "In timeOut switching API");
                showLoadingStatus();
                state.startFallbackFetch(primaryFirst);
            }
        }


        void cancelTimer()
        {
            cancelled = true;
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            if (cancelled)
            {
                this.cancel();
            }
        }
    }
}
