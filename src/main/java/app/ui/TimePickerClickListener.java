/*
 * Holds every value needed to save a schedule, fixed when the listener is built. Each click passes
 * them, in the same order and followed by the clicked view, to the static
 * EventListAdapter.saveSchedule. The pickers and the checkbox are kept as views rather than
 * values, so saveSchedule can read their state at the moment of the click.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.pelrera.dortenex.models.LocationInfo;

/**
 * Click listener that passes the captured dialog values on to {@link EventListAdapter#saveSchedule}.
 */
public final class TimePickerClickListener implements View.OnClickListener {
    public final EventListAdapter helper;
    public final TimePicker fromTimePicker;
    public final TimePicker toTimePicker;
    public final CheckBox checkBox;
    public final WeekDayAdapter callback;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final String firstText;
    public final String secondText;
    public final LocationInfo locationInfo;
    public final String thirdText;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final boolean thirdFlag;
    public final boolean fourthFlag;

    /**
     * Arguments must follow saveSchedule's parameter order. The three strings and four booleans
     * share types, so swapping two of them still compiles.
     */
    public TimePickerClickListener(EventListAdapter helper, TimePicker fromTimePicker, TimePicker toTimePicker, CheckBox checkBox, WeekDayAdapter callback, androidx.appcompat.app.AlertDialog dialog, String firstText,
            String secondText, LocationInfo locationInfo, String thirdText, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag) {
        this.helper = helper;
        this.fromTimePicker = fromTimePicker;
        this.toTimePicker = toTimePicker;
        this.checkBox = checkBox;
        this.callback = callback;
        this.dialog = dialog;
        this.firstText = firstText;
        this.secondText = secondText;
        this.locationInfo = locationInfo;
        this.thirdText = thirdText;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.fourthFlag = fourthFlag;
    }

    @Override
    public final void onClick(View view) {
        // helper is passed as the first argument because saveSchedule is static and takes the
        // adapter instance explicitly.
        EventListAdapter.saveSchedule(helper, fromTimePicker, toTimePicker, checkBox, callback, dialog, firstText, secondText, locationInfo, thirdText, firstFlag, secondFlag, thirdFlag, fourthFlag, view);
    }
}
