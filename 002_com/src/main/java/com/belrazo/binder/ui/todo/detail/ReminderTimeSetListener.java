/*
 * Last step of picking a reminder. It sets the hour and minute on the Calendar that
 * ReminderDateSetListener already filled with the date, then hands the Calendar's millisecond time
 * to the presenter's setRemindMe.
 */
package com.belrazo.binder.ui.todo.detail;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ReminderTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final ReminderDateSetListener listener;

    ReminderTimeSetListener(ReminderDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hour, int minute, int second) {
        listener.calendar.set(Calendar.HOUR_OF_DAY, hour);
        listener.calendar.set(Calendar.MINUTE, minute);
        this.listener.fragment.mPresenter.setRemindMe(this.listener.calendar.getTimeInMillis());
    }
}
