// Stand-in for material-calendarview 2.x (com.prolificinteractive), which no registry serves:
// a plain calendar view that keeps the selection, decorators and listeners the code sets and
// draws no month grid.
package com.prolificinteractive.materialcalendarview;

import java.util.List;

public interface OnRangeSelectedListener {
    void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
}
