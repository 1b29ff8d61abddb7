package com.belrazo.binder.ui.flow.todo;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class ReminderDateSetListener implements DatePickerDialog.OnDateSetListener {
    final TodoFlowEditorFragment fragment;
    final Calendar calendar;

    ReminderDateSetListener(TodoFlowEditorFragment fragment, Calendar calendar) {
        this.fragment = fragment;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        calendar.set(year, month, day);
        // The time picker starts at the calendar's hour and minute, which is the existing
        // reminder's time or the current time, in 12-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                new ReminderTimeSetListener(this),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false);
        tpd.enableSeconds(false);
        // Hours step by one and minutes by five.
        tpd.setTimeInterval(1, 5);
        tpd.show(fragment.getActivity().getFragmentManager(), TodoFlowEditorFragment.REMIND_TIME_PICKER_DLG);
    }
}
