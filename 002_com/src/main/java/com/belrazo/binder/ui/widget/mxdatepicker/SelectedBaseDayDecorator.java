package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base decorator for selected dates
 *
 */
public abstract class SelectedBaseDayDecorator implements DayViewDecorator, OnDateSelectedListener, OnRangeSelectedListener {

    protected StateListDrawable mSelectionDrawable;
    protected LayerDrawable mShape;

    /**
     * Days this decorator currently covers. Cleared and refilled by each selection event.
     */
    protected List<CalendarDay> mDates;
    /**
     * True after a range event and false after a single-date event, so subclasses can tell the two
     * apart.
     */
    protected boolean isRange = false;
    protected int mAccentColor = Color.TRANSPARENT;

    /**
     * Constructor with default accent color to create selected date decorator.
     *
     * @param context
     *        The Context.
     * @param dates
     *        A list of dates
     */
    public SelectedBaseDayDecorator(Context context, List<CalendarDay> dates) {
        this(context, dates, 0);
    }

    /**
     * Constructor to create selected date decorator.
     *
     * @param context     The Context.
     * @param dates       A list of dates
     * @param accentColor The accenct color for the decorator
     */
    public SelectedBaseDayDecorator(Context context, List<CalendarDay> dates, @ColorInt int accentColor) {
        // A non-empty list is kept by reference, so later selection events clear and refill the
        // caller's list. Null or empty gets a private list.
        if (dates != null && dates.size() > 0) {
            mDates = dates;
        } else {
            mDates = new ArrayList<>(0);
        }
        mAccentColor = accentColor;
        // Runs before subclass field initializers, so createDrawable must rely only on
        // mAccentColor and context, not on subclass fields.
        createDrawable(context);
    }

    /**
     * Initialize drawables for the selected date decorator.
     *
     * @param context
     *        The Context
     *
     * @return the {@link LayerDrawable} to display a multiple selected date.
     */
    abstract Drawable createDrawable(Context context);

    /**
     * Create selection Drawable for the decorator.
     *
     * @return a {@link StateListDrawable}
     */
    abstract Drawable createSelectionDrawable();

    /**
     * This will determine if the current class should be responsible for drawing the decorator on
     * the given date.
     * <p>
     * Positive results will make the associated {@link DayViewFacade} be passed to the decorate
     * method. Negative results mean the object will be reused as a view element for a different
     * day.
     * </p>
     *
     * @param day
     *        The date to consider.
     * @return
     *        Should this decorator be applied to the given CalendarDay.
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Decorates no day. Subclasses override this to pick days from mDates.
        return false;
    }

    /**
     * Specify how a certain day should be decorated.
     * <p>
     * day views notify their decorators that this method should be called in response to a call to
     * <code>dayView.setDay(day)</code> if the {@link #shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay)} method returned true.
     * This is also called by the {@link com.prolificinteractive.materialcalendarview.MaterialCalendarView} when
     * {@link com.prolificinteractive.materialcalendarview.MaterialCalendarView#invalidateDecorators()} is called.
     * </p>
     *
     * @param view
     *        The facade to use for future customization.
     */
    @Override
    public void decorate(DayViewFacade view) {
        // Runs again for every matching day after invalidateDecorators.
        view.setSelectionDrawable(createSelectionDrawable());
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget,
                               @NonNull CalendarDay date, boolean selected) {
        // A single-date event always replaces the previous state. A deselect leaves mDates empty.
        mDates.clear();
        isRange = false;
        if (selected) {
            mDates.add(date);
            if (mDates.size() > 1) {
                Collections.sort(mDates, new CalendarDayComparator());
            }
        }

    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget,
                                @NonNull List<CalendarDay> dates) {
        // A null list leaves the decorator in range mode with no days.
        mDates.clear();
        isRange = true;
        if (dates != null) {
            mDates.addAll(dates);
        }

    }

    /**
     * Create a circle background Drawable with specified color.
     *
     * @param color The ShapeDrawable's Paint Color
     *
     * @return ShapeDrawable with the specified color.
     */
    protected Drawable generateBackgroundDrawable(@ColorInt int color) {
        // The oval fills the drawable's bounds, so it is a circle only when those bounds are
        // square.
        ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
        circleDrawable.getPaint().setColor(color);
        return circleDrawable;
    }
}
