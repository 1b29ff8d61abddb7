/*
 * Completes a reminder by writing the picked hour and minute into the date listener's calendar. If
 * the fragment's remindText view exists, it then hands the resulting milliseconds to the fragment,
 * which shows the value and keeps it as the tag that saving reads.
 */
package com.belrazo.binder.ui.flow.todo;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ReminderTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final ReminderDateSetListener dateListener;

    ReminderTimeSetListener(ReminderDateSetListener listener) {
        this.dateListener = listener;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        dateListener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // Seconds and milliseconds are left as the calendar already held them.
        dateListener.calendar.set(Calendar.MINUTE, minute);
        if (dateListener.fragment.remindText != null) {
            long milis = dateListener.calendar.getTimeInMillis();
            dateListener.fragment.setRemindOn(milis);
            dateListener.fragment.remindText.setTag(milis);
        }
    }
}
