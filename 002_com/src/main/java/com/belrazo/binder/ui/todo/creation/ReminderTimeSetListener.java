/*
 * Finishes the reminder flow by setting the hour and minute on the calendar the date listener
 * shares, storing the result on the fragment and refreshing the reminder row.
 */
package com.belrazo.binder.ui.todo.creation;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ReminderTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final ReminderDateSetListener dateListener;

    ReminderTimeSetListener(ReminderDateSetListener reminderDateSetListener) {
        this.dateListener = reminderDateSetListener;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dateListener.calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are kept from the calendar's earlier value, either the moment
        // the dialog opened or the previous reminder.
        dateListener.fragment.reminderDate = dateListener.calendar.getTimeInMillis();
        dateListener.fragment.setRemindMe();
    }
}
