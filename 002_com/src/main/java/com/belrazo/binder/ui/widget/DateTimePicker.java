/*
 * Shows a dialog with a two-tab pager, a date page and a time page, and keeps one Calendar in step
 * as the user moves either picker. The constructor does all the view setup and seeds both pickers
 * from the calendar. The chained setters then add a title and buttons to the builder before show()
 * creates the dialog. The Calendar passed in is the same object that the picker callbacks change
 * and getTime returns, so the caller's own instance holds the edits. isShown and dismiss only act
 * once show has created a dialog.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belrazo.common.framework.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class DateTimePicker implements TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    private Calendar time;

    public DateTimePicker(Context context, Calendar time) {
        this.time = time;
        // Default to 30 minutes from now when no time is given
        if(this.time == null) {
            this.time = new GregorianCalendar();
            // GregorianCalendar is lenient by default, so an out-of-range minute rolls over. For
            // example, 10:45 becomes minute 75, which is read back as 11:15, and a time near
            // midnight moves to the next day.
            this.time.set(Calendar.MINUTE, this.time.get(Calendar.MINUTE) + 30);
        }

        builder = new AlertDialog.Builder(context, R.style.MXAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.MXTheme));
        View view = inflater.inflate(R.layout.mx_date_time_picker, null);
        builder.setView(view);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);

        View dateView = inflater.inflate(R.layout.mx_date_view, null);
        DatePicker datePicker = (DatePicker)dateView.findViewById(R.id.date_picker);
        // Calendar.MONTH is zero-based like DatePicker's month, so it passes through unchanged;
        // Calendar.DATE is the day of the month. Passing this also registers the date listener.
        datePicker.init(this.time.get(Calendar.YEAR), this.time.get(Calendar.MONTH),
                this.time.get(Calendar.DATE), this);
        // Blocking descendant focus stops the spinner's inner text fields from taking focus.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        datePicker.setSpinnersShown(true);

        View timeView = inflater.inflate(R.layout.mx_time_view, null);
        TimePicker timePicker = (TimePicker)timeView.findViewById(R.id.time_picker);

        DateTimePagerAdapter adapter = new DateTimePagerAdapter(context, dateView, timeView);
        pager.setAdapter(adapter);
        // The pager opens on page 0, which is the date page.
        indicator.setViewPager(pager, 0);

        if (DateFormat.is24HourFormat(context)) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }
        // setCurrentHour takes 0–23 whether the picker shows 12- or 24-hour format, so HOUR_OF_DAY
        // is used.
        timePicker.setCurrentHour(this.time.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(this.time.get(Calendar.MINUTE));
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // The listener is attached after the initial hour and minute are set, so seeding the
        // picker does not write back into time.
        timePicker.setOnTimeChangedListener(this);
    }


    public DateTimePicker setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    public DateTimePicker setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public DateTimePicker setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public void show() {
        // Each call builds a new dialog from the same builder; the field keeps only the latest one
        // for isShown and dismiss.
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // This form of set changes only year, month and day, so the hour and minute chosen on the
        // time page are kept.
        time.set(year, month, day);
    }

    public Calendar getTime() {
        return time;
    }

    /**
     * Returns whether this Dialog is currently showing.
     *
     * @return True if shown, false otherwise.
     */
    public boolean isShown() {
        return  (dialog != null && dialog.isShowing());
    }

    /**
     * Dismiss this dialog if it is showing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Serves a fixed list of two prebuilt pages, the date view at index 0 and the time view at
     * index 1.
     */
    class DateTimePagerAdapter extends PagerAdapter {
        private final List<View> pageViews;
        private final Context context;
        public DateTimePagerAdapter(Context context, View dateView, View timeView) {
            pageViews = new Vector<>();
            this.context = context;
            pageViews.add(0, dateView);
            pageViews.add(1, timeView);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 1 gets the Date title.
            if(position == 1) {
                return context.getString(R.string.Time);
            } else {
                return context.getString(R.string.Date);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The same view object is added back each time its page is created and taken out again
            // by destroyItem, so a picker keeps its state across page swipes.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object ;
        }
    }
}
