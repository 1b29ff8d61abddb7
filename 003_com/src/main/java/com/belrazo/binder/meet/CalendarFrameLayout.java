/*
 * Wraps a CalendarView in a FrameLayout and places it by device type. On phones the calendar spans
 * the full width, takes a fixed height from a dimension resource and sits at the bottom; on other
 * devices it is added with default frame layout parameters. Callers reach the inner view through
 * getCalendar() to configure it.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.view.Gravity;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;

import java.io.Serializable;

public class CalendarFrameLayout extends FrameLayout {
    private CalendarView calendarView;

    public CalendarFrameLayout(Context context) {
        super(context);

        calendarView = new CalendarView(context);
        calendarView.setBackgroundResource(17301683);
        calendarView.setShowWeekNumber(false);

        if (AndroidUtils.isPhone(context)) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(
                    R.dimen.calendar_height));
            lp.gravity = Gravity.BOTTOM;
            super.addView(calendarView, lp);
        } else {
            super.addView(calendarView);
        }
    }

    public CalendarView getCalendar() {
        return calendarView;
    }

    /**
     * Plain serializable holder for a chosen year, month and day; nothing in this class fills or
     * reads it.
     */
    public static class SelectedDate implements Serializable {
        public int year;
        public int month;
        public int day;
    }
}
