// Stand-in for material-calendarview 2.x (com.prolificinteractive), which no registry serves:
// a plain calendar view that keeps the selection, decorators and listeners the code sets and
// draws no month grid.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
