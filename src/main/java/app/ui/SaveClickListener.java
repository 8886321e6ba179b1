/*
 * Forwards clicks of the edit-reminder dialog's OK button, with every value the save needs, to the
 * static SchedulerAdapter.handleSaveClick. The pickers, checkbox and week-day adapter are passed
 * as references, so the call gets them as they stand at click time. The route, flags, scheduler id
 * and position are fixed when the listener is built.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.pelrera.dortenex.models.LocationInfo;

/**
 * OK button of the edit-reminder dialog: hands the dialog's pickers and the reminder's values,
 * with the clicked view, to SchedulerAdapter.handleSaveClick.
 */
final class SaveClickListener implements View.OnClickListener {
    private final SchedulerAdapter adapter;
    private final TimePicker timePickerStart;
    private final TimePicker timePickerEnd;
    private final CheckBox chkRepeat;
    private final WeekDayAdapter weekDays;
    private final AlertDialog dialog;
    private final String routeID;
    private final LocationInfo info;
    private final String routeName;
    private final boolean speakBus;
    private final boolean lastBus;
    private final boolean speakVehicle;
    private final boolean getBust;
    private final int schedulerID;
    private final int position;

    SaveClickListener(SchedulerAdapter adapter, TimePicker timePickerStart, TimePicker timePickerEnd, CheckBox chkRepeat,
                      WeekDayAdapter weekDays, AlertDialog dialog, String routeID, LocationInfo info, String routeName,
                      boolean speakBus, boolean lastBus, boolean speakVehicle, boolean getBust, int schedulerID, int position) {
        this.adapter = adapter;
        this.timePickerStart = timePickerStart;
        this.timePickerEnd = timePickerEnd;
        this.chkRepeat = chkRepeat;
        this.weekDays = weekDays;
        this.dialog = dialog;
        this.routeID = routeID;
        this.info = info;
        this.routeName = routeName;
        this.speakBus = speakBus;
        this.lastBus = lastBus;
        this.speakVehicle = speakVehicle;
        this.getBust = getBust;
        this.schedulerID = schedulerID;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The adapter goes first and the clicked view last, because the static method has no
        // instance of its own. The argument order must match handleSaveClick's parameter list,
        // where several booleans sit side by side and a swap would still compile.
        SchedulerAdapter.handleSaveClick(adapter, timePickerStart, timePickerEnd, chkRepeat, weekDays, dialog, routeID, info,
                routeName, speakBus, lastBus, speakVehicle, getBust, schedulerID, position, view);
    }
}
