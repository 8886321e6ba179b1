/*
 * Fetches live arrival data for one saved stop in the background and hands it to CollectionWidget
 * by broadcast. Each start request carries index_mb. onStartCommand prepares the stop table, then
 * the IntentService base runs onHandleIntent on its worker thread. onHandleIntent first broadcasts
 * a refreshing state, then picks the stop, chooses the feed by the stop's kind, and broadcasts the
 * response with flags naming its format. On Android O and later, onCreate moves the service to the
 * foreground, as services started with startForegroundService must do.
 */
package com.pelrera.dortenex.widgets;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.MyRoutes;

import app.db.LocationTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.dortenex.AnalyticsTracker;
import app.dortenex.AppConfig;
import app.dortenex.DorteNexLoader;
import app.dortenex.Logger;
import app.dortenex.TimesMode;
import app.dortenex.TransitUtils;

import org.json.JSONArray;

import app.transit.BusApiUrls;
import app.transit.TflApi;

public class DorteNexService extends IntentService {

	/**
	 * Created in onStartCommand, which runs before the intent reaches onHandleIntent.
	 */
	private LocationTable routesRepository;

	public DorteNexService() {
		super("");
	}

	@Nullable
	@Override
	public IBinder onBind(@Nullable Intent intent) {
		return null;
	}

	@Override
	public void onStart(@Nullable Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * A null stop is replaced by an empty bus-stop MyRoutes, so the widget always receives a stop
	 * object. The intent is explicit to CollectionWidget and carries the update action and the ids
	 * of all placed widgets, so the provider's onUpdate redraws them all.
	 */
	private void broadcastUpdate(String data, MyRoutes mb, boolean isRefreshing, boolean isNewTimes, boolean isNewTubeTimes) {
		if (mb == null) {
			mb = new MyRoutes();
			mb.stopType = CombinedStops.CombineStopType.BUS_STOP;
		}
		Intent myIntent = new Intent(DorteNexService.this, CollectionWidget.class);
		myIntent.putExtra("data", data);
		myIntent.putExtra("mb", mb);
		myIntent.putExtra("isRefreshing", isRefreshing);
		myIntent.putExtra("isNewTimes", isNewTimes);
		myIntent.putExtra("isNewTubeTimes", isNewTubeTimes);
		myIntent.putExtra("src", mb.src);
		myIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplication(),
				CollectionWidget.class));
		myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		this.sendBroadcast(myIntent);
	}

	/**
	 * Logs one widget fetch to analytics, keyed by the device's ANDROID_ID.
	 */
	@SuppressLint("HardwareIds")
	public void saveRequest(String source, boolean isSuccess) {
		AnalyticsTracker.create(DorteNexService.this)
				.logWidgetCall(Settings.Secure.getString(DorteNexService.this.getContentResolver(),
						Settings.Secure.ANDROID_ID), source, isSuccess);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// On O and later a service started for the foreground must call startForeground soon
			// after starting, and its notification needs a channel. A failure here is printed and
			// the service carries on.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				String id = getString(R.string.app_name);
				CharSequence name = getString(R.string.app_name);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel(id, name, importance);
				Object service = getSystemService(Context.NOTIFICATION_SERVICE);
				if (service != null) {
					NotificationManager notificationManager = (NotificationManager) service;
					notificationManager.createNotificationChannel(mChannel);
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(DorteNexService.this, id);
					builder.setContentTitle("")
							.setContentText("");

					Notification notification = builder.build();
					startForeground(6288, notification);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug("service", "service called");
		// Sent before any work so the widget shows its progress bar while the fetch runs.
		broadcastUpdate("", null, true, false, false);
		if (intent == null) {
			return;
		}
		int selectedRoutesIndex = intent.getIntExtra("index_mb", 0);
		ArrayList<MyRoutes> uniqueRoutes = routesRepository.getUniqueRoutes();
		// An index past the end falls back to the first stop; for example, index 3 with 3 saved
		// stops becomes 0.
		if (uniqueRoutes.size() <= selectedRoutesIndex) {
			selectedRoutesIndex = 0;
		}

		MyRoutes mb = null;
		String data = "";

		boolean isNewTimes = false;
		boolean isNewTubeTimes = false;

		// After the clamp, an empty list takes the else branch and the widget gets an empty
		// broadcast.
		if (uniqueRoutes.size() > selectedRoutesIndex) {
			mb = uniqueRoutes.get(selectedRoutesIndex);
			// The first matching stop kind decides the feed, so the order of these checks matters
			// for a stop that satisfies more than one.
			if (mb.isTAPI()) {
				final String url = BusApiUrls.liveStopBuses(mb.mNapTanId);
				data = new TflApi().fetchTextOrEmpty(this, url);
			} else if (mb.isSPNY()) {
				String busStopNo = mb.mNapTanId;
				final String url = BusApiUrls.transitTimes(busStopNo);
				data = new TflApi().fetchTextOrEmpty(this, url);
			} else if (mb.isNbAPI()) {
				final String url = BusApiUrls.stopPredictions(mb.a, mb.mNapTanId);
				data = new TflApi().fetchTextIfOnline(this, url);
			} else if (mb.isRB()) {
				final String url = BusApiUrls.siriLocation(mb.mNapTanId);
				data = new TflApi().fetchTextOrEmpty(this, url);
			} else if (mb.isMbt()) {
				final String url = BusApiUrls.dorteNex(mb.mNapTanId);
				data = new TflApi().fetchTextOrEmpty(this, url);
			} else if (mb.isTfwm()) {
				final String url = BusApiUrls.westMidlandsArrivals(mb.mNapTanId);
				data = new TflApi().fetchTextOrEmpty(this, url);
			} else if (mb.isSDub()) {
				final String url = BusApiUrls.dublinStopTimes(mb.mNapTanId);
				data = new TflApi().fetchTextOrEmpty(this, url);
			} else if (!mb.isTfL()) {
				// Non-TfL stops of any other kind share one times feed and are flagged as
				// new-format times.
				isNewTimes = true;
				final String url = BusApiUrls.otherTimes(mb.mLocation_id, mb.mNapTanId, mb.src, mb.a);
				data = new TflApi().fetchTextIfOnline(this, url);
			} else {
				// For TfL stops where isMyBus is false, one prediction is fetched per mText entry,
				// keyed by tid and the entry name in upper case. The raw responses are kept as a
				// JSON array of strings and are also parsed to count the times.
				if (!mb.isMyBus()) {
					JSONArray jsonArray = new JSONArray();
					ArrayList<Object> arrivalTimes = new ArrayList<>();
					for (int i = 0; i < mb.mText.size(); i++) {
						String id = "";
						try {
							id = mb.mText.get(i).name.toUpperCase();
						} catch (Exception ignored) {
							id = mb.mText.get(i).name;
						}

						final String url = BusApiUrls.trackerPrediction(mb.tid, id);
						String response = new TflApi().fetchTextOrEmpty(this, url);
						jsonArray.put(response);
						List<?> arrivalTimes2 = DorteNexLoader.parseLineXml(new WeakReference<Context>(this), response, mb.mText.get(i).id, mb.mText.get(i).name);
						arrivalTimes.addAll(arrivalTimes2);
					}
					// If no entry yielded a time, the stop arrivals feed is used instead.
					// Otherwise the array is sent and isNewTubeTimes marks that format. isNewTimes
					// is set in both cases.
					if (arrivalTimes.size() == 0) {
						final String url = BusApiUrls.stopArrivalsUk(mb.mNapTanId);
						data = new TflApi().fetchTextOrEmpty(this, url);
					} else {
						isNewTubeTimes = true;
						data = jsonArray.toString();
					}
					isNewTimes = true;

				} else {
					// Try the preferred arrivals feed first and fall back to the other one when it is empty
					if (AppConfig.defaultMode == TimesMode.NEW_TIMES) {
						final String url = BusApiUrls.stopArrivalsUk(mb.mNapTanId);
						isNewTimes = true;
						data = new TflApi().fetchTextOrEmpty(this, url);
						// An empty stop-arrivals result switches to the countdown feed and clears
						// isNewTimes, so the flag names the feed whose text ends up in data.
						if (TransitUtils.countJsonArray(data) == 0) {
							final String fallbackUrl = BusApiUrls.countdownArrivals(mb.mLocation_id, mb.mNapTanId);
							data = new TflApi().fetchTextOrEmpty(this, fallbackUrl);
							isNewTimes = false;
						}
					} else {
						// In the other mode the countdown feed goes first and stop arrivals is the
						// fallback, setting isNewTimes only when it is used.
						final String url = BusApiUrls.countdownArrivals(mb.mLocation_id, mb.mNapTanId);
						data = new TflApi().fetchTextOrEmpty(this, url);
						if (TransitUtils.countJourneyItems(data) == 0) {
							final String fallbackUrl = BusApiUrls.stopArrivalsUk(mb.mNapTanId);
							data = new TflApi().fetchTextOrEmpty(this, fallbackUrl);
							isNewTimes = true;
						}
					}

				}
			}
			// The final broadcast has isRefreshing false, so the widget draws the stop or, if data
			// is empty, its empty-state message.
			broadcastUpdate(data, mb, false, isNewTimes, isNewTubeTimes);
		} else {
			broadcastUpdate("", null, false, false, false);
		}
		// Success here means only that a stop was saved, not that the fetch returned data.
		saveRequest("widget_dortenex_api", uniqueRoutes.size() > 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created for each start request before super queues the intent, so onHandleIntent has a
		// repository.
		routesRepository = new LocationTable();
		return super.onStartCommand(intent, flags, startId);

	}
}
