/*
 * Shows the upcoming arrivals at one stop as list rows and gives each row a popup menu to open the
 * journey, add or remove the route from the saved buses, and set or cancel a reminder.
 * onBindViewHolder fills each row from its EventInfo and the shared LocationInfo, and wires a menu
 * listener that calls showRowMenu. The menu hands off to toggleMyBus (LocationTable),
 * onJourneyClick (the click listener) or onReminderChoice. onReminderChoice either cancels an
 * existing reminder or branches to a live-tracking dialog that starts VoiceOverService, or to a
 * time-window dialog whose saveSchedule writes a SchedulerTable row and registers an AlarmManager
 * alarm keyed by that row's id. The popupWindow field holds the open menu, and each menu action
 * dismisses it first.
 */
package app.ui;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.pelrera.dortenex.models.CombinedStops;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.receivers.AlarmReceiver;
import com.pelrera.dortenex.service.VoiceOverService;

import app.db.LocationTable;
import app.db.SchedulerTable;

import app.buslocation.map.SettingsFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.listeners.ItemClickListener2;

import androidx.preference.PreferenceManager;

import app.dortenex.AppSettings;
import app.dortenex.AppConfig;
import app.dortenex.ItemViewType;
import app.dortenex.TransitUtils;

/**
 * Row adapter whose item ids equal positions, so an id follows the slot rather than the arrival
 * when the list changes.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {
    /**
     * Held by reference from the constructor, so the caller's later edits show up on the next bind
     * once the caller notifies the adapter.
     */
    private final ArrayList<EventInfo> events;
    /**
     * The single stop that every row belongs to; its type flags choose which badges and menu
     * entries appear, and its ids key both stores.
     */
    private final LocationInfo location;
    /**
     * Saved-route store, looked up and deleted by event name plus this stop's ids.
     */
    private final LocationTable myBusesStore;
    /**
     * Reminder store keyed by mLocation_id, mNapTanId and event id; the row id it returns doubles
     * as the alarm request code.
     */
    private final SchedulerTable reminderStore;
    private final Activity activity;
    /**
     * Snackbars attach here rather than to a row, so they stay put while rows are recycled or
     * rebound.
     */
    private final View anchorView;
    /**
     * Receives whole-row clicks and the journey menu entry; onJourneyClick calls it without a
     * check, so it must be set before that menu entry can be used.
     */
    private ItemClickListener2 clickListener;
    /**
     * Only the most recently opened menu is tracked; each showRowMenu call replaces it.
     */
    private PopupWindow popupWindow;
    /**
     * Read once in the constructor, so a layout setting change needs a new adapter; it picks the
     * row layout, the options button versus a tap on the name, and whether the divider and arrow
     * are touched.
     */
    private final boolean compactLayout;

    public EventListAdapter(Activity activity, View anchorView, ArrayList<EventInfo> events, LocationInfo location) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.events = events;
        this.location = location;
        // Layout choice is fixed for this adapter's lifetime.
        this.compactLayout = AppSettings.isNewAppLayout(activity);
        this.myBusesStore = new LocationTable();
        this.reminderStore = new SchedulerTable();
    }

    @Override
    @NonNull
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout depends only on compactLayout; viewType just tells the holder which child
        // views to look up.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(compactLayout ? R.layout.detailrow_v2 : R.layout.detailrow, parent, false);
        return new EventViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final EventViewHolder holder, int position) {
        // Every visibility below is set in both branches because holders are reused and would
        // otherwise keep the previous row's state.
        final EventInfo eventInfo = events.get(position);

        holder.wheelchairIcon.setVisibility(eventInfo.isReliabilityH() ? View.VISIBLE : View.GONE);

        // Any one of the three disruption flags is enough to show the message.
        if (eventInfo.serviceDiversion || eventInfo.busStopDisruption || eventInfo.serviceDisruption) {
            holder.disruptionText.setVisibility(View.VISIBLE);
            holder.disruptionText.setText(eventInfo.getMBTServiceMsg(activity));
        } else {
            holder.disruptionText.setVisibility(View.GONE);
        }

        // Reliability text only appears for isMbt stops, and an empty status string hides the
        // block even there.
        if (location.isMbt()) {
            String statusText = TransitUtils.getBusStatusText(activity, eventInfo.reliability);
            if (!TextUtils.isEmpty(statusText)) {
                holder.reliabilityText.setText(statusText);
                holder.reliabilityLayout.setVisibility(View.VISIBLE);
            } else {
                holder.reliabilityLayout.setVisibility(View.GONE);
            }
        } else {
            holder.reliabilityLayout.setVisibility(View.GONE);
        }

        // Only the non-compact layout has a divider; the last row hides it, so with 5 items only
        // position 4 loses it.
        if (!compactLayout) {
            holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        }

        holder.locationView.setText(eventInfo.mEventname);
        holder.subtitleView.setText(eventInfo.mEventplace);

        // Holds " at " or " in " plus the shown time; the prefix depends on whether clock times or
        // countdowns are shown, and the result feeds the accessibility description below.
        String relativeTimeText;
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_clock_arrival", false)) {
            holder.timeView.setText(TransitUtils.formatTimeForStyle(activity, eventInfo.mIsRealTime, AppConfig.defaultMode));
            // Reads the text back from the view, so the spoken time always matches what is
            // displayed.
            relativeTimeText = " at " + holder.timeView.getText().toString();
        } else {
            holder.timeView.setText(eventInfo.mDetailTime);
            relativeTimeText = " in " + holder.timeView.getText().toString();
        }

        // The lambda captures the bind-time position; if the list shrinks before the menu opens,
        // showRowMenu's range check stops the menu.
        View.OnClickListener menuClickListener = view -> showRowMenu(eventInfo, holder, position, view);

        // Compact rows open the menu from the options button, and classic rows from a tap on the
        // route name.
        if (compactLayout) {
            holder.optionsButton.setOnClickListener(menuClickListener);
        } else {
            holder.locationView.setOnClickListener(menuClickListener);
        }

        // Sets one combined description so screen readers announce the row as route, destination,
        // time and stop rather than as separate views.
        String contentDescription = activity.getString(R.string.my_buses_list_child_talkback, eventInfo.mEventname,
                eventInfo.mEventplace, relativeTimeText, location.mLocation_name);
        holder.itemView.setContentDescription(contentDescription);

        // The live icon shows for live times, except at an isMbt stop that already displays a bus
        // status, so it never sits beside the reliability text.
        if (eventInfo.isLiveTime && (!location.isMbt() || TransitUtils.hasNoBusStatus(activity, eventInfo.reliability))) {
            holder.liveTimeIcon.setVisibility(View.VISIBLE);
            Glide.with(activity).load(R.drawable.live_status).into(holder.liveTimeIcon);
        } else {
            // Clearing the Glide request first stops a pending load from filling the icon of a
            // recycled row after it is hidden.
            Glide.with(activity).clear(holder.liveTimeIcon);
            holder.liveTimeIcon.setVisibility(View.GONE);
        }

        if (!compactLayout) {
            // The arrow marks stop types whose rows lead somewhere on tap; compact rows have no
            // arrow to toggle.
            holder.arrowIcon.setVisibility((location.isTfL() || location.isRB() || location.isNbAPI() || location.isMbt()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a fresh menu view each time; the saved-bus, tracking and reminder states are read
     * once here, and the labels and actions both use that snapshot.
     */
    private void showRowMenu(final EventInfo eventInfo, final EventViewHolder holder, final int position, View anchorView) {
        boolean isMyBus = myBusesStore.hasLocation(eventInfo.mEventname, location.mLocation_id);
        // Cleared first so that if the range check below returns early, no earlier menu is left
        // referenced as open.
        popupWindow = null;

        View menuView = LayoutInflater.from(activity).inflate(R.layout.layout_menu_my_routes, null);

        TextView viewJourneyButton = menuView.findViewById(R.id.txtViewJourney);
        View divider = menuView.findViewById(R.id.divider);

        // These three stop types get no journey entry, and its divider is hidden with it so no
        // stray line remains.
        if (location.isTfwm() || location.isMbt() || location.isSDub()) {
            viewJourneyButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            viewJourneyButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            viewJourneyButton.setOnClickListener(v -> onJourneyClick(holder, v));
        }

        TextView myBusButton = menuView.findViewById(R.id.txtAddRemoveMyRoutes);
        myBusButton.setText(isMyBus ? activity.getString(R.string.remove_from_mybuses) : activity.getString(R.string.add_to_mybuses));
        // The snapshot flag decides between add and remove, so the action matches the label shown.
        myBusButton.setOnClickListener(v -> toggleMyBus(isMyBus, eventInfo, v));

        // The list may have shrunk since this row was bound; returning here means the menu is
        // never shown for a stale position.
        if (position >= this.getItemCount()) {
            return;
        }

        boolean isTracking = AppSettings.isTrackingFor(activity, getEvent(position).mRegNumber, getEvent(position).mEventid);
        boolean hasReminder = reminderStore.hasScheduler(location.mLocation_id, location.mNapTanId, getEvent(position).mEventid);
        TextView reminderButton = menuView.findViewById(R.id.txtAddReminder);
        View reminderDivider = menuView.findViewById(R.id.divider2);

        // isSDub stops never offer reminders, but the label is still computed below.
        if (location.isSDub()) {
            reminderDivider.setVisibility(View.GONE);
            reminderButton.setVisibility(View.GONE);
        } else {
            reminderDivider.setVisibility(View.VISIBLE);
            reminderButton.setVisibility(View.VISIBLE);
        }

        reminderButton.setText(isTracking || hasReminder ? R.string.cancel_reminder : R.string.add_reminder);
        // isTracking and hasReminder are taken once when the menu opens; the label and the action
        // both use that snapshot, so the label offers to cancel whenever the action would.
        reminderButton.setOnClickListener(view -> onReminderChoice(isTracking, hasReminder, position, view));

        // Width is 250 dp converted to pixels; a non-null background together with
        // outside-touchable lets a tap outside the popup dismiss it.
        popupWindow = new PopupWindow(menuView, (int) TransitUtils.dpToPxFloat(activity, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchorView);
    }

    /**
     * Closes the menu, then forwards the row's itemView, the same view a direct row tap would
     * pass.
     */
    private void onJourneyClick(EventViewHolder holder, View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        clickListener.onClick(holder.itemView);
    }

    /**
     * Removal is undoable and deferred, while adding takes effect at once.
     */
    private void toggleMyBus(final boolean isMyBus, final EventInfo eventInfo, View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        if (isMyBus) {
            final String message = activity.getString(R.string.remove_my_bus, eventInfo.mEventname);
            // Posts to the main looper so removal runs on the UI thread after the delay.
            final Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = () -> removeMyBus(eventInfo);

            Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.undo, v -> cancelUndo(handler, runnable, v));

            TransitUtils.styleSnackbarAction(activity, snackbar);
            snackbar.show();
            // The delay is shorter than a long Snackbar, so the undo window ends when the removal
            // runs.
            handler.postDelayed(runnable, 2000L);
        } else {
            // Saves the stop's details together with this route's name and destination as a
            // bus-stop entry; the four empty strings fill fields the list flow does not provide.
            myBusesStore.insertRow(location.mLocation_id, location.mLocation_name, location.mSubtitle,
                    LocationInfo.mTextToString(location.mText), location.mLatitude, location.mLongitude,
                    location.mSPI, location.mHeading, eventInfo.mEventname, eventInfo.mEventplace,
                    location.mNapTanId, "", "", "", "", location.src, location.a,
                    CombinedStops.CombineStopType.BUS_STOP);

            String message = activity.getString(R.string.added_to_my_buses, eventInfo.mEventname);
            Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Branches in priority order: an active tracking session wins over a stored schedule, and only
     * when neither exists is a new reminder offered.
     */
    private void onReminderChoice(boolean isTracking, boolean hasReminder, int position, View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        // Stops the running session by broadcast and leaves any stored schedule untouched.
        if (isTracking) {
            activity.sendBroadcast(new Intent(activity.getString(R.string.nt_brcst_exit)));
        } else if (hasReminder) {
            // Rebuilds the same intent that saveSchedule registered, so cancel can match it.
            Intent alarmIntent = AlarmReceiver.createIntent(activity, getEvent(position).mRegNumber,
                    location, getEvent(position).mEventid, getEvent(position).mEventname,
                    AppSettings.isVcsEnabled(activity), AppSettings.isVehicleAlertShown(activity),
                    AppSettings.isVvsEnabled(activity), AppSettings.isVtuvEnabled(activity));

            // Uses the stored schedule id as request code; PendingIntent matching needs both the
            // same request code and an equal intent, so a different id would cancel nothing.
            int requestCode = reminderStore.getScheduleId(location.mLocation_id, location.mNapTanId, getEvent(position).mEventid);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, alarmIntent, flags);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }

            // Also ends any session the alarm may already have started, then deletes the row so
            // hasScheduler returns false next time.
            activity.sendBroadcast(new Intent(activity.getString(R.string.nt_brcst_exit)));
            reminderStore.deleteScheduler(location.mLocation_id, location.mNapTanId, getEvent(position).mEventid);
        } else if (position < this.getItemCount()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View choiceView = LayoutInflater.from(activity).inflate(R.layout.layout_track_and_remind_choice, null);
            builder.setView(choiceView);
            builder.setNegativeButton(activity.getString(R.string.cancel), (di, which) -> dismissDialog(di, which));

            final RadioGroup radioGroup = choiceView.findViewById(R.id.rgChoice);
            // The dialog is created before the radio listener is attached so that the listener can
            // dismiss it.
            final AlertDialog dialog = builder.show();
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> onTrackChoice(dialog, position, group, checkedId));
        }
    }

    /**
     * Closes the choice dialog first; the bus option opens live tracking for this arrival, and the
     * route option opens the scheduled-window dialog.
     */
    private void onTrackChoice(AlertDialog dialog, int position, RadioGroup group, int checkedId) {
        dialog.dismiss();
        if (checkedId == R.id.rbBus) {
            showReminderSettings(activity, getEvent(position).mRegNumber, location, getEvent(position).mEventid,
                    getEvent(position).mEventname, getEvent(position).mDetailTime, getEvent(position).mEventplace);
        } else if (checkedId == R.id.rbRoute) {
            showRepeatAlarmDialog(getEvent(position).mRegNumber, location, getEvent(position).mEventid,
                    getEvent(position).mEventname, AppSettings.isVcsEnabled(activity), AppSettings.isVehicleAlertShown(activity),
                    AppSettings.isVvsEnabled(activity), AppSettings.isVtuvEnabled(activity));
        }
    }

    /**
     * Builds the window dialog; the values passed in are carried through to the alarm intent built
     * at save time.
     */
    private void showRepeatAlarmDialog(final String regNumber, final LocationInfo locationInfo, final String eventId,
                                       final String eventName, final boolean vcsEnabled, final boolean vehicleAlertShown,
                                       final boolean vvsEnabled, final boolean vtuvEnabled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_repeat_alarm, null);
        RecyclerView daysRecyclerView = dialogView.findViewById(R.id.rvDays);
        TextView routeText = dialogView.findViewById(R.id.txtRoute);
        // Locale.UK fixes the number and text formatting of this label regardless of the device
        // locale.
        routeText.setText(String.format(Locale.UK, "Route - %s", eventName));

        final TextView noteText = dialogView.findViewById(R.id.txtSchedulerNote);
        final TimePicker startTimePicker = dialogView.findViewById(R.id.tpStartTime);
        // Both pickers follow the device's 12- or 24-hour setting.
        startTimePicker.setIs24HourView(DateFormat.is24HourFormat(activity));

        final TimePicker endTimePicker = dialogView.findViewById(R.id.tpEndTime);
        endTimePicker.setIs24HourView(DateFormat.is24HourFormat(activity));

        // The end picker starts 15 minutes ahead while the start picker keeps its default of the
        // current time, so at 09:50 the window opens as 09:50 to 10:05, within the 30-minute
        // limit.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.MINUTE, 15);

        // setHour and setMinute exist only from API 23; older devices use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            endTimePicker.setHour(endCalendar.get(Calendar.HOUR_OF_DAY));
        } else {
            endTimePicker.setCurrentHour(endCalendar.get(Calendar.HOUR_OF_DAY));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            endTimePicker.setMinute(endCalendar.get(Calendar.MINUTE));
        } else {
            endTimePicker.setCurrentMinute(endCalendar.get(Calendar.MINUTE));
        }

        final WeekDayAdapter weekDayAdapter = new WeekDayAdapter(activity);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so the weekdays lay out in a row.
        linearLayoutManager.setOrientation(0);
        daysRecyclerView.setLayoutManager(linearLayoutManager);
        daysRecyclerView.setAdapter(weekDayAdapter);

        final CheckBox repeatCheckBox = dialogView.findViewById(R.id.chkRepeat);
        // The weekday list is only visible while repeat is checked.
        repeatCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleRepeatDays(daysRecyclerView, buttonView, isChecked));

        // Both pickers rerun the same check so the note tracks the pair whichever one changes.
        startTimePicker.setOnTimeChangedListener((tpView, hourOfDay, minute) -> onTimeChanged(startTimePicker, endTimePicker, noteText, tpView, hourOfDay, minute));
        endTimePicker.setOnTimeChangedListener((tpView, hourOfDay, minute) -> onTimeChanged(startTimePicker, endTimePicker, noteText, tpView, hourOfDay, minute));

        builder.setView(dialogView);
        // A no-op listener makes the builder create the positive button; the real handler is set
        // after show so a validation failure does not close the dialog.
        builder.setPositiveButton(R.string.ok, (di, which) -> ignoreClick(di, which));
        builder.setNegativeButton(R.string.cancel, (di, which) -> onNegativeClick(di, which));

        final AlertDialog dialog = builder.show();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the button's own click listener bypasses AlertDialog's automatic dismiss;
        // closing then depends on the handler calling dismiss.
        positiveButton.setOnClickListener(new TimePickerClickListener(this, startTimePicker, endTimePicker, repeatCheckBox,
                weekDayAdapter, dialog, eventId, eventName, locationInfo, regNumber, vcsEnabled,
                vehicleAlertShown, vvsEnabled, vtuvEnabled));
    }

    /**
     * Static, so it reaches the adapter's activity and reminderStore through the passed instance;
     * it validates the window, then stores and schedules it.
     */
    public static void saveSchedule(EventListAdapter eventListAdapter, TimePicker startTimePicker, TimePicker endTimePicker,
                                    CheckBox repeatCheckBox, WeekDayAdapter weekDayAdapter, AlertDialog dialog,
                                    String eventId, String eventName, LocationInfo locationInfo, String regNumber,
                                    boolean vcsEnabled, boolean vehicleAlertShown, boolean vvsEnabled, boolean vtuvEnabled, View v) {
        // Sent before any validation, so even a rejected attempt ends a running tracking session.
        eventListAdapter.activity.sendBroadcast(new Intent(eventListAdapter.activity.getString(R.string.nt_brcst_exit)));

        // Combines today's date with the picked hour and minute, zeroing seconds so stored times
        // fall on whole minutes.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? startTimePicker.getCurrentHour().intValue() : startTimePicker.getHour());
        startCalendar.set(Calendar.MINUTE, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? startTimePicker.getCurrentMinute().intValue() : startTimePicker.getMinute());
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? endTimePicker.getCurrentHour().intValue() : endTimePicker.getHour());
        endCalendar.set(Calendar.MINUTE, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? endTimePicker.getCurrentMinute().intValue() : endTimePicker.getMinute());
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);

        // A window already over today is moved to the same times tomorrow
        if (!endCalendar.after(Calendar.getInstance())) {
            // Example: at 23:40 a 23:00–23:20 window becomes tomorrow 23:00–23:20; a 23:50–00:10
            // pick has its end today at 00:10, so both shift and the start still falls after the
            // end.
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Such a midnight-crossing window, or equal start and end times, is rejected here.
        if (!startCalendar.before(endCalendar)) {
            Toast.makeText(eventListAdapter.activity, "Error: Start Time must be earlier than End Time.", Toast.LENGTH_SHORT).show();
        } else if (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis() > TimeUnit.MINUTES.toMillis(30)) {
            Toast.makeText(eventListAdapter.activity, "You can set maximum 30 mins of window between start and end time.", Toast.LENGTH_SHORT).show();
        } else if (repeatCheckBox.isChecked() && !weekDayAdapter.hasSelectedDays()) {
            Toast.makeText(eventListAdapter.activity, "Please select at least one weekday.", Toast.LENGTH_SHORT).show();
        } else {
            dialog.dismiss();
            // The dialog closes only once all checks pass; the new row id is cast to int so it can
            // serve as the request code.
            int scheduleId = (int) eventListAdapter.reminderStore.insertScheduler(eventId, eventName, locationInfo.mLocation_name,
                    locationInfo.mLocation_id, locationInfo.mNapTanId, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(),
                    repeatCheckBox.isChecked(), weekDayAdapter.selectedDaysToJson());

            // A non-positive id means no row was stored, so no alarm is registered.
            if (scheduleId > 0) {
                Intent alarmIntent = AlarmReceiver.createIntent(eventListAdapter.activity, regNumber, locationInfo, eventId,
                        eventName, vcsEnabled, vehicleAlertShown, vvsEnabled, vtuvEnabled);
                // Different request codes keep each schedule's PendingIntent separate;
                // FLAG_UPDATE_CURRENT refreshes extras if the same id is reused.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(eventListAdapter.activity, scheduleId, alarmIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) eventListAdapter.activity.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // A repeating alarm recurs about once a day from the start time, with the
                    // inexact timing allowed to drift; the weekday choice goes only into the
                    // stored row.
                    if (repeatCheckBox.isChecked()) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY, pendingIntent);
                    } else {
                        // RTC_WAKEUP fires at the wall-clock start time even if the device is
                        // asleep.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, startCalendar.getTimeInMillis(), pendingIntent);
                    }
                }
            } else {
                Toast.makeText(eventListAdapter.activity, "Could not start scheduler.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs from the Snackbar's delayed callback, matching on route name plus both stop ids.
     */
    private void removeMyBus(EventInfo eventInfo) {
        myBusesStore.deleteByLocation(eventInfo.mEventname, location.mLocation_id, location.mNapTanId);
    }

    /**
     * Builds the live-tracking dialog; the picker chooses how many minutes before arrival to stop
     * notifying, and the checkboxes start from the saved preferences.
     */
    private void showReminderSettings(Context context, final String regNumber, final LocationInfo locationInfo,
                                      final String eventId, final String eventName, String dueText, final String destination) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_reminder_settings, null);
        builder.setView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.txtTitle);
        TextView towardsText = dialogView.findViewById(R.id.txtTowards);
        final TextView notifyText = dialogView.findViewById(R.id.txtNotify);
        TextView warningText = dialogView.findViewById(R.id.txtWarning);

        final CheckBox alarmCheckBox = dialogView.findViewById(R.id.chkAlarm);
        final CheckBox vcsCheckBox = dialogView.findViewById(R.id.chkVC);
        final CheckBox volumeCheckBox = dialogView.findViewById(R.id.chkVolume);
        final CheckBox vibrateCheckBox = dialogView.findViewById(R.id.chkVibrate);

        final NumberPicker numberPicker = dialogView.findViewById(R.id.np);
        numberPicker.setMinValue(0);
        // The picker maximum comes from the due text: the due label turns into 0, the minute label
        // is stripped, and the result is capped at 40, so 12 minutes gives 0–12 and 55 gives 0–40;
        // text that still is not a number makes parseInt throw.
        numberPicker.setMaxValue(Math.min(Integer.parseInt(dueText.replace(context.getString(R.string.due), "0").replace(context.getString(R.string.min), "").trim()), 40));
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> updateReminderText(notifyText, context, locationInfo, picker, oldVal, newVal));
        // Shows the due label instead of 0.
        numberPicker.setFormatter(value -> formatDueValue(context, value));
        numberPicker.setWrapSelectorWheel(false);

        // Calls NumberPicker's hidden changeValueByOne(true) through reflection
        try {
            // changeValueByOne moves the selection by one step; if the lookup fails the stack
            // trace is printed and the picker stays at 0.
            Method setIncrement = numberPicker.getClass().getDeclaredMethod("changeValueByOne", Boolean.TYPE);
            setIncrement.setAccessible(true);
            setIncrement.invoke(numberPicker, Boolean.TRUE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are attached before the saved flags are applied, so each setChecked that
        // actually changes a box runs its listener; a box left unchanged fires nothing.
        volumeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> toggleWarningVisibility(warningText, buttonView, isChecked));
        alarmCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateAlarmText(
                vcsCheckBox, notifyText, numberPicker, context, locationInfo, volumeCheckBox, buttonView, isChecked));
        vcsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateAlarmTextByFlag(
                notifyText, numberPicker, context, alarmCheckBox, locationInfo, volumeCheckBox, buttonView, isChecked));

        // Order matters: the alarm and VCS listeners each rewrite notifyText and the enabled
        // states, and the last listener that fires decides the result.
        alarmCheckBox.setChecked(AppSettings.isVehicleAlertShown(context));
        volumeCheckBox.setChecked(AppSettings.isVtuvEnabled(context));
        vcsCheckBox.setChecked(AppSettings.isVcsEnabled(context));
        vibrateCheckBox.setChecked(AppSettings.isVvsEnabled(context));

        titleText.setText(context.getString(R.string.track_bus_mins_away, dueText));
        towardsText.setText(context.getString(R.string.track_bus_towards, locationInfo.mLocation_name, destination));
        // Set after the checkbox restores, so this message overrides whatever text those listeners
        // wrote.
        notifyText.setText(context.getString(R.string.notify_reminder_settings_msg_4));

        // The positive button both saves the flags and starts tracking.
        builder.setPositiveButton(context.getString(R.string.track), (di, which) -> startTracking(
                context, alarmCheckBox, vcsCheckBox, vibrateCheckBox, volumeCheckBox, regNumber,
                locationInfo, eventId, eventName, numberPicker, di, which));
        builder.setNegativeButton(context.getString(R.string.cancel), (di, which) -> closeDialog(di, which));
        // The neutral button opens a feedback email without closing the dialog's inputs first.
        builder.setNeutralButton(context.getString(R.string.feedback), (di, which) -> sendFeedback(context, di, which));
        builder.show();
    }

    /**
     * 0 means the vehicle is due, so the due label is shown in its place.
     */
    private static String formatDueValue(Context context, int value) {
        return value == 0 ? context.getString(R.string.due) : String.valueOf(value);
    }

    /**
     * 0 gives the plain message; any other value names the minutes and the stop and adds the
     * stop-notifying suffix.
     */
    private static void updateReminderText(TextView notifyText, Context context, LocationInfo locationInfo,
                                           NumberPicker picker, int oldVal, int newVal) {
        notifyText.setText(newVal == 0 ? context.getString(R.string.notify_reminder_settings_msg_3) :
                context.getString(R.string.notify_reminder_settings_msg, String.valueOf(newVal), locationInfo.mLocation_name)
                        .concat(context.getString(R.string.then_stop_notifying)));
    }

    /**
     * With the alarm or VCS on, the message depends on the alarm flag and the picker value; with
     * both off it uses the stop-only message and disables the picker and volume box.
     */
    private static void updateAlarmText(CheckBox vcsCheckBox, TextView notifyText, NumberPicker numberPicker,
                                        Context context, LocationInfo locationInfo, CheckBox volumeCheckBox,
                                        CompoundButton buttonView, boolean isChecked) {
        // vcsCheckBox keeps the controls enabled even when the alarm is turned off.
        if (isChecked || vcsCheckBox.isChecked()) {
            notifyText.setText(numberPicker.getValue() == 0 ? context.getString(isChecked ? R.string.notify_reminder_settings_msg_3 : R.string.notify_reminder_settings_msg_4) :
                    context.getString(isChecked ? R.string.notify_reminder_settings_msg : R.string.notify_reminder_settings_msg_1,
                            String.valueOf(numberPicker.getValue()), locationInfo.mLocation_name)
                            .concat(numberPicker.getValue() != 0 ? context.getString(R.string.then_stop_notifying) : "."));
            numberPicker.setEnabled(true);
            volumeCheckBox.setEnabled(true);
        } else {
            notifyText.setText(context.getString(R.string.notify_reminder_settings_msg_2, locationInfo.mLocation_name)
                    .concat(numberPicker.getValue() != 0 ? context.getString(R.string.then_stop_notifying) : "."));
            numberPicker.setEnabled(false);
            volumeCheckBox.setEnabled(false);
        }
    }

    /**
     * Mirror of updateAlarmText with the roles swapped: VCS is the toggled box and the alarm state
     * only picks the wording.
     */
    private static void updateAlarmTextByFlag(TextView notifyText, NumberPicker numberPicker, Context context,
                                              CheckBox alarmCheckBox, LocationInfo locationInfo, CheckBox volumeCheckBox,
                                              CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            notifyText.setText(numberPicker.getValue() == 0 ? context.getString(alarmCheckBox.isChecked() ? R.string.notify_reminder_settings_msg_3 : R.string.notify_reminder_settings_msg_4) :
                    context.getString(alarmCheckBox.isChecked() ? R.string.notify_reminder_settings_msg : R.string.notify_reminder_settings_msg_1,
                            String.valueOf(numberPicker.getValue()), locationInfo.mLocation_name)
                            .concat(numberPicker.getValue() != 0 ? context.getString(R.string.then_stop_notifying) : "."));
            numberPicker.setEnabled(true);
            volumeCheckBox.setEnabled(true);
        } else {
            notifyText.setText(context.getString(R.string.notify_reminder_settings_msg_2, locationInfo.mLocation_name)
                    .concat(numberPicker.getValue() != 0 ? context.getString(R.string.then_stop_notifying) : "."));
            numberPicker.setEnabled(false);
            volumeCheckBox.setEnabled(false);
        }
    }

    /**
     * The warning follows the volume box directly.
     */
    private static void toggleWarningVisibility(TextView warningText, CompoundButton buttonView, boolean isChecked) {
        warningText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the four flags so the next dialog starts from them, then starts the voice-over service
     * with the chosen minute offset.
     */
    private static void startTracking(Context context, CheckBox alarmCheckBox, CheckBox vcsCheckBox,
                                      CheckBox vibrateCheckBox, CheckBox volumeCheckBox, String regNumber,
                                      LocationInfo locationInfo, String eventId, String eventName,
                                      NumberPicker numberPicker, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppSettings.saveFlags(context, alarmCheckBox.isChecked(), vcsCheckBox.isChecked(),
                vibrateCheckBox.isChecked(), volumeCheckBox.isChecked());
        VoiceOverService.start(context, regNumber, locationInfo, eventId, eventName,
                vcsCheckBox.isChecked(), alarmCheckBox.isChecked(), vibrateCheckBox.isChecked(),
                volumeCheckBox.isChecked(), false, numberPicker.getValue());
    }

    /**
     * Casts the context to Activity; here showReminderSettings is only called with the adapter's
     * activity.
     */
    private static void sendFeedback(Context context, DialogInterface dialog, int which) {
        String[] recipients = new String[]{"feedback@busapp.example"};
        SettingsFragment.sendFeedbackEmail((Activity) context, context.getString(R.string.feedback_on_track_vehicle), recipients);
    }

    /**
     * Removing the callback before it runs is the whole undo.
     */
    private static void cancelUndo(Handler handler, Runnable runnable, View view) {
        handler.removeCallbacks(runnable);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deliberately empty; it exists only so the builder creates the positive button.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows the weekday list only while repeat is on.
     */
    private static void toggleRepeatDays(RecyclerView recyclerView, CompoundButton buttonView, boolean isChecked) {
        recyclerView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Ignores the changed values and lets CombinedEventAdapter reread both pickers.
     */
    private static void onTimeChanged(TimePicker startTimePicker, TimePicker endTimePicker, TextView noteText,
                                      TimePicker view, int hourOfDay, int minute) {
        CombinedEventAdapter.updateWarningVisibility(startTimePicker, endTimePicker, noteText);
    }

    /**
     * No bounds check; callers check the range first.
     */
    private EventInfo getEvent(int id) {
        return events.get(id);
    }

    public void setClickListener(ItemClickListener2 itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Ids equal positions, so they shift when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Lets the owner close an open menu; nulling the field makes repeated calls harmless.
     */
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Looks up its child views once; which set it holds depends on the view type it was created
     * with.
     */
    class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView optionsButton;
        public ImageView liveTimeIcon;
        public ImageView wheelchairIcon;
        public View divider;
        public NativeAdView adView;
        LinearLayout reliabilityLayout;
        TextView reliabilityText;
        TextView locationView;
        TextView subtitleView;
        TextView timeView;
        TextView disruptionText;
        public ImageView arrowIcon;

        /**
         * List-item rows look up every row view; any other type looks up only adView, leaving the
         * row fields null.
         */
        EventViewHolder(View itemView, int viewType) {
            super(itemView);
            // The whole row is clickable, in addition to the menu triggers wired in
            // onBindViewHolder.
            itemView.setOnClickListener(this);
            if (viewType == ItemViewType.LIST_ITEM.getValue()) {
                reliabilityLayout = itemView.findViewById(R.id.llReliability);
                locationView = itemView.findViewById(R.id._location);
                subtitleView = itemView.findViewById(R.id.subtitle);
                timeView = itemView.findViewById(R.id.text);
                optionsButton = itemView.findViewById(R.id.imgOptions);
                liveTimeIcon = itemView.findViewById(R.id.imgLiveTime);
                wheelchairIcon = itemView.findViewById(R.id.imgWheelChairAccess);
                divider = itemView.findViewById(R.id.divider);
                arrowIcon = itemView.findViewById(R.id.spArrow);
                reliabilityText = itemView.findViewById(R.id.txtReliability);
                disruptionText = itemView.findViewById(R.id.txtServiceDisruption);
            } else {
                adView = itemView.findViewById(R.id.adView);
            }
        }

        /**
         * Ignores taps until setClickListener has been called.
         */
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        }
    }
}
