/*
 * Continues the reminder flow after a day is picked. It writes the day into the calendar it shares
 * with the fragment, then opens a time picker whose result ReminderTimeSetListener applies. Times
 * earlier than now are blocked only when the chosen day is today.
 */
package com.belrazo.binder.ui.todo.creation;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ReminderDateSetListener implements DatePickerDialog.OnDateSetListener {
    final Calendar calendar;
    final AddTodoFragment fragment;

    ReminderDateSetListener(AddTodoFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        final TimePickerDialog timeDialog = TimePickerDialog.newInstance(
                new ReminderTimeSetListener(this),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false);
        timeDialog.enableSeconds(false);
        // Hours step by 1 and minutes by 5.
        timeDialog.setTimeInterval(1, 5);
        Calendar now = Calendar.getInstance();
        if (DateUtils.isToday(calendar.getTimeInMillis())) {
            // For today the earliest selectable time is the current hour, minute and second. Any
            // other day allows the whole day from 00:00:00.
            timeDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        } else {
            timeDialog.setMinTime(0, 0, 0);
        }

        timeDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        timeDialog.show(fragment.getActivity().getFragmentManager(), "REMIND_TIME_PICKER_DLG");
    }
}
