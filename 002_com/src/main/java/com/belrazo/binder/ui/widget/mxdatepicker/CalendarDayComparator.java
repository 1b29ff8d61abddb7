package com.belrazo.binder.ui.widget.mxdatepicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Comparator;

/**
 * Orders days from the earliest to the latest.
 */
public class CalendarDayComparator implements Comparator<CalendarDay> {

    @Override
    public int compare(CalendarDay d1, CalendarDay d2) {
        return d1.getDate().compareTo(d2.getDate());
    }
}
