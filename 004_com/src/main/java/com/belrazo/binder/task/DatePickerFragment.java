/*
 * Shows a date picker dialog that starts on a given Calendar, or on today when none is given, and
 * reports the result through OnDateChosenListener. The positive button passes on the picker's
 * current year, month and day, and the negative button asks for removal. onCreateDialog keeps the
 * dialog's DatePicker in a field so the button handler can read the chosen values when it is
 * clicked. The fragment retains its instance, so the date and listener held in fields survive when
 * the host activity is recreated.
 */
package com.belrazo.binder.task;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.belrazo.binder.R;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    /**
     * Starting date for the picker; onCreateDialog sets it to the current date if it is still
     * null, and onDateSet writes into it.
     */
    private Calendar date;

    /**
     * With this constructor the date and listener stay null, so the dialog opens on today and
     * button clicks report nothing.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(Calendar date,OnDateChosenListener listener) {
        this.date = date;
        this.listener = listener;
    }

    private DatePicker datePicker;
    private OnDateChosenListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Retaining the instance keeps the date and listener passed to the constructor alive
        // across configuration changes.
        super.setRetainInstance(true);

        // default date dialog to today
        if (date == null) {
            date = Calendar.getInstance(Locale.getDefault());
        }

        // create a new instance of DatePickerDialog and return it

        int year = date.get(Calendar.YEAR);
        // Calendar months are zero-based (January is 0), which is also what DatePickerDialog
        // expects, so no conversion is needed.
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        // The date-set callback is null here; results come from the custom buttons below, which
        // read datePicker directly.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),R.style.MXThemeDialog, null, year, month, day);
        datePicker = dialog.getDatePicker();
        // The picker starts its week on the same day as the date's calendar.
        datePicker.setFirstDayOfWeek(date.getFirstDayOfWeek());

        // set click listeners and localized text
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE,getString(R.string.Save),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The values are read from the picker at click time, and the month stays
                // zero-based: March 5 arrives as (year, 2, 5).
                if (listener != null && datePicker != null) {
                    listener.onDateSelected(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
            }
        });

        // The negative button is relabelled as a removal action and calls onRemove, so it does
        // more than cancel.
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE,getString(R.string.Remove),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null ) {
                    listener.onRemove();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only year, month and day change; the Calendar's time-of-day fields keep their values.
        date.set(year, month, day);
    }

    public interface OnDateChosenListener {
        void onDateSelected(int year, int month, int day);
        void onRemove();
    }

}
