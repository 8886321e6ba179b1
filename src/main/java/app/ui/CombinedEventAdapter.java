/*
 * Shows the upcoming arrivals at one stop as a scrolling list, mixed with ad rows. Each row has an
 * options popup that can open a journey, save or unsave the route, or set or cancel a reminder.
 * Event data is copied into the adapter once at construction. onBindViewHolder turns each event
 * into arrival text and a spoken content description, and wires up the row's options button. There
 * are two reminder paths. Live tracking runs showTimeChoice, then showReminderSettings, then
 * onTrackConfirmed. Scheduled alarms run showRepeatAlarmDialog, then scheduleReminder. The
 * popupWindow field is shared by all of these steps, and each later step dismisses it before
 * continuing. setClickListener must be called before anyone taps the popup's journey entry,
 * because that path calls the listener without a null check.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.CombinedEventInfo;
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.receivers.AlarmReceiver;
import com.pelrera.dortenex.service.VoiceOverService;

import app.buslocation.map.SettingsFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.listeners.ItemClickListener2;

import app.dortenex.AppConfig;
import app.dortenex.AppSettings;
import app.dortenex.ItemViewType;
import app.dortenex.TransitUtils;

import app.db.LocationTable;
import app.db.SchedulerTable;

import androidx.preference.PreferenceManager;

/**
 * Rows come from a fixed event list and a single stop (locationInfo). Both the saved-routes store
 * and the reminder store are keyed by that stop's ids together with each event's name or id.
 */
public class CombinedEventAdapter extends RecyclerView.Adapter<CombinedEventAdapter.EventViewHolder> {

	/**
	 * This is the adapter's own list, filled from the constructor argument. Adding to or removing
	 * from the caller's list afterwards does not change what is shown.
	 */
	private final ArrayList<CombinedEventInfo> events;
	/**
	 * Receives row taps from EventViewHolder.onClick and the popup's journey action. It is null
	 * until setClickListener is called.
	 */
	private ItemClickListener2 clickListener;
	/**
	 * This is unboxed when a list row is inflated, so it must be non-null.
	 */
	private final Boolean useNewLayout;
	private final LocationInfo locationInfo;
	private final Activity activity;
	/**
	 * Holds the options popup most recently opened from any row. Listeners read this field when
	 * they are clicked, not when they are created.
	 */
	private PopupWindow popupWindow;
	/**
	 * The view that every Snackbar from the popup actions is attached to.
	 */
	private final View anchorView;
	private final LocationTable myBusesStore;
	private final SchedulerTable reminderStore;


	/**
	 * Only copies references and creates the two stores. No view work happens until the
	 * RecyclerView asks for rows.
	 */
	public CombinedEventAdapter(Activity context, View anchorView, ArrayList<CombinedEventInfo> events, LocationInfo locInfo, Boolean useNewLayout) {
		this.activity = context;
		this.events = new ArrayList<>();
		this.events.addAll(events);
		myBusesStore = new LocationTable();
		this.locationInfo = locInfo;
		this.anchorView = anchorView;
		reminderStore = new SchedulerTable();
		this.useNewLayout = useNewLayout;
	}

	/**
	 * Setting the field to null after dismissing makes a second call do nothing.
	 */
	public void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * Reads from the adapter's own copy, so positions match getItemCount.
	 */
	private CombinedEventInfo getEvent(int pos) {
		return events.get(pos);
	}

	@Override
	public int getItemViewType(int position) {

		CombinedEventInfo info = events.get(position);
		// A null entry is reported as a normal list row, not an ad row.
		return info != null && info.isAd ? ItemViewType.AD_VIEW.getValue() : ItemViewType.LIST_ITEM.getValue();
	}

	@NonNull
	@Override
	public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v;
		// Every view type other than LIST_ITEM gets the ad layout.
		if (viewType == ItemViewType.LIST_ITEM.getValue()) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(useNewLayout ? R.layout.list_item_combine_bus_time_new : R.layout.list_item_combine_bus_time, parent, false);
		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adview, parent, false);
		}
		// The view type is passed on so the holder looks up only the views that exist in that
		// layout.
		return new EventViewHolder(v, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull final EventViewHolder holder, @SuppressLint("RecyclerView") final int position) {
		CombinedEventInfo event = events.get(position);
		String ttsText = "";
		// Ad rows are not bound in this method. Only list rows get their views filled.
		if (getItemViewType(position) == ItemViewType.LIST_ITEM.getValue()) {

			// INVISIBLE rather than GONE keeps the icon's space, so row alignment stays the same.
			holder.wheelchairImage.setVisibility(event.isReliabilityH() ? View.VISIBLE : View.INVISIBLE);

			if (event.serviceDiversion || event.busStopDisruption || event.serviceDisruption) {
				holder.disruptionText.setVisibility(View.VISIBLE);
				holder.disruptionText.setText(event.getMBTServiceMsg(activity));
			} else {
				holder.disruptionText.setVisibility(View.GONE);
			}

			// Only operators where isMbt() is true show a reliability status. An empty status text
			// hides the whole reliability block.
			if (locationInfo.isMbt()) {
				String busStatus = TransitUtils.getBusStatusText(activity, event.reliability);
				if (!TextUtils.isEmpty(busStatus)) {
					holder.reliabilityText.setText(busStatus);
					holder.reliabilityLayout.setVisibility(View.VISIBLE);
				} else {
					holder.reliabilityLayout.setVisibility(View.GONE);
				}

			} else {
				holder.reliabilityLayout.setVisibility(View.GONE);
			}


			holder.locationText.setText(event.mEventname);
			holder.subtitleText.setText(event.mEventplace);
			// If the show_clock_arrival preference is on, the first arrival is shown as a clock
			// time built from mArrIsRealTime. Otherwise it is shown as a minute count, with the
			// min string removed and the postfix view showing the unit instead.
			if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
				String formattedTime = TransitUtils.formatTimeForStyle(activity, event.mArrIsRealTime.get(0), AppConfig.DEFAULT_MODE);
				holder.arrivalText.setText(formattedTime);
				ttsText = formattedTime;
				holder.minsPostfixText.setVisibility(View.GONE);
			} else {
				holder.arrivalText.setText(event.mArrDetailText.get(0).replace(activity.getString(R.string.min), ""));
				// A due arrival has no number, so the minutes postfix is hidden. The spoken text
				// then reads "is" followed by the due text, instead of "in N min".
				if (holder.arrivalText.getText().toString().equalsIgnoreCase(activity.getString(R.string.due))) {
					holder.minsPostfixText.setVisibility(View.GONE);
					ttsText = " is " + holder.arrivalText.getText().toString();
				} else {
					holder.minsPostfixText.setVisibility(View.VISIBLE);
					ttsText = " in " + holder.arrivalText.getText().toString() + " " + activity.getString(R.string.min);
				}
			}

			int size = event.mArrDetailText.size();
			StringBuilder buffer = new StringBuilder();

			for (int i = 1; i < size; i++) {
				// Every entry except the last is followed by ", ", so there is no trailing
				// separator.
				if (i < size - 1) {
					if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
						buffer.append(TransitUtils.formatTimeForStyle(activity, event.mArrIsRealTime.get(i), AppConfig.DEFAULT_MODE)).append(", ");
					} else {
						String minutes = event.mArrDetailText.get(i);
						// A blank minutes entry still adds its separator, which gives a segment
						// like ", , ".
						if (!TextUtils.isEmpty(minutes)) {
							minutes = minutes.replace(activity.getString(R.string.min), "").trim();
						} else {
							minutes = "";
						}
						buffer.append(minutes).append(", ");
					}

				} else {
					if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
						String formatted = TransitUtils.formatTimeForStyle(activity, event.mArrIsRealTime.get(i), AppConfig.DEFAULT_MODE);
						buffer.append(formatted);
					} else {
						buffer.append(event.mArrDetailText.get(i).replace(activity.getString(R.string.min), "").trim());
					}
				}
			}
			// The buffer is empty when there is only one arrival. In that case thenText is cleared
			// and nothing is added to the spoken text.
			if (!TextUtils.isEmpty(buffer.toString())) {
				if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
					buffer.insert(0, activity.getString(R.string.then) + " ");
				} else {
					// In minutes mode the unit is added once at the end of the whole list. In
					// clock mode only the then prefix is added.
					buffer = new StringBuilder(activity.getString(R.string.then) + " " + buffer + " " + activity.getString(R.string.min));
				}
				ttsText += " " + buffer;
			}

			holder.thenText.setText(buffer.toString());
			// Marking the view selected is what lets a TextView scroll when it is ellipsized with
			// marquee.
			holder.thenText.setSelected(true);
			final String finalTtsText = ttsText;

			// The popup is built again on every tap. This means the saved-route state and the
			// reminder state are read fresh each time it opens.
			holder.optionsButton.setOnClickListener(view1 -> {
				boolean mInMyBus = myBusesStore.hasLocation(event.mEventname, locationInfo.mLocation_id);
				popupWindow = null;
				@SuppressLint("InflateParams")
				View inflatedView = LayoutInflater.from(activity).inflate(R.layout.layout_menu_my_routes, null);

				TextView txtViewJourney = inflatedView.findViewById(R.id.txtViewJourney);
				View divider0 = inflatedView.findViewById(R.id.divider);
				// Stops where isSDub, isMbt or isTfwm is true get no journey entry, and its
				// divider is hidden too.
				if (locationInfo.isSDub() || locationInfo.isMbt() || locationInfo.isTfwm()) {
					txtViewJourney.setVisibility(View.GONE);
					divider0.setVisibility(View.GONE);
				} else {
					txtViewJourney.setVisibility(View.VISIBLE);
					divider0.setVisibility(View.VISIBLE);
					txtViewJourney.setOnClickListener(view -> {
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						// Calls the same listener a row tap uses, passing the row's item view, so
						// the callee sees the same argument in both cases.
						clickListener.onClick(holder.itemView);
					});
				}
				TextView addRemoveMyRoutes = inflatedView.findViewById(R.id.txtAddRemoveMyRoutes);
				addRemoveMyRoutes.setText(mInMyBus ? activity.getString(R.string.remove_from_mybuses) : activity.getString(R.string.add_to_mybuses));
				addRemoveMyRoutes.setOnClickListener(view -> {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					// mInMyBus was captured when the popup opened, so this branch matches the
					// label the user saw.
					if (mInMyBus) {
						String text = activity.getString(R.string.remove_my_bus, event.mEventname);
						// Removal is delayed by 2000 ms. Tapping Undo before then removes the
						// pending Runnable, so the row is never deleted. After the delay, Undo has
						// no effect.
						Handler handler = new Handler(Looper.getMainLooper());
						Runnable runnable = () -> removeFromMyBuses(event);
						handler.postDelayed(runnable, 2000);
						Snackbar snackbar = Snackbar.make(anchorView, text, Snackbar.LENGTH_SHORT).setAction(R.string.undo, view2 -> {
							handler.removeCallbacks(runnable);
						});
						TransitUtils.styleSnackbarAction(activity, snackbar);
						snackbar.show();
					} else {
						// Saves the whole stop description together with this event's name and
						// place. Four of the text fields are stored as empty strings, and the type
						// is BUS_STOP.
						myBusesStore.insertRow(locationInfo.mLocation_id, locationInfo.mLocation_name,
								locationInfo.mSubtitle, LocationInfo.mTextToString(locationInfo.mText),
								locationInfo.mLatitude, locationInfo.mLongitude, locationInfo.mSPI,
								locationInfo.mHeading, event.mEventname, event.mEventplace,
								locationInfo.mNapTanId, "", "", "", "", locationInfo.src, locationInfo.a,
								CombinedStops.CombineStopType.BUS_STOP);
						String text = activity.getString(R.string.added_to_my_buses, event.mEventname);
						Snackbar.make(anchorView, text, Snackbar.LENGTH_LONG).show();
					}

				});

				TextView addCaution = inflatedView.findViewById(R.id.txtAddReminder);
				View divider2 = inflatedView.findViewById(R.id.divider2);
				// Stops where isSDub is true cannot take reminders, so the entry and its divider
				// are hidden.
				if (locationInfo.isSDub()) {
					divider2.setVisibility(View.GONE);
					addCaution.setVisibility(View.GONE);
				} else {
					divider2.setVisibility(View.VISIBLE);
					addCaution.setVisibility(View.VISIBLE);
				}
				boolean mInMyRoutes = false;
				// The route counts as tracked if any one of the event's registration numbers is
				// being tracked for this event id.
				for (int i = 0; i < event.mRegNumber.size(); i++) {
					String regNum = event.mRegNumber.get(i);
					if (AppSettings.isTrackingFor(activity, regNum, event.mEventid)) {
						mInMyRoutes = true;
						break;
					}
				}
				boolean hasReminder = reminderStore.hasScheduler(locationInfo.mLocation_id, locationInfo.mNapTanId, event.mEventid);
				// The label offers cancelling if either a live tracking session or a stored
				// scheduled reminder exists.
				addCaution.setText(mInMyRoutes || hasReminder ? R.string.cancel_reminder : R.string.add_reminder);
				final boolean isTracking = mInMyRoutes;
				addCaution.setOnClickListener(view -> {
					if (popupWindow != null) {
						popupWindow.dismiss();
					}
					// There are three outcomes. Tracking is stopped through showTimeChoice. A
					// stored reminder has its alarm cancelled and its row deleted. Otherwise the
					// user chooses between tracking a bus and scheduling a route reminder.
					if (isTracking) {
						showTimeChoice(position, true);
					} else if (hasReminder) {
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						// The intent is rebuilt from the same inputs so the PendingIntent matches
						// the scheduled one. Matching uses the request code and
						// Intent.filterEquals, which ignores extras.
						Intent intent = AlarmReceiver.createIntent(activity,
								event.mRegNumber.get(0),
								locationInfo, event.mEventid, event.mEventname,
								AppSettings.isVcsEnabled(activity),
								AppSettings.isVehicleAlertShown(activity),
								AppSettings.isVvsEnabled(activity),
								AppSettings.isVtuvEnabled(activity));
						// The schedule row id was used as the request code when the alarm was set
						// in scheduleReminder.
						int reminderPid = reminderStore.getScheduleId(locationInfo.mLocation_id, locationInfo.mNapTanId, event.mEventid);
						PendingIntent pi = PendingIntent.getBroadcast(activity, reminderPid, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
						if (alarmMgr != null) {
							alarmMgr.cancel(pi);
						}
						// The exit broadcast is sent and the row is deleted even if no
						// AlarmManager was found.
						activity.sendBroadcast(new Intent(activity.getString(R.string.nt_brcst_exit)));
						reminderStore.deleteScheduler(locationInfo.mLocation_id, locationInfo.mNapTanId, event.mEventid);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						@SuppressLint("InflateParams") View view2 = LayoutInflater.from(activity).inflate(R.layout.layout_track_and_remind_choice, null);
						builder.setView(view2);
						builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
						RadioGroup radioGroup = view2.findViewById(R.id.rgChoice);
						// The dialog is shown before the radio listener is attached. Checking
						// either option dismisses it straight away.
						AlertDialog dialog2 = builder.show();

						radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
							dialog2.dismiss();
							// rbBus starts live tracking for a chosen arrival. rbRoute opens the
							// time-window alarm dialog, using the first registration number.
							if (checkedId == R.id.rbBus) {
								showTimeChoice(position, false);
							} else if (checkedId == R.id.rbRoute) {
								if (popupWindow != null) {
									popupWindow.dismiss();
								}
								showRepeatAlarmDialog(event.mRegNumber.get(0), locationInfo, event.mEventid,
										event.mEventname, AppSettings.isVcsEnabled(activity),
										AppSettings.isVehicleAlertShown(activity), AppSettings.isVvsEnabled(activity),
										AppSettings.isVtuvEnabled(activity));
							}
						});
					}
				});
				// The popup is 250 dp wide. A transparent background plus setOutsideTouchable lets
				// a tap outside the popup close it.
				popupWindow = new PopupWindow(inflatedView, (int) TransitUtils.dpToPxFloat(activity, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAsDropDown(view1);
			});

			// For operators where isMbt is true, the live icon appears only when there is no bus
			// status. Other operators rely on isLiveTime alone.
			boolean enforceLiveTime = true;
			if (locationInfo.isMbt() && !TransitUtils.hasNoBusStatus(activity, event.reliability)) {
				enforceLiveTime = false;
			}
			boolean shouldShowLiveImage = event.isLiveTime && enforceLiveTime;
			if (shouldShowLiveImage) {
				holder.liveImage.setVisibility(View.VISIBLE);
				Glide.with(activity).load(R.drawable.live_status).into(holder.liveImage);
			} else {
				holder.liveImage.setVisibility(View.INVISIBLE);
			}
			// TalkBack reads one string per row: the route, the destination, the spoken arrival
			// text built above, and the stop name.
			String text = activity.getString(R.string.my_buses_list_child_talkback, event.mEventname, event.mEventplace, finalTtsText, locationInfo.mLocation_name);
			holder.itemView.setContentDescription(text);
			// findViewById returns null when the inflated layout has no such id, so the arrow is
			// only set when it exists.
			if (holder.arrowImage != null) {
				holder.arrowImage.setVisibility((locationInfo.isTfL() || locationInfo.isRB() || locationInfo.isNbAPI() || locationInfo.isMbt()) ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Collects a start time, an end time and optional repeat weekdays for an alarm on one route.
	 * The actual work is done by scheduleReminder, which runs when OK is pressed.
	 */
	private void showRepeatAlarmDialog(String regNumber, LocationInfo locInfo, String eventId, String eventName,
									   boolean vcs, boolean shown, boolean vvs, boolean vtuv) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		@SuppressLint("InflateParams") View view2 = LayoutInflater.from(activity).inflate(R.layout.layout_repeat_alarm, null);
		RecyclerView rvDays = view2.findViewById(R.id.rvDays);
		TextView txtRoute = view2.findViewById(R.id.txtRoute);
		// Locale.UK fixes the formatting, and the "Route - " label is literal text, not a string
		// resource.
		txtRoute.setText(String.format(Locale.UK, "Route - %s", eventName));
		TextView schedulerNote = view2.findViewById(R.id.txtSchedulerNote);
		TimePicker timePicker1 = view2.findViewById(R.id.tpStartTime);
		timePicker1.setIs24HourView(DateFormat.is24HourFormat(activity));
		TimePicker timePicker2 = view2.findViewById(R.id.tpEndTime);
		timePicker2.setIs24HourView(DateFormat.is24HourFormat(activity));

		Calendar endTime = Calendar.getInstance();
		// For example, at 23:50 this gives 00:05, so the end picker shows hour 0. The start picker
		// keeps its own initial time.
		endTime.add(Calendar.MINUTE, 15); // now + 15 minutes
		// Set the end TimePicker to 15 mins away
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker2.setHour(endTime.get(Calendar.HOUR_OF_DAY));
		} else {
			timePicker2.setCurrentHour(endTime.get(Calendar.HOUR_OF_DAY));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker2.setMinute(endTime.get(Calendar.MINUTE));
		} else {
			timePicker2.setCurrentMinute(endTime.get(Calendar.MINUTE));
		}
		// The weekday list is only shown while the repeat box is checked. Its selection is still
		// read by scheduleReminder either way.
		WeekDayAdapter adapter = new WeekDayAdapter(activity);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rvDays.setLayoutManager(linearLayoutManager);
		rvDays.setAdapter(adapter);
		CheckBox chkRepeat = view2.findViewById(R.id.chkRepeat);
		chkRepeat.setOnCheckedChangeListener((compoundButton, b) -> {
			rvDays.setVisibility(b ? View.VISIBLE : View.GONE);
		});
		// Both pickers share one listener, so changing either one re-checks the 15-minute warning.
		TimePicker.OnTimeChangedListener onTimeChangedListener = (view, hourOfDay, minute) -> updateWarningVisibility(timePicker1, timePicker2, schedulerNote);
		timePicker1.setOnTimeChangedListener(onTimeChangedListener);
		timePicker2.setOnTimeChangedListener(onTimeChangedListener);

		builder.setView(view2);
		// An empty handler is still needed so the dialog creates a positive button that getButton
		// can return below.
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {

		});
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
			dialog.dismiss();
		});
		AlertDialog dialog = builder.show();
		// Replaces the default positive handler so the dialog stays open when validation fails
		Button btnPosition = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Everything the reminder needs is passed in directly. The dialog stays open
				// unless scheduleReminder dismisses it.
				scheduleReminder(timePicker1, timePicker2, chkRepeat, adapter, dialog, eventId, eventName, locInfo, regNumber, vcs, shown, vvs, vtuv, view);
			}
		});
	}

	/**
	 * Builds today's start and end times from the pickers and moves them to tomorrow if needed. It
	 * then checks order, window length and weekday choice before inserting a schedule row and
	 * setting the alarm. Any failed check shows a Toast and leaves the dialog open.
	 */
	private void scheduleReminder(TimePicker timePicker1, TimePicker timePicker2, CheckBox chkRepeat,
								  WeekDayAdapter adapter, AlertDialog dialog, String eventId, String eventName,
								  LocationInfo locInfo, String regNum, boolean vcs, boolean shown,
								  boolean vvs, boolean vtuv, View view) {
		// This broadcast goes out on every OK press, including presses that then fail validation.
		activity.sendBroadcast(new Intent(activity.getString(R.string.nt_brcst_exit)));
		// Create Calendar instances for start and end times
		Calendar startTime = Calendar.getInstance();
		// The date is today's. Only the hour and minute come from the picker, and seconds and
		// milliseconds are set to zero.
		startTime.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker1.getHour() : timePicker1.getCurrentHour());
		startTime.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker1.getMinute() : timePicker1.getCurrentMinute());
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);

		Calendar endTime = Calendar.getInstance();
		endTime.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker2.getHour() : timePicker2.getCurrentHour());
		endTime.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker2.getMinute() : timePicker2.getCurrentMinute());
		endTime.set(Calendar.SECOND, 0);
		endTime.set(Calendar.MILLISECOND, 0);

		// A window already over today is moved to the same times tomorrow
		if (!endTime.after(Calendar.getInstance())) {
			// For example, at 18:00 a window of 17:40 to 17:55 becomes tomorrow's 17:40 to 17:55.
			startTime.add(Calendar.DAY_OF_MONTH, 1);
			endTime.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Validate end time is after start time
		if (!startTime.before(endTime)) {
			Toast.makeText(activity, "Error: Start Time must be earlier than End Time.", Toast.LENGTH_SHORT).show();
		} else {
			// The window between start and end may not exceed 30 minutes
			long windowMillis = endTime.getTimeInMillis() - startTime.getTimeInMillis();
			// For example, 17:00 to 17:45 is 45 minutes, which is over the 30-minute limit and is
			// rejected. 17:00 to 17:30 is accepted.
			long maxScheduleWindow = TimeUnit.MINUTES.toMillis(30);

			if (windowMillis > maxScheduleWindow) {
				Toast.makeText(activity, "You can set maximum 30 mins of window between start and end time.", Toast.LENGTH_SHORT).show();
			} else {

				if (chkRepeat.isChecked()) {
					// Returning here skips dismiss, so the user can pick a day and press OK again.
					if (!adapter.hasSelectedDays()) {
						Toast.makeText(activity, "Please select at least one weekday.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				dialog.dismiss();

				// The new row id is cast to int and becomes the PendingIntent request code.
				// Cancelling later looks the same id up through getScheduleId.
				int reminderId = (int) reminderStore.insertScheduler(eventId, eventName, locInfo.mLocation_name,
						locInfo.mLocation_id, locInfo.mNapTanId, startTime.getTimeInMillis(),
						endTime.getTimeInMillis(), chkRepeat.isChecked(),
						adapter.selectedDaysToJson());

				// A non-positive id counts as an insert failure, and no alarm is set.
				if (reminderId > 0) {

					// Create the Intent that will be triggered by the Alarm
					Intent intent = AlarmReceiver.createIntent(activity, regNum, locInfo, eventId, eventName, vcs, shown, vvs, vtuv);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, reminderId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
					if (alarmMgr != null) {
						if (chkRepeat.isChecked()) {
							// The alarm repeats daily from the start time. The chosen weekdays are
							// only saved with the row, through selectedDaysToJson.
							alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
						} else {
							alarmMgr.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent);
						}

					}
				} else {
					Toast.makeText(activity, "Could not start scheduler.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Recomputes the window from both pickers using today's date. The note shows for any window
	 * under 15 minutes, including a negative one. For example, 08:00 to 08:10 is 10 minutes and
	 * shows the note, and 08:00 to 07:50 is -10 minutes and also shows it.
	 */
	static void updateWarningVisibility(TimePicker timePicker1, TimePicker timePicker2, TextView txtWarning) {
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker1.getHour() : timePicker1.getCurrentHour());
		startTime.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker1.getMinute() : timePicker1.getCurrentMinute());
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);

		Calendar endTime = Calendar.getInstance();
		endTime.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker2.getHour() : timePicker2.getCurrentHour());
		endTime.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker2.getMinute() : timePicker2.getCurrentMinute());
		endTime.set(Calendar.SECOND, 0);
		endTime.set(Calendar.MILLISECOND, 0);

		long windowMillis = endTime.getTimeInMillis() - startTime.getTimeInMillis();
		long windowMinutes = TimeUnit.MILLISECONDS.toMinutes(windowMillis);
		if (windowMinutes < 15) {
			txtWarning.setVisibility(View.VISIBLE);
		} else {
			txtWarning.setVisibility(View.GONE);
		}
	}


	@Override
	public int getItemCount() {
		// Ad rows count as positions too, because they are entries in the same list.
		return events.size();
	}

	public void setClickListener(ItemClickListener2 Listener) {
		clickListener = Listener;
	}

	/**
	 * Ids are simply positions, so they change whenever rows shift.
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Deletes the saved row that matches this event's name plus the stop's location and NaPTAN
	 * ids.
	 */
	private void removeFromMyBuses(CombinedEventInfo event) {
		myBusesStore.deleteByLocation(event.mEventname, locationInfo.mLocation_id, locationInfo.mNapTanId);
	}

	/**
	 * When forCancel is true, the only action is the exit broadcast. Otherwise the user picks
	 * which arrival to track if there are several, or the first arrival is used directly. The
	 * mRegNumber list must have at least as many entries as mArrDetailText.
	 */
	private void showTimeChoice(int position, boolean forCancel) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		if (forCancel) {
			activity.sendBroadcast(new Intent(activity.getString(R.string.nt_brcst_exit)));
		} else if (getEvent(position).mArrDetailText.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			@SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.layout_reminder_pick_time, null);
			builder.setView(view);
			ListView lvTimes = view.findViewById(R.id.lvTimes);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_item_sel_time);
			for (int i = 0; i < getEvent(position).mArrDetailText.size(); i++) {
				// Each choice is labelled with a registration number, " - " and that arrival's
				// text. Its index then selects the same pair for showReminderSettings.
				String time = getEvent(position).mRegNumber.get(i) + " - " + getEvent(position).mArrDetailText.get(i);
				adapter.add(time);
			}
			lvTimes.setAdapter(adapter);
			AlertDialog dialog = builder.show();

			lvTimes.setOnItemClickListener((parent, v, posi, id) -> {
				dialog.dismiss();
				showReminderSettings(activity,
						getEvent(position).mRegNumber.get(posi),
						locationInfo, getEvent(position).mEventid,
						getEvent(position).mEventname,
						getEvent(position).mArrDetailText.get(posi),
						getEvent(position).mEventplace);
			});

		} else {
			showReminderSettings(activity,
					getEvent(position).mRegNumber.get(0),
					locationInfo, getEvent(position).mEventid,
					getEvent(position).mEventname,
					getEvent(position).mArrDetailText.get(0),
					getEvent(position).mEventplace);
		}
	}

	/**
	 * Builds the tracking settings dialog. The number picker bounds come from the due text, and
	 * the checkboxes are pre-filled from the saved AppSettings flags.
	 */
	private void showReminderSettings(Context context, final String regNumber, final LocationInfo locInfo, final String eventId,
									  final String eventName, final String dueTime, final String eventLocation) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		@SuppressLint("InflateParams")
		View view = LayoutInflater.from(context).inflate(R.layout.layout_reminder_settings, null);
		builder.setView(view);

		TextView txtTitle = view.findViewById(R.id.txtTitle);
		TextView txtTowards = view.findViewById(R.id.txtTowards);
		TextView txtNotify = view.findViewById(R.id.txtNotify);
		TextView txtWarning = view.findViewById(R.id.txtWarning);
		CheckBox chkAlarm = view.findViewById(R.id.chkAlarm);
		CheckBox chkVC = view.findViewById(R.id.chkVC);
		CheckBox chkVolume = view.findViewById(R.id.chkVolume);
		CheckBox chkVibrate = view.findViewById(R.id.chkVibrate);
		NumberPicker np = view.findViewById(R.id.np);
		np.setMinValue(0);
		// The due text must reduce to a whole number, or parseInt throws. The due string becomes
		// "0" and the min string is removed.
		String mayBe = dueTime.replace(context.getString(R.string.due), "0").replace(context.getString(R.string.min), "").trim();
		// For example, 12 followed by the min string gives a maximum of 12, 45 is capped at 40,
		// and due gives 0.
		np.setMaxValue(Math.min(Integer.parseInt(mayBe), 40));
		np.setOnValueChangedListener((picker, oldVal, newVal) -> {
			updateNotifyText(txtNotify, context, locInfo, picker, oldVal, newVal);
		});
		// The value 0 is shown as the due string instead of a digit.
		np.setFormatter(value -> {
			if (value == 0) {
				return context.getString(R.string.due);
			}
			return String.valueOf(value);
		});
		np.setWrapSelectorWheel(false);

		// Calls the picker's private changeValueByOne through reflection to step it forward once.
		// Wrapping is off, so with a maximum of 0 it stays at 0. Any failure is only logged.
		try {
			Method method = np.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(np, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		chkVolume.setOnCheckedChangeListener((compoundButton, b) -> {
			txtWarning.setVisibility(b ? View.VISIBLE : View.GONE);
		});
		// Both listeners are attached before the saved flags are applied below. A saved checked
		// state therefore fires them and sets whether np and chkVolume are enabled. Calling
		// setChecked with the box's existing state fires nothing.
		chkAlarm.setOnCheckedChangeListener((compoundButton, b) -> {
			updateNotifyTextByFlag(chkVC, txtNotify, np, context, locInfo, chkVolume, compoundButton, b);
		});

		chkVC.setOnCheckedChangeListener((compoundButton, b) -> {
			// chkAlarm is passed in as the parameter named chkVC.
			updateNotifyTextByBox(chkAlarm, txtNotify, np, context, locInfo, chkVolume, compoundButton, b);
		});


		chkAlarm.setChecked(AppSettings.isVehicleAlertShown(context));
		chkVolume.setChecked(AppSettings.isVtuvEnabled(context));
		chkVC.setChecked(AppSettings.isVcsEnabled(context));
		chkVibrate.setChecked(AppSettings.isVvsEnabled(context));

		txtTitle.setText(context.getString(R.string.track_bus_mins_away, dueTime));
		txtTowards.setText(context.getString(R.string.track_bus_towards, locInfo.mLocation_name, eventLocation));
		// This overwrites whatever text the listeners set while the flags were being applied.
		txtNotify.setText(context.getString(R.string.notify_reminder_settings_msg_4));

		// The picker value and all four checkbox states are read when the button is pressed, not
		// when the dialog opens.
		builder.setPositiveButton(context.getString(R.string.track), (dialog, which) -> {
			dialog.dismiss();
			onTrackConfirmed(context, chkAlarm, chkVC, chkVolume, chkVibrate, regNumber, locInfo, eventId, eventName, np, dialog, which);
		});
		builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
			dialog.dismiss();
		});
		builder.setNeutralButton(context.getString(R.string.feedback), (dialog, which) -> {
			onFeedbackClicked(context, dialog, which);
		});
		builder.show();
	}

	/**
	 * The text depends only on the new picker value. A value of 0 gives msg_3, and anything else
	 * gives the minutes message plus then_stop_notifying. The checkbox states are not taken into
	 * account.
	 */
	private static void updateNotifyText(TextView txtNotify, Context context,
										 LocationInfo locInfo, NumberPicker picker,
										 int oldVal, int newVal) {
		String text;
		if (newVal == 0) {
			text = context.getString(R.string.notify_reminder_settings_msg_3);
		} else {
			text = context.getString(R.string.notify_reminder_settings_msg,
							String.valueOf(newVal),
							locInfo.mLocation_name)
					.concat(context.getString(R.string.then_stop_notifying));
		}
		txtNotify.setText(text);
	}

	/**
	 * Here b is the alarm box's new state and chkVC is the voice box. If either is on, the picker
	 * and volume box are enabled and the message is chosen by b. If both are off, both controls
	 * are disabled and msg_2 is shown.
	 */
	private static void updateNotifyTextByFlag(CheckBox chkVC, TextView txtNotify, NumberPicker np, Context context,
											   LocationInfo locInfo, CheckBox chkVolume, CompoundButton compoundButton, boolean b) {
		if (b || chkVC.isChecked()) {
			String notifyMsg;
			if (np.getValue() == 0) {
				notifyMsg = context.getString(b ? R.string.notify_reminder_settings_msg_3 : R.string.notify_reminder_settings_msg_4);
			} else {
				notifyMsg = context.getString(b ? R.string.notify_reminder_settings_msg : R.string.notify_reminder_settings_msg_1,
								String.valueOf(np.getValue()),
								locInfo.mLocation_name)
						.concat(np.getValue() != 0 ? context.getString(R.string.then_stop_notifying) : ".");
			}

			txtNotify.setText(notifyMsg);
			np.setEnabled(true);
			chkVolume.setEnabled(true);
		} else {
			String msg = context.getString(R.string.notify_reminder_settings_msg_2, locInfo.mLocation_name)
					.concat(np.getValue() != 0 ?
							context.getString(R.string.then_stop_notifying) : ".");
			txtNotify.setText(msg);
			np.setEnabled(false);
			chkVolume.setEnabled(false);
		}
	}

	/**
	 * Here b is the voice box's new state, while the parameter named chkVC holds the alarm box.
	 * The message is therefore chosen by the alarm state, and either box being on enables the
	 * controls.
	 */
	private static void updateNotifyTextByBox(CheckBox chkVC, TextView txtNotify, NumberPicker np, Context context,
											  LocationInfo locInfo, CheckBox chkVolume, CompoundButton compoundButton, boolean b) {
		if (b || chkVC.isChecked()) {
			String notifyMsg;
			if (np.getValue() == 0) {
				notifyMsg = context.getString(chkVC.isChecked() ? R.string.notify_reminder_settings_msg_3 : R.string.notify_reminder_settings_msg_4);
			} else {
				notifyMsg = context.getString(chkVC.isChecked() ? R.string.notify_reminder_settings_msg : R.string.notify_reminder_settings_msg_1,
								String.valueOf(np.getValue()),
								locInfo.mLocation_name)
						.concat(np.getValue() != 0 ? context.getString(R.string.then_stop_notifying) : ".");
			}
			txtNotify.setText(notifyMsg);
			np.setEnabled(true);
			chkVolume.setEnabled(true);
		} else {
			String msg = context.getString(R.string.notify_reminder_settings_msg_2, locInfo.mLocation_name)
					.concat(np.getValue() != 0 ?
							context.getString(R.string.then_stop_notifying) : ".");
			txtNotify.setText(msg);
			np.setEnabled(false);
			chkVolume.setEnabled(false);
		}
	}

	/**
	 * The flags are stored for the next time the dialog opens. The tracking service then starts
	 * with the picker value as its last argument. The dialog and which parameters are not used.
	 */
	private static void onTrackConfirmed(Context context, CheckBox chkAlarm, CheckBox chkVC, CheckBox chkVolume, CheckBox chkVibrate,
										 String regNumber, LocationInfo locInfo, String eventId, String eventName, NumberPicker np,
										 DialogInterface dialog, int which) {
		// saveFlags takes alarm then voice, while start takes voice then alarm. Keep each
		// argument order matched to its own callee.
		AppSettings.saveFlags(context, chkAlarm.isChecked(), chkVC.isChecked(), chkVibrate.isChecked(), chkVolume.isChecked());
		VoiceOverService.start(context, regNumber,
				locInfo, eventId, eventName, chkVC.isChecked(), chkAlarm.isChecked(),
				chkVibrate.isChecked(), chkVolume.isChecked(), false, np.getValue());
	}

	/**
	 * The context must be an Activity because of the cast. Here it is always the adapter's
	 * activity. Feedback goes to a single fixed recipient.
	 */
	private static void onFeedbackClicked(Context context, DialogInterface dialog, int which) {
		String[] addresses = {"feedback@mail.example"};
		SettingsFragment.sendFeedbackEmail((Activity) context,
				context.getString(R.string.feedback_on_track_vehicle),
				addresses);
	}


	/**
	 * Only the views for its own view type are looked up. The others stay null: a list row has a
	 * null adView, and an ad row has every text and image field null.
	 */
	class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView locationText;
		TextView subtitleText;
		TextView arrivalText;
		TextView minsPostfixText;
		TextView thenText;
		ImageView optionsButton;
		ImageView liveImage;
		ImageView arrowImage;
		ImageView wheelchairImage;
		TextView disruptionText;
		TextView reliabilityText;
		LinearLayout reliabilityLayout;
		public NativeAdView adView;


		EventViewHolder(View view, int viewType) {

			super(view);
			// The whole row is clickable, ad rows included. Taps are forwarded to the adapter's
			// clickListener.
			view.setOnClickListener(this);

			if (viewType == ItemViewType.LIST_ITEM.getValue()) {
				reliabilityLayout = view.findViewById(R.id.llReliability);
				locationText = view.findViewById(R.id._location);
				subtitleText = view.findViewById(R.id.subtitle);
				arrivalText = view.findViewById(R.id.text);
				thenText = view.findViewById(R.id.textThen);
				minsPostfixText = view.findViewById(R.id.txtMinsPostFix);
				optionsButton = view.findViewById(R.id.imgOptions);
				liveImage = view.findViewById(R.id.imgLiveTime);
				arrowImage = view.findViewById(R.id.imgArrow);
				wheelchairImage = view.findViewById(R.id.imgWheelChairAccess);
				disruptionText = view.findViewById(R.id.txtServiceDisruption);
				reliabilityText = view.findViewById(R.id.txtReliability);
			} else {
				adView = view.findViewById(R.id.adView);
			}
		}

		@Override
		public void onClick(View view) {
			// A tap before setClickListener is called is simply ignored.
			if (clickListener != null) {
				clickListener.onClick(view);
			}
		}
	}
}
