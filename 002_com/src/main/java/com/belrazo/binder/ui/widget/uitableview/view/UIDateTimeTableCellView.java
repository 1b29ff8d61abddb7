/*
 * Table row that shows a date and a time as two tappable labels and changes them through material
 * date and time picker dialogs. setTimeInMillis must run first. It stores the Date that both
 * pickers start from and that onDateSet and onTimeSet modify, and it fills both labels. Tapping a
 * label opens its dialog through the host Activity's fragment manager; the dialog calls back here,
 * the stored Date and label are updated, and the optional listener is told. onResume attaches this
 * cell again to dialogs found under the same tags.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import static android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
import static android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.apache.commons.lang3.time.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Overrides the base onClick without calling it, so only taps on btn_date and btn_time do
 * anything, and the cell's OnCellClickListener is not called from here.
 */
public class UIDateTimeTableCellView extends AbsUITableCellView implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private TextView titleView;
    private TextView dateView;
    private TextView timeView;
    /**
     * Cast from the constructor's context, which must be an Activity or the cast throws.
     */
    private Activity activity;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Null until setTimeInMillis. The pickers and callbacks pass it to Calendar.setTime, so it
     * must be set before either label is tapped.
     */
    private Date date;
    private OnDateSetListener dateSetListener;
    private OnTimeSetListener timeSetListener;

    public UIDateTimeTableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
        this.activity = (Activity) context;
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.date);
        this.datePickerDialog.initialize(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        this.datePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        this.datePickerDialog.show(this.activity.getFragmentManager(), "Datepickerdialog");
    }

    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.date);
        this.timePickerDialog.initialize(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0, true);
        this.timePickerDialog.enableSeconds(false);
        // Hour step 1 and minute step 5, so the picker offers the same 5-minute steps that
        // onTimeSet rounds to.
        this.timePickerDialog.setTimeInterval(1, 5);
        this.timePickerDialog.setAccentColor(OrgBranding.getInstance().getBrandingColor());
        this.timePickerDialog.show(this.activity.getFragmentManager(), "Timepickerdialog");
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.dateSetListener = listener;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.timeSetListener = listener;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
        this.dateView.setEnabled(enabled);
        this.timeView.setEnabled(enabled);
    }

    protected void initChildViews() {
        super.initChildViews();
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.dateView = (TextView) this.findViewById(R.id.btn_date);
        this.dateView.setOnClickListener(this);
        this.timeView = (TextView) this.findViewById(R.id.btn_time);
        this.timeView.setOnClickListener(this);
        this.datePickerDialog = new DatePickerDialog();
        this.timePickerDialog = new TimePickerDialog();
    }

    protected int getLayoutId() {
        return R.layout.table_cell_date_time;
    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setTitle(String text) {
        this.titleView.setText(text);
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * A null minimum is ignored. The date picker gets minDate as its earliest day. The time picker
     * gets minDate's time of day only if the stored date is on that same day, and midnight
     * otherwise. Example: a minimum of 14:30 with the stored date on that day gives a minimum time
     * of 14:30:00; a stored date one day later gives 0:00:00. The check uses the date stored now,
     * so call this after setTimeInMillis.
     */
    public void setMinDateTime(Date minDate) {
        if (minDate == null) return;
        Calendar minSelectableDate = Calendar.getInstance();
        minSelectableDate.setTime(minDate);
        Calendar minTime = Calendar.getInstance();
        minTime.setTime(minDate);
        if (this.datePickerDialog != null)
            this.datePickerDialog.setMinDate(minSelectableDate);
        boolean isSameDay = true;
        if(this.date != null) {
            isSameDay = DateUtils.isSameDay(this.date, minDate);
        }
        if (this.timePickerDialog != null) {
            if (isSameDay) {
                this.timePickerDialog.setMinTime(minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE),
                        minTime.get(Calendar.SECOND));
            } else {
                this.timePickerDialog.setMinTime(0, 0, 0);
            }
        }
    }

    public void setTimeInMillis(long timeInMillis) {
        setTimeInMillis(timeInMillis, false);
    }

    /**
     * Stores the instant and formats the date label with year and abbreviated month, adding the
     * abbreviated weekday when useLongDate is true. The time label adds the hour-format flag from
     * AndroidUtils.getSystemHourFormat. The stored hour, minute and second also become the time
     * picker's start time.
     */
    public void setTimeInMillis(long timeInMillis, boolean useLongDate) {
        this.date = new Date(timeInMillis);
        int dateFlags = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_ABBREV_MONTH;
        if (useLongDate) {
            dateFlags |= FORMAT_SHOW_WEEKDAY | FORMAT_ABBREV_WEEKDAY;
        }
        this.dateView.setText(android.text.format.DateUtils.formatDateTime(this.getContext(), timeInMillis, dateFlags));
        int timeFlags = FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(this.getContext());
        this.timeView.setText(android.text.format.DateUtils.formatDateTime(this.getContext(), timeInMillis, timeFlags));
        if (this.timePickerDialog != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(this.date);
            this.timePickerDialog.setStartTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
    }

    /**
     * Only rewrites the date label and leaves the stored date unchanged; onDateSet updates the
     * stored date itself before calling this.
     */
    public void setDateInMillis(long timeInMillis, boolean useLongDate) {
        int dateFlags = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_ABBREV_MONTH;
        if (useLongDate) {
            dateFlags |= FORMAT_SHOW_WEEKDAY | FORMAT_ABBREV_WEEKDAY;
        }
        this.dateView.setText(android.text.format.DateUtils.formatDateTime(this.getContext(), timeInMillis, dateFlags));
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_date) {
            this.showDatePicker();
        } else if (id == R.id.btn_time) {
            this.showTimePicker();
        }
    }

    /**
     * Replaces the year, month and day of the stored date and keeps its time of day. The label
     * then always uses the long form with weekday, whatever setTimeInMillis used.
     */
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTime(this.date);
        c.set(year, monthOfYear, dayOfMonth);
        this.date = c.getTime();
        if (this.dateView != null) {
            this.setDateInMillis(c.getTimeInMillis(), true);
        }
        if (this.dateSetListener != null) {
            this.dateSetListener.onDateSet(year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Puts the picked hour and the rounded minute into the stored date and keeps its day and
     * seconds; the picker's second is ignored. The listener gets the rounded values.
     */
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(this.date);
        if (minute > 0) {
            // round the minute up to the next 5-minute step
            int duration = 5;
            // Example: 52 gives 10, plus 1 for the remainder, so 11, and times 5 that is 55. 57
            // gives 12 times 5, which is 60 and wraps to minute 0 of the next hour. Minute 0 skips
            // rounding.
            minute = minute / duration + (minute % duration > 0 ? 1 : 0);
            minute = minute * duration;
            if (minute >= 60) {
                minute = 0;
                hourOfDay += 1;
            }
        }
        // Calendar is lenient by default, so the hourOfDay of 24 that a wrap at 23:57 produces
        // rolls to 00 of the next day; the listener still receives 24.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        this.date = c.getTime();
        if (this.timeView != null) {
            this.timeView.setText(android.text.format.DateUtils.formatDateTime(this.getContext(), c.getTimeInMillis(),
                    FORMAT_SHOW_TIME | AndroidUtils.getSystemHourFormat(this.getContext())));
        }
        if (this.timeSetListener != null) {
            this.timeSetListener.onTimeSet(hourOfDay, minute);
        }
    }

    /**
     * The host must call this itself. It looks up the dialogs by the tags the show methods used
     * and sets this cell as their callback again, for dialogs the fragment manager restored.
     */
    public void onResume() {
        DatePickerDialog dpd = (DatePickerDialog) this.activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        TimePickerDialog tpd = (TimePickerDialog) this.activity.getFragmentManager().findFragmentByTag("Timepickerdialog");
        if (tpd != null) {
            tpd.setOnTimeSetListener(this);
        }
        if (dpd != null) {
            dpd.setOnDateSetListener(this);
        }
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }
}
