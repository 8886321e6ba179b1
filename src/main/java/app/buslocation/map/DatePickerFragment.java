/*
 * Shows a dark-themed date picker that opens on the current date and blocks earlier days, passing
 * the chosen date to a listener that the caller sets before the dialog is created.
 */
package app.buslocation.map;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener dateSetListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, dateSetListener, year, month, day);
        // The minimum is the current instant taken from the same Calendar, so every day before
        // today is disabled while today stays selectable.
        datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        return datePickerDialog;
    }

    /**
     * Call this before the dialog is shown, because onCreateDialog reads the field at creation
     * time. It returns this so the setter can be chained after construction.
     */
    DatePickerFragment setOnDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
        return this;
    }


}
