/*
 * Second step of picking a reminder. It writes the chosen date into the Calendar shared with the
 * fragment's taskReminderClicked, then opens a time dialog. ReminderTimeSetListener reads and
 * finishes that same Calendar.
 */
package com.belrazo.binder.ui.todo.detail;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ReminderDateSetListener implements DatePickerDialog.OnDateSetListener {
    final TodoDetailFragment fragment;
    final Calendar calendar;

    ReminderDateSetListener(TodoDetailFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // This set call leaves hour and minute as they were, so the time dialog below starts at
        // the old reminder time or the current time.
        this.calendar.set(year, month, day);
        // The last argument false puts the time dialog in 12-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(new ReminderTimeSetListener(this), this.calendar.get(Calendar.HOUR_OF_DAY),
                this.calendar.get(Calendar.MINUTE), false);
        tpd.enableSeconds(false);
        tpd.setTimeInterval(1, 5);
        tpd.show(this.fragment.getActivity().getFragmentManager(), "Timepickerdialog");
    }
}
