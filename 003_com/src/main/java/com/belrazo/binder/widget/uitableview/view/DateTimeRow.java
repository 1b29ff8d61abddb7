/*
 * Row that shows a title plus a date label and a time label; tapping either label opens a picker
 * dialog. setTimeInMillis seeds the stored Date and both labels. The pickers start from that Date,
 * and their callbacks merge the chosen fields back into it, refresh the matching label and notify
 * the optional listener. Picked times are rounded up to a five-minute step. The stored Date starts
 * null, so setTimeInMillis must run before either button is tapped.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.uitableview.c.CellItem;

import java.util.Calendar;
import java.util.Date;

public class DateTimeRow extends CellView implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    public interface DateSetListener {
        /**
         * The month uses Calendar's zero-based numbering, passed straight through from the date
         * picker.
         */
        void onDateChanged(int year, int month, int day);
    }

    public interface TimeSetListener {
        /**
         * The hour and minute are the values after five-minute rounding, as traced in onTimeSet.
         */
        void onTimeChanged(int hour, int minute);
    }

    private TextView titleView;
    private TextView dateButton;
    private TextView timeButton;
    private Date date;
    private DateSetListener dateSetListener;
    private TimeSetListener timeSetListener;

    /**
     * The table cell layout.
     *
     * @param context The context
     * @param ip A {@link CellItem} object.
     */
    public DateTimeRow(Context context, CellItem ip) {
        super(context, ip);
    }

    /**
     * Register a callback to be invoked when the date is changed.
     *
     * @param listener The callback that will run
     */
    public void setOnDateSetListener(DateSetListener listener) {
        this.dateSetListener = listener;
    }

    /**
     * Register a callback to be invoked when the time is changed.
     *
     * @param listener The callback that will run
     */
    public void setOnTimeSetListener(TimeSetListener listener) {
        this.timeSetListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.dateButton.setEnabled(enabled);
        this.timeButton.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.binder.widget.uitableview.view.CellView#initViews()
     */
    @Override
    protected void initViews() {
        super.initViews();

        titleView = (TextView) findViewById(R.id.title);
        dateButton = (TextView) findViewById(R.id.btn_date);
        // Both buttons report to this row's own onClick, which tells them apart by view id.
        dateButton.setOnClickListener(this);
        timeButton = (TextView) findViewById(R.id.btn_time);
        timeButton.setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belrazo.binder.widget.uitableview.view.CellView#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_date_time;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public Date getDate() {
        return this.date;
    }

    public void setTimeInMillis(long timeInMillis) {
        // Set current date/time to date and time buttons
        this.date = new Date(timeInMillis);
        // Both labels are formatted from the same millis. The date label shows the date with the
        // year; the time label adds the flag from AndroidUtils.getTimeFormatFlag.
        this.dateButton.setText(DateUtils.formatDateTime(getContext(), timeInMillis, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR));
        this.timeButton.setText(DateUtils.formatDateTime(getContext(), timeInMillis, DateUtils.FORMAT_SHOW_TIME
                | AndroidUtils.getTimeFormatFlag()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // CellView registered this object as the row's own click listener, so row taps also land
        // here instead of in CellView.onClick, and the cell select callback is not invoked for
        // them.
        int id = v.getId();
        if (id == R.id.btn_date) {
            this.showDatePicker();
        } else if (id == R.id.btn_time) {
            this.showTimePicker();
        }
    }

    /**
     * Show date picker dialog
     */
    private void showDatePicker() {

        // Calendar.getInstance uses the default time zone and locale, so the picker starts from
        // local date fields.
        Calendar c = Calendar.getInstance();
        c.setTime(this.date);

        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, which matches what DatePickerDialog takes, so March is
        // 2.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pickerDialog = new DatePickerDialog(getContext(), this, year, month, day);
        pickerDialog.show();
    }

    /**
     * Show time picker dialog
     */
    private void showTimePicker() {

        Calendar c = Calendar.getInstance();
        c.setTime(this.date);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create and show the time picker
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), this, hour, minute,
                DateFormat.is24HourFormat(getContext()));
        timePickerDialog.show();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {

        Calendar c = Calendar.getInstance();
        c.setTime(this.date);

        // This three-field set keeps the hour, minute and seconds from the stored Date, so picking
        // a date does not reset the time.
        c.set(year, month, day);

        this.date = c.getTime();
        if (this.dateButton != null) {
            this.dateButton.setText(DateUtils.formatDateTime(getContext(), c.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        }

        if (this.dateSetListener != null) {
            // The listener receives the raw picker values, with a zero-based month.
            this.dateSetListener.onDateChanged(year, month, day);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.TimePickerDialog.OnTimeSetListener#onTimeSet(android.widget.TimePicker,
     * int, int)
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTime(this.date);

        // Worked cases: minute 7 gives value 1 and mod 2, so it becomes 5 and then 10. Minute 10
        // stays 10, and minute 0 skips the block.
        final int TIME_PICKER_INTERVAL = 5; // minutes
        // Round up to the next multiple of TIME_PICKER_INTERVAL
        if (minute > 0) {
            int value = minute / TIME_PICKER_INTERVAL;
            int mod = minute % TIME_PICKER_INTERVAL;

            minute = value * TIME_PICKER_INTERVAL;
            if (mod > 0) {
                minute += TIME_PICKER_INTERVAL;
            }

            // Minute 57 rounds to 60, which becomes minute 0 of the next hour. At 23:57, hourOfDay
            // becomes 24, and the default lenient Calendar rolls the date into the next day.
            if (minute >= 60) {
                minute = 0;
                hourOfDay++;
            }
        }

        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        // Only the hour and minute change; the date fields, seconds and milliseconds of the stored
        // Date are kept.
        this.date = c.getTime();
        if (this.timeButton != null) {
            this.timeButton.setText(DateUtils.formatDateTime(getContext(), c.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag()));
        }

        if (this.timeSetListener != null) {
            // The listener gets the rounded minute and the possibly incremented hour, not the
            // picker's original values.
            this.timeSetListener.onTimeChanged(hourOfDay, minute);
        }
    }
}
