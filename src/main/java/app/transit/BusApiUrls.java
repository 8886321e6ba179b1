/*
 * Builds request URLs for the app's transit data sources: TfL endpoints, the app's own stop,
 * route, search and offer services, and several regional and third-party feeds. Each public static
 * method fills a fixed template with String.format. Most hand the result through passThrough,
 * which returns it unchanged, and the offer and rail builders prepend a base through londonBusUrl
 * or railUrl. The class holds no state. The time-based builders read the clock on every call, so
 * the md5Hex key and the default line-status weekend range change with the current hour and day.
 * Arguments are inserted as given, without URL encoding, so callers must encode free text
 * themselves.
 */
package app.transit;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class BusApiUrls {

    /** Base URL of the app's own web site. */
    private static String londonBusBase() { return "https://ridetracker.example/"; }

    /** Message service host base. */
    private static String messageHost() { return "https://msg.stopnotes.example/"; }

    /**
     * The app id and key are taken as arguments here, while stopPointDetails and stopArrivals
     * carry them in the template; a placeId containing '?' or '&' would change the query.
     */
    public static String placeDetails(String placeId, String appId, String appKey) {
        return "https://api.tfl.gov.uk/Place/" + placeId
                + "?app_id=" + appId + "&app_key=" + appKey;
    }

    /**
     * Gives the same string as stopPointDetailsUk for the same code, but builds it by
     * concatenation and does not go through passThrough.
     */
    public static String stopPointDetails(String stopCode) {
        return "https://api.tfl.gov.uk/StopPoint/" + stopCode
                + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY";
    }

    public static String stopPointDetailsUk(String stopCode) {
        return passThrough(
                String.format(Locale.UK,
                        "https://api.tfl.gov.uk/StopPoint/%1$s"
                                + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                        stopCode));
    }

    /**
     * Grouping by route and nextbuses=yes are fixed; only the stop code is substituted.
     */
    public static String liveStopBuses(String stopCode) {
        return String.format(
                "https://transportapi.com/v3/uk/bus/stop/%1$s/live.json"
                        + "?app_id=YOUR_TRANSPORTAPI_APP_ID&app_key=YOUR_TRANSPORTAPI_APP_KEY"
                        + "&group=route&nextbuses=yes",
                stopCode);
    }

    /**
     * Plain http, unlike the TfL StopPoint builders; formatter=json asks for a JSON body.
     */
    public static String westMidlandsArrivals(String stopId) {
        return passThrough(
                String.format(Locale.UK,
                        "http://api.tfwm.org.uk/StopPoint/%1$s/Arrivals"
                                + "?app_id=YOUR_TFWM_APP_ID&app_key=YOUR_TFWM_APP_KEY"
                                + "&formatter=json",
                        stopId));
    }

    /**
     * Points at a public web page, so no credentials are attached; lineId "73" and stopCode
     * "490000077E" give .../bus/timetable/73?fromId=490000077E.
     */
    public static String timetableFrom(String lineId, String stopCode) {
        return String.format(
                Locale.UK,
                "https://tfl.gov.uk/bus/timetable/%1$s?fromId=%2$s",
                lineId, stopCode
        );
    }

    /**
     * The template uses %2$s before %1$s, so direction fills line= and lineId fills stop=;
     * direction is trimmed first (" inbound " becomes "inbound"), and a null direction throws
     * NullPointerException at trim().
     */
    public static String timetableForLine(String lineId, String direction) {
        String url = String.format(
                "https://c.ridetracker.example/tt/"
                        + "?line=%2$s&stop=%1$s"
                        + "&k=YOUR_API_KEY",
                lineId, direction.trim()
        );
        return passThrough(url);
    }

    /**
     * The single argument becomes the stop= value.
     */
    public static String stopDisruptions(String lineId) {
        String url = String.format(
                "https://c.ridetracker.example/disruption"
                        + "?stop=%1$s"
                        + "&k=YOUR_API_KEY",
                lineId
        );
        return passThrough(url);
    }

    /**
     * Only the line parameter varies; the key comes first in this template.
     */
    public static String serviceUpdates(String lineId) {
        String url = String.format(
                "https://c.ridetracker.example/su/"
                        + "?k=YOUR_API_KEY"
                        + "&line=%1$s",
                lineId
        );
        return passThrough(url);
    }

    /**
     * The argument is sent as stop=.
     */
    public static String stopRoutes(String lineId) {
        String url = String.format(
                "https://c.ridetracker.example/stoproutes/"
                        + "?stop=%1$s"
                        + "&k=YOUR_API_KEY",
                lineId
        );
        return passThrough(url);

    }

    /**
     * %g gives six significant digits, and Locale.UK keeps '.' as the decimal mark: latitude
     * 51.5073509 becomes "51.5074" and longitude -0.1277583 becomes "-0.127758".
     */
    public static String nearestStops(double latitude, double longitude) {
        return String.format(
                Locale.UK, "https://5.ridetracker.example/stops-v2/"
                        + "nearest?k=YOUR_API_KEY"
                        + "&lt=%1$g"
                        + "&lg=%2$g", latitude, longitude);
    }

    /**
     * code fills stopcode= and id fills a=; neither has a default, and String.format writes a null
     * as the text "null".
     */
    public static String stopIdLookup(String code, String id) {
        String url = String.format(
                "https://5.ridetracker.example/stops-v2/getid?k=YOUR_API_KEY"
                        + "&stopcode=%1$s&a=%2$s", code, id);
        return passThrough(url);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either missing src or a is sent as "tfl"; q
     * is substituted verbatim.
     */
    public static String searchStopsNear(String q, double latitude, double longititude, String destPt, String id) {
        if (TextUtils.isEmpty(destPt)) {
            destPt = "tfl";
        }
        if (TextUtils.isEmpty(id)) {
            id = "tfl";
        }
        return passThrough(
                String.format(
                        Locale.UK, "https://5.ridetracker.example/stops-v2/search"
                                + "?k=YOUR_API_KEY"
                                + "&q=%1$s"
                                + "&lt=%2$g"
                                + "&lg=%3$g"
                                + "&src=%4$s"
                                + "&a=%5$s",
                        q,
                        latitude, longititude,
                        destPt, id));
    }

    /**
     * Copies src and a into locals and defaults those locals, so the parameters keep their values;
     * there are no coordinates here, unlike searchStopsNear.
     */
    public static String searchStops(String q, String src, String a) {
        String destPt = src;
        String id = a;
        if (TextUtils.isEmpty(src)) {
            destPt = "tfl";
        }
        if (TextUtils.isEmpty(a)) {
            id = "tfl";
        }
        return passThrough(
                String.format(
                "https://5.ridetracker.example/stops-v2/search"
                        + "?k=YOUR_API_KEY"
                        + "&q=%1$s"
                        + "&src=%2$s"
                        + "&a=%3$s",
                q, destPt, id));
    }

    /**
     * Produces exactly the same URL as searchStops for the same arguments.
     */
    public static String searchStopsLondon(String q, String src, String a) {
        String destPt = src;
        String id = a;
        if (TextUtils.isEmpty(src)) {
            destPt = "tfl";
        }
        if (TextUtils.isEmpty(a)) {
            id = "tfl";
        }
        return passThrough(
                String.format(
                        "https://5.ridetracker.example/stops-v2/search"
                                + "?k=YOUR_API_KEY"
                                + "&q=%1$s"
                                + "&src=%2$s"
                                + "&a=%3$s",
                        q, destPt, id));
    }

    /**
     * Unlike the stop searches, src (id) and a (idz) get no "tfl" fallback, so an empty value is
     * sent empty and a null as "null".
     */
    public static String searchRoutesNear(String q, String id, double latitude, double longitude, String idz) {
        return passThrough(
                String.format(
                Locale.UK, "https://5.ridetracker.example/route-v2/search"
                        + "?k=YOUR_API_KEY"
                        + "&q=%1$s"
                        + "&src=%2$s"
                        + "&lt=%3$g"
                        + "&lg=%4$g"
                        + "&a=%5$s",
                q, id, latitude, longitude, idz));
    }

    /**
     * Same route search without coordinates; the argument order q, src, a follows the template
     * indices.
     */
    public static String searchRoutes(String q, String id, String idz) {
        return passThrough(
                String.format(
                        "https://5.ridetracker.example/route-v2/search"
                        + "?k=YOUR_API_KEY"
                        + "&q=%1$s"
                        + "&src=%2$s"
                        + "&a=%3$s",
                q, id, idz));
    }

    /**
     * Coordinates go into the path as lat,lon pairs at six significant digits: a start of
     * (51.5074, -0.1278) gives .../JourneyResults/51.5074,-0.127800/to/...
     */
    public static String journeyResults(double latitudeFrom, double longitudeFrom,
                                        double latitudeTo, double longitudeTo) {
        return passThrough(String.format(
                Locale.UK,
                "https://api.tfl.gov.uk/Journey/JourneyResults/"
                        + "%1$g,%2$g/to/%3$g,%4$g"
                        + "?&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                latitudeFrom, longitudeFrom,
                latitudeTo, longitudeTo));
    }

    /**
     * Adds fixed planner options: least time, average walking speed, no cycling, walking
     * alternatives on, no HTML markup, no multi-modal call and no walking optimization.
     */
    public static String journeyResultsDetailed(double latitudeFrom, double longitudeFrom,
                                                double latitudeTo, double longitudeTo) {
        return passThrough(String.format(
                Locale.UK,
                "https://api.tfl.gov.uk/Journey/JourneyResults/"
                        + "%1$g,%2$g/"
                        + "to/"
                        + "%3$g,%4$g"
                        + "?nationalSearch=False" +
                        "&journeyPreference=LeastTime" +
                        "&walkingSpeed=Average" +
                        "&cyclePreference=None" +
                        "&alternativeCycle=False" +
                        "&alternativeWalking=True" +
                        "&applyHtmlMarkup=False" +
                        "&useMultiModalCall=False" +
                        "&walkingOptimization=False" +
                        "&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                latitudeFrom, longitudeFrom,
                latitudeTo, longitudeTo));
    }

    /**
     * The three strings are appended after the credentials in order: value as time=, valueTime as
     * timeIs= and value2 as date=. They are inserted verbatim, so the caller supplies them already
     * in the API's expected form.
     */
    public static String journeyResultsTimed(double latitudeFrom, double longitudeFrom,
                                             double latitudeTo, double longitudeTo,
                                             String value, String valueTime,
                                             String value2) {
        return passThrough(String.format(
                Locale.UK,
                "https://api.tfl.gov.uk/Journey/JourneyResults/"
                        + "%1$g,%2$g/"
                        + "to/"
                        + "%3$g,%4$g"
                        + "?nationalSearch=False" +
                        "&journeyPreference=LeastTime" +
                        "&walkingSpeed=Average" +
                        "&cyclePreference=None" +
                        "&alternativeCycle=False" +
                        "&alternativeWalking=True" +
                        "&applyHtmlMarkup=False" +
                        "&useMultiModalCall=False" +
                        "&walkingOptimization=False" +
                        "&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY"
                        + "&time=%5$s" +
                        "&timeIs=%6$s" +
                        "&date=%7$s",
                latitudeFrom, longitudeFrom,
                latitudeTo, longitudeTo,
                value,valueTime,value2));
    }

    /**
     * Keeps only applyHtmlMarkup and useMultiModalCall from the fixed options, with the same time,
     * timeIs and date slots as journeyResultsTimed.
     */
    public static String journeyResultsDetailedTimed(double latitudeFrom, double longitudeFrom,
                                                     double latitudeTo, double longitudeTo,
                                                     String value, String valueTime,
                                                     String value2) {
        return passThrough(String.format(
                Locale.UK,
                "https://api.tfl.gov.uk/Journey/JourneyResults/"
                        + "%1$g,%2$g/to/"
                        + "%3$g,%4$g"
                        + "?&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY" +
                        "&applyHtmlMarkup=False" +
                        "&useMultiModalCall=False" +
                        "&time=%5$s" +
                        "&timeIs=%6$s" +
                        "&date=%7$s",
                latitudeFrom, longitudeFrom,
                latitudeTo, longitudeTo,
                value,valueTime,value2));
    }

    /**
     * The argument is sent as line=.
     */
    public static String routeSequence(String lineId) {
        String url = String.format(
                "https://c.ridetracker.example/routeseq/"
                        + "?line=%1$s"
                        + "&k=YOUR_API_KEY",
                lineId
        );
        return passThrough(url);

    }

    /**
     * Same URL as stopArrivalsUk; the format locale does not change a %s argument.
     */
    public static String stopArrivals(String stopId) {
        return passThrough(
                String.format(
                        "https://api.tfl.gov.uk/StopPoint/%1$s/Arrivals"
                                + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                        stopId));
    }

    /**
     * Countdown's instant interface, queried by vehicle registration over http; ReturnList names
     * the fields the response should include.
     */
    public static String registrationArrivals(String registrationNumber) {
        return passThrough(
                String.format(
                        "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1"
                                + "?RegistrationNumber=%1$s"
                                + "&ReturnList=StopPointName,StopCode1,Bearing,StopPointIndicator,Latitude,Longitude,LineName,EstimatedTime",
                        registrationNumber));
    }

    /**
     * vehicleRef goes into the path, e.g. "ABC" gives /Vehicle/ABC/Arrivals.
     */
    public static String vehicleArrivals(String vehicleRef) {
        return passThrough(
                String.format(
                        "https://api.tfl.gov.uk/Vehicle/%1$s/Arrivals"
                                + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                        vehicleRef));
    }

    /**
     * Produces the same string as stopArrivals for the same stopId.
     */
    public static String stopArrivalsUk(String stopId) {
        return passThrough(
                String.format(Locale.UK,
                        "https://api.tfl.gov.uk/StopPoint/%1$s/Arrivals"
                                + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                        stopId));
    }

    /**
     * radius is formatted with %d without a grouping flag, so 1500 stays "1500"; the coordinates
     * use %g as in nearestStops.
     */
    public static String bikePointsNear(double latitude, double longitude, int radius) {
        return passThrough(
                String.format(Locale.UK,
                        "https://api.tfl.gov.uk/BikePoint"
                                + "?lat=%1$g"
                                + "&lon=%2$g"
                                + "&radius=%3$d"
                                + "&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                        latitude, longitude, radius));
    }

    /**
     * query is inserted raw, so a space or '&' in it reaches the URL unescaped.
     */
    public static String bikePointSearch(String query) {
        return passThrough(
                String.format("https://api.tfl.gov.uk/BikePoint/Search"
                                + "?query=%1$s"
                                + "&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY", query)
        );
    }

    /**
     * Coordinates use the lt/lg names of the app's service, at six significant digits.
     */
    public static String camsNearby(double latitude, double longitude) {
        return passThrough(String.format(
                Locale.UK, "https://5.ridetracker.example/cams/"
                        + "nearest?lt=%1$g&lg=%2$g&k=YOUR_API_KEY",
                latitude, longitude));
    }

    /**
     * Free-text camera search; q is not encoded.
     */
    public static String camsSearch(String query) {
        return passThrough(String.format(Locale.UK,
                "https://5.ridetracker.example/cams/search?q=%1$s&k=YOUR_API_KEY", query));
    }

    /**
     * The first argument fills a= and the second id=, while routeData puts the first in id= and
     * the second in a=; callers must match each method's order.
     */
    public static String routeLines(String id, String id1, String destPt) {
        return passThrough(String.format(
                "https://5.ridetracker.example/"
                        + "route-v2/routelines"
                        + "?k=YOUR_API_KEY"
                        + "&a=%1$s"
                        + "&id=%2$s"
                        + "&src=%3$s",
                id, id1, destPt));
    }

    /**
     * id fills id=, id1 fills a= and destPt fills src=.
     */
    public static String routeData(String id, String id1, String destPt) {
        return passThrough(String.format(
                Locale.UK, "https://5.ridetracker.example/"
                        + "route-v2/routedata"
                        + "?k=YOUR_API_KEY"
                        + "&id=%1$s"
                        + "&a=%2$s"
                        + "&src=%3$s",
                id, id1, destPt));
    }

    /**
     * Same order as routeData, but the first argument is sent as rid=.
     */
    public static String routeNb(String  id, String id1, String destPt) {
        return passThrough(String.format(
                Locale.UK, "https://5.ridetracker.example/"
                        + "route-v2/route-nb"
                        + "?k=YOUR_API_KEY"
                        + "&rid=%1$s"
                        + "&a=%2$s"
                        + "&src=%3$s",
                id, id1, destPt));
    }

    /**
     * The caller's credentials travel as app_id and app_code; at= joins latitude and longitude
     * with a comma.
     */
    public static String hereAutosuggest(double latitude, double longitude,
                                         String query, String appId, String appCode) {
        return passThrough(String.format(
                Locale.UK, "https://places.api.here.com/places/"
                        + "v1/autosuggest"
                        + "?at=%1$g,%2$g"
                        + "&q=%3$s"
                        + "&app_id=%4$s"
                        + "&app_code=%5$s",
                latitude, longitude, query, appId, appCode));
    }

    /**
     * Requests the stop's realtime list as JSON; stopCode is the only varying part.
     */
    public static String dublinStopTimes(String stopCode) {
        return passThrough(String.format(Locale.UK,
                "https://data.smartdublin.ie/cgi-bin/rtpi/realtimebusinformation"
                        + "?stopid=%1$s"
                        + "&format=json",
                stopCode));
    }

    /**
     * Only the first character of lineId is used, and it precedes trackerId in the path: lineId
     * "Victoria" with trackerId "XYZ" gives .../PredictionDetailed/V/XYZ. An empty lineId throws
     * StringIndexOutOfBoundsException.
     */
    public static String trackerPrediction(String trackerId, String lineId) {
        String url = String.format(Locale.UK,
                "http://cloud.tfl.gov.uk/TrackerNet/PredictionDetailed/"
                        + "%2$s"
                        + "/%1$s",
                trackerId, lineId.charAt(0));
        return passThrough(url);
    }

    /**
     * Predictions for every route at a stop, selected by a= and stopId=.
     */
    public static String stopPredictions(String urlKey, String stopCode) {
        return passThrough(String.format(
                "https://retro.umoiq.com/service/publicJSONFeed"
                        + "?command=predictions"
                        + "&a=%1$s"
                        + "&stopId=%2$s", urlKey, stopCode));
    }

    /**
     * Narrows predictions to one route with r=, using s= for the stop in place of stopId=.
     */
    public static String routePredictions(String routeCode, String urlKey, String stopCode) {
        return passThrough(String.format(
                "https://retro.umoiq.com/service/publicJSONFeed"
                        + "?command=predictions"
                        + "&r=%1$s"
                        + "&a=%2$s"
                        + "&s=%3$s", routeCode, urlKey, stopCode));
    }

    /**
     * Same Countdown interface as registrationArrivals, keyed by StopCode1 and returning only
     * message fields with their priority and validity window.
     */
    public static String stopMessages(String stopCode) {
        return passThrough(
                String.format(
                        "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1"
                                + "?StopCode1=%1$s"
                                + "&ReturnList=MessageText,MessagePriority,StartTime,ExpireTime", stopCode));
    }

    /**
     * Service messages for one route: code fills a= and routeCode fills r=.
     */
    public static String routeMessages(String code, String routeCode) {
        return passThrough(String.format(
                "https://retro.umoiq.com/service/publicJSONFeed"
                        + "?command=messages"
                        + "&a=%1$s"
                        + "&r=%2$s", code, routeCode));
    }

    /**
     * Without r=, the messages are not narrowed to a route.
     */
    public static String serviceMessages(String code) {
        return passThrough(String.format(
                "https://retro.umoiq.com/service/publicJSONFeed"
                        + "?command=messages"
                        + "&a=%1$s", code));
    }

    /**
     * id fills vehicle= and id1 fills route=.
     */
    public static String liveJourneys(String id, String id1) {
        return passThrough(String.format(
                "https://rtl2.ods-live.co.uk/api/liveJourneys"
                        + "?key=YOUR_ODS_KEY"
                        + "&vehicle=%1$s"
                        + "&route=%2$s", id, id1
        ));
    }

    /**
     * The time parameter is the current device time in its default zone, formatted like
     * 2000-01-01T14:05:09 with no offset, so it differs between devices set to different zones.
     */
    public static String transitTimes(String transitId) {
        return passThrough(String.format(Locale.UK,
                "https://transitbackend.example/bapi/transit/"
                        + "times-non.php"
                        + "?key=YOUR_TRANSIT_KEY"
                        + "&id=%1$s"
                        + "&time=%2$s",
                transitId, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK).format(
                        Calendar.getInstance().getTime()))
        );
    }

    public static String dorteNex(String atcoId) {
        // The request key is the MD5 of the API key plus the current London hour.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH", Locale.UK);
        // Pins the hour to London time so the hashed suffix does not depend on the device zone;
        // "yyyyMMddHH" gives ten digits ending in 09 for any time from 09:00 to 09:59 London time,
        // so the key changes once an hour.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return passThrough(String.format(Locale.UK,
                "http://ws.mybustracker.co.uk/?module=json"
                        + "&key=%1$s"
                        + "&function=getDorteNex"
                        + "&stopId1=%2$s",
                md5Hex("YOUR_BUSTRACKER_KEY" + simpleDateFormat.format(Calendar.getInstance().getTime())),
                atcoId));
    }

    /**
     * Uses the same hourly key as dorteNex. id fills busId=, routeId fills journeyId= and stopId1
     * fills stopId=.
     */
    public static String journeyTimes(String id, String routeId, String stopId1) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH", Locale.UK);
        // The key is recomputed on each call, so a URL built at 09:59 and sent after 10:00 still
        // carries the 09 hour.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return passThrough(String.format(
                "http://ws.mybustracker.co.uk/?module=json"
                        + "&key=%1$s"
                        + "&function=getJourneyTimes"
                        + "&busId=%2$s"
                        + "&journeyId=%3$s"
                        + "&stopId=%4$s",
                md5Hex("YOUR_BUSTRACKER_KEY" + simpleDateFormat.format(Calendar.getInstance().getTime())),
                id, routeId, stopId1));
    }

    /** MD5 as 32 lowercase hex digits, or null when MD5 is unavailable. */
    private static String md5Hex(String str) {
        StringBuilder stringBuilder;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes(), 0, str.length());
            // Signum 1 makes the 16 digest bytes a non-negative number; toString(16) drops leading
            // zeros, so a digest starting with byte 0x0f yields only 31 digits.
            stringBuilder = new StringBuilder(new BigInteger(1, instance.digest()).toString(16));
            // Left-pads to the fixed 32 digits, e.g. one "0" in front for that 31-digit case.
            while (stringBuilder.length() < 32) {
                stringBuilder.insert(0, "0");
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A null result makes the callers' String.format write "key=null".
            return null;
        }
    }

    /**
     * q is inserted unencoded after the key.
     */
    public static String oysterSearch(String q) {
        return passThrough(String.format(
                "https://5.ridetracker.example/oyster/search?k=YOUR_API_KEY&q=%1$s",
                q));
    }

    /**
     * Same lt/lg naming and %g formatting as nearestStops.
     */
    public static String oysterLocations(double latitude, double longitude) {
        return passThrough(
                String.format(Locale.UK,
                        "https://5.ridetracker.example/oyster/locations"
                                + "?k=YOUR_API_KEY"
                                + "&lt=%1$g"
                                + "&lg=%2$g", latitude, longitude
                )
        );
    }

    /**
     * The arguments fill the template in reverse of their declared order: destPt as src=, id as
     * a=, stopCode as id= and stopId as i=.
     */
    public static String otherTimes(String stopId, String stopCode, String destPt, String id) {
        return passThrough(
                String.format(Locale.UK,
                        "https://api.stopfeed.example/bus/othertimes"
                        + "?k=YOUR_API_KEY"
                        + "&src=%1$s"
                        + "&a=%2$s"
                        + "&id=%3$s"
                        + "&i=%4$s", destPt, id, stopCode, stopId));

    }

    /**
     * londonBusUrl prepends the site base; latString and lonString are sent exactly as the caller
     * formatted them, not through %g.
     */
    public static String offersList(String value, String favIdStr, String id, String latString, String lonString) {
        return londonBusUrl(String.format(
                Locale.UK, "offers/"
                        + "offers.php"
                        + "?rec=%1$s"
                        + "&fav=%2$s"
                        + "&aid=%3$s"
                        + "&lt=%4$s"
                        + "&lg=%5$s",
                value, favIdStr, id, latString, lonString));
    }

    /**
     * Vehicle position feed: id fills a= and vehicleId fills v=.
     */
    public static String vehicleLocations(String id, String vehicleId) {
        return passThrough( String.format(
                "https://retro.umoiq.com/service/publicJSONFeed"
                        + "?command=vehicleLocation"
                        + "&a=%1$s"
                        + "&v=%2$s", id, vehicleId));
    }

    /**
     * idInt uses %d, so 42 becomes "42"; valueOf is inserted as text in aid=.
     */
    public static String offerDetail(int idInt, String valueOf) {
        return londonBusUrl(String.format(
                Locale.UK, "offers/offerdetail.php?id=%1$d&aid=%2$s",
                idInt, valueOf));
    }

    /**
     * Returns the base only; callers append their own path.
     */
    public static String facebookBaseUrl() {
        return "https://fb.ridetracker.example/";
    }

    public static String railAll(String value) {
        return railUrl(String.format(Locale.UK, "all/%1$s", value));
    }

    /**
     * Same base as railAll, under service/.
     */
    public static String railService(String id) {
        return railUrl(String.format(Locale.UK, "service/%1$s", id));
    }

    /**
     * s is sent unencoded as location=.
     */
    public static String siriLocation(String s) {
        return passThrough(String.format(Locale.UK, "https://rtl2.ods-live.co.uk/api/siri/sm?key=YOUR_ODS_KEY&location=%1$s", s));
    }

    /**
     * Uses lat= and lon= rather than the lt/lg names of the other app endpoints.
     */
    public static String pcLocation(double lat, double lon) {
        return passThrough(String.format(Locale.UK, "https://pc.ridetracker.example/?lat=%1$g&lon=%2$g&k=YOUR_API_KEY", lat, lon));
    }

    /**
     * An exact 0 counts as missing: if either coordinate is 0.0 both are dropped, so a point on
     * the equator or the Greenwich meridian falls back to the bare regions list.
     */
    public static String regionsNear(double latitude, double longitude) {
        String latString = "";
        if (latitude != 0) {
            // String.valueOf keeps full double precision, so 51.50735 stays "51.50735" here
            // instead of the six significant digits %g would give.
            latString = String.valueOf(latitude);
        }
        String lonString = "";
        if (longitude != 0) {
            lonString = String.valueOf(longitude);
        }
        if ((TextUtils.isEmpty(latString)) || (TextUtils.isEmpty(lonString))) {
            // The template has no format specifiers, so String.format returns it unchanged.
            return passThrough(String.format(Locale.UK,
                    "https://5.ridetracker.example/places/regions?k=YOUR_API_KEY"));
        }
        return passThrough(String.format(Locale.UK, "https://5.ridetracker.example/" +
                        "places/regions?k=YOUR_API_KEY&lt=%1$s&lg=%2$s",
                latString, lonString));
    }

    /**
     * Uses the path form /Status/{start}/to/{end}; both bounds must be non-empty, and if only one
     * is given it is replaced by the weekend range below.
     */
    public static String lineStatusByPath(String id, String s, String s1) {
        if (!(TextUtils.isEmpty(s)) && !(TextUtils.isEmpty(s1))) {
            return passThrough(String.format(
                    "https://api.tfl.gov.uk/line/"
                            + "%1$s/Status"
                            + "/%2$s"
                            + "/to/"
                            + "%3$s"
                            + "?app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                    id, s, s1));
        }
        // Without a range, use the coming weekend: from Saturday (or Sunday) 00:00:00 to Sunday 23:59:59.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        Calendar instance = Calendar.getInstance();
        while (true) {
            // Field 7 is Calendar.DAY_OF_WEEK, where 7 is SATURDAY and 1 is SUNDAY; any other day
            // adds one to field 5 (DATE), so on a Wednesday the loop advances three days to
            // Saturday.
            int i = instance.get(7);
            if (i != 7 && i != 1) {
                instance.add(5, 1);
            } else {
                if (i == 7) {
                    // Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND; milliseconds are
                    // not reset, but the format does not print them.
                    instance.set(11, 0);
                    instance.set(12, 0);
                    instance.set(13, 0);
                    s = simpleDateFormat.format(instance.getTime());
                    instance.set(11, 23);
                    instance.set(12, 59);
                    instance.set(13, 59);
                    // From Saturday the end moves one day on, so the range spans Saturday 00:00:00
                    // to Sunday 23:59:59; on a Sunday the range covers that Sunday only.
                    instance.add(5, 1);
                    s1 = simpleDateFormat.format(instance.getTime());
                } else {
                    instance.set(11, 0);
                    instance.set(12, 0);
                    instance.set(13, 0);
                    s = simpleDateFormat.format(instance.getTime());
                    instance.set(11, 23);
                    instance.set(12, 59);
                    instance.set(13, 59);
                    s1 = simpleDateFormat.format(instance.getTime());
                }
                // The recursive call ends at the first branch, because both formatted strings are
                // non-empty.
                return lineStatusByPath(id, s, s1);
            }
        }
    }

    /**
     * Same weekend default as lineStatusByPath, but the bounds travel as startDate and endDate
     * query parameters on a lowercase status path.
     */
    public static String lineStatusByQuery(String id, String s, String s1) {
        if (!(TextUtils.isEmpty(s)) && !(TextUtils.isEmpty(s1))) {
            return passThrough(String.format(
                    "https://api.tfl.gov.uk/line/"
                            + "%1$s/status"
                            + "?startDate="
                            + "%2$s&endDate="
                            + "%3$s"
                            + "&app_id=YOUR_TFL_APP_ID&app_key=YOUR_TFL_APP_KEY",
                    id, s, s1));
        }
        // Without a range, use the coming weekend: from Saturday (or Sunday) 00:00:00 to Sunday 23:59:59.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        Calendar instance = Calendar.getInstance();
        while (true) {
            // Same DAY_OF_WEEK test: 7 is Saturday and 1 is Sunday; other days step forward one
            // DATE at a time.
            int i = instance.get(7);
            if (i != 7 && i != 1) {
                instance.add(5, 1);
            } else {
                if (i == 7) {
                    instance.set(11, 0);
                    instance.set(12, 0);
                    instance.set(13, 0);
                    s = simpleDateFormat.format(instance.getTime());
                    instance.set(11, 23);
                    instance.set(12, 59);
                    instance.set(13, 59);
                    instance.add(5, 1);
                    s1 = simpleDateFormat.format(instance.getTime());
                } else {
                    instance.set(11, 0);
                    instance.set(12, 0);
                    instance.set(13, 0);
                    s = simpleDateFormat.format(instance.getTime());
                    instance.set(11, 23);
                    instance.set(12, 59);
                    instance.set(13, 59);
                    s1 = simpleDateFormat.format(instance.getTime());
                }
                // Both bounds are now set, so this call takes the first branch and does not
                // recurse again.
                return lineStatusByQuery(id, s, s1);
            }
        }
    }

    public static String countdownArrivals(String stopPoint, String stopCode) {
        // Query by StopCode2 when one is given, else by StopCode1.
        StringBuilder stringBuilder = new StringBuilder();
        // The same emptiness test picks both the parameter name and its value, so they stay
        // paired: stopCode "12345" gives ?StopCode2=12345, and an empty stopCode gives ?StopCode1=
        // followed by stopPoint.
        if (!TextUtils.isEmpty(stopCode)) {
            stringBuilder.append("StopCode2");
        } else {
            stringBuilder.append("StopCode1");
        }
        String url = String.format(
                "http://countdown.api.tfl.gov.uk/interfaces/ura/instant_V1"
                        + "?"
                        + "%1$s"
                        + "=%2$s"
                        + "&ReturnList=LineName,DestinationName,"
                        + "RegistrationNumber,EstimatedTime,MessageText,"
                        + "MessagePriority,StartTime,ExpireTime",
                stringBuilder.toString(), !TextUtils.isEmpty(stopCode) ? stopCode : stopPoint
        );
        return passThrough(url);
    }

    /**
     * A fixed page URL with no parameters.
     */
    public static String ruIndexUrl(){
        return "https://stopfeed.example/ru/index.php";
    }

    /**
     * Exposes the private messageHost base; callers append their own paths.
     */
    public static String messageBaseUrl() {
        return messageHost();
    }

    /**
     * The arguments fill in reverse order: value as aid=, aid as fav= and adId as rec=.
     */
    public static String offerCheck(String adId, String aid, String value) {
        return londonBusUrl(String.format(
                Locale.UK,"offers/check.php?aid=%1$s&fav=%2$s&rec=%3$s",
                value, aid, adId));
    }

    /**
     * Concatenates without adding a separator; the base ends in '/', so paths must not start with
     * one.
     */
    private static String londonBusUrl(String path) {
        return londonBusBase() + path;
    }

    /**
     * Same rule as londonBusUrl: the path must not begin with '/'.
     */
    private static String railUrl(String path) {
        return "https://railfeed.example/" + path;
    }

    /**
     * Divides by 1000.0f to get fractional seconds: a load at 1000 ms and now at 3500 ms give 2.5;
     * a now earlier than the load gives a negative value.
     */
    public static float elapsedSeconds(long loadTimestampMs, long nowMs) {
        return (nowMs - loadTimestampMs) / 1000.0f;
    }
    /**
     * Identity function: the URL-building methods that go through it get back exactly the string
     * they built.
     */
    private static String passThrough(String url) { return url; }
}
