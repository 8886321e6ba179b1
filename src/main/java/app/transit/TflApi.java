/*
 * Fetches JSON from transit, postcode, cycle-hire, rail, offer and journey-planning endpoints and
 * turns it into the app's model objects. Most public methods follow one path: isNetworkAvailable
 * gates the call, downloadText fetches the body, org.json or Gson parses it, and any exception is
 * printed and turned into an empty, partial, default or null result instead of being thrown.
 * getBusRoutes differs: its download can throw IOException. Route lines, line details, stop routes
 * and postcodes are read from local cache tables first and written back only after a fresh
 * download yields useful data. Bus predictions are sorted by time and grouped by
 * combineEventInfos, and journey plans get fares attached to their legs afterwards.
 */
package app.transit;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.AllRoutes;
import com.pelrera.dortenex.models.BusRouteSearch;
import com.pelrera.dortenex.models.BusRoutes;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.Caveats;
import com.pelrera.dortenex.models.CombinedDisruptions;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.Disruption;
import com.pelrera.dortenex.models.DisruptionV2;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.Fare;
import com.pelrera.dortenex.models.FareDetails;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyLineIdentifier;
import com.pelrera.dortenex.models.JourneyMode;
import com.pelrera.dortenex.models.JourneyPoint;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.models.JourneyStop;
import com.pelrera.dortenex.models.JourneyTime;
import com.pelrera.dortenex.models.Line;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.MyAddress;
import com.pelrera.dortenex.models.NearestAPIRes;
import com.pelrera.dortenex.models.Obstacles;
import com.pelrera.dortenex.models.Offer;
import com.pelrera.dortenex.models.OffersSection;
import com.pelrera.dortenex.models.OrderedRoute;
import com.pelrera.dortenex.models.OysterTopUpLocation;
import com.pelrera.dortenex.models.PostCode;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailJourney;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.RouteLine;
import com.pelrera.dortenex.models.RoutePoly;
import com.pelrera.dortenex.models.Run;
import com.pelrera.dortenex.models.SantanderCycle;
import com.pelrera.dortenex.models.SantanderProperties;
import com.pelrera.dortenex.models.StatusUpdate;
import com.pelrera.dortenex.models.TimeTable;
import com.pelrera.dortenex.models.TrafficCam;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.models.VehicleLocation;

import app.db.PostCodeTable;
import app.db.RouteCacheTable;
import app.db.RouteLineCache;
import app.db.TimeTableRoutesDao;

import app.dortenex.AppSettings;
import app.dortenex.GzipRequestInterceptor;
import app.dortenex.Logger;
import app.dortenex.TextUtil;
import app.dortenex.TransitUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Declares no fields, so static and instance methods share no state and an instance carries none;
 * all network access funnels through the private downloadText.
 */
public class TflApi
{
	// ==================================================
	// LINE DETAILS
	// ==================================================

	public static ArrayList<RouteLine> loadRouteLines(Context context, String url, String key)
	{
		ArrayList<RouteLine> lstRouteLines = new ArrayList<>();
		// The connectivity check comes before the cache read, so offline this returns an empty
		// list even when the cache holds this key.
		if (isNetworkAvailable(context)) {
			try {
				RouteLineCache mRouteLineDb = new RouteLineCache();
				String json = mRouteLineDb.getRouteLines(key);
				boolean downloaded = false;
				// A cached copy is used as it is; only an empty cache entry causes a download.
				if (TextUtils.isEmpty(json)) {
					json = downloadText(url);
					downloaded = true;
				}
				// Gson returns null for an empty body, and that null is then what the method
				// returns instead of the empty list.
				lstRouteLines = new Gson().fromJson(json, new TypeToken<List<RouteLine>>() {
				}.getType());
				// Only a fresh download that produced at least one RouteLine is stored, so an
				// empty result is never cached.
				if (downloaded && lstRouteLines != null && lstRouteLines.size() > 0) {
					mRouteLineDb.saveRouteLines(key, json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lstRouteLines;
	}

	public static Line getLineDetails(Context context, String route, String url)
	{
		Line mLine = new Line();
		// Offline returns an empty Line before the cache is consulted, even if the route is
		// cached.
		if (!isNetworkAvailable(context)) {
			return mLine;
		}
		try {
			RouteCacheTable mRouteDb = new RouteCacheTable();
			boolean fromCache = true;
			String routeJson = mRouteDb.getRoute(route);
			// The cached text is used only when its first JSON value is an object; an empty entry
			// or anything else, such as an array, causes a download instead.
			if (TextUtils.isEmpty(routeJson) || !(new JSONTokener(routeJson).nextValue() instanceof JSONObject)) {
				routeJson = downloadText(url);
				fromCache = false;
			}
			JSONObject jObjRoot = new JSONObject(routeJson);
			// Each lineStrings entry is itself a JSON string holding nested arrays, and only its
			// first inner array of points is read. Points are [longitude, latitude], so index 1
			// becomes the LatLng latitude: [-0.12, 51.5] gives LatLng(51.5, -0.12).
			JSONArray jRoutes = jObjRoot.getJSONArray("lineStrings");
			for (int i = 0; i < jRoutes.length(); i++) {
				String linestring = jRoutes.getString(i);
				JSONArray jlines = new JSONArray(linestring);
				JSONArray jPoints = jlines.getJSONArray(0);
				RoutePoly mPoly = new RoutePoly();
				for (int j = 0; j < jPoints.length(); j++) {
					mPoly.arLines.add(
							new LatLng(
									jPoints.getJSONArray(j).getDouble(1),
									jPoints.getJSONArray(j).getDouble(0)));
				}
				mLine.arLines.add(mPoly);
			}
			JSONArray jPoints = jObjRoot.getJSONArray("stopPointSequences");
			// Stops from every sequence go through a HashSet, so a stop repeated across sequences
			// is kept once as BusStop's equality decides, and their order is lost. Missing id or
			// name gives "", missing coordinates give 0.
			Set<BusStop> lstStopsSet = new HashSet<>();
			mLine.arStops.clear();
			for (int i = 0; i < jPoints.length(); i++) {
				JSONArray jStops = jPoints.getJSONObject(i).getJSONArray("stopPoint");
				for (int j = 0; j < jStops.length(); j++) {
					BusStop mStop = new BusStop();
					JSONObject jStop = jStops.getJSONObject(j);
					mStop.naptanId = jStop.isNull("id") ? "" : jStop.getString("id");
					mStop.StopPointName = jStop.isNull("name") ? "" : jStop.getString("name");
					mStop.Latitude = jStop.isNull("lat") ? 0 : jStop.getDouble("lat");
					mStop.Longitude = jStop.isNull("lon") ? 0 : jStop.getDouble("lon");
					lstStopsSet.add(mStop);
				}
			}
			mLine.arStops.addAll(lstStopsSet);
			// Unlike arStops, each ordered route keeps its naptan ids in response order.
			JSONArray jOrderLines = jObjRoot.getJSONArray("orderedLineRoutes");
			for (int i = 0; i < jOrderLines.length(); i++) {
				JSONObject jOrderLine = jOrderLines.getJSONObject(i);
				OrderedRoute mRoute = new OrderedRoute();
				mRoute.name = jOrderLine.getString("name");
				JSONArray jNapTanRoutes = jOrderLine.getJSONArray("naptanIds");
				for (int j = 0; j < jNapTanRoutes.length(); j++)
					mRoute.arNapTanIds.add(jNapTanRoutes.getString(j));
				mLine.arOrderedLine.add(mRoute);
			}
			// Saved only when freshly downloaded and holding more than one stop. An exception
			// earlier skips the save and returns the Line filled up to that point.
			if (!fromCache && mLine.arStops.size() > 1) {
				mRouteDb.saveRoute(route, routeJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mLine;
	}

	public static ArrayList<MyAddress> getAddresses(Context context, String url)
	{
		ArrayList<MyAddress> result = new ArrayList<>();
		try {
			if (isNetworkAvailable(context)) {
				String json = downloadText(url);
				// Entries without a position are skipped; position is read as [latitude,
				// longitude]. An exception mid-array keeps the addresses added so far.
				JSONArray jResult = new JSONObject(json).getJSONArray("results");
				for (int i = 0; i < jResult.length(); i++) {
					MyAddress myAddress = new MyAddress();
					JSONObject address = jResult.getJSONObject(i);
					if (!address.isNull("position")) {
						myAddress.latitude = address.getJSONArray("position").getDouble(0);
						myAddress.longitude = address.getJSONArray("position").getDouble(1);
						myAddress.addressLine = address.isNull("title") ? "" : address.getString("title");
						myAddress.category = address.isNull("category") ? "" : address.getString("category");
						// The vicinity text is passed through TransitUtils.fromHtml so markup in
						// it becomes plain text.
						myAddress.vicinity = TransitUtils.fromHtml(address.isNull("vicinity") ? "" : address.getString("vicinity")).toString();
						myAddress.distance = address.isNull("distance") ? 0 : address.getDouble("distance");
						result.add(myAddress);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// ==================================================
	// POST CODE
	// ==================================================

	public static PostCode getPostCode(Context context, double lat, double lng)
	{
		PostCode postCode = null;
		try {
			// A nearby cached postcode is returned without any network access or connectivity
			// check.
			PostCodeTable mPostCodeDb = new PostCodeTable();
			postCode = mPostCodeDb.findNearest(lat, lng);
			if (postCode != null) {
				return postCode;
			}
			String URL_POSTCODE = BusApiUrls.pcLocation(lat, lng);
			postCode = new PostCode();
			if (isNetworkAvailable(context)) {
				String json = downloadText(URL_POSTCODE);
				// Only the first result is used. postcode goes through optString, so its absence
				// gives "", while the other fields use get methods, so a missing one throws and
				// leads to the N/A fallback.
				JSONObject jPostcode = new JSONObject(json)
						.getJSONArray("result")
						.getJSONObject(0);
				postCode.postcode = jPostcode.optString("postcode");
				postCode.admin_district = jPostcode.getString("admin_district");
				postCode.outcode = jPostcode.getString("outcode");
				postCode.latitude = jPostcode.getDouble("latitude");
				postCode.longitude = jPostcode.getDouble("longitude");
				// Only a fully parsed network result is inserted into the cache.
				mPostCodeDb.insert(postCode);
				return postCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when offline or after any failure. The three text fields become "N/A", while
		// coordinates already read from a partly parsed response stay set.
		if (postCode == null) {
			postCode = new PostCode();
		}
		postCode.postcode = "N/A";
		postCode.admin_district = "N/A";
		postCode.outcode = "N/A";
		return postCode;
	}

	public ArrayList<OysterTopUpLocation> getOysterTopUpLocations(String url)
	{
		// No Context and no connectivity check here. The URL is trimmed and its spaces become '+':
		// " W1 2AB" becomes "W1+2AB".
		url = url.trim().replace(" ", "+");
		ArrayList<OysterTopUpLocation> mOtlList = new ArrayList<>();
		try {
			String json = downloadText(url);
			if (!TextUtils.isEmpty(json)) {
				// Records sit under "otl" with short keys; each absent or null key leaves that
				// field at the model's default. An empty body returns the empty list.
				JSONArray jTopUpLocs = new JSONObject(json).getJSONArray("otl");

				for (int i = 0; i < jTopUpLocs.length(); i++) {
					JSONObject jTopUpLoc = jTopUpLocs.getJSONObject(i);
					OysterTopUpLocation otl = new OysterTopUpLocation();
					if (!jTopUpLoc.isNull("i")) {
						otl.id = jTopUpLoc.getString("i");
					}
					if (!jTopUpLoc.isNull("lt")) {
						otl.lat = jTopUpLoc.getDouble("lt");
					}
					if (!jTopUpLoc.isNull("lg")) {
						otl.lng = jTopUpLoc.getDouble("lg");
					}
					if (!jTopUpLoc.isNull("n")) {
						otl.name = jTopUpLoc.getString("n");
					}
					if (!jTopUpLoc.isNull("a")) {
						otl.address = jTopUpLoc.getString("a");
					}
					if (!jTopUpLoc.isNull("p")) {
						otl.zip_code = jTopUpLoc.getString("p");
					}
					mOtlList.add(otl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mOtlList;
	}

	// ==================================================
	// RAIL
	// ==================================================

	public static RailJourney getRailJourney(Context context, String url)
	{
		RailJourney mRailJourney = null;
		// Null when offline or when Gson fails; a failure after Gson returns the journey with
		// calling-point lists possibly unset.
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				Gson mHelper = new Gson();
				// The same body is parsed twice: Gson fills the journey, and org.json then reaches
				// the nested calling points.
				mRailJourney = mHelper.fromJson(json, RailJourney.class);
				JSONObject jTrainDetails = new JSONObject(json);
				Type type = new TypeToken<List<RailStop>>() {
				}.getType();

				Object oPrevious = null;
				Object oSubsquent = null;
				// Only the first element's callingPoint array is used. A missing, null or
				// non-array value gives an empty list, so callers can iterate without a null
				// check.
				if (!jTrainDetails.isNull("previousCallingPoints")) {
					oPrevious = jTrainDetails.get("previousCallingPoints");
				}
				if (oPrevious instanceof JSONArray) {
					mRailJourney.arPrePoints = mHelper.fromJson(jTrainDetails
							.getJSONArray("previousCallingPoints")
							.getJSONObject(0)
							.getJSONArray("callingPoint")
							.toString(), type);
				} else {
					mRailJourney.arPrePoints = new ArrayList<>();
				}
				if (!jTrainDetails.isNull("subsequentCallingPoints")) {
					oSubsquent = jTrainDetails.get("subsequentCallingPoints");
				}
				if (oSubsquent instanceof JSONArray) {
					mRailJourney.arSubSeqPoints = mHelper.fromJson(jTrainDetails
							.getJSONArray("subsequentCallingPoints")
							.getJSONObject(0)
							.getJSONArray("callingPoint")
							.toString(), type);
				} else {
					mRailJourney.arSubSeqPoints = new ArrayList<>();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mRailJourney;
	}

	public static DorteNexData getRailDepartures(Context context, String url)
	{
		DorteNexData mData = new DorteNexData();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONObject jResponse = new JSONObject(json);
				// Only the trainServices array is converted; the rest of the response is ignored,
				// and a missing trainServices throws.
				JSONArray jRailTimesArray = jResponse.getJSONArray("trainServices");
				Gson mHelper = new Gson();
				Type type = new TypeToken<List<RailDepartures>>() {
				}.getType();
				// On failure, arRailTimes keeps whatever default DorteNexData gives it.
				mData.arRailTimes = mHelper.fromJson(jRailTimesArray.toString(), type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mData;
	}

	// ==================================================
	// TRAFFIC
	// ==================================================

	public ArrayList<TrafficCam> getTrafficCams(Context context, String url)
	{
		ArrayList<TrafficCam> lstTrafficCam = new ArrayList<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONObject jResponse = new JSONObject(json);
				// The top-level url value is copied into every camera from the "m" array. A
				// missing url throws, so the whole call yields an empty list.
				String actual = jResponse.getString("url");
				JSONArray jResults = jResponse.getJSONArray("m");
				for (int i = 0; i < jResults.length(); i++) {
					JSONObject jTraffic = jResults.getJSONObject(i);
					TrafficCam poi = new TrafficCam();
					poi.url = actual;
					if (!jTraffic.isNull("cam_id")) {
						poi.cam_id = jTraffic.getString("cam_id");
					}
					if (!jTraffic.isNull("available")) {
						poi.available = jTraffic.getString("available");
					}
					if (!jTraffic.isNull("corridor")) {
						poi.corridor = jTraffic.getString("corridor");
					}
					if (!jTraffic.isNull("location")) {
						poi.location = jTraffic.getString("location");
					}
					if (!jTraffic.isNull("currentView")) {
						poi.currentView = jTraffic.getString("currentView");
					}
					if (!jTraffic.isNull("image")) {
						poi.image = jTraffic.getString("image");
					}
					if (!jTraffic.isNull("lat")) {
						poi.lat = jTraffic.getDouble("lat");
					}
					if (!jTraffic.isNull("lng")) {
						poi.lng = jTraffic.getDouble("lng");
					}
					if (!jTraffic.isNull("video")) {
						poi.video = jTraffic.getString("video");
					}
					lstTrafficCam.add(poi);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lstTrafficCam;
	}

	public ArrayList<SantanderCycle> getSantanderCycles(Context context, String url)
	{
		ArrayList<SantanderCycle> mSantanderCycleList = new ArrayList<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONArray jsonArray;
				// Two response shapes are accepted: an object wrapping the docks in "places", or a
				// bare array. An empty body fails in the JSONArray constructor and yields the
				// empty list.
				if (json.startsWith("{")) {
					JSONObject jObjRoot = new JSONObject(json);
					jsonArray = jObjRoot.getJSONArray("places");
				} else {
					jsonArray = new JSONArray(json);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					SantanderCycle santanderCycle = new SantanderCycle();
					JSONObject jSantander = jsonArray.getJSONObject(i);
					if (!jSantander.isNull("id")) {
						santanderCycle.id = jSantander.getString("id");
					}
					if (!jSantander.isNull("url")) {
						santanderCycle.url = jSantander.getString("url");
					}
					if (!jSantander.isNull("commonName")) {
						santanderCycle.commonName = jSantander.getString("commonName");
					}
					if (!jSantander.isNull("distance")) {
						santanderCycle.distance = jSantander.getString("distance");
					}
					if (!jSantander.isNull("placeType")) {
						santanderCycle.placeType = jSantander.getString("placeType");
					}
					if (!jSantander.isNull("lat")) {
						santanderCycle.lat = jSantander.getDouble("lat");
					}
					if (!jSantander.isNull("lon")) {
						santanderCycle.lon = jSantander.getDouble("lon");
					}
					// Properties are read with the same keys as getSantanderProperties; without
					// additionalProperties, arrSantanderPropertis keeps its default.
					if (!jSantander.isNull("additionalProperties")) {
						ArrayList<SantanderProperties> lstProps = new ArrayList<>();
						JSONArray jProps = jSantander.getJSONArray("additionalProperties");
						for (int j = 0; j < jProps.length(); j++) {
							SantanderProperties pr = new SantanderProperties();
							JSONObject jObjProp = jProps.getJSONObject(j);

							if (!jObjProp.isNull("category")) {
								pr.category = jObjProp.getString("category");
							}
							if (!jObjProp.isNull("key")) {
								pr.key = jObjProp.getString("key");
							}
							if (!jObjProp.isNull("sourceSystemKey")) {
								pr.sourceSystemKey = jObjProp.getString("sourceSystemKey");
							}
							if (!jObjProp.isNull("value")) {
								pr.value = jObjProp.getString("value");
							}
							if (!jObjProp.isNull("modified")) {
								pr.modified = jObjProp.getString("modified");
							}
							lstProps.add(pr);
						}
						santanderCycle.arrSantanderPropertis = lstProps;
					}
					mSantanderCycleList.add(santanderCycle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mSantanderCycleList;
	}

	public ArrayList<SantanderProperties> getSantanderProperties(Context context, String url)
	{
		ArrayList<SantanderProperties> lstProps = new ArrayList<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONObject jObjRoot = new JSONObject(json);
				// Reads the properties of a single place object, not a list of places; each absent
				// key leaves that property field at its default.
				if (!jObjRoot.isNull("additionalProperties")) {
					JSONArray jProps = jObjRoot.getJSONArray("additionalProperties");
					for (int i = 0; i < jProps.length(); i++) {
						SantanderProperties pr = new SantanderProperties();
						JSONObject jObjProp = jProps.getJSONObject(i);

						if (!jObjProp.isNull("category")) {
							pr.category = jObjProp.getString("category");
						}
						if (!jObjProp.isNull("key")) {
							pr.key = jObjProp.getString("key");
						}
						if (!jObjProp.isNull("sourceSystemKey")) {
							pr.sourceSystemKey = jObjProp.getString("sourceSystemKey");
						}
						if (!jObjProp.isNull("value")) {
							pr.value = jObjProp.getString("value");
						}
						if (!jObjProp.isNull("modified")) {
							pr.modified = jObjProp.getString("modified");
						}
						lstProps.add(pr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lstProps;
	}

	public ArrayList<StatusUpdate> getStatusUpdates(Context context, String url)
	{
		if (isNetworkAvailable(context)) {
			try {
				// The list is returned only if the whole array parses. Any exception, even on the
				// last entry, discards it and the new empty list below is returned.
				ArrayList<StatusUpdate> lstStatusUpdates = new ArrayList<>();
				String json = downloadText(url);
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					StatusUpdate statusUpdate = new StatusUpdate();
					// id, name and modeName must be present; a missing one throws and discards the
					// whole result.
					statusUpdate.id = jsonObject.getString("id");
					statusUpdate.name = jsonObject.getString("name");
					statusUpdate.modeName = jsonObject.getString("modeName");
					if (!jsonObject.isNull("lineStatuses")) {
						// Only the first line status is read; its statusSeverityDescription is
						// required, while reason and the disruption description are optional.
						if (jsonObject.getJSONArray("lineStatuses").length() > 0) {
							JSONObject jsonObjLineStatuses = jsonObject.getJSONArray("lineStatuses").getJSONObject(0);
							statusUpdate.statusSeverityDescription = jsonObjLineStatuses.getString("statusSeverityDescription");
							if (!jsonObjLineStatuses.isNull("reason")) {
								statusUpdate.reason = jsonObjLineStatuses.getString("reason");
							}
							if (!jsonObjLineStatuses.isNull("disruption")) {
								JSONObject jsonObjDisruption = jsonObjLineStatuses.getJSONObject("disruption");
								if (!jsonObjDisruption.isNull("description"))
									statusUpdate.description = jsonObjDisruption.getString("description");
							}
						}
					}
					lstStatusUpdates.add(statusUpdate);
				}
				return lstStatusUpdates;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<>();
	}

	// ==================================================
	// COMMON
	// ==================================================

	public String fetchTextOrEmpty(Context context, String url)
	{
		try {
			// Offline or on failure this gives "", where fetchTextOrNull gives null; a successful
			// download of an empty body also gives "", so "" alone does not tell the cases apart.
			if (isNetworkAvailable(context)) {
				return downloadText(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String fetchTextOrNull(Context context, String url)
	{
		if (isNetworkAvailable(context)) {
			try {
				return downloadText(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static HashMap<TimeTable, ArrayList<JourneyTime>> getTimeTables(Context context, String url)
	{
		HashMap<TimeTable, ArrayList<JourneyTime>> arHashTimeTable = new HashMap<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONObject jSchedules = new JSONObject(json);
				// Only the first route's schedules are read. Each schedule becomes one TimeTable
				// key mapped to its journey times, all carrying the root lineId upper-cased.
				JSONArray jTimeTableAll = jSchedules.getJSONObject("timetable").getJSONArray("routes").getJSONObject(0).getJSONArray("schedules");
				for (int i = 0; i < jTimeTableAll.length(); i++) {
					TimeTable timeTable = new TimeTable();
					timeTable.lineId = jSchedules.getString("lineId").toUpperCase();
					JSONObject jObj = jTimeTableAll.getJSONObject(i);
					timeTable.name = jObj.getString("name");
					JSONArray jKnownJourneys = jObj.getJSONArray("knownJourneys");
					ArrayList<JourneyTime> lstJourneyTimes = new ArrayList<>();
					for (int j = 0; j < jKnownJourneys.length(); j++) {
						JSONObject jKnownJourney = jKnownJourneys.getJSONObject(j);
						JourneyTime journeyTime = new JourneyTime();
						// Hours and minutes are zero-padded to two digits: hour 7, minute 5 give
						// "07" and "05". Hours past 23 are kept as sent, so 24 gives "24".
						journeyTime.hour = String.format(Locale.getDefault(), "%02d", jKnownJourney.getInt("hour"));
						journeyTime.minute = String.format(Locale.getDefault(), "%02d", jKnownJourney.getInt("minute"));
						// Next-day marking starts only once the list already holds more than ten
						// times, that is from the twelfth journey on, and only for hours 24, 25
						// and 26. A twelfth journey at 24:10 is marked; a third journey at 24:10
						// is not.
						if (lstJourneyTimes.size() > 10) {
							if (journeyTime.hour.equals("24") || journeyTime.hour.equals("25") || journeyTime.hour.equals("26")) {
								journeyTime.isNextDay = true;
							} else {
								journeyTime.isNextDay = false;
							}
						} else {
							journeyTime.isNextDay = false;
						}
						lstJourneyTimes.add(journeyTime);
					}
					// firstJourney and lastJourney are required. A failure in a later schedule
					// leaves the earlier schedules in the returned map.
					JSONObject jfirstJourney = jObj.getJSONObject("firstJourney");
					timeTable.firstJourney.hour = String.format(Locale.getDefault(), "%02d", jfirstJourney.getInt("hour"));
					timeTable.firstJourney.minute = String.format(Locale.getDefault(), "%02d", jfirstJourney.getInt("minute"));
					JSONObject jlastJourney = jObj.getJSONObject("lastJourney");
					timeTable.lastJourney.hour = String.format(Locale.getDefault(), "%02d", jlastJourney.getInt("hour"));
					timeTable.lastJourney.minute = String.format(Locale.getDefault(), "%02d", jlastJourney.getInt("minute"));
					arHashTimeTable.put(timeTable, lstJourneyTimes);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arHashTimeTable;
	}

	public ArrayList<Offer> getOffers(Context context, String url)
	{
		ArrayList<Offer> mOfferList = new ArrayList<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				Gson mHelper = new Gson();
				Type type = new TypeToken<List<Offer>>() {
				}.getType();
				// The offers array is handed to Gson as text; any failure returns the empty list
				// created above.
				JSONObject jOffers = new JSONObject(json);
				JSONArray jOfferA = jOffers.getJSONArray("offers");
				mOfferList = mHelper.fromJson(jOfferA.toString(), type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mOfferList;
	}

	public Offer getOffer(Context context, String url)
	{
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONObject jOffer = new JSONObject(json);
				// Null when offline, when "offer" is missing or when parsing fails.
				JSONObject jItem = jOffer.getJSONObject("offer");
				Gson mHelper = new Gson();
				return mHelper.fromJson(jItem.toString(), Offer.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// ==================================================
	// VEHICLES
	// ==================================================

	public static VehicleLocation getVehicleLocation(Context context, String url)
	{
		VehicleLocation vehicleLocation = null;
		try {
			if (isNetworkAvailable(context)) {
				String json = downloadText(url);
				// Only the nested vehicle object is mapped; null is returned when offline or on
				// any failure.
				JSONObject jVehicle = new JSONObject(json).getJSONObject("vehicle");
				vehicleLocation = new Gson()
						.fromJson(jVehicle.toString(), VehicleLocation.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vehicleLocation;
	}

	// Only checks connectivity; the returned data is always empty.
	public static DorteNexData emptyDorteNex(Context context, String url)
	{
		DorteNexData mData = new DorteNexData();
		try {
			isNetworkAvailable(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mData;
	}

	// Only checks connectivity; the returned data is always empty.
	public static DorteNexData emptyDorteNexUnchecked(Context context, String url)
	{
		DorteNexData mData = new DorteNexData();
		isNetworkAvailable(context);
		return mData;
	}

	public static DorteNexData getBusArrivals(Context context, String url)
	{
		DorteNexData mData = new DorteNexData();
		try {
			if (isNetworkAvailable(context)) {
				String json = downloadText(url);
				JSONObject jsonResp = new JSONObject(json);
				JSONArray jArrivals;
				// predictions may be an array or a single object; a single object is wrapped in a
				// one-element array. The same step is repeated for direction and prediction below,
				// so the nested loops handle both shapes.
				if (jsonResp.optJSONArray("predictions") != null) {
					jArrivals = jsonResp.getJSONArray("predictions");
				} else {
					JSONObject single = jsonResp.getJSONObject("predictions");
					jArrivals = new JSONArray();
					jArrivals.put(single);
				}
				// timeNow is read once, before any prediction, while each Calendar is read later.
				// arrival is therefore the prediction's seconds plus the elapsed whole seconds,
				// normally equal to seconds itself.
				long timeNow = System.currentTimeMillis();
				for (int i = 0; i < jArrivals.length(); i++) {
					String routeTag = jArrivals
							.getJSONObject(i)
							.getString("routeTag");
					JSONObject jObjPred = jArrivals.getJSONObject(i);
					// Predictions with no direction are skipped; routeTag is still required, so
					// its absence throws and ends parsing.
					if (jObjPred.isNull("direction")) {
						continue;
					}
					JSONArray jDirections;
					if (jObjPred.optJSONArray("direction") != null) {
						jDirections = jObjPred.getJSONArray("direction");
					} else {
						JSONObject single = jObjPred.getJSONObject("direction");
						jDirections = new JSONArray();
						jDirections.put(single);
					}
					for (int j = 0; j < jDirections.length(); j++) {
						JSONObject jDir = jDirections.getJSONObject(j);
						String title = jDir.getString("title");
						JSONArray jPreds;
						if (jDir.optJSONArray("prediction") != null) {
							jPreds = jDir.getJSONArray("prediction");
						} else {
							JSONObject single = jDir.getJSONObject("prediction");
							jPreds = new JSONArray();
							jPreds.put(single);
						}
						for (int k = 0; k < jPreds.length(); k++) {
							EventInfo item = new EventInfo();
							JSONObject pItem = jPreds.getJSONObject(k);
							item.mEventname = routeTag;
							item.mEventid = routeTag;
							item.mEventplace = title;
							Calendar c = Calendar.getInstance();
							c.add(Calendar.SECOND, pItem.getInt("seconds"));
							Date when = c.getTime();
							long streamTime = when.getTime() / 1000;
							long systemTime = timeNow / 1000;
							long arrival = streamTime - systemTime;
							String formattedTimer;
							// Minutes are rounded from the float quotient: 90 s gives 1.5, rounded
							// to 2 and shown as "2" plus the localised minute text; 300 s gives 5.
							// At 63 s or less the localised due text is shown instead.
							long timeInSeconds = Math.round((float) arrival / 60);
							if (arrival > 63) {
								formattedTimer = timeInSeconds + " " + context.getString(R.string.min);
							} else {
								formattedTimer = context.getString(R.string.due);
							}
							item.mRegNumber = pItem.getString("vehicle");
							item.mDetailTime = formattedTimer;
							// mIsRealTime holds the predicted arrival as epoch milliseconds in
							// text form, which combineEventInfos also requires to be non-null.
							item.mIsRealTime = Long.toString(when.getTime());
							item.mTimeToStation = arrival;
							item.dirTag = pItem.getString("dirTag");
							mData.arrEventInfos.add(item);
						}
					}
				}
				// Sorting by mTimeToStation before combining makes each combined entry list its
				// vehicles soonest first. The combined list is cleared and refilled from the
				// sorted arrivals.
				Collections.sort(mData.arrEventInfos,
						(lhs, rhs) -> compareEventsByTime(lhs, rhs));
				mData.arrCombinedEventInfos.clear();
				mData.arrCombinedEventInfos.addAll(combineEventInfos(mData.arrEventInfos));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mData;
	}

	public ArrayList<EventInfo> getVehicleArrivals(Context context, String url, String lineId)
	{
		// Only arrivals whose lineId matches the lineId argument, ignoring case, are kept, and
		// they are returned sorted soonest first. Any exception keeps the matches gathered before
		// it, unsorted.
		ArrayList<EventInfo> lstDorteNex = new ArrayList<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(url);
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					final EventInfo mVehicleArrivals = new EventInfo();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if (!jsonObject.isNull("vehicleId")) {
						mVehicleArrivals.mRegNumber = jsonObject.getString("vehicleId");
					}
					if (!jsonObject.isNull("lineId")) {
						mVehicleArrivals.mEventid = jsonObject.getString("lineId");
					}
					if (!jsonObject.isNull("lineName")) {
						mVehicleArrivals.mEventname = jsonObject.getString("lineName");
					}
					if (!jsonObject.isNull("platformName")) {
						mVehicleArrivals.platformName = jsonObject.getString("platformName");
					}
					if (!jsonObject.isNull("direction")) {
						mVehicleArrivals.mEventplace = jsonObject.getString("direction");
					}
					if (!jsonObject.isNull("destinationName")) {
						mVehicleArrivals.destinationName = jsonObject.getString("destinationName");
					}
					if (!jsonObject.isNull("timeToStation")) {
						mVehicleArrivals.mTimeToStation = jsonObject.getLong("timeToStation");
						// With fromVehicle true, formatArrivalTime always yields a bare minute
						// count and never the due text: 150 s gives "3".
						mVehicleArrivals.mDetailTime = formatArrivalTime(context, mVehicleArrivals.mTimeToStation, true);
					}
					if (!jsonObject.isNull("currentLocation")) {
						mVehicleArrivals.currentLocation = jsonObject.getString("currentLocation");
					}
					// mEventid is set only when lineId is present; otherwise its default decides
					// whether the arrival matches.
					if (mVehicleArrivals.mEventid.equalsIgnoreCase(lineId)) {
						lstDorteNex.add(mVehicleArrivals);
					}
				}
				Collections.sort(lstDorteNex, (lhs, rhs) -> compareArrivalsByTime(lhs, rhs));
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return lstDorteNex;
	}

	// ==================================================
	// REGIONS
	// ==================================================

	public static boolean refreshCache(Context context)
	{
		try {
			// The raw response is stored through AppSettings.saveReportOptions without parsing;
			// true only when both the download and the save complete.
			String URL_OPTIONS = BusApiUrls.facebookBaseUrl();
			if (isNetworkAvailable(context)) {
				String json = downloadText(URL_OPTIONS);
				AppSettings.saveReportOptions(context, json);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void cacheRemoteData(Context context, String url)
	{
		try {
			if (isNetworkAvailable(context)) {
				String json = downloadText(url);
				// Nothing is returned and failures are only printed, so callers cannot tell
				// whether the service messages were stored.
				if (!TextUtils.isEmpty(json)) {
					AppSettings.saveServiceMessages(context, json, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<String> uploadImages(Context context, List<String> file)
	{
		ArrayList<String> strImages;
		try {
			String URL_UPLOAD_IMAGE = BusApiUrls.ruIndexUrl();
			// Offline, or with a null or empty path list, an empty list is returned without
			// sending anything.
			if (isNetworkAvailable(context) && file != null && file.size() > 0) {
				// A plain OkHttpClient with its default timeouts is used here, not the client
				// configured in downloadText.
				OkHttpClient client = new OkHttpClient();
				MultipartBody.Builder builder = new MultipartBody.Builder();
				builder.setType(MultipartBody.FORM);
				for (int j = 0; j < file.size(); j++) {
					File f = new File(file.get(j));
					// Each file becomes a form part named filename[0], filename[1] and so on, with
					// its content type guessed from the file name, for example image/jpeg for
					// photo.jpg.
					builder.addFormDataPart(
							"filename[" + j + "]",
							f.getName(),
							RequestBody.create(f,
									MediaType.parse(
											URLConnection.guessContentTypeFromName(f.getName()))));
				}
				MultipartBody multipartBody = builder.build();
				Request request = new Request.Builder()
						.url(URL_UPLOAD_IMAGE)
						.post(multipartBody)
						.build();
				Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
				ResponseBody body = response.body();
				Objects.requireNonNull(body);
				String json = body.string();
				// The response must be a JSON array of objects each holding imgurl. Any failure,
				// including a non-array body, returns an empty list rather than the URLs gathered
				// so far.
				JSONArray jsonArray = new JSONArray(json);
				strImages = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObjImage = jsonArray.getJSONObject(i);
					strImages.add(jObjImage.getString("imgurl"));
				}
			} else {
				strImages = new ArrayList<>();
			}
		} catch (Exception e) {
			e.printStackTrace();
			strImages = new ArrayList<>();
		}
		return strImages;
	}

	public static ArrayList<Region> getRegions(Context context, String URL_REGIONS)
	{
		ArrayList<Region> lstRegions = null;
		try {
			if (isNetworkAvailable(context)) {
				String json = downloadText(URL_REGIONS);
				Gson mHelper = new Gson();
				Type type = new TypeToken<List<Region>>() {
				}.getType();
				// The list is parsed and stored only for a non-empty body; a failed save is
				// ignored and the parsed list is still returned.
				if (!TextUtils.isEmpty(json)) {
					lstRegions = mHelper.fromJson(json, type);
					try {
						AppSettings.saveAllRegions(context, json);
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Exception ignored) {
		}
		// Never null: offline, failure or an empty body all give an empty list.
		if (lstRegions == null) {
			lstRegions = new ArrayList<>();
		}
		return lstRegions;
	}

	public NearestAPIRes getNearestCached(Context context, String URL_NEAREST_API)
	{
		NearestAPIRes mData = null;
		if (isNetworkAvailable(context)) {
			try {
				String fileContents = downloadText(URL_NEAREST_API);
				// The raw body is saved before parsing, so it is stored even when
				// parseNearestResponse then finds it malformed.
				if (!TextUtils.isEmpty(fileContents)) {
					AppSettings.saveNearestResponse(context, fileContents);
				}
				mData = parseNearestResponse(fileContents);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Never null here: offline or a failed download gives a fresh NearestAPIRes, and
		// parseNearestResponse itself never returns null.
		if (mData == null) {
			mData = new NearestAPIRes();
		}
		return mData;
	}

	public NearestAPIRes getNearestLocations(Context context, String URL_NEARBY)
	{
		// Unlike most methods here, being offline returns null rather than an empty result, so
		// callers must check for it.
		if (isNetworkAvailable(context)) {
			URL_NEARBY = URL_NEARBY.trim().replace(" ", "+");
			NearestAPIRes mNearest = new NearestAPIRes();
			ArrayList<TubeLine> arrTfLLines = new ArrayList<>();
			ArrayList<LocationInfo> mLocationList = new ArrayList<>();
			try {
				String json = downloadText(URL_NEARBY);

				JSONObject jObjResp = new JSONObject(json);
				JSONArray jTflsArray;
				if (!jObjResp.isNull("m")) {
					jTflsArray = jObjResp.getJSONArray("m");
				} else {
					jTflsArray = new JSONArray();
				}

				for (int i = 0; i < jTflsArray.length(); i++) {
					JSONObject jTfl = jTflsArray.getJSONObject(i);
					// Entries missing either coordinate are skipped, so the isNull checks on lt
					// and lg below never take their "" branch.
					if (jTfl.isNull("lt") || jTfl.isNull("lg")) {
						continue;
					}

					LocationInfo mLocation = new LocationInfo();
					mLocation.mLatitude = jTfl.isNull("lt") ? "" : jTfl.getString("lt");
					mLocation.mLongitude = jTfl.isNull("lg") ? "" : jTfl.getString("lg");
					mLocation.mLocation_name = Html.fromHtml(jTfl.isNull("n") ? "" : jTfl.getString("n")).toString();
					mLocation.mLocation_id = jTfl.isNull("i") ? "" : jTfl.getString("i");
					mLocation.mHeading = jTfl.isNull("b") ? "" : jTfl.getString("b");
					mLocation.mSubtitle = Html.fromHtml(jTfl.isNull("t") ? "" : jTfl.getString("t")).toString();
					mLocation.mSPI = jTfl.isNull("s") ? "" : jTfl.getString("s");
					mLocation.mText = TransitUtils.parseRoutes(jTfl.isNull("r") ? "" : jTfl.getString("r"));
					mLocation.src = (jTfl.isNull("src")) ? "" : jTfl.getString("src");
					mLocation.mNapTanId = jTfl.isNull("id") ? "" : jTfl.getString("id");
					mLocation.a = (jTfl.isNull("a")) ? "" : jTfl.getString("a");
					mLocation.m = (jTfl.isNull("m")) ? "" : jTfl.getString("m");

					// Entries flagged by LocationInfo.isPricingAPIDisabled are left out of both
					// result lists.
					if (mLocation.isPricingAPIDisabled()) {
						continue;
					}

					// An entry with a mode other than bus becomes a TubeLine through
					// toCombinedStops; bus or mode-less entries stay as LocationInfo. So m "tube"
					// goes to arrTubeLines, while "" or "Bus" goes to arrLocationInfos.
					if (!TextUtils.isEmpty(mLocation.m) && !mLocation.m.equalsIgnoreCase("bus")) {
						TubeLine tubeLine = mLocation.toCombinedStops()
								.toTubeLine();
						arrTfLLines.add(tubeLine);
					} else {
						mLocationList.add(mLocation);
					}
				}
				// isError reports whether the whole response parsed; after a failure the lists
				// still hold the entries gathered before it.
				mNearest.isError = false;
			} catch (Exception e) {
				e.printStackTrace();
				mNearest.isError = true;
			}
			mNearest.arrTubeLines = arrTfLLines;
			mNearest.arrLocationInfos = mLocationList;
			return mNearest;
		}
		return null;
	}

	public static NearestAPIRes parseNearestResponse(String response)
	{
		NearestAPIRes mData = new NearestAPIRes();
		try {
			ArrayList<LocationInfo> mLocationList = new ArrayList<>();
			ArrayList<TubeLine> arrTfLLines = new ArrayList<>();
			JSONObject mJsonObjMain = new JSONObject(response);

			// The alert banner is optional, but when present both img and url are required; a
			// missing one throws and the result keeps no locations.
			if (!mJsonObjMain.isNull("alert")) {
				JSONObject jAlternative = mJsonObjMain.getJSONObject("alert");
				mData.mAlertBannerImage = jAlternative.getString("img");
				mData.mAlertBannerURL = jAlternative.getString("url");
			}
			JSONArray m = mJsonObjMain.getJSONArray("m");
			for (int i = 0; i < m.length(); i++) {
				JSONObject location = m.getJSONObject(i);
				// Entries whose "i" is absent or equal to "0", or empty with no "id", are skipped.
				if (location.isNull("i")) {
					continue;
				}
				if ((TextUtils.isEmpty(location.getString("i")) && location.isNull("id")) || location.getString("i").equals("0")) {
					continue;
				}
				LocationInfo locationInfo = new LocationInfo();
				locationInfo.mLatitude = location.isNull("lt") ? "" : location.getString("lt");
				locationInfo.mLongitude = location.isNull("lg") ? "" : location.getString("lg");
				locationInfo.mLocation_name = Html.fromHtml(location.isNull("n") ? "" : location.getString("n")).toString();
				locationInfo.mSPI = location.isNull("s") ? "" : location.getString("s");
				locationInfo.mLocation_id = location.isNull("i") ? "" : location.getString("i");
				locationInfo.mHeading = location.isNull("b") ? "" : location.getString("b");
				locationInfo.mSubtitle = Html.fromHtml(location.isNull("t") ? "" : location.getString("t")).toString();
				locationInfo.mText = TransitUtils.parseRoutes(location.isNull("r") ? "" : location.getString("r"));
				locationInfo.mNapTanId = location.isNull("id") ? "" : location.getString("id");
				locationInfo.src = (location.isNull("src")) ? "" : location.getString("src");
				locationInfo.a = (location.isNull("a")) ? "" : location.getString("a");
				locationInfo.m = (location.isNull("m")) ? "" : location.getString("m");
				// Earlier entries get higher values: with five entries, the first gets 5 and the
				// last gets 1.
				locationInfo.mLastAccessedAt = m.length() - i;
				if (locationInfo.isPricingAPIDisabled()) {
					continue;
				}
				if (!TextUtils.isEmpty(locationInfo.m) && !locationInfo.m.equalsIgnoreCase("bus")) {
					TubeLine tubeLine = locationInfo.toCombinedStops()
							.toTubeLine();
					arrTfLLines.add(tubeLine);
				} else {
					mLocationList.add(locationInfo);
				}
			}
			// Results are copied into mData only after the whole array parses, so a failure midway
			// leaves mData's lists as NearestAPIRes created them.
			mData.arrLocationInfos.clear();
			mData.arrLocationInfos.addAll(mLocationList);
			mData.arrTubeLines.clear();
			mData.arrTubeLines.addAll(arrTfLLines);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mData;
	}

	public LocationInfo getTflLocation(String URL_TFL_LOCATION)
	{
		LocationInfo mLocation = new LocationInfo();
		// No connectivity check. Only the first entry of "m" is read, src and a are fixed to
		// "tfl", and on failure the LocationInfo is returned with whatever fields were already
		// set.
		URL_TFL_LOCATION = URL_TFL_LOCATION.trim().replace(" ", "+");
		try {
			String downloadedText = downloadText(URL_TFL_LOCATION);
			JSONObject jRoot = new JSONObject(downloadedText);
			JSONArray jTflsArray = jRoot.getJSONArray("m");
			JSONObject jTfl = jTflsArray.getJSONObject(0);
			mLocation.mLatitude = jTfl.isNull("lt") ? "" : jTfl.getString("lt");
			mLocation.mLongitude = jTfl.isNull("lg") ? "" : jTfl.getString("lg");
			mLocation.mLocation_name = Html.fromHtml(jTfl.isNull("n") ? "" : jTfl.getString("n")).toString();
			mLocation.mSPI = jTfl.isNull("s") ? "" : jTfl.getString("s");
			mLocation.mLocation_id = jTfl.isNull("i") ? "" : jTfl.getString("i");
			mLocation.mHeading = jTfl.isNull("b") ? "" : jTfl.getString("b");
			mLocation.mSubtitle = Html.fromHtml(jTfl.isNull("t") ? "" : jTfl.getString("t")).toString();
			mLocation.mText = TransitUtils.parseRoutes(jTfl.isNull("r") ? "" : jTfl.getString("r"));
			mLocation.mNapTanId = jTfl.isNull("id") ? "" : jTfl.getString("id");
			mLocation.src = "tfl";
			mLocation.a = "tfl";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mLocation;
	}

	public static OffersSection getOffersSection(Context context, String URL_OFFER_DETAILS, boolean isDiscountsEnabled)
	{
		// Null when discounts are disabled, when offline or on any failure; a missing or null
		// field defaults to 0.
		if (!isDiscountsEnabled) {
			return null;
		}
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(URL_OFFER_DETAILS);
				JSONObject jOfferDetails = new JSONObject(json);
				OffersSection mOfferSection = new OffersSection();
				mOfferSection.show_offers_section = !jOfferDetails.isNull("show_offers_section") ? jOfferDetails.getInt("show_offers_section") : 0;
				mOfferSection.last_offer = !jOfferDetails.isNull("last_offer") ? jOfferDetails.getLong("last_offer") : 0;
				return mOfferSection;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public ArrayList<BusRouteSearch> searchBusRoutes(Context context, String URL_ROUTE_SEARCH)
	{
		URL_ROUTE_SEARCH = URL_ROUTE_SEARCH.trim().replace(" ", "+");
		ArrayList<BusRouteSearch> lstRouteDescription = new ArrayList<>();
		try {
			if (isNetworkAvailable(context)) {
				String downloadedText = downloadText(URL_ROUTE_SEARCH);
				JSONObject mJsonObjRoot = new JSONObject(downloadedText);
				JSONArray aRoutes = mJsonObjRoot.getJSONArray("r");
				// One BusRouteSearch per run of each route. sRun is the run's zero-based index
				// within its route as text, and sDestination joins the run's names: startn "A" and
				// destn "B" give "A - B". A failure keeps the items added before it.
				for (int i = 0; i < aRoutes.length(); i++) {
					JSONObject routes = aRoutes.getJSONObject(i);
					JSONArray run = routes.getJSONArray("run");
					for (int j = 0; j < run.length(); j++) {
						BusRouteSearch mDescription = new BusRouteSearch();
						mDescription.sRoute = routes.getString("rid");
						mDescription.sRun = String.valueOf(j);
						mDescription.a = routes.getString("a");
						mDescription.aid = routes.getString("aid");
						mDescription.src = routes.getString("src");
						mDescription.sDestination = run.getJSONObject(j).getString("startn") + " - " + run.getJSONObject(j).getString("destn");
						lstRouteDescription.add(mDescription);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lstRouteDescription;
	}

	public ArrayList<BusRoutes> getBusRoutes(String URL_ROUTE_SEARCH, boolean isClickedRoute) throws IOException
	{
		URL_ROUTE_SEARCH = URL_ROUTE_SEARCH.trim().replace(" ", "+");
		ArrayList<BusRoutes> busRoutesList = new ArrayList<>();
		// The download sits outside the try, so network errors propagate as IOException to the
		// caller, while parse errors are caught and return the routes gathered so far. There is no
		// connectivity check.
		String json = downloadText(URL_ROUTE_SEARCH);
		try {
			if (isClickedRoute) {
				JSONObject jObjRoot = new JSONObject(json);
				JSONObject jObjResult = jObjRoot.getJSONObject("r");
				// Colours come from c0 and c1 prefixed with '#'; optString gives "" when absent,
				// leaving just "#".
				String c0 = "#" + jObjResult.optString("c0");
				String c1 = "#" + jObjResult.optString("c1");
				JSONArray jArrStops = jObjResult.getJSONArray("stops");
				// Each entry of the stops array becomes one BusRoutes; stops without both
				// coordinates are skipped, and every kept stop is marked as "tfl".
				for (int i = 0; i < jArrStops.length(); i++) {
					JSONObject stopDetails = jArrStops.getJSONObject(i);
					BusRoutes busRoutes = new BusRoutes();
					JSONArray stops = stopDetails.getJSONArray("stops");
					for (int j = 0; j < stops.length(); j++) {
						JSONObject stop = stops.getJSONObject(j);
						if (stop.isNull("lt") || stop.isNull("lg")) {
							continue;
						}
						LocationInfo locationInfo = new LocationInfo();
						locationInfo.mLatitude = stop.isNull("lt") ? "" : stop.getString("lt");
						locationInfo.mLongitude = stop.isNull("lg") ? "" : stop.getString("lg");
						locationInfo.mLocation_name = Html.fromHtml(stop.isNull("n") ? "" : stop.getString("n")).toString();
						locationInfo.mLocation_id = stop.isNull("i") ? "" : stop.getString("i");
						locationInfo.mHeading = stop.isNull("b") ? "" : stop.getString("b");
						locationInfo.mSubtitle = Html.fromHtml(stop.isNull("t") ? "" : stop.getString("t")).toString();
						locationInfo.mSPI = stop.isNull("s") ? "" : stop.getString("s");
						locationInfo.mText = new ArrayList<>();
						JSONArray r = stop.optJSONArray("r");
						// r is optional; each route it lists carries the shared colours c0 and c1.
						for (int k = 0; r != null && k < r.length(); k++) {
							JSONObject obj = r.getJSONObject(k);
							Route route = new Route();
							route.id = obj.optString("id");
							route.name = obj.optString("n");
							route.bc_c0 = c0;
							route.tc_c1 = c1;
							locationInfo.mText.add(route);
						}
						locationInfo.mNapTanId = stop.isNull("id") ? "" : stop.getString("id");
						locationInfo.run = "";
						locationInfo.src = "tfl";
						locationInfo.a = "tfl";
						busRoutes.arRoute.add(locationInfo);
					}
					busRoutesList.add(busRoutes);
				}
				// Run i is attached to the i-th stop group by position, and only the first run is
				// marked selected.
				JSONArray aRuns = jObjResult.getJSONArray("run");
				for (int i = 0; i < aRuns.length(); i++) {
					JSONObject run = aRuns.getJSONObject(i);
					Run runNew = new Run();
					runNew.n = run.optString("n");
					runNew.destn = run.optString("destn");
					runNew.startn = run.optString("startn");
					runNew.dir = run.optString("dir");
					runNew.isSelected = (i == 0);
					busRoutesList.get(i).run = runNew;
				}
			} else {
				JSONObject mJsonObjRoot = new JSONObject(json);
				JSONArray lstRoutes = mJsonObjRoot.getJSONArray("r");
				for (int i = 0; i < lstRoutes.length(); i++) {
					JSONObject routes = lstRoutes.getJSONObject(i);
					JSONArray direction = routes.getJSONArray("direction");
					JSONArray runDetails = routes.getJSONArray("run");
					// Each direction becomes one BusRoutes. Every stop field is required here, so
					// a missing one ends parsing, and the routes added so far are returned.
					for (int j = 0; j < direction.length(); j++) {
						JSONObject dire = direction.getJSONObject(j);
						BusRoutes busRoutes = new BusRoutes();
						JSONArray stop = dire.getJSONArray("stop");
						String tagOfRun = dire.getString("tag");
						for (int k = 0; k < stop.length(); k++) {
							JSONObject stopObj = stop.getJSONObject(k);
							final LocationInfo locationInfo = new LocationInfo();
							if (stopObj.isNull("lt") || stopObj.isNull("lg")) {
								continue;
							}
							locationInfo.mLocation_id = stopObj.getString("i");
							locationInfo.mNapTanId = stopObj.getString("id");
							locationInfo.mLocation_name = Html.fromHtml(stopObj.getString("n")).toString();
							locationInfo.mSubtitle = stopObj.getString("t");
							locationInfo.mHeading = stopObj.getString("b");
							locationInfo.mLatitude = stopObj.getString("lt");
							locationInfo.mLongitude = stopObj.getString("lg");
							busRoutes.arRoute.add(locationInfo);
						}
						// The run whose n equals the direction's tag describes this direction;
						// isSelected is true only when that run is first in the run array. With no
						// matching run, busRoutes.run keeps its defaults.
						for (int runIndex = 0; runIndex < runDetails.length(); runIndex++) {
							JSONObject runObj = runDetails.getJSONObject(runIndex);
							String runNameTag = runObj.getString("n");
							if (!runNameTag.equals(tagOfRun)) {
								continue;
							}
							busRoutes.run.isSelected = (runIndex == 0);
							busRoutes.run.n = runObj.getString("n");
							busRoutes.run.dir = runObj.getString("dir");
							busRoutes.run.startn = runObj.getString("startn");
							busRoutes.run.destn = runObj.getString("destn");
							break;
						}
						busRoutesList.add(busRoutes);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return busRoutesList;
	}

	// ==================================================
	// TIME TABLE ROUTES
	// ==================================================

	public static AllRoutes parseAllRoutes(String json)
	{
		// Parses without any network access; failure is reported through isError, with the lists
		// holding whatever was built before it.
		AllRoutes mRoutes = new AllRoutes();
		try {
			JSONObject jRoot = new JSONObject(json);
			JSONArray jRs = jRoot.getJSONArray("r");
			mRoutes.arRoutes = new ArrayList<>();
			mRoutes.arRouteLine = new ArrayList<>();
			for (int i = 0; i < jRs.length(); i++) {
				JSONObject jR = jRs.getJSONObject(i);
				String rid = jR.getString("rid");
				String aid = jR.getString("aid");
				Route route = new Route();
				route.id = rid;
				// Each route appears once in arRoutes with its rid as both id and name, and once
				// per direction in arRouteLine.
				route.name = rid;
				mRoutes.arRoutes.add(route);
				JSONArray jDirs = jR.getJSONArray("direction");
				for (int j = 0; j < jDirs.length(); j++) {
					JSONObject jDir = jDirs.getJSONObject(j);
					String tag = jDir.getString("tag");
					RouteLine mRouteLine = new RouteLine();
					mRouteLine.lineId = rid;
					mRouteLine.tag = tag;
					mRouteLine.arRouteLine = new ArrayList<>();
					mRouteLine.arStops = new ArrayList<>();
					JSONArray jStops = jDir.getJSONArray("stop");
					for (int k = 0; k < jStops.length(); k++) {
						JSONObject jStop = jStops.getJSONObject(k);
						// A stop is skipped only when both lt and lg are null. With just one
						// missing, getDouble throws and the whole result is marked as an error.
						if (jStop.isNull("lt") && jStop.isNull("lg")) {
							continue;
						}
						double lat = jStop.getDouble("lt");
						double lng = jStop.getDouble("lg");
						mRouteLine.arRouteLine.add(new LatLng(lat, lng));
						BusStop busStop = new BusStop();
						busStop.naptanId = jStop.getString("id");
						busStop.StopPointName = jStop.getString("n");
						busStop.StopCode1 = jStop.getString("i");
						// The bearing text is converted to degrees by
						// TransitUtils.directionToDegrees; an empty result gives -1, and
						// non-numeric text makes parseInt throw, failing the whole parse.
						String tempBearing = TransitUtils.directionToDegrees(jStop.getString("b"));
						busStop.Bearing = !TextUtils.isEmpty(tempBearing) ? Integer.parseInt(tempBearing) : -1;
						busStop.StopPointIndicator = "";
						busStop.naptanId = jStop.getString("id");
						busStop.direction = jStop.getString("t");
						busStop.Latitude = jStop.getDouble("lt");
						busStop.Longitude = jStop.getDouble("lg");
						busStop.LineName = rid;
						busStop.EstimatedTime = "";
						busStop.EpochTime = 0;
						busStop.a = aid;
						busStop.src = "nb";
						busStop.m = "bus";
						mRouteLine.arStops.add(busStop);
					}
					mRoutes.arRouteLine.add(mRouteLine);
				}
			}
			mRoutes.isError = false;
		} catch (Exception e) {
			e.printStackTrace();
			mRoutes.isError = true;
		}
		return mRoutes;
	}

	public static AllRoutes getRoutesForStop(Context context, String url, String stopId)
	{
		AllRoutes mRoutes = new AllRoutes();
		// Offline returns an empty result before the cache is consulted, even if this stop is
		// cached.
		if (!isNetworkAvailable(context)) {
			return mRoutes;
		}
		try {
			ArrayList<Route> arrStopRoutes = new ArrayList<>();
			TimeTableRoutesDao db = new TimeTableRoutesDao();
			boolean fromCache = true;
			String routeJson = db.getRoute(stopId);
			// As in getLineDetails, the cached text is used only when it begins with a JSON
			// object; otherwise a download replaces it.
			if (TextUtils.isEmpty(routeJson) || !(new JSONTokener(routeJson).nextValue() instanceof JSONObject)) {
				routeJson = downloadText(url);
				fromCache = false;
			}
			JSONObject jRoot = new JSONObject(routeJson);
			JSONArray jLineGroups = jRoot.getJSONArray("lineGroup");
			for (int i = 0; i < jLineGroups.length(); i++) {
				JSONObject jLineGroup = jLineGroups.getJSONObject(i);
				// Only line groups whose naptanIdReference matches stopId, ignoring case,
				// contribute; their line ids are upper-cased, e.g. "n29" becomes "N29".
				if (jLineGroup.getString("naptanIdReference").equalsIgnoreCase(stopId)) {
					JSONArray jLineIdentifiers = jLineGroup.getJSONArray("lineIdentifier");
					for (int j = 0; j < jLineIdentifiers.length(); j++) {
						Route route = new Route();
						route.name = jLineIdentifiers.getString(j).toUpperCase();
						arrStopRoutes.add(route);
					}
				}
			}
			// Saved only when freshly downloaded and at least one route matched, so a response
			// without this stop is never cached.
			if (!fromCache && arrStopRoutes.size() > 0) {
				db.saveRoute(stopId, routeJson);
			}
			mRoutes.arRoutes = arrStopRoutes;
			mRoutes.isError = false;
		} catch (Exception e) {
			e.printStackTrace();
			mRoutes.isError = true;
		}
		return mRoutes;
	}

	public ArrayList<DisruptionV2> getDisruptions(String URL_DISRUPTION, String modes)
	{
		ArrayList<DisruptionV2> lstDisruptions = new ArrayList<>();
		try {
			String json = downloadText(URL_DISRUPTION);
			if (!TextUtils.isEmpty(json)) {
				JSONObject jObjRoot = new JSONObject(json);
				JSONArray jDisruptions = jObjRoot.getJSONArray("disruptions");
				for (int i = 0; i < jDisruptions.length(); i++) {
					JSONObject jDisruption = jDisruptions.getJSONObject(i);
					String strStart = jDisruption.getString("fromDate");
					String strEnd = jDisruption.getString("toDate");
					String mode = jDisruption.getString("mode");
					// fromDate and toDate are parsed with a literal Z and read as Europe/London
					// time. A disruption is kept only when now lies strictly between them and
					// modes contains its mode as a substring, so modes "bus,tube" accepts "tube".
					// There is no connectivity check.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
					sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
					Date dtStart = sdf.parse(strStart);
					Date dtEnd = sdf.parse(strEnd);
					Date currentTime = Calendar.getInstance().getTime();

					if (currentTime.after(dtStart) && currentTime.before(dtEnd) && modes.contains(mode)) {
						DisruptionV2 mDisruption = new DisruptionV2();
						mDisruption.type = jDisruption.getString("type");
						mDisruption.appearance = jDisruption.getString("appearance");
						mDisruption.description = jDisruption.getString("description");
						lstDisruptions.add(mDisruption);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lstDisruptions;
	}

	public ArrayList<DisruptionV2> getAnnouncements(String url)
	{
		ArrayList<DisruptionV2> lstAnnouncements = new ArrayList<>();
		try {
			String json = downloadText(url);
			// A body without a route key gives the empty list before any further parsing.
			if (TextUtils.isEmpty(json) || !new JSONObject(json).has("route")) {
				return lstAnnouncements;
			}
			JSONObject jObjRoot = new JSONObject(json);
			JSONArray jMessages = jObjRoot.getJSONArray("route");
			for (int i = 0; i < jMessages.length(); i++) {
				JSONObject jRoute = jMessages.getJSONObject(i);
				if (jRoute.isNull("message")) {
					continue;
				}
				JSONArray jAnnouncements;
				// message may be a single object or an array; a single object is wrapped so the
				// loop handles both.
				if (jRoute.get("message") instanceof JSONObject) {
					jAnnouncements = new JSONArray();
					jAnnouncements.put(jRoute.getJSONObject("message"));
				} else {
					jAnnouncements = jRoute.getJSONArray("message");
				}
				StringBuilder stringBuilder = new StringBuilder();
				int counter = 1;

				for (int j = 0; j < jAnnouncements.length(); j++) {
					JSONObject announcement = jAnnouncements.getJSONObject(j);
					// Messages lacking either boundary are skipped. The boundaries are inclusive:
					// a message is dropped only when now is before its start or after its end.
					if (announcement.isNull("startBoundaryStr") || announcement.isNull("endBoundaryStr")) {
						continue;
					}
					String strStart = announcement.getString("startBoundaryStr");
					String strEnd = announcement.getString("endBoundaryStr");
					SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
					Date dtStart = format.parse(strStart);
					Date dtEnd = format.parse(strEnd);
					if (dtStart == null || dtEnd == null) {
						continue;
					}
					Calendar calStart = Calendar.getInstance();
					calStart.setTime(dtStart);
					Calendar calEnd = Calendar.getInstance();
					calEnd.setTime(dtEnd);
					Calendar current = Calendar.getInstance();
					current.setTimeZone(calEnd.getTimeZone());
					if (current.before(calStart) || current.after(calEnd)) {
						continue;
					}

					// A route with one message gets its text bare; with several, only the messages
					// in their window are numbered and separated by a blank line. With three
					// messages where the second has expired, the result is "1. A", a blank line,
					// then "2. C".
					if (jAnnouncements.length() == 1) {
						stringBuilder.append(Html.fromHtml(announcement.getString("text")).toString());
					} else if (TextUtils.isEmpty(stringBuilder.toString())) {
						stringBuilder.append(counter);
						stringBuilder.append(". ");
						stringBuilder.append(Html.fromHtml(announcement.getString("text")).toString());
					} else {
						stringBuilder.append("\n");
						stringBuilder.append("\n");
						stringBuilder.append(counter);
						stringBuilder.append(". ");
						stringBuilder.append(Html.fromHtml(announcement.getString("text")).toString());
					}
					counter++;
				}
				if (!TextUtils.isEmpty(stringBuilder.toString())) {
					DisruptionV2 mDisruption = new DisruptionV2();
					mDisruption.type = "Announcement";
					mDisruption.appearance = "Announcement";
					mDisruption.description = stringBuilder.toString();
					// tag is required on the route entry; its absence throws and ends parsing with
					// the announcements gathered so far.
					mDisruption.tag = jMessages.getJSONObject(i).getString("tag");
					lstAnnouncements.add(mDisruption);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lstAnnouncements;
	}

	public ArrayList<Journey> getJourneys(Context context, String urlJourneyPlan)
	{
		// Offline, or when nothing parses, the empty list still goes through attachFaresToRoutes
		// and is returned.
		Logger.debug(TflApi.class.getSimpleName(), urlJourneyPlan);
		ArrayList<Journey> journeyArrayList = new ArrayList<>();
		if (isNetworkAvailable(context)) {
			try {
				String json = downloadText(urlJourneyPlan);
				JSONObject jRoot = new JSONObject(json);
				if (!jRoot.isNull("journeys")) {
					JSONArray jJourneys = jRoot.getJSONArray("journeys");
					for (int i = 0; i < jJourneys.length(); i++) {
						Journey thisJourney = new Journey();
						JSONObject jThisJourney = jJourneys.getJSONObject(i);
						if (!jThisJourney.isNull("startDateTime")) {
							thisJourney.startDateTime = jThisJourney.getString("startDateTime");
						}
						if (!jThisJourney.isNull("duration")) {
							thisJourney.duration = jThisJourney.getInt("duration");
						}
						if (!jThisJourney.isNull("arrivalDateTime")) {
							thisJourney.arrivalDateTime = jThisJourney.getString("arrivalDateTime");
						}
						if (!jThisJourney.isNull("legs")) {
							JSONArray jLegs = jThisJourney.getJSONArray("legs");
							ArrayList<JourneyRoute> arJourneyRoutes = new ArrayList<>();
							for (int j = 0; j < jLegs.length(); j++) {
								JourneyRoute thisRoute = new JourneyRoute();
								JSONObject leg = jLegs.getJSONObject(j);
								if (!leg.isNull("duration")) {
									thisRoute.duration = leg.getInt("duration");
								}

								if (!leg.isNull("obstacles")) {
									JSONArray jObstacles = leg.getJSONArray("obstacles");
									// Obstacles pass through a HashSet, so duplicates as
									// Obstacles' equality decides are dropped and their order is
									// lost.
									Set<Obstacles> lstObstaclesSet = new HashSet<>();
									thisRoute.arrObstacles = new ArrayList<>();
									for (int k = 0; k < jObstacles.length(); k++) {
										Obstacles obstacles = new Obstacles();
										JSONObject jThisObstacle = jObstacles.getJSONObject(k);
										if (!jThisObstacle.isNull("type")) {
											obstacles.type = jThisObstacle.getString("type");
										}
										if (!jThisObstacle.isNull("stopId")) {
											obstacles.stopId = jThisObstacle.getString("stopId");
										}
										lstObstaclesSet.add(obstacles);
									}
									thisRoute.arrObstacles.addAll(lstObstaclesSet);

								}
								if (!leg.isNull("departureTime")) {
									thisRoute.departureTime = leg.getString("departureTime");
								}
								if (!leg.isNull("arrivalTime")) {
									thisRoute.arrivalTime = leg.getString("arrivalTime");
								}
								if (!leg.isNull("distance")) {
									thisRoute.distance = leg.getInt("distance");
								}
								if (!leg.isNull("instruction")) {
									JSONObject jInstructions = leg.getJSONObject("instruction");
									if (!jInstructions.isNull("summary")) {
										thisRoute.summary = jInstructions.getString("summary");
									}
									if (!jInstructions.isNull("detailed")) {
										thisRoute.detailed = jInstructions.getString("detailed");
									}
								}

								if (!leg.isNull("departurePoint")) {
									JSONObject jDeparturePoint = leg.getJSONObject("departurePoint");
									JourneyPoint departurePoint = new JourneyPoint();
									if (!jDeparturePoint.isNull("platformName")) {
										departurePoint.platformName = jDeparturePoint.getString("platformName");
									}
									if (!jDeparturePoint.isNull("stopLetter")) {
										departurePoint.stopLetter = jDeparturePoint.getString("stopLetter");
									}
									if (!jDeparturePoint.isNull("icsCode")) {
										departurePoint.icsCode = jDeparturePoint.getString("icsCode");
									}
									if (!jDeparturePoint.isNull("commonName")) {
										departurePoint.commonName = jDeparturePoint.getString("commonName");
									}
									if (!jDeparturePoint.isNull("lat")) {
										departurePoint.lat = jDeparturePoint.getDouble("lat");
									}
									if (!jDeparturePoint.isNull("lon")) {
										departurePoint.lon = jDeparturePoint.getDouble("lon");
									}
									if (!jDeparturePoint.isNull("naptanId")) {
										departurePoint.naptanId = jDeparturePoint.getString("naptanId");
									}
									thisRoute.departurePoint = departurePoint;
								}
								if (!leg.isNull("arrivalPoint")) {
									JSONObject jArrivalPoint = leg.getJSONObject("arrivalPoint");
									JourneyPoint arrivalPoint = new JourneyPoint();
									if (!jArrivalPoint.isNull("platformName")) {
										arrivalPoint.platformName = jArrivalPoint.getString("platformName");
									}
									if (!jArrivalPoint.isNull("stopLetter")) {
										arrivalPoint.stopLetter = jArrivalPoint.getString("stopLetter");
									}
									if (!jArrivalPoint.isNull("icsCode")) {
										arrivalPoint.icsCode = jArrivalPoint.getString("icsCode");
									}
									if (!jArrivalPoint.isNull("commonName")) {
										arrivalPoint.commonName = jArrivalPoint.getString("commonName");
									}
									if (!jArrivalPoint.isNull("lat")) {
										arrivalPoint.lat = jArrivalPoint.getDouble("lat");
									}
									if (!jArrivalPoint.isNull("lon")) {
										arrivalPoint.lon = jArrivalPoint.getDouble("lon");
									}
									if (!jArrivalPoint.isNull("naptanId")) {
										arrivalPoint.naptanId = jArrivalPoint.getString("naptanId");
									}
									thisRoute.arrivalPoint = arrivalPoint;
								}

								// Path points here are [latitude, longitude], unlike
								// getLineDetails: [51.5, -0.12] gives LatLng(51.5, -0.12).
								if (!leg.isNull("path")) {
									JSONObject jPath = leg.getJSONObject("path");
									ArrayList<LatLng> arrPoints = new ArrayList<>();
									if (!jPath.isNull("lineString")) {
										String lineString = jPath.getString("lineString");
										if (!TextUtils.isEmpty(lineString)) {
											JSONArray jLine = new JSONArray(lineString);
											for (int k = 0; k < jLine.length(); k++) {
												JSONArray jThisPoint = jLine.getJSONArray(k);
												arrPoints.add(new LatLng(jThisPoint.getDouble(0), jThisPoint.getDouble(1)));
											}
										}
									}
									thisRoute.arrPath = arrPoints;
									if (!jPath.isNull("stopPoints")) {
										JSONArray jStopPoints = jPath.getJSONArray("stopPoints");
										ArrayList<JourneyStop> arrJourneyStops = new ArrayList<>();
										for (int k = 0; k < jStopPoints.length(); k++) {
											JourneyStop stop = new JourneyStop();
											JSONObject jStop = jStopPoints.getJSONObject(k);
											if (!jStop.isNull("id")) {
												stop.id = jStop.getString("id");
											}
											if (!jStop.isNull("name")) {
												stop.name = jStop.getString("name");
											}
											arrJourneyStops.add(stop);
										}
										thisRoute.arrStopList = arrJourneyStops;
									}
								}

								if (!leg.isNull("mode")) {
									JSONObject jMode = leg.getJSONObject("mode");
									JourneyMode mode = new JourneyMode();
									if (!jMode.isNull("id")) {
										mode.id = jMode.getString("id");
									}
									if (!jMode.isNull("name")) {
										mode.name = jMode.getString("name");
									}
									if (!jMode.isNull("type")) {
										mode.type = jMode.getString("type");
									}
									thisRoute.journeyMode = mode;
								}

								if (!leg.isNull("disruptions")) {
									ArrayList<CombinedDisruptions> combinedDisruptions = new ArrayList<>();
									JSONArray jDisruptions = leg.getJSONArray("disruptions");
									for (int k = 0; k < jDisruptions.length(); k++) {
										Disruption disruption = new Disruption();
										JSONObject dis = jDisruptions.getJSONObject(k);
										if (!dis.isNull("category")) {
											String categoryTitle = dis.getString("category");
											// Undefined categories are skipped. Others get a space
											// before each capital, are trimmed and then
											// title-cased by TextUtil, so "PlannedWork" becomes
											// "Planned Work".
											if (categoryTitle.equalsIgnoreCase("Undefined")) {
												continue;
											}
											disruption.category = categoryTitle;
											if (!TextUtils.isEmpty(disruption.category)) {
												disruption.category = disruption.category.replaceAll("([A-Z])", " $1").trim();
												disruption.category = TextUtil.toTitleCase(disruption.category);
											}
										}
										if (!dis.isNull("type")) {
											disruption.type = dis.getString("type");
										}
										if (!dis.isNull("categoryDescription")) {
											disruption.categoryDescription = dis.getString("categoryDescription");
										}
										if (!dis.isNull("description")) {
											disruption.description = dis.getString("description");
										}
										if (!dis.isNull("additionalInfo")) {
											disruption.additionalInfo = dis.getString("additionalInfo");
										}
										if (!dis.isNull("created")) {
											disruption.created = dis.getString("created");
										}
										if (!dis.isNull("lastUpdate")) {
											disruption.lastUpdate = dis.getString("lastUpdate");
										}
										// Disruptions are grouped by category, ignoring case, with
										// groups in first-seen order; set re-stores the same group
										// object at its position.
										boolean isAdded = false;
										CombinedDisruptions thisCombinedDisruptions = null;
										int position = 0;
										for (int index = 0; index < combinedDisruptions.size(); index++) {
											CombinedDisruptions temp = combinedDisruptions.get(index);
											if (temp.category.equalsIgnoreCase(disruption.category)) {
												isAdded = true;
												position = index;
												thisCombinedDisruptions = temp;
												break;
											}
										}
										if (isAdded) {
											thisCombinedDisruptions.arrDisruptions.add(disruption);
											combinedDisruptions.set(position, thisCombinedDisruptions);
										} else {
											CombinedDisruptions tempCombinedDisruptions = new CombinedDisruptions();
											tempCombinedDisruptions.category = disruption.category;
											tempCombinedDisruptions.arrDisruptions = new ArrayList<>();
											tempCombinedDisruptions.arrDisruptions.add(disruption);
											combinedDisruptions.add(tempCombinedDisruptions);
										}
									}
									thisRoute.arrComninedDisruptions = combinedDisruptions;
								}

								if (!leg.isNull("routeOptions")) {
									JourneyLineIdentifier thisJourneyLine = new JourneyLineIdentifier();
									JSONArray jRouteOptions = leg.getJSONArray("routeOptions");
									// Options are scanned in order: each visited option's
									// directions overwrite the earlier ones, and the scan stops at
									// the first option with a lineIdentifier or, failing that, a
									// name, which becomes both id and name.
									for (int k = 0; k < jRouteOptions.length(); k++) {
										JSONObject routeOption = jRouteOptions.getJSONObject(k);
										if (!routeOption.isNull("directions")) {
											JSONArray jDirections = routeOption.getJSONArray("directions");
											ArrayList<String> lstAllDirections = new ArrayList<>();
											for (int l = 0; l < jDirections.length(); l++)
												lstAllDirections.add(jDirections.getString(l));

											thisRoute.arrDirections = lstAllDirections;
										}
										if (!routeOption.isNull("lineIdentifier")) {
											JSONObject jLineRoutes = routeOption.getJSONObject("lineIdentifier");
											if (!jLineRoutes.isNull("id")) {
												thisJourneyLine.id = jLineRoutes.getString("id");
											}
											if (!jLineRoutes.isNull("name")) {
												thisJourneyLine.name = jLineRoutes.getString("name");
											}
											break;
										} else if (!routeOption.isNull("name")) {
											thisJourneyLine.id = routeOption.getString("name");
											thisJourneyLine.name = routeOption.getString("name");
											break;
										}
									}
									thisRoute.journeyLineIdentifier = thisJourneyLine;
								}
								// A leg is kept only when its end points differ in name and in
								// both latitude and longitude, so a leg whose points share either
								// coordinate exactly is dropped.
								if (!thisRoute.arrivalPoint.commonName.equalsIgnoreCase(thisRoute.departurePoint.commonName)
										&& (thisRoute.arrivalPoint.lat != thisRoute.departurePoint.lat && thisRoute.arrivalPoint.lon != thisRoute.departurePoint.lon)) {
									arJourneyRoutes.add(thisRoute);
								}
							}
							thisJourney.arrJourneyRoutes = arJourneyRoutes;
						}
						if (!jThisJourney.isNull("fare")) {
							JSONObject jFare = jThisJourney.getJSONObject("fare");
							FareDetails fareDetails = new FareDetails();
							if (!jFare.isNull("totalCost")) {
								fareDetails.totalCost = jFare.getInt("totalCost");
							}
							if (!jFare.isNull("fares")) {
								JSONArray jFares = jFare.getJSONArray("fares");
								for (int j = 0; j < jFares.length(); j++) {
									JSONObject tempFare = jFares.getJSONObject(j);
									Fare fare = new Fare();
									if (!tempFare.isNull("cost")) {
										fare.cost = tempFare.getInt("cost");
									}
									if (!tempFare.isNull("lowZone")) {
										fare.lowZone = tempFare.getInt("lowZone");
									}
									if (!tempFare.isNull("highZone")) {
										fare.highZone = tempFare.getInt("highZone");
									}
									if (!tempFare.isNull("peak")) {
										fare.peak = tempFare.getInt("peak");
									}
									if (!tempFare.isNull("offPeak")) {
										fare.offPeak = tempFare.getInt("offPeak");
									}
									// The first tap's atcoCode becomes the fare's napTanId, which
									// attachFaresToRoutes matches against leg departure points.
									if (!tempFare.isNull("taps")) {
										JSONArray jTaps = tempFare.getJSONArray("taps");
										if (jTaps != null && jTaps.length() > 0) {
											JSONObject firstTap = jTaps.getJSONObject(0);
											fare.napTanId = !firstTap.isNull("atcoCode") ? firstTap.getString("atcoCode") : "";
										}
									}
									fareDetails.arFares.add(fare);
								}
							}
							if (!jFare.isNull("caveats")) {
								JSONArray jCaveats = jFare.getJSONArray("caveats");
								for (int c = 0; c < jCaveats.length(); c++) {
									JSONObject jCaveat = jCaveats.getJSONObject(c);
									Caveats caveats = new Caveats();
									if (!jCaveat.isNull("text")) {
										caveats.text = jCaveat.getString("text");
									}
									fareDetails.arCaveats.add(caveats);
								}
							}
							thisJourney.fareDetails = fareDetails;
						}
						// When more than one journey is offered, a journey whose first leg is by
						// taxi is dropped; a lone taxi journey is kept.
						if (jJourneys.length() > 1 && thisJourney.arrJourneyRoutes != null && thisJourney.arrJourneyRoutes.size() > 0) {
							if (thisJourney.arrJourneyRoutes.get(0).journeyMode.name.equalsIgnoreCase("taxi")) {
								continue;
							}
						}
						journeyArrayList.add(thisJourney);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return attachFaresToRoutes(journeyArrayList);
	}

	private ArrayList<Journey> attachFaresToRoutes(ArrayList<Journey> journeyArrayList)
	{
		try {
			for (int i = 0; i < journeyArrayList.size(); i++) {
				Journey journey = journeyArrayList.get(i);
				// Fare j is paired with caveat j by position. A fare with no caveat at its
				// position gets an empty one.
				for (int j = 0; j < journey.fareDetails.arFares.size(); j++) {
					Fare fare = journey.fareDetails.arFares.get(j);
					Caveats caveat = j < journey.fareDetails.arCaveats.size() ? journey.fareDetails.arCaveats.get(j) : new Caveats();
					if (j >= journey.fareDetails.arCaveats.size()) {
						caveat.text = "";
					}
					// Each fare, with its paired caveat, is set on every leg whose departure
					// naptanId equals the fare's napTanId ignoring case; a later fare for the same
					// stop replaces an earlier one. Legs with no match keep their defaults.
					for (int l = 0; l < journey.arrJourneyRoutes.size(); l++) {
						if (!TextUtils.isEmpty(fare.napTanId) && !TextUtils.isEmpty(journey.arrJourneyRoutes.get(l).departurePoint.naptanId)
								&& journey.arrJourneyRoutes.get(l).departurePoint.naptanId.equalsIgnoreCase(fare.napTanId)) {
							journey.arrJourneyRoutes.get(l).fare = fare;
							journey.arrJourneyRoutes.get(l).caveats = caveat;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return journeyArrayList;
	}

	public String fetchWrappedJson(String url)
	{
		try {
			String data = downloadText(url);
			// Line breaks are removed, each "]" gets a trailing comma and the whole is wrapped in
			// brackets, then the trailing comma is removed: "[1,2]\n[3]" becomes "[[1,2],[3],]"
			// and then "[[1,2],[3]]".
			String json = "[" + data.replaceAll("(\\r|\\n)", "").replace("]", "],") + "]";
			json = json.replace("],]", "]]").replace("],null]", "]]");
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String parseServiceNotes(String noteUrl)
	{
		try {
			String contents = downloadText(noteUrl);
			if (!TextUtils.isEmpty(contents)) {
				// Same row wrapping as fetchWrappedJson, so each line of the note file becomes one
				// inner array.
				String data = "[" + contents.replaceAll("([\\r\\n])", "").replace("]", "],") + "]";
				data = data.replace("],]", "]]").replace("],null]", "]]");
				JSONArray jsonArray = new JSONArray(data);
				StringBuilder stringBuilder = new StringBuilder();
				long currentDate = 0;
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONArray event = jsonArray.getJSONArray(index);
					// The first row's third element is the reference time; later rows count only
					// when their first element is "2", and their third element is the note text.
					if (index == 0) {
						currentDate = event.getLong(2);
					} else if (event.getString(0).equals("2")) {
						// Both bounds are inclusive: a note with bounds 100 and 200 is shown for a
						// reference time of 100, 150 or 200.
						if (currentDate >= event.getLong(3) && currentDate <= event.getLong(4)) {
							stringBuilder.append(event.getString(2));
							stringBuilder.append("\n");
						}
					}
				}
				// The final newline is dropped. With no matching notes the builder is empty,
				// substring(0, -1) throws, and the catch below makes the method return "".
				String annoucements = stringBuilder.substring(0, stringBuilder.length() - 1);
				return annoucements;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String fetchTextIfOnline(Context context, String url)
	{
		try {
			// Same behaviour as fetchTextOrNull, but as an instance method: null when offline or
			// on failure.
			if (isNetworkAvailable(context)) {
				return downloadText(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// ==================================================
	// HTTP
	// ==================================================

	private static String downloadText(String xmlFile) throws IOException
	{
		// Newer platforms use OkHttp with a 10 s connect and read and a 30 s write timeout; older
		// ones fall back to HttpURLConnection with 15 s timeouts.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// Gzip handling is added only for URLs that TransitUtils.isSecureUrl accepts.
			if (TransitUtils.isSecureUrl(xmlFile)) {
				builder.addInterceptor(new GzipRequestInterceptor());
			}
			builder.connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS);
			Request request = new Request.Builder()
					.url(xmlFile)
					.build();
			// A new client is built for every call, and the body is returned whatever the HTTP
			// status, so error-page text reaches the parsers, which then usually throw.
			Response response = FirebasePerfOkHttpClient.execute(builder.build().newCall(request));
			ResponseBody body = response.body();
			return body != null ? body.string() : "";
		} else {
			StringBuilder builder = new StringBuilder();
			URL url = new URL(xmlFile);
			URLConnection urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection());
			HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
			try {
				if (TransitUtils.isSecureUrl(xmlFile)) {
					httpConnection.setRequestProperty("accept-encoding", "gzip");
				}
				httpConnection.setReadTimeout(15000);
				httpConnection.setConnectTimeout(15000);
				// On the older path only a 200 response is read; any other status gives "".
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream;
					String contentEncoding = httpConnection.getHeaderField("Content-Encoding");
					if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(httpConnection.getInputStream());
					} else {
						inputStream = httpConnection.getInputStream();
					}
					// readLine drops line breaks and the lines are appended without separators, so
					// a multi-line body comes back as one line, read with the platform's default
					// charset.
					BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
					try {
						String line;
						while ((line = in.readLine()) != null) {
							builder.append(line);
						}
					} finally {
						in.close();
					}
				}
			} finally {
				// The connection is released even when reading throws; the exception still
				// propagates to the caller.
				httpConnection.disconnect();
			}
			return builder.toString();
		}
	}

	// ==================================================
	// HELPERS
	// ==================================================

	public static ArrayList<CombinedEventInfo> combineEventInfos(ArrayList<EventInfo> lstFreshEventInfos)
	{
		ArrayList<CombinedEventInfo> lstCombinedEventInfos = new ArrayList<>();
		for (EventInfo freshInfo : lstFreshEventInfos) {
			boolean isAdded = false;
			for (int i = 0; i < lstCombinedEventInfos.size(); i++) {
				CombinedEventInfo existing = lstCombinedEventInfos.get(i);
				// Entries are grouped by place, name and dirTag, all ignoring case, with groups in
				// first-seen order. Given sorted input, three predictions for route 5 in one
				// direction at 2, 7 and 12 minutes become one entry with three times.
				if (existing.mEventplace.equalsIgnoreCase(freshInfo.mEventplace) && existing.mEventname.equalsIgnoreCase(freshInfo.mEventname) && existing.dirTag.equalsIgnoreCase(freshInfo.dirTag)) {
					// A matching entry whose detail text or real-time value is null is absorbed
					// without adding anything, and such an entry never starts a new group.
					if (freshInfo.mDetailTime != null && freshInfo.mIsRealTime != null) {
						existing.mRegNumber.add(freshInfo.mRegNumber);
						existing.mArrDetailText.add(freshInfo.mDetailTime);
						existing.mArrIsRealTime.add(freshInfo.mIsRealTime);
						lstCombinedEventInfos.set(i, existing);
					}
					isAdded = true;
					break;
				}
			}
			if (!isAdded && freshInfo.mDetailTime != null && freshInfo.mIsRealTime != null) {
				final CombinedEventInfo tempCombinedStops = new CombinedEventInfo();
				tempCombinedStops.mEventid = freshInfo.mEventid;
				tempCombinedStops.mEventname = freshInfo.mEventname;
				tempCombinedStops.mEventplace = freshInfo.mEventplace;
				tempCombinedStops.dirTag = freshInfo.dirTag;

				tempCombinedStops.mRegNumber.add(freshInfo.mRegNumber);
				tempCombinedStops.mArrDetailText.add(freshInfo.mDetailTime);
				tempCombinedStops.mArrIsRealTime.add(freshInfo.mIsRealTime);

				lstCombinedEventInfos.add(tempCombinedStops);
			}
		}
		return lstCombinedEventInfos;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		try {
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Offline shows the no-connection toast on the UI thread. A Context that is not an
			// Activity makes the cast throw; the catch then returns false with no toast.
			if (mgr == null || mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected()) {
				((Activity) context).runOnUiThread(() -> showNoInternetToast(context));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static void showNoInternetToast(Context context)
	{
		Toast.makeText(context, context.getString(R.string.cannot_connect_internet),
				Toast.LENGTH_LONG).show();
	}

	private String formatArrivalTime(Context context, long seconds, boolean fromVehicle)
	{
		// Returns a bare number string: 150 s gives 2.5, rounded to "3". Without fromVehicle, 63 s
		// or less gives the localised due text.
		if (seconds > 63 || fromVehicle) {
			float mins = seconds / 60f;
			return String.valueOf(Math.round(mins));
		} else {
			return context.getString(R.string.due);
		}
	}

	private static int compareEventsByTime(EventInfo e1, EventInfo e2)
	{
		// Ascending by mTimeToStation; Long.compare keeps large values from overflowing the way a
		// subtraction could.
		return Long.compare(e1.mTimeToStation, e2.mTimeToStation);
	}

	private static int compareArrivalsByTime(EventInfo info1, EventInfo info2)
	{
		// Same ordering as compareEventsByTime, used for the vehicle arrivals list.
		return Long.compare(info1.mTimeToStation, info2.mTimeToStation);
	}
}
