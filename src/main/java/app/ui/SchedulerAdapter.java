/*
 * Lists saved alert schedules in a RecyclerView, showing each one's route, stop and HH:mm time
 * window, and flags any window that overlaps another row. Deleting a row removes it from the
 * SchedulerTable store and from the shared list. Editing opens a dialog with start and end time
 * pickers, a repeat checkbox and a weekday picker. Saving checks the window, writes it to the
 * store, schedules an AlarmManager broadcast built by AlarmReceiver.createIntent and keyed by the
 * scheduler id, and copies the new times into the list entry. Delete and save both first send the
 * broadcast whose action is the nt_brcst_exit string.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.SchedulerData;
import com.pelrera.dortenex.receivers.AlarmReceiver;

import app.db.SchedulerTable;
import app.dortenex.AppSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SchedulerAdapter extends RecyclerView.Adapter<SchedulerAdapter.SchedulerViewHolder> {
    private final LayoutInflater inflater;
    /**
     * The caller's list, changed in place by delete and save, so the caller sees those changes
     * too.
     */
    private ArrayList<SchedulerData> schedules;
    private Context context;
    private SchedulerTable scheduleStore;

    public SchedulerAdapter(Context context, ArrayList<SchedulerData> schedules, SchedulerTable scheduleStore) {
        this.context = context;
        this.schedules = schedules;
        this.scheduleStore = scheduleStore;
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull SchedulerViewHolder holder, int position) {
        SchedulerData scheduler = getSchedule(position);
        holder.routeText.setText(scheduler.routeName);
        holder.stopText.setText(scheduler.locationName);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(scheduler.startTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(scheduler.endTime);
        // DecimalFormat("00") pads each field to two digits, so a window from 7:05 to 8:30 prints
        // as "07:05 - 08:30"; Locale.UK fixes the locale of the format call.
        holder.timeText.setText(String.format(Locale.UK, "%s:%s - %s:%s", new DecimalFormat("00").format(start.get(Calendar.HOUR_OF_DAY)),
                new DecimalFormat("00").format(start.get(Calendar.MINUTE)),
                new DecimalFormat("00").format(end.get(Calendar.HOUR_OF_DAY)),
                new DecimalFormat("00").format(end.get(Calendar.MINUTE))));
        // The edit lambda captures the position at bind time; delete and save end with
        // notifyDataSetChanged, which rebinds the rows, so captured positions follow the current
        // list. Delete instead asks the holder for its live position.
        holder.editButton.setOnClickListener(view -> onEditClicked(position, view));
        holder.deleteButton.setOnClickListener(view -> onDeleteClicked(scheduler, holder, view));
        // Recomputed on each bind, so a warning only changes when the row is rebound.
        holder.overlapWarning.setVisibility(overlapsOther(position, scheduler) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when this window's start or end falls inside another row's window, with both
     * ends inclusive. Example: 08:00-08:20 against 08:10-08:30 puts the end 08:20 inside [08:10,
     * 08:30], so the result is true; 08:00-08:10 against 08:10-08:30 is also true, because
     * touching ends count. Only this window's own two endpoints are tested, and the row at
     * position is skipped.
     */
    private boolean overlapsOther(int position, SchedulerData scheduler) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(scheduler.startTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(scheduler.endTime);
        // When start and end share a day of month, the date is moved to today's date, so
        // times of day can be compared. Windows that cross midnight keep their stored dates.
        Calendar today = Calendar.getInstance();
        if(start.get(Calendar.DAY_OF_MONTH) == end.get(Calendar.DAY_OF_MONTH)) {
            start.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            end.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }

        for (int i = 0; i < schedules.size(); i++) {
            if (i != position) {
                Calendar startOther = Calendar.getInstance();
                startOther.setTimeInMillis(schedules.get(i).startTime);
                Calendar endOther = Calendar.getInstance();
                endOther.setTimeInMillis(schedules.get(i).endTime);
                // The other window gets the same date handling, so both sides are compared on one
                // date when neither crosses midnight.
                if(startOther.get(Calendar.DAY_OF_MONTH) == endOther.get(Calendar.DAY_OF_MONTH)) {
                    startOther.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                    endOther.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                }
                if ((start.getTimeInMillis() >= startOther.getTimeInMillis() && start.getTimeInMillis() <= endOther.getTimeInMillis()) ||
                        (end.getTimeInMillis() >= startOther.getTimeInMillis() && end.getTimeInMillis() <= endOther.getTimeInMillis())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a LocationInfo that carries only the schedule's location id and napTanID. Every other
     * string is set to empty, mText to an empty list and mLastAccessedAt to 0, and this object
     * later goes into the alarm intent. The four alert flags come from the current AppSettings,
     * not from the schedule.
     */
    private void onEditClicked(int position, View view) {
        LocationInfo bustime = new LocationInfo();
        bustime.mLatitude = "";
        bustime.mLongitude = "";
        bustime.mLocation_name = "";
        bustime.mSubtitle = "";
        bustime.mSPI = "";
        bustime.mHeading = "";
        bustime.src = "";
        bustime.a = "";
        bustime.m = "";
        bustime.mLastAccessedAt = 0;
        bustime.mText = new ArrayList<>();
        bustime.mNapTanId = getSchedule(position).napTanID;
        bustime.mLocation_id = getSchedule(position).locationID;

        int schedID = getSchedule(position).schedulerID;
        showEditDialog(position, schedID, bustime, getSchedule(position).routeID, getSchedule(position).routeName,
                AppSettings.isVcsEnabled(context),
                AppSettings.isVehicleAlertShown(context),
                AppSettings.isVvsEnabled(context),
                AppSettings.isVtuvEnabled(context));

    }

    private void onDeleteClicked(SchedulerData scheduler, SchedulerViewHolder holder, View view) {
        // Uses the holder's live position rather than a captured one; NO_POSITION, given while the
        // holder is not bound to an adapter position, ends the click with no effect.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        context.sendBroadcast(new Intent(context.getString(R.string.nt_brcst_exit)));
        // The store row is matched by location id, napTanID and route id, and the list entry is
        // then removed at the holder's position.
        scheduleStore.deleteScheduler(scheduler.locationID, scheduler.napTanID, scheduler.routeID);
        schedules.remove(pos);
        // A full refresh rather than notifyItemRemoved, so every row's overlap warning and
        // captured edit position are recomputed.
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public SchedulerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SchedulerViewHolder(inflater.inflate(R.layout.list_item_manage_scheduler, parent, false));
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    private void showEditDialog(final int position, final int schedulerID, final LocationInfo info, final String routeID, final String routeName,
                                final boolean speakBus, final boolean lastBus, final boolean speakVehicle, final boolean getBust) {
        AlertDialog.Builder srugbuilder = new AlertDialog.Builder(context);
        View updateView = LayoutInflater.from(context).inflate(R.layout.layout_repeat_alarm, null);
        RecyclerView rvDays = updateView.findViewById(R.id.rvDays);
        TextView txtRoute = updateView.findViewById(R.id.txtRoute);
        txtRoute.setText(String.format(Locale.UK, "Route - %s", routeName));
        TextView txtNote = updateView.findViewById(R.id.txtSchedulerNote);

        final TimePicker timePickerStart = updateView.findViewById(R.id.tpStartTime);
        // Both pickers follow the device's 12 or 24 hour setting and start at the stored hour and
        // minute.
        timePickerStart.setIs24HourView(DateFormat.is24HourFormat(context));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(getSchedule(position).startTime);
        // setHour and setMinute exist from API 23 (M); older releases use the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePickerStart.setHour(start.get(Calendar.HOUR_OF_DAY));
        } else {
            timePickerStart.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePickerStart.setMinute(start.get(Calendar.MINUTE));
        } else {
            timePickerStart.setCurrentMinute(start.get(Calendar.MINUTE));
        }

        final TimePicker timePickerEnd = updateView.findViewById(R.id.tpEndTime);
        timePickerEnd.setIs24HourView(DateFormat.is24HourFormat(context));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(getSchedule(position).endTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePickerEnd.setHour(end.get(Calendar.HOUR_OF_DAY));
        } else {
            timePickerEnd.setCurrentHour(end.get(Calendar.HOUR_OF_DAY));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePickerEnd.setMinute(end.get(Calendar.MINUTE));
        } else {
            timePickerEnd.setCurrentMinute(end.get(Calendar.MINUTE));
        }

        // The weekday picker starts with the stored days and is laid out horizontally;
        // saveSchedule reads its selection.
        WeekDayAdapter weekDays = new WeekDayAdapter(context);
        weekDays.setDays(getSchedule(position).days);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(RecyclerView.HORIZONTAL);
        rvDays.setLayoutManager(llm);
        rvDays.setAdapter(weekDays);

        final CheckBox chkRepeat = updateView.findViewById(R.id.chkRepeat);
        // The checkbox only shows or hides the weekday list; its checked state is read again at
        // save time.
        chkRepeat.setOnCheckedChangeListener((compoundButton, checked) -> onRepeatToggled(rvDays, compoundButton, checked));

        // One listener serves both pickers, so a change to either one passes both to
        // CombinedEventAdapter.updateWarningVisibility along with the note view.
        TimePicker.OnTimeChangedListener listener = (timePicker, i1, i2) -> onTimeChanged(timePickerStart, timePickerEnd, txtNote, timePicker, i1, i2);
        timePickerStart.setOnTimeChangedListener(listener);
        timePickerEnd.setOnTimeChangedListener(listener);

        srugbuilder.setView(updateView);
        // The positive button gets an empty handler here and a replacement listener after show().
        // Replacing the button's OnClickListener stops AlertDialog from dismissing on press, so a
        // failed check leaves the dialog open and saveSchedule dismisses it itself.
        srugbuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> onDialogOk(dialogInterface, i));
        srugbuilder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> onDialogCancel(dialogInterface, i));
        AlertDialog dialog = srugbuilder.show();
        // getButton only returns the button once the dialog has been shown, which is why this
        // follows show().
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new SaveClickListener(this, timePickerStart, timePickerEnd, chkRepeat, weekDays, dialog, routeID, info, routeName, speakBus, lastBus, speakVehicle, getBust, schedulerID, position));
    }

    private static void onRepeatToggled(RecyclerView rvDays, CompoundButton compoundButton, boolean checked) {
        rvDays.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    private static void onTimeChanged(TimePicker timePickerStart, TimePicker timePickerEnd, TextView txtNote, TimePicker timePicker, int i, int i2) {
        CombinedEventAdapter.updateWarningVisibility(timePickerStart, timePickerEnd, txtNote);
    }

    /**
     * Does nothing; the save runs through the listener set on the button after show().
     */
    private static void onDialogOk(DialogInterface dialogInterface, int i) {

    }

    private static void onDialogCancel(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    // Forwards the dialog's save click to the given adapter.
    public static void handleSaveClick(SchedulerAdapter adapter, TimePicker timePickerStart, TimePicker timePickerEnd, CheckBox chkRepeat, WeekDayAdapter weekDays, AlertDialog dialog, String routeID, LocationInfo info, String routeName, boolean speakBus, boolean lastBus, boolean speakVehicle, boolean getBust, int schedulerID, int position, View view) {
        adapter.saveSchedule(timePickerStart, timePickerEnd, chkRepeat, weekDays, dialog, routeID, info, routeName, speakBus, lastBus, speakVehicle, getBust, schedulerID, position, view);
    }

    /**
     * Validates the picked window, then stores and schedules it. Both calendars start from now, so
     * they carry today's date with the picked hour and minute and with seconds and milliseconds
     * set to zero.
     */
    private void saveSchedule(TimePicker timePickerStart, TimePicker timePickerEnd, CheckBox chkRepeat, WeekDayAdapter weekDays, AlertDialog dialog, String routeID, LocationInfo info, String routeName, boolean speakBus, boolean lastBus, boolean speakVehicle, boolean getBust, int schedulerID, int position, View view) {
        context.sendBroadcast(new Intent(context.getString(R.string.nt_brcst_exit)));

        int hourStart, minuteStart, hourEnd, minuteEnd;

        Calendar startCal = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourStart = timePickerStart.getHour();
            startCal.set(Calendar.HOUR_OF_DAY, hourStart);
        } else {
            hourStart = timePickerStart.getCurrentHour();
            startCal.set(Calendar.HOUR_OF_DAY, hourStart);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            minuteStart = timePickerStart.getMinute();
            startCal.set(Calendar.MINUTE, minuteStart);
        } else {
            minuteStart = timePickerStart.getCurrentMinute();
            startCal.set(Calendar.MINUTE, minuteStart);
        }
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        Calendar endCal = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourEnd = timePickerEnd.getHour();
            endCal.set(Calendar.HOUR_OF_DAY, hourEnd);
        } else {
            hourEnd = timePickerEnd.getCurrentHour();
            endCal.set(Calendar.HOUR_OF_DAY, hourEnd);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            minuteEnd = timePickerEnd.getMinute();
            endCal.set(Calendar.MINUTE, minuteEnd);
        } else {
            minuteEnd = timePickerEnd.getCurrentMinute();
            endCal.set(Calendar.MINUTE, minuteEnd);
        }
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);
        // before() is strict, so equal times are rejected. A window such as 23:50 to 00:10 is also
        // rejected, because both ends lie on today's date and the end comes first.
        if (!startCal.before(endCal)) {
            Toast.makeText(context, "Error: Start Time must be earlier than End Time.", Toast.LENGTH_SHORT).show();
            return;
        } else if (endCal.getTimeInMillis() - startCal.getTimeInMillis() > TimeUnit.MINUTES.toMillis(30)) {
            Toast.makeText(context, "You can set maximum 30 mins of window between start and end time.", Toast.LENGTH_SHORT).show();
            return;
        } else if (chkRepeat.isChecked() && !weekDays.hasSelectedDays()) {
            Toast.makeText(context, "Please select at least one weekday.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Dismissed only after every check has passed.
        dialog.dismiss();
        // Only a result above zero counts as success; otherwise a toast appears and no alarm is
        // set. The days are stored as the weekday picker's JSON.
        if (scheduleStore.updateScheduler(routeID, info.mLocation_id, info.mNapTanId, startCal.getTimeInMillis(), endCal.getTimeInMillis(), weekDays.selectedDaysToJson()) > 0) {
            Intent intent = AlarmReceiver.createIntent(context, "", info,
                    routeID, routeName, speakBus, lastBus, speakVehicle, getBust);
            // Request code schedulerID with FLAG_UPDATE_CURRENT ties the alarm to this schedule,
            // so saving again updates the extras of a matching PendingIntent, and AlarmManager
            // replaces an alarm already set with an equal one. FLAG_IMMUTABLE exists from API 23
            // and is added only there.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, schedulerID, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            // Example: saving at 09:00 a window of 08:00-08:20 moves both times to 08:00-08:20
            // tomorrow; the end shifts with the start, so the window length is kept.
            if(startCal.before(Calendar.getInstance())) {
                //move to next day
                startCal.add(Calendar.HOUR_OF_DAY, 24);
                endCal.add(Calendar.HOUR_OF_DAY, 24);
            }
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Repeat sets a daily inexact alarm whose delivery the system may shift; otherwise a
            // one-shot set() fires at the start time, which from API 19 may also be deferred.
            if (chkRepeat.isChecked()) {
                manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        startCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, startCal.getTimeInMillis(), pIntent);
            }
            // The list entry takes the possibly shifted times, which the row label and the overlap
            // check read on the refresh below.
            getSchedule(position).startTime = startCal.getTimeInMillis();
            getSchedule(position).endTime = endCal.getTimeInMillis();
            notifyDataSetChanged();
        } else {
            Toast.makeText(context, "Could not update scheduler.", Toast.LENGTH_SHORT).show();
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Indexes the shared list directly, so a position outside it throws IndexOutOfBoundsException.
     */
    public SchedulerData getSchedule(int position) {
        return schedules.get(position);
    }

    /**
     * Finds the row's views once, when it is created, so onBindViewHolder only fills them.
     */
    class SchedulerViewHolder extends RecyclerView.ViewHolder {
        TextView routeText, stopText, timeText, overlapWarning;
        ImageView deleteButton, editButton;

        SchedulerViewHolder(View itemView) {
            super(itemView);
            routeText = itemView.findViewById(R.id.txtRoute);
            stopText = itemView.findViewById(R.id.txtStopName);
            timeText = itemView.findViewById(R.id.txtTime);
            overlapWarning = itemView.findViewById(R.id.txtOverlapWarning);
            deleteButton = itemView.findViewById(R.id.imgDelete);
            editButton = itemView.findViewById(R.id.imgEdit);
        }
    }

}
