/*
 * Supplies the rows of a home-screen list widget with upcoming departures for one saved stop. On
 * creation and on each data-change notice, reloadTimes reads a route descriptor ("my_bus") and a
 * raw feed response ("bus_times") from default shared preferences. It then lets
 * parseTimesForRoutes pick one parser by the route's provider checks, and keeps the result in
 * eventList for getCount and getViewAt to render. Each parser turns one feed shape (XML stop
 * visits, several JSON layouts, or line-per-row TfL arrays) into EventInfo entries with a wait in
 * seconds and a display string such as "3 min" or the "due" text. It keeps only entries whose line
 * name matches a route stored in LocationTable for the same location and stop. Parse errors are
 * caught inside the parsers, which then return whatever had reached the result list, possibly
 * nothing.
 */
package com.pelrera.dortenex.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.MyRoutes;

import app.db.LocationTable;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.dortenex.AppSettings;
import app.dortenex.Logger;
import app.dortenex.DorteNexLoader;
import app.dortenex.TransitUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import androidx.preference.PreferenceManager;

/**
 * Calls come in a fixed order: onCreate or onDataSetChanged rebuild the list, and only then does
 * the host ask getCount and getViewAt, so both read the list left by the latest reload.
 */
public class DorteNexRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Never reassigned; reloadTimes clears and refills this same list, so an empty preference
     * leaves the widget with zero rows.
     */
    private List<EventInfo> eventList = new ArrayList<>();
    private Context context;
    /**
     * Created once here and handed to every parser, which uses it to look up the routes saved for
     * the current location and stop.
     */
    private LocationTable repository;
    /**
     * Source of both inputs, the "my_bus" route descriptor and the "bus_times" raw response, both
     * written outside this class.
     */
    private SharedPreferences prefs;
    /**
     * Set only by a reload that finds a non-empty "my_bus" value, so it is still null when no such
     * reload has run; getViewAt only reads it when eventList is non-empty, which implies it was
     * set in that same reload.
     */
    private MyRoutes myRoutes;

    DorteNexRemoteViewsFactory(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        repository = new LocationTable();
    }

    /**
     * Streams the XML and builds one entry per MonitoredStopVisit element from the end tags of its
     * children, then filters by saved routes. The result keeps feed order, with no sort.
     */
    private static ArrayList<EventInfo> parseXmlTimes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> stopTimes = new ArrayList<EventInfo>();
            EventInfo ei = null;
            // Holds the most recent text node; at an end tag it is the content of that element
            // when the element has only text inside it.
            String text = "";
            // A null or empty response gives an empty list without querying the repository.
            if (!TextUtils.isEmpty(xml)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespaces on, getName returns the local name, so prefixed tags still match
                // the plain names in the switch below.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xml));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text and document events; it is only used in the tag
                    // branches.
                    String tagName = xpp.getName();
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        Logger.debug("API", "Start document");
                    } else if (eventType == XmlPullParser.START_TAG) {
                        Logger.debug("API", "Start tag " + tagName);
                        // Each visit starts a fresh entry; child end tags seen before the first
                        // visit are skipped because the entry is still null.
                        if (tagName.equals("MonitoredStopVisit")) {
                            ei = new EventInfo();
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        Logger.debug("API", "End tag " + tagName);
                        if (ei != null) {
                            switch (tagName) {
                                // Both tags write the same field, so whichever closes later in the
                                // visit wins.
                                case "LineRef":
                                case "ItemIdentifier":
                                    ei.mEventid = text;
                                    break;
                                case "VehicleRef":
                                    try {
                                        // Keeps the part after the first dash: "AB-123-X" splits
                                        // into three pieces and becomes "123". For "AB-" the split
                                        // yields one piece, indexing [1] throws, the catch leaves
                                        // text unchanged and the full "AB-" is stored.
                                        if (text.contains("-")) {
                                            String pos = text.split("-")[1];
                                            text = pos;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    ei.mRegNumber = text;
                                    break;
                                case "PublishedLineName":
                                    ei.mEventname = text;
                                    break;
                                case "DestinationName":
                                    ei.destinationName = text;
                                    ei.mEventplace = text;
                                    break;
                                case "Via":
                                    // Via text is appended after the destination with one space;
                                    // trim drops that space when the Via text is empty.
                                    ei.destinationName = String.format("%s %s", ei.destinationName, text).trim();
                                    ei.mEventplace = String.format("%s %s", ei.mEventplace, text).trim();
                                    break;
                                case "Monitored":
                                    // parseBoolean gives true only for "true" in any case; any
                                    // other text gives false. getViewAt uses this flag to show the
                                    // live icon.
                                    ei.isLiveTime = Boolean.parseBoolean(text);
                                    break;
                                case "AimedArrivalTime":
                                    Logger.debug("Time", text);
                                    try {
                                        // Text that does not match this pattern makes parse throw;
                                        // the catch below then leaves the visit without a wait or
                                        // display time, but the visit is still added.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                        Date dt = sdf.parse(text);
                                        if (dt != null) {
                                            // Seconds from now to the aimed arrival, negative once
                                            // it has passed. Example: 150 s gives round(2.5) = 3,
                                            // shown as "3 min"; 63 s or less is shown as the "due"
                                            // text.
                                            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(dt.getTime() - Calendar.getInstance().getTimeInMillis());
                                            ei.mTimeToStation = diffInSec;
                                            int diffInMin = Math.round(diffInSec / 60f);
                                            ei.mDetailTime = diffInSec > 63 ? diffInMin + " " + context.getString(R.string.min) : context.getString(R.string.due);
                                            // Seven S letters pad the milliseconds to seven
                                            // digits, so 45 ms prints as "0000045". The trailing Z
                                            // is literal text, while the digits are in the device
                                            // zone.
                                            SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault());
                                            sdfAmerica.setTimeZone(TimeZone.getDefault());
                                            String strLocalTime = sdfAmerica.format(dt);
                                            ei.mIsRealTime = strLocalTime;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case "MonitoredStopVisit":
                                    // The entry is kept only when its visit closes; a visit cut
                                    // off by the end of the document is lost.
                                    stopTimes.add(ei);
                                    break;
                            }
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        text = (xpp.getText());
                    }
                    eventType = xpp.next();
                }
                // The route lookup happens only after parsing, so an empty response never reaches
                // it.
                ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
                for (EventInfo eventInfo : stopTimes) {
                    boolean found = false;
                    for (MyRoutes routes1 : routes) {
                        // An entry survives when any saved route at this stop is flagged by
                        // isMyBus and has the same line name ignoring case. The break means each
                        // entry is added at most once, however many routes match.
                        if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        dorteNex.add(eventInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNex;
    }

    /**
     * Reads a top-level JSON array of arrival objects, keeps those whose line name matches any
     * saved route at this stop (isMyBus is not checked here), and returns them sorted by seconds
     * to arrival.
     */
    private static ArrayList<EventInfo> parseJsonArrivals(Context context, String response, MyRoutes myRoutes, LocationTable repository) {

        ArrayList<EventInfo> eventInfos = new ArrayList<>();
        // Looked up before the response is checked, so the repository is queried even for an empty
        // response.
        ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);

        if (response != null && !response.equals("")) {
            try {
                JSONArray jArray = new JSONArray(response);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);

                    EventInfo eventInfo = new EventInfo();

                    // A missing or JSON-null field becomes "" (or 0 for the wait), so no text
                    // field of the entry is left null by this parser.
                    eventInfo.mEventid = object.isNull("lineId") ? "" : object.getString("lineId");
                    eventInfo.mEventname = object.isNull("lineName") ? "" : object.getString("lineName");
                    eventInfo.destinationName = object.isNull("destinationName") ? "" : object.getString("destinationName");
                    eventInfo.mIsRealTime = object.isNull("expectedArrival") ? "" : object.getString("expectedArrival");
                    eventInfo.mRegNumber = object.isNull("vehicleId") ? "" : object.getString("vehicleId");
                    eventInfo.mEventplace = object.isNull("towards") ? "" : object.getString("towards");
                    eventInfo.platformName = object.isNull("platformName") ? "" : object.getString("platformName");
                    eventInfo.mTimeToStation = object.isNull("timeToStation") ? 0 : object.getLong("timeToStation");
                    eventInfo.currentLocation = object.isNull("currentLocation") ? "" : object.getString("currentLocation");
                    eventInfo.serviceStatus = "Good Service";
                    // The (int) cast binds before the division, so the minutes are truncated: 119
                    // s shows "1 min", 64 s shows "1 min", and 63 s or less shows the "due" text.
                    if (eventInfo.mTimeToStation > 63)
                        eventInfo.mDetailTime = (int) eventInfo.mTimeToStation / 60 + " " + context.getString(R.string.min);
                    else
                        eventInfo.mDetailTime = context.getString(R.string.due);

                    if (eventInfo.mIsRealTime != null) {
                        for (MyRoutes eventInfo1 : routes)
                            if (eventInfo1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                                eventInfos.add(eventInfo);
                                break;
                            }
                    }
                }
                // Ascending by wait in seconds; Collections.sort is stable, so equal waits keep
                // feed order.
                Collections.sort(eventInfos, (info1, info2) -> compareRbByWait(info1, info2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return eventInfos;
    }

    /**
     * Parses the line-per-row TfL text feed, where each row is a bare JSON array with its type in
     * column 0. It returns type "1" rows as entries, in column 4 time order, filtered by line name
     * against saved routes.
     */
    private static ArrayList<EventInfo> parseTflArrays(Context context, String response, MyRoutes myRoutes, LocationTable repository) {
        StringBuilder tflText = new StringBuilder();
        // Numbering for the text collected from type "2" rows, starting at "1) ".
        int tflCount = 1;

        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);

        if (response != null && !response.equals("")) {
            try {
                // Rows arrive as bare arrays: strip line breaks, add a comma after each row and wrap them in one array
                response = "[" + response.replaceAll("(\\r|\\n)", "").replace("]", "]" + ",") + "]";
                // Removes the comma left before the closing bracket: "[a],[b]," wrapped as
                // "[[a],[b],]" becomes "[[a],[b]]".
                response = response.replace("]"+","+"]", "]]");
                // Same cleanup when the last row is followed by a bare null, "…],null]" becoming
                // "…]]".
                response = response.replace("]"+","+"null"+"]","]]");
                JSONArray jArray = new JSONArray(response);
                // Rows of other types come first in their given order, then type "1" rows by
                // their column 4 time.
                jArray = sortTflRows(jArray);
                // Starts as the device clock and is replaced by the time in a type "4" row.
                // Because sorting puts every non-"1" row before the type "1" rows, a type "4" row
                // is applied before any arrival is computed.
                long currentTime = System.currentTimeMillis();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONArray innerArray = jArray.getJSONArray(i);

                    // getString also returns numbers as text, so a numeric 1 in column 0 matches
                    // "1"; row types other than 1, 2 and 4 are skipped.
                    switch (innerArray.getString(0)) {
                        case "1":
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.mEventid = innerArray.getString(1);
                            eventInfo.mEventname = innerArray.getString(1);
                            eventInfo.mEventplace = innerArray.getString(2);
                            long changetime = innerArray.getLong(4);
                            // Whole seconds between the row's time and the reference "now", then
                            // rounded to minutes: 150 000 ms ahead gives 150 s and "3 min"; 63 s
                            // or less gives the "due" text.
                            long difforignal = changetime / 1000 - currentTime / 1000;
                            int diffInMin = Math.round(difforignal / 60f);
                            eventInfo.mDetailTime = difforignal > 63 ? (long) diffInMin + " " + context.getString(R.string.min) : context.getString(R.string.due);
                            // Shifts the time by the gap between the device clock and the
                            // reference time. If the reference is 10 000 ms behind the device, the
                            // stored arrival moves 10 000 ms later, in epoch milliseconds.
                            changetime = changetime - currentTime + System.currentTimeMillis();
                            eventInfo.mRegNumber = innerArray.getString(3);
                            eventInfo.mIsRealTime = Long.toString(changetime);
                            // Matches by line name against any saved route at this stop, without
                            // the isMyBus check.
                            for (MyRoutes eventInfo1 : routes)
                                if (eventInfo1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                                    dorteNex.add(eventInfo);
                                    break;
                                }
                            break;
                        case "2":
                            long time = Long.parseLong(innerArray.getString(3));
                            // Only type "2" rows whose column 3 time is before the reference time
                            // contribute; their column 2 text is numbered as "1) a", then "2) b"
                            // on the next line.
                            if (time < currentTime) { // Check Time is Passed
                                if(tflText.length() > 0) {
                                    tflText.append("\n");
                                    tflText.append(tflCount).append(") ").append(innerArray.getString(2));
                                } else {
                                    tflText = new StringBuilder(tflCount+ ") " + innerArray.getString(2));
                                }
                                tflCount++;
                            }
                            break;
                        case "4":
                            Logger.verbose("tfl first line", innerArray.getString(2));
                            // Column 2 holds a millisecond time that becomes the reference "now"
                            // for the rows after it.
                            currentTime = Long.parseLong(innerArray.getString(2));
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dorteNex;
    }

    /**
     * The "dorteNex" array holds one object per service, each with a "timeDatas" list. Stop,
     * service and disruption flags come from the outer object and times from the inner one. The
     * result keeps feed order.
     */
    private static ArrayList<EventInfo> parseMbtTimes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> stopTimes = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(xml);
            JSONArray jsonArray = jsonObject.getJSONArray("dorteNex");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                JSONArray timeArray = object.getJSONArray("timeDatas");
                for (int i2 = 0; i2 < timeArray.length(); i2++) {
                    JSONObject timeObj = timeArray.getJSONObject(i2);
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.mEventid = object.optString("stopId");
                    eventInfo.mEventname = object.optString("mnemoService");
                    eventInfo.destinationName = timeObj.optString("nameDest");
                    eventInfo.mRegNumber = timeObj.optString("busId");
                    eventInfo.mEventplace = timeObj.optString("nameDest");
                    eventInfo.twrds = "";
                    eventInfo.platformName = "";
                    // optInt gives 0 when "minutes" is missing or not numeric, so such an entry
                    // has a wait of 0 and shows the "due" text.
                    eventInfo.mTimeToStation = timeObj.optInt("minutes") * 60;
                    Calendar mTime = Calendar.getInstance();
                    // Clock time of arrival is now plus the given minutes, formatted with a
                    // literal Z like the other parsers.
                    mTime.add(Calendar.MINUTE, timeObj.optInt("minutes"));
                    SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault());
                    sdfAmerica.setTimeZone(TimeZone.getDefault());
                    String strLocalTime = sdfAmerica.format(mTime.getTime());
                    eventInfo.mIsRealTime = strLocalTime;

                    eventInfo.currentLocation = "";
                    eventInfo.serviceStatus = "Good Service";
                    eventInfo.reliability = timeObj.optString("reliability");
                    eventInfo.serviceDisruption = object.optBoolean("serviceDisruption");
                    eventInfo.busStopDisruption = object.optBoolean("busStopDisruption");
                    eventInfo.serviceDiversion = object.optBoolean("serviceDiversion");
                    eventInfo.globalDisruption = object.optBoolean("globalDisruption");
                    long lTotalSec = eventInfo.mTimeToStation;
                    // Waits over 86 400 s get a day prefix: 1500 minutes is 90 000 s, 90 000 / 60
                    // − 1440 = 60, shown as "1 day 60 min".
                    if (lTotalSec > 24 * 60 * 60) {
                        eventInfo.mDetailTime = "1 day " + ((int) lTotalSec / 60 - (24 * 60)) + " " + context.getString(R.string.min);
                    } else if (lTotalSec > 63) {
                        eventInfo.mDetailTime = (int) lTotalSec / 60 + " " + context.getString(R.string.min);
                    } else {
                        eventInfo.mDetailTime = context.getString(R.string.due);
                    }
                    stopTimes.add(eventInfo);
                }
            }
            // The route filter runs after every service and time has been read, so an exception
            // anywhere above leaves the result empty.
            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : stopTimes) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNex;
    }

    /**
     * Reads a predictions → direction → prediction hierarchy in which each level may be a single
     * object or an array. It gives one entry per prediction, named by its route tag and placed by
     * its direction title, filtered by saved routes and sorted by wait.
     */
    private static ArrayList<EventInfo> parseNbApiTimes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> stopTimes = new ArrayList<>();
            JSONObject jObj = new JSONObject(xml);
            // A single entry arrives as an object instead of an array
            JSONArray jsonArrayPredictions = jObj.optJSONArray("predictions") != null ? jObj.getJSONArray("predictions") : new JSONArray().put(jObj.getJSONObject("predictions"));
            // Captured once, so every wait is measured from the same instant.
            long currentTime = System.currentTimeMillis();
            for (int p = 0; p < jsonArrayPredictions.length(); p++) {
                JSONObject jsonObjectRouteTag = jsonArrayPredictions.getJSONObject(p);
                String routeTag = jsonObjectRouteTag.getString("routeTag");
                // The same prediction entry read again; its "direction" value is normalised to an
                // array the same way as "predictions".
                JSONObject jsonObjectDirection = jsonArrayPredictions.getJSONObject(p);
                JSONArray jsonArrayDirection = jsonObjectDirection.optJSONArray("direction") != null ? jsonObjectDirection.getJSONArray("direction") : new JSONArray().put(jsonObjectDirection.getJSONObject("direction"));
                for (int d = 0; d < jsonArrayDirection.length(); d++) {
                    JSONObject jsonObjectDirTitle = jsonArrayDirection.getJSONObject(d);
                    String title = jsonObjectDirTitle.getString("title");
                    // Again the same direction entry; "prediction" may also be one object or an
                    // array.
                    JSONObject jsonObjectPrediction = jsonArrayDirection.getJSONObject(d);
                    JSONArray jsonArrayPrediction = jsonObjectPrediction.optJSONArray("prediction") != null ? jsonObjectPrediction.getJSONArray("prediction") : new JSONArray().put(jsonObjectPrediction.getJSONObject("prediction"));
                    for (int pr = 0; pr < jsonArrayPrediction.length(); pr++) {
                        EventInfo eventInfo = new EventInfo();
                        JSONObject jsonObjectTime = jsonArrayPrediction.getJSONObject(pr);
                        String time = "";
                        String stime = "";
                        eventInfo.mEventname = routeTag;
                        eventInfo.mEventid = routeTag;
                        eventInfo.mEventplace = title;
                        Calendar entryTime = Calendar.getInstance();
                        // Arrival clock time is now plus the given seconds.
                        entryTime.add(Calendar.SECOND, jsonObjectTime.getInt("seconds"));
                        Date date = entryTime.getTime();
                        // Whole-second difference from the start-of-parse instant, so it is never
                        // less than the given seconds: 300 s gives round(5.0) = 5, "5 min".
                        long difforignal = date.getTime() / 1000 - currentTime / 1000;
                        long diffInMin = Math.round(difforignal / 60f);
                        time = difforignal > 63 ? diffInMin + " " + context.getString(R.string.min) : context.getString(R.string.due);
                        // Stored as epoch milliseconds in text form.
                        stime = Long.toString(date.getTime());
                        eventInfo.mRegNumber = jsonObjectTime.getString("vehicle");
                        eventInfo.mDetailTime = time;
                        eventInfo.mIsRealTime = stime;
                        eventInfo.mTimeToStation = difforignal;
                        // getString throws when "dirTag" or "vehicle" is missing, which ends the
                        // whole parse in the catch before filtering, so the result is empty.
                        eventInfo.dirTag = jsonObjectTime.getString("dirTag");
                        stopTimes.add(eventInfo);
                    }
                }
            }
            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : stopTimes) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
            // Ascending by wait, stable for equal waits.
            Collections.sort(dorteNex, (info1, info2) -> compareNbApiByWait(info1, info2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNex;
    }

    /**
     * Reads a "results" array whose "duetime" is either whole minutes or a word, filters by saved
     * routes and keeps feed order.
     */
    private static ArrayList<EventInfo> parseSdubTimes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> stopTimes = new ArrayList<>();
            String stime;
            JSONObject jsonObject = new JSONObject(xml);
            JSONArray jsonArray = jsonObject.getJSONArray("results");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                EventInfo eventInfo = new EventInfo();
                eventInfo.mEventid = object.optString("route");
                eventInfo.mEventname = object.optString("route");
                eventInfo.mEventplace = object.optString("destination");
                Calendar entryTime = Calendar.getInstance();
                String dueTime = object.optString("duetime");
                // Numeric due times set both the arrival clock and the wait: "7" adds 7 minutes, a
                // wait of 420 s and the text "7 min".
                if(!TextUtils.isEmpty(dueTime) && TextUtils.isDigitsOnly(dueTime)) {
                    int time = Integer.parseInt(dueTime);
                    entryTime.add(Calendar.MINUTE, time);
                    eventInfo.mTimeToStation = TimeUnit.MINUTES.toSeconds(time);
                    dueTime += " " + context.getString(R.string.min);
                } else if(!TextUtils.isEmpty(dueTime))
                    dueTime = dueTime.replace("Due", "due");
                eventInfo.mDetailTime = dueTime;
                eventInfo.mRegNumber = "";
                SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault());
                sdfAmerica.setTimeZone(TimeZone.getDefault());
                stime = sdfAmerica.format(entryTime.getTime());
                eventInfo.mIsRealTime = stime;
                stopTimes.add(eventInfo);
            }
            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : stopTimes) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNex;
    }

    /**
     * Follows Res → MultiNextDepartures → the first MultiNextDeparture → NextDepartures → Dep, so
     * only the first stop block is read. Each departure becomes an entry named by its transport,
     * filtered by saved routes and sorted by wait.
     */
    private static ArrayList<EventInfo> parseSpnyTimes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> stopTimes = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(xml);
            JSONObject res = jsonObject.getJSONObject("Res");
            JSONObject monitoredStopVisits = res.getJSONObject("MultiNextDepartures");
            JSONObject mnd = monitoredStopVisits.getJSONArray("MultiNextDeparture").getJSONObject(0);
            JSONObject deps = mnd.getJSONObject("NextDepartures");
            JSONArray depArray = deps.getJSONArray("Dep");
            // The pattern has no zone, so the departure time is read as device-local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            dorteNex.clear();
            long currentTimeMillis = System.currentTimeMillis();
            for (int i = 0; i < depArray.length(); i++) {
                EventInfo eventInfo = new EventInfo();
                JSONObject dep = depArray.getJSONObject(i);
                eventInfo.mEventname = dep.getJSONObject("Transport").getString("name");
                eventInfo.mEventid = dep.getJSONObject("Transport").getString("name");
                eventInfo.mEventplace = dep.getJSONObject("Transport").getString("dir");
                // Transport is read three times from the same departure; a missing "Transport",
                // "name", "dir" or "time", or an unparsable time, throws and ends the parse with
                // an empty result.
                Date date = sdf.parse(dep.getString("time"));
                long cTime = 0;
                if (date != null) {
                    cTime = date.getTime();
                }
                // Example: a departure 600 s after the start instant gives round(10.0) = 10, "10
                // min".
                long difforignal = cTime / 1000 - currentTimeMillis / 1000;
                long diffInMin = Math.round(difforignal / 60f);
                String time;
                eventInfo.mRegNumber = "";
                time = difforignal > 63 ? diffInMin + " " + context.getString(R.string.min) : context.getString(R.string.due);
                eventInfo.mDetailTime = time;
                if (date != null)
                    eventInfo.mIsRealTime = Long.toString(date.getTime());
                eventInfo.mTimeToStation = difforignal;
                stopTimes.add(eventInfo);
            }

            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : stopTimes) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
            Collections.sort(dorteNex, (info1, info2) -> compareSpnyByWait(info1, info2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dorteNex;
    }

    /**
     * The "departures" object holds one array per key; every array is flattened into entries,
     * filtered by line name against saved routes and sorted by wait.
     */
    private static ArrayList<EventInfo> parseTapiDepartures(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> stopTimes = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(xml);
            JSONObject departures = jsonObject.getJSONObject("departures");
            Iterator<String> iterator = departures.keys();
            dorteNex.clear();
            long currentTimeMillis = System.currentTimeMillis();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray jArray = departures.getJSONArray(key);
                for (int i = 0; i < jArray.length(); i++) {
                    EventInfo eventInfo = new EventInfo();
                    JSONObject dep = jArray.getJSONObject(i);
                    eventInfo.mEventname = dep.getString("line_name");
                    // The id comes from "line" but the route filter compares "line_name".
                    eventInfo.mEventid = dep.getString("line");
                    eventInfo.mEventplace = dep.getString("direction");
                    String strDate, strTime;
                    // The date comes from the expected date, else the plain date; a departure with
                    // neither is skipped.
                    if (!dep.isNull("expected_departure_date")) {
                        strDate = dep.getString("expected_departure_date");
                    } else if (!dep.isNull("date")) {
                        strDate = dep.getString("date");
                    } else continue;
                    // Time preference order is best estimate, then expected, then aimed; a
                    // departure with none of them is skipped.
                    if (!dep.isNull("best_departure_estimate")) {
                        strTime = dep.getString("best_departure_estimate");
                    } else if (!dep.isNull("expected_departure_time")) {
                        strTime = dep.getString("expected_departure_time");
                    } else if (!dep.isNull("aimed_departure_time")) {
                        strTime = dep.getString("aimed_departure_time");
                    } else continue;
                    String dtStr = strDate + " " + strTime;
                    // The joined "date time" text is read as wall-clock time in Europe/London
                    // whatever the device zone is, to the minute.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
                    sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                    Date date = sdf.parse(dtStr);
                    long cTime;
                    if (date != null) {
                        cTime = date.getTime();
                    } else cTime = 0;
                    // Whole seconds from the start instant; the rounding and 63 s threshold match
                    // the other parsers.
                    long difforignal = cTime / 1000 - currentTimeMillis / 1000;
                    long diffInMin = Math.round(difforignal / 60f);
                    String time;
                    eventInfo.mRegNumber = "";
                    time = difforignal > 63 ? diffInMin + " " + context.getString(R.string.min) : context.getString(R.string.due);
                    eventInfo.mDetailTime = time;
                    if (date != null)
                        eventInfo.mIsRealTime = Long.toString(date.getTime());
                    eventInfo.mTimeToStation = difforignal;
                    stopTimes.add(eventInfo);
                }
            }

            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : stopTimes) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
            // Ascending by wait, stable for equal waits.
            Collections.sort(dorteNex, (info1, info2) -> compareTapiByWait(info1, info2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dorteNex;
    }

    /**
     * Reads Predictions.Prediction, fills entries with ""/0 for null fields, sorts by the feed's
     * seconds-to-station and then filters by saved routes.
     */
    private static ArrayList<EventInfo> parseTfwmTimes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        try {
            ArrayList<EventInfo> eventInfos = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(xml);
            JSONObject predictionObj = jsonObject.getJSONObject("Predictions");
            JSONArray predictedArray = predictionObj.getJSONArray("Prediction");
            String mRegNumber;
            for (int i = 0; i < predictedArray.length(); i++) {
                JSONObject object = predictedArray.getJSONObject(i);
                EventInfo eventInfo = new EventInfo();
                eventInfo.mEventid = object.isNull("LineId") ? "" : object.getString("LineId");
                eventInfo.mEventname = object.isNull("LineName") ? "" : object.getString("LineName");
                eventInfo.destinationName = object.isNull("DestinationName")
                        || object.isNull("DestinationName") ? "" : object.getString("DestinationName");
                eventInfo.mIsRealTime = object.isNull("ExpectedArrival") ? "" : object.getString("ExpectedArrival");
                mRegNumber = object.isNull("VehicleId") ? "" : object.getString("VehicleId");
                eventInfo.mRegNumber = mRegNumber;
                eventInfo.mEventplace = object.isNull("DestinationName") ? "" : object.getString("DestinationName");
                eventInfo.twrds = object.isNull("Towards") ? "" : object.getString("Towards");
                eventInfo.platformName = object.isNull("PlatformName") ? "" : object.getString("PlatformName");
                // The feed's own seconds-to-station is used directly; it is not recomputed from
                // the clock.
                eventInfo.mTimeToStation = object.isNull("TimeToStation") ? 0 : object.getLong("TimeToStation");
                eventInfo.currentLocation = object.isNull("currentLocation") ? "" : object.isNull("currentLocation") ? "" : object.getString("currentLocation");
                eventInfo.serviceStatus = "Good Service";
                // Truncating minutes as in parseJsonArrivals: 119 s shows "1 min".
                if (eventInfo.mTimeToStation > 63)
                    eventInfo.mDetailTime = (int) eventInfo.mTimeToStation / 60 + " " + context.getString(R.string.min);
                else
                    eventInfo.mDetailTime = context.getString(R.string.due);
                if (eventInfo.mIsRealTime != null)
                    eventInfos.add(eventInfo);
            }
            // Sorting happens before filtering, so the filtered list keeps ascending wait order.
            Collections.sort(eventInfos, (info1, info2) -> compareTfwmByWait(info1, info2));
            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : eventInfos) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    if (routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNex;
    }

    /**
     * Expects a JSON array of strings paired by index with myRoutes.mText. Each non-empty string
     * is parsed by DorteNexLoader.parseLineXml with that entry's id and name, and the results are
     * filtered by bus-name or tube-destination matches.
     */
    private static ArrayList<EventInfo> parseTubeTimes(Context context, String response, MyRoutes myRoutes, LocationTable repository) {
        int i = 0;
        ArrayList<EventInfo> dorteNex = new ArrayList<>();
        ArrayList<EventInfo> eventInfos = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(response);
            // Stops at the shorter of the two lists, so extra strings or extra text entries are
            // ignored.
            while (i < jArray.length() && i < myRoutes.mText.size()) {
                try {
                    String str = jArray.getString(i);
                    if (str != null && !str.equals("")) {
                        eventInfos.addAll(DorteNexLoader.parseLineXml(new WeakReference<>(context), str, myRoutes.mText.get(i).id, myRoutes.mText.get(i).name));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }

            ArrayList<MyRoutes> routes = repository.getRoutesByLocation(myRoutes.mLocation_id, myRoutes.mNapTanId);
            for (EventInfo eventInfo : eventInfos) {
                boolean found = false;
                for (MyRoutes routes1 : routes) {
                    // A bus route matches by line name; a tube-line route matches through
                    // matchesDestination, even when the names differ.
                    if ((routes1.isMyBus() && routes1.mEventName.equalsIgnoreCase(eventInfo.mEventname))
                            || (routes1.isTubeLine() && matchesDestination(routes1, eventInfo))) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    dorteNex.add(eventInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dorteNex;
    }

    /**
     * Chooses the parser from the route's provider checks in this order; the first check that is
     * true wins. Any route that passes none of them is read as a JSON arrivals array.
     */
    static ArrayList<EventInfo> parseTimesForRoutes(Context context, String xml, MyRoutes myRoutes, LocationTable repository) {
        if(myRoutes.isTAPI())
            return parseTapiDepartures(context, xml, myRoutes, repository);
        else if (myRoutes.isSPNY()) {
            return parseSpnyTimes(context, xml, myRoutes, repository);
        } else if (myRoutes.isNbAPI()) {
            return parseNbApiTimes(context, xml, myRoutes, repository);
        } else if (myRoutes.isRB())
            return parseXmlTimes(context, xml, myRoutes, repository);
        else if (myRoutes.isMbt())
            return parseMbtTimes(context, xml, myRoutes, repository);
        else if (myRoutes.isSDub()) {
            return parseSdubTimes(context, xml, myRoutes, repository);
        } else if (myRoutes.isTfwm())
            return parseTfwmTimes(context, xml, myRoutes, repository);
        else if (myRoutes.isTfL()) {
            // For TfL, "is_new_times" off selects the row-array format; when it is on,
            // "is_new_tube_times" chooses between per-line strings and the JSON arrivals array.
            // Both default to false.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_new_times", false)) {
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_new_tube_times", false)) {
                    return parseTubeTimes(context, xml, myRoutes, repository);
                } else {
                    return parseJsonArrivals(context, xml, myRoutes, repository);
                }
            } else {
                return parseTflArrays(context, xml, myRoutes, repository);
            }
        } else
            return parseJsonArrivals(context, xml, myRoutes, repository);
    }

    /**
     * Clears the list first, so an empty "my_bus" value leaves zero rows. myRoutes is only
     * replaced when a descriptor exists.
     */
    private void reloadTimes() {
        String mBus = prefs.getString("my_bus", "");
        eventList.clear();
        if (!TextUtils.isEmpty(mBus)) {
            myRoutes = new MyRoutes(mBus);
            String xml = prefs.getString("bus_times", "");
            // The saved response is parsed synchronously on the calling thread, and the result
            // replaces the previous rows.
            eventList.addAll(parseTimesForRoutes(context, xml, myRoutes, repository));
        }
    }

    /**
     * True when the route's destination equals the entry's destination or its "towards" text
     * ignoring case, or shares the first space-separated word with either. Example: "Kings Cross"
     * and "Kings Road" both start with "Kings", so they match. A null route destination never
     * matches.
     */
    private static boolean matchesDestination(MyRoutes myRoutes, EventInfo eventInfo) {
        return myRoutes.destinationName != null &&
                (myRoutes.destinationName.equalsIgnoreCase(eventInfo.destinationName) ||
                        (eventInfo.destinationName != null
                                && myRoutes.destinationName.split(" ")[0].equalsIgnoreCase(eventInfo.destinationName.split(" ")[0])) ||
                        myRoutes.destinationName.equalsIgnoreCase(eventInfo.twrds) ||
                        (eventInfo.twrds != null
                                && myRoutes.destinationName.split(" ")[0].equalsIgnoreCase(eventInfo.twrds.split(" ")[0])));
    }

    /**
     * Rows that are not type "1", including rows whose type cannot be read, compare equal and sort
     * before type "1" rows. Type "1" rows are ordered by their column 4 time, and those whose time
     * cannot be read sort last.
     */
    private static int compareTflRows(JSONArray arr1, JSONArray arr2) {
        // Defaults to "0", so a row whose type cannot be read is treated as a non-"1" row.
        String rowType1 = "0", rowType2 = "0";
        try {
            rowType1 = arr1.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            rowType2 = arr2.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When exactly one row is type "1", that row sorts after the other.
        if (rowType1.equals("1") != rowType2.equals("1"))
            return rowType1.equals("1") ? 1 : -1;
        if(rowType1.equals("1") && rowType2.equals("1")) {
            Long lineChangeTime1 = null, lineChangeTime2 = null;
            try {
                lineChangeTime1 = arr1.getLong(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                lineChangeTime2 = arr2.getLong(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(lineChangeTime1 != null && lineChangeTime2 != null)
                return lineChangeTime1.compareTo(lineChangeTime2);
            // Only one time readable: the row without a time goes after.
            if(lineChangeTime1 != null || lineChangeTime2 != null)
                return lineChangeTime1 == null ? 1 : -1;
        }
        return 0;
    }

    /**
     * Copies the rows into a list, dropping any element that is not an array, sorts it stably with
     * compareTflRows and wraps the result in a new JSONArray.
     */
    private static JSONArray sortTflRows(JSONArray jsonArray) {
        List<JSONArray> jsonValues = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonValues.add(jsonArray.getJSONArray(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort( jsonValues, (arr1, arr2) -> compareTflRows(arr1, arr2)
        );
        JSONArray sortedJsonArray = new JSONArray(jsonValues);
        return sortedJsonArray;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh item view is built on every call; a position past the current list returns this
        // layout with nothing set.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
        if (position < eventList.size()) {
            EventInfo eventInfo = eventList.get(position);
            // The live icon shows only for entries whose flag was set, which only the XML parser
            // does.
            views.setViewVisibility(R.id.imgLiveTime, eventInfo.isLiveTime ? View.VISIBLE : View.GONE);
            // Each text colour is picked per call from AppSettings.isNmEnabled, so a settings
            // change shows on the next refresh.
            views.setInt(R.id.txtStopName, "setTextColor",
                    androidx.core.content.ContextCompat.getColor(context,
                            AppSettings.isNmEnabled(context) ? R.color.white : R.color.dark_grey));
            views.setTextViewText(R.id.txtStopName, eventInfo.mEventplace);
            views.setInt(R.id.txtRouteName, "setTextColor",
                    androidx.core.content.ContextCompat.getColor(context,
                            AppSettings.isNmEnabled(context) ? R.color.reg_color : R.color.red_light));
            views.setTextViewText(R.id.txtRouteName, eventInfo.mEventname);
            views.setInt(R.id.txtTime, "setTextColor",
                    androidx.core.content.ContextCompat.getColor(context,
                            AppSettings.isNmEnabled(context) ? R.color.white : R.color.black));
            views.setTextViewText(R.id.txtTime, eventInfo.mDetailTime);
            // Tube-line stops swap the route-name text for a line-name text and an icon from
            // TransitUtils for the line name; every other stop hides both and shows the route
            // name.
            if(myRoutes.stopType != null && myRoutes.isTubeLine()) {
                views.setViewVisibility(R.id.txtRouteName, View.GONE);
                views.setViewVisibility(R.id.imgTube, View.VISIBLE);
                views.setViewVisibility(R.id.txtLineName, View.VISIBLE);
                views.setInt(R.id.txtLineName, "setTextColor",
                        androidx.core.content.ContextCompat.getColor(context,
                                AppSettings.isNmEnabled(context) ? R.color.white : R.color.black));
                views.setTextViewText(R.id.txtLineName, eventInfo.mEventname);
                views.setImageViewResource(R.id.imgTube, TransitUtils
                        .getTubeLineData(eventInfo.mEventname, AppSettings.isNmEnabled(context)).imgResourceId);
            } else {
                views.setViewVisibility(R.id.txtLineName, View.GONE);
                views.setViewVisibility(R.id.imgTube, View.GONE);
                views.setViewVisibility(R.id.txtRouteName, View.VISIBLE);
            }
        }
        return views;
    }

    @Override
    public void onCreate() {
        // The first fill of the list; the host calls getCount and getViewAt only after this
        // returns.
        reloadTimes();
    }

    @Override
    public void onDataSetChanged() {
        // Re-reads both preferences and reparses, so new saved data appears only after the widget
        // is notified of a change.
        reloadTimes();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return eventList.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same widget_list_item layout.
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so after a reload the same id can belong to a different
        // departure.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * This comparator and the four below it are identical: ascending by mTimeToStation, with
     * Long.compare avoiding the overflow a subtraction could give. This one orders the JSON
     * arrivals array.
     */
    private static int compareRbByWait(EventInfo info1, EventInfo info2) {
        long r1 = info1.mTimeToStation;
        long r2 = info2.mTimeToStation;
        return Long.compare(r1, r2);
    }

    private static int compareNbApiByWait(EventInfo info1, EventInfo info2) {
        long r1 = info1.mTimeToStation;
        long r2 = info2.mTimeToStation;
        return Long.compare(r1, r2);
    }

    private static int compareSpnyByWait(EventInfo info1, EventInfo info2) {
        long r1 = info1.mTimeToStation;
        long r2 = info2.mTimeToStation;
        return Long.compare(r1, r2);
    }

    private static int compareTapiByWait(EventInfo info1, EventInfo info2) {
        long r1 = info1.mTimeToStation;
        long r2 = info2.mTimeToStation;
        return Long.compare(r1, r2);
    }

    private static int compareTfwmByWait(EventInfo info1, EventInfo info2) {
        long r1 = info1.mTimeToStation;
        long r2 = info2.mTimeToStation;
        return Long.compare(r1, r2);
    }
}
