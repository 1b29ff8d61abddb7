// Stand-in for material-calendarview 2.x (com.prolificinteractive), which no registry serves:
// a plain calendar view that keeps the selection, decorators and listeners the code sets and
// draws no month grid.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterialCalendarView extends FrameLayout {
    public static final int SELECTION_MODE_SINGLE = 1;
    public static final int SELECTION_MODE_RANGE = 3;
    public static final int SHOW_OUT_OF_RANGE = 2;

    private final List<DayViewDecorator> decorators = new ArrayList<DayViewDecorator>();
    private final List<CalendarDay> selectedDates = new ArrayList<CalendarDay>();
    private OnDateSelectedListener dateSelectedListener;
    private OnRangeSelectedListener rangeSelectedListener;
    private int selectionMode = SELECTION_MODE_SINGLE;
    private int selectionColor;
    private int showOtherDates;
    private CalendarDay currentDate = CalendarDay.today();
    private CalendarDay minimumDate;

    public MaterialCalendarView(Context context) {
        super(context);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
    }

    public void addDecorators(DayViewDecorator... decorators) {
        this.decorators.addAll(Arrays.asList(decorators));
    }

    public void invalidateDecorators() {
        invalidate();
    }

    public void setSelectionMode(int mode) {
        this.selectionMode = mode;
        clearSelection();
    }

    public void setSelectionColor(int color) {
        this.selectionColor = color;
    }

    public void setShowOtherDates(int showOtherDates) {
        this.showOtherDates = showOtherDates;
    }

    public void setCurrentDate(CalendarDay day, boolean useSmoothScroll) {
        if (day != null) {
            this.currentDate = day;
        }
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.dateSelectedListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.rangeSelectedListener = listener;
    }

    public void setSelectedDate(CalendarDay day) {
        selectedDates.clear();
        if (day != null && (minimumDate == null || !day.isBefore(minimumDate))) {
            selectedDates.add(day);
        }
    }

    /** Selects every day from the earlier to the later of the two. */
    public void selectRange(CalendarDay first, CalendarDay last) {
        selectedDates.clear();
        if (first == null || last == null) {
            return;
        }
        CalendarDay from = first.isAfter(last) ? last : first;
        CalendarDay to = first.isAfter(last) ? first : last;
        for (org.threeten.bp.LocalDate d = from.getDate(); !d.isAfter(to.getDate()); d = d.plusDays(1)) {
            selectedDates.add(CalendarDay.from(d));
        }
    }

    public CalendarDay getSelectedDate() {
        return selectedDates.isEmpty() ? null : selectedDates.get(selectedDates.size() - 1);
    }

    public List<CalendarDay> getSelectedDates() {
        return new ArrayList<CalendarDay>(selectedDates);
    }

    public void clearSelection() {
        selectedDates.clear();
    }

    public State state() {
        return new State();
    }

    public class State {
        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {
        private CalendarDay minimum = minimumDate;

        public StateBuilder setMinimumDate(CalendarDay day) {
            this.minimum = day;
            return this;
        }

        public void commit() {
            minimumDate = minimum;
        }
    }
}
