/*
 * A table cell with a title and separate date and time buttons, all backed by one Date field.
 * setTimeInMillis fills the field and both labels. Tapping a button opens a date or time picker
 * dialog through the Activity's FragmentManager, initialised from that Date. When the user picks,
 * onDateSet or onTimeSet changes only their part of the Date, updates the matching label and calls
 * the listener, if one is set. setMinDateTime limits both pickers. onResume reattaches this view
 * to dialogs found by tag in the FragmentManager.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class UIDateTimeTableCellView extends AbsUITableCellView implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private TextView titleView;
    private TextView dateButton;
    private TextView timeButton;
    /**
     * Null until setTimeInMillis runs. The pickers and both callbacks pass it to Calendar.setTime,
     * so it must be set before a button is tapped.
     */
    private Date date;
    /**
     * These tags are used when showing the dialogs and again in onResume to find them in the
     * FragmentManager.
     */
    private final String datePickerTag = "Datepickerdialog";
    private final String timePickerTag = "Timepickerdialog";
    private Activity activity;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private OnDateSetListener dateSetListener;

    public void setOnDateSetListener(OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private OnTimeSetListener timeSetListener;

    public void setOnTimeSetListener(OnTimeSetListener timeSetListener) {
        this.timeSetListener = timeSetListener;
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }


    public UIDateTimeTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
        // The context must be an Activity, because its FragmentManager shows the dialogs; any
        // other context throws ClassCastException here.
        activity = (Activity) context;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        dateButton.setEnabled(enabled);
        timeButton.setEnabled(enabled);
    }

    @Override
    protected void initChildViews() {
        super.initChildViews();

        titleView = (TextView) findViewById(R.id.title);

        dateButton = (TextView) findViewById(R.id.btn_date);
        dateButton.setOnClickListener(this);

        timeButton = (TextView) findViewById(R.id.btn_time);
        timeButton.setOnClickListener(this);

        // One dialog of each kind is created per cell and reused, so limits set by setMinDateTime
        // stay in force for later shows.
        datePickerDialog = new DatePickerDialog();
        timePickerDialog = new TimePickerDialog();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.table_cell_date_time;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public Date getDate() {
        return date;
    }

    public void setMinDateTime(Date minDate) {
        // A null minimum leaves any earlier limits on both dialogs unchanged.
        if (minDate == null) {
            return;
        }

        Calendar calMin = Calendar.getInstance();
        calMin.setTime(minDate);

        Calendar calTimeMin = Calendar.getInstance();
        calTimeMin.setTime(minDate);

        if (datePickerDialog != null) {
            datePickerDialog.setMinDate(calMin);
        }

        // on the min date's day limit the time to the min time, otherwise allow from 00:00
        boolean isSameDay = true;
        // With no current date, isSameDay stays true, so the minimum's own time of day becomes the
        // earliest time.
        if (date != null) {
            // Fully qualified because the imported DateUtils is Android's formatting class, not
            // commons-lang.
            isSameDay = org.apache.commons.lang3.time.DateUtils.isSameDay(date, minDate);
        }

        if (timePickerDialog != null) {
            if (isSameDay) {
                timePickerDialog.setMinTime(calTimeMin.get(Calendar.HOUR_OF_DAY),
                        calTimeMin.get(Calendar.MINUTE),
                        calTimeMin.get(Calendar.SECOND));
            } else {
                timePickerDialog.setMinTime(0, 0, 0);
            }
        }
    }

    public void setTimeInMillis(long timeInMillis) {
        setTimeInMillis(timeInMillis, false);
    }

    public void setTimeInMillis(long timeInMillis, boolean showWeekDay) {
        // The whole Date is replaced, date and time together. The callbacks later change only
        // parts of it.
        date = new Date(timeInMillis);

        // display date
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        // Adds the short weekday name to the date label.
        if (showWeekDay) {
            flags = flags | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        dateButton.setText(DateUtils.formatDateTime(getContext(), timeInMillis, flags));

        // display time
        flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(getContext());
        // AndroidUtils.getSystemHourFormat supplies extra format flags for the time label.
        timeButton.setText(DateUtils.formatDateTime(getContext(), timeInMillis, flags));
        // Makes the time picker start at the new time, down to the second.
        if (timePickerDialog != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timePickerDialog.setStartTime(cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
        }

    }

    /**
     * Only the date label changes. The date field and the picker limits stay as they are.
     */
    public void setDateInMillis(long timeInMillis, boolean showWeekDay) {

        // display date
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (showWeekDay) {
            flags = flags | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        dateButton.setText(DateUtils.formatDateTime(getContext(), timeInMillis, flags));
        if (datePickerDialog != null) {
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_date) {
            showDatePicker();
        } else if (id == R.id.btn_time) {
            showTimePicker();
        }
    }

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH is zero-based, and the picker gets it and returns it unchanged in
        // onDateSet.
        datePickerDialog.initialize(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        datePickerDialog.show(activity.getFragmentManager(), datePickerTag);
    }

    private void showTimePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        timePickerDialog.initialize(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                0, true);
        timePickerDialog.enableSeconds(false);
        // The 5 here matches the interval used for rounding in onTimeSet.
        timePickerDialog.setTimeInterval(1, 5);
        timePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        timePickerDialog.show(activity.getFragmentManager(), timePickerTag);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only year, month and day change, so the time of day in date is kept.
        cal.set(year, month, day);
        date = cal.getTime();
        if (dateButton != null) {
            // After a pick, the label always shows the weekday, even if setTimeInMillis was called
            // without it.
            setDateInMillis(cal.getTimeInMillis(), true);
        }
        if (dateSetListener != null) {
            dateSetListener.onDateSet(year, month, day);
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // round the minute up to the next multiple of the interval
        if (minute > 0) {
            // For example, minute 7 gives count 1 and remainder 2, so it rounds up to 10, while 15
            // stays 15. Minute 58 rounds to 60, which becomes minute 0 of the next hour. At 23:58
            // the hour becomes 24, and a lenient Calendar rolls that into 00:00 of the next day.
            int interval = 5;
            int count = minute / interval;
            int size = minute % interval;
            if (size > 0) count++;
            minute = count * interval;
            if (minute >= 60) {
                minute = 0;
                hourOfDay++;
            }
        }
        // Only hour and minute are set, so the seconds of the earlier date carry over.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        date = cal.getTime();
        if (timeButton != null) {
            // display time
            int flags = DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(getContext());
            timeButton.setText(DateUtils.formatDateTime(getContext(), cal.getTimeInMillis(), flags));
        }

        if (timeSetListener != null) {
            // The listener gets the rounded values, which means an hour of 24 when 23:58 rounds
            // up.
            timeSetListener.onTimeSet(hourOfDay, minute);
        }
    }

    /**
     * Reattaches this view as listener to picker dialogs that are already shown.
     */
    public void onResume() {
        // The dialogs found here may differ from the fields created in initChildViews, so only
        // their listeners are reset.
        DatePickerDialog datePickerDialog = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(datePickerTag);
        TimePickerDialog timePickerDialog = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag(timePickerTag);
        if (timePickerDialog != null) {
            timePickerDialog.setOnTimeSetListener(this);
        }
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }
    }
}
