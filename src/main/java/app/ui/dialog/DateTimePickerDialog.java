/*
 * Dialog fragment that lets the user pick a day within the coming week and a time of day, starting
 * from a Calendar passed in its arguments. newInstance stores that Calendar in the arguments
 * bundle, and onCreateDialog reads it back, builds a seven-entry day wheel and a time picker, and
 * presets both from it. Every day-wheel change, time change and positive or negative button press
 * is forwarded to the listener given to setListener, if one is set. The dialog keeps no chosen
 * value itself, so the listener must combine the day index with dayCalendars and the reported time
 * to build the result.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelrera.dortenex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.dortenex.AppSettings;

public class DateTimePickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener,
    TimePicker.OnTimeChangedListener, DialogInterface.OnClickListener {

  /**
   * Optional receiver of the forwarded events; while it is null, each event is ignored.
   */
  private DateTimePickerListener listener;
  /**
   * Initial date and time read from the arguments; onCreateDialog reads its fields directly, so
   * the arguments must carry a non-null Calendar under the expected key.
   */
  private Calendar selectedDate;
  /**
   * Calendars for today plus 0 to 6 days, indexed like the day wheel and handed to onDayChanged;
   * each one keeps the current time of day rather than the picked time.
   */
  private ArrayList<Calendar> dayCalendars = new ArrayList<>();

  public static DateTimePickerDialog newInstance(Calendar time) {
    Bundle args = new Bundle();
    // This key must match the one readArguments reads back.
    args.putSerializable("s_d", time);
    DateTimePickerDialog dialog = new DateTimePickerDialog();
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (listener != null) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        listener.onPositiveClick(dialog, which);
      } else if (which == DialogInterface.BUTTON_NEGATIVE) {
        listener.onNegativeClick(dialog, which);
      }
    }

  }

  @NonNull @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Restores selectedDate first, because both pickers below are initialised from it.
    if (getArguments() != null) {
      readArguments(getArguments());
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    View root = LayoutInflater.from(getContext()).inflate(AppSettings.isNmEnabled(getContext())
            ? R.layout.dialog_date_time_picker_night_mode : R.layout.dialog_date_time_picker,
        null);
    builder.setView(root);
    NumberPicker numberPicker = root.findViewById(R.id.np);
    ArrayList<String> values = new ArrayList<>();

    values.add("Today");
    values.add("Tomorrow");

    // Builds seven calendars; the first two keep the fixed labels Today and Tomorrow and the rest
    // get a weekday, month and day label, so values and dayCalendars both end up with seven
    // entries at matching indexes.
    for (int day = 0; day < 7; day++) {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DATE, day);
      dayCalendars.add(calendar);
      if (day > 1) {
        SimpleDateFormat df = new SimpleDateFormat("E MMM, dd", Locale.getDefault());
        values.add(df.format(calendar.getTimeInMillis()));
      }
    }

    numberPicker.setMinValue(0);
    numberPicker.setMaxValue(values.size() - 1);
    // Without wrapping, the wheel stops at today on one end and the seventh day on the other.
    numberPicker.setWrapSelectorWheel(false);
    numberPicker.setDisplayedValues(values.toArray(new String[0]));
    // Blocks focus on the inner text field so values are chosen by scrolling rather than typed in.
    numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    numberPicker.setOnValueChangedListener(this);

    // cal1 is the selected date at midnight and cal2 is today at midnight, so their difference is
    // a whole number of days, give or take a daylight-saving hour.
    Calendar cal1 = Calendar.getInstance();
    cal1.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH));
    cal1.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
    cal1.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
    cal1.set(Calendar.HOUR_OF_DAY, 0);
    cal1.set(Calendar.MINUTE, 0);
    cal1.set(Calendar.SECOND, 0);
    cal1.set(Calendar.MILLISECOND, 0);

    Calendar cal2 = Calendar.getInstance();
    cal2.set(Calendar.HOUR_OF_DAY, 0);
    cal2.set(Calendar.MINUTE, 0);
    cal2.set(Calendar.SECOND, 0);
    cal2.set(Calendar.MILLISECOND, 0);

    long milliseconds1 = cal1.getTimeInMillis();
    long milliseconds2 = cal2.getTimeInMillis();
    long diff = milliseconds1 - milliseconds2;
    // Rounding absorbs a daylight-saving shift: a 47-hour gap gives 47/24, about 1.96, which
    // rounds to 2 and selects the third wheel entry.
    long diffDays = Math.round(diff / (double) (1000 * 60 * 60 * 24));

    // NumberPicker clamps a value outside its range, so a selected date in the past lands on today
    // and one beyond six days lands on the last entry.
    numberPicker.setValue((int) (diffDays));

    TimePicker timePicker = root.findViewById(R.id.tp);
    // Follows the device's 12- or 24-hour clock setting.
    timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
    timePicker.setOnTimeChangedListener(this);
    timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

    // setHour and setMinute exist only from API 23; older devices fall back to setCurrentHour and
    // setCurrentMinute.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      timePicker.setHour(selectedDate.get(Calendar.HOUR_OF_DAY));
    } else {
      timePicker.setCurrentHour(selectedDate.get(Calendar.HOUR_OF_DAY));
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      timePicker.setMinute(selectedDate.get(Calendar.MINUTE));
    } else {
      timePicker.setCurrentMinute(selectedDate.get(Calendar.MINUTE));
    }

    builder.setTitle(R.string.set_date_time);

    // Both buttons route to onClick, which tells them apart by the which argument.
    builder.setPositiveButton(R.string.done, this);

    builder.setNegativeButton(R.string.cancel, this);

    return builder.create();
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    if (listener != null) {
      listener.onTimeChanged(view, hourOfDay, minute);
    }
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    if (listener != null) {
      // Passes the whole dayCalendars list so the listener can map newVal to its Calendar.
      listener.onDayChanged(picker, oldVal, newVal, dayCalendars);
    }
  }

  private void readArguments(Bundle arguments) {
    selectedDate = (Calendar) arguments.getSerializable("s_d");
  }

  public void setListener(DateTimePickerListener listener) {
    this.listener = listener;
  }

  /**
   * Receives each day, time and button event that the dialog forwards.
   */
  public interface DateTimePickerListener {
    void onNegativeClick(DialogInterface dialog, int which);

    void onDayChanged(NumberPicker picker, int oldVal, int newVal,
        ArrayList<Calendar> dayCalendars);

    void onPositiveClick(DialogInterface dialog, int which);

    void onTimeChanged(TimePicker view, int hourOfDay, int minute);
  }
}
