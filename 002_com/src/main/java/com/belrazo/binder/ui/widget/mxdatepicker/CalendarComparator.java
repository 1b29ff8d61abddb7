package com.belrazo.binder.ui.widget.mxdatepicker;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Orders calendars from the earliest to the latest time.
 */
public class CalendarComparator implements Comparator<Calendar> {

    @Override
    public int compare(Calendar c1, Calendar c2) {
        return c1.compareTo(c2);
    }
}
