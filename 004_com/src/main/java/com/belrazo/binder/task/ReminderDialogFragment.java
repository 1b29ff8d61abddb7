/*
 * Dialog for picking a reminder date and time, shown as two pages of a ViewPager with a tab
 * indicator inside a container view the caller supplies. The pickers write straight into the
 * dueDate Calendar through their change callbacks. Save passes that same Calendar to the listener
 * with its seconds cleared, while Remove only notifies the listener. setupViews must run before
 * the dialog is built, because it fills the pickers from dueDate and sets a default when no due
 * time was given.
 */
package com.belrazo.binder.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ReminderDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {
    private AlertDialog dialog;

    private final View container;
    /**
     * Changed in place by the picker callbacks and by Save, so a Calendar passed to the
     * constructor is the object that gets modified and handed back to the listener.
     */
    private Calendar dueDate;
    private final ReminderListener listener;

    private ViewPager pager;
    private TabPageIndicator tabIndicator;
    private View dateView;
    private DatePicker datePicker;

    private View timeView;
    private TimePicker timePicker;
    private DateTimePagerAdapter pagerAdapter;
    private SimpleDateFormat timeFormat;

    public interface ReminderListener {
        void onReminderSaved(Calendar dueTime);

        void onReminderRemoved();
    }

    public ReminderDialogFragment(View container, Calendar dueTime, ReminderListener listener) {
        this.container = container;
        this.dueDate = dueTime;
        this.listener = listener;
    }

    private void setupViews() {
        // Get objects
        pager = (ViewPager) container.findViewById(R.id.pager);
        tabIndicator = (TabPageIndicator) container.findViewById(R.id.indicator);

        // Create the views
        dateView = getActivity().getLayoutInflater().inflate(R.layout.task_reminder_date_view, null);
        datePicker = (DatePicker) dateView.findViewById(R.id.date_picker);

        timeView = getActivity().getLayoutInflater().inflate(R.layout.task_reminder_time_view, null);
        timePicker = (TimePicker) timeView.findViewById(R.id.time_picker);

        // create adapter
        pagerAdapter = new DateTimePagerAdapter(dateView, timeView);
        pager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(pager, 0);

        if (dueDate == null) {
            dueDate = new GregorianCalendar();
            // With no due time, the default is 30 minutes from now; the lenient Calendar rolls
            // minutes over, so 10:45 becomes 11:15.
            dueDate.set(Calendar.MINUTE, dueDate.get(Calendar.MINUTE) + 30);    // Add 30 minutes
        }

        // check 24 hour format
        if (DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
            // 24-hours
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timePicker.setIs24HourView(true);
        } else {
            // AM/PM
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            timePicker.setIs24HourView(false);
        }

        // set current date
        datePicker.init(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DAY_OF_MONTH),
                this);
        // keep focus off the picker's inner fields
        datePicker.setDescendantFocusability(datePicker.FOCUS_BLOCK_DESCENDANTS);

        // set time
        timePicker.setCurrentHour(dueDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(dueDate.get(Calendar.MINUTE));
        // keep focus off the picker's inner fields
        timePicker.setDescendantFocusability(timePicker.FOCUS_BLOCK_DESCENDANTS);
        // Attached after the initial hour and minute are set, so those setters don't call back
        // into dueDate.
        timePicker.setOnTimeChangedListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setupViews();

        dialog = new AlertDialog.Builder(getActivity(), R.style.MXThemeDialog)
                .setTitle("")
                .setView(container)
                .setPositiveButton(R.string.Save, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set seconds to 0.
                        dueDate.add(Calendar.SECOND, -dueDate.get(Calendar.SECOND));
                        listener.onReminderSaved(dueDate);
                    }
                })
                .setNegativeButton(R.string.Remove, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onReminderRemoved();
                    }
                })
                .create();

        return dialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        //update date to current due date
        dueDate.set(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog closes whenever the activity goes to the
        // background.
        dismiss();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        //try to update current time to current due date
        dueDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dueDate.set(Calendar.MINUTE, minute);
    }
}
