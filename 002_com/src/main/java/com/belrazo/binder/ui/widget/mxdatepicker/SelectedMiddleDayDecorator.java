/*
 * Paints the interior weekdays of a selected range. shouldDecorate needs at least three dates,
 * skips the first and last, and accepts only Monday through Friday. createDrawable tints the
 * background layer of its shape with the accent at low alpha and stores a checked-state selector
 * for createSelectionDrawable. decorate adds black text on top of the base decoration.
 */
package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;

import com.belrazo.common.framework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

import org.threeten.bp.DayOfWeek;

public class SelectedMiddleDayDecorator extends SelectedBaseDayDecorator {

    public SelectedMiddleDayDecorator(Context context, List<CalendarDay> dates, int accentColor) {
        super(context, dates, accentColor);
    }

    @Override
    Drawable createDrawable(Context context) {
        mShape = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_middle_day);
        assert mShape != null;
        //Set background color.
        ((GradientDrawable) mShape.findDrawableByLayerId(R.id.background_dateShapeItem)).setColor(
                Color.argb(26, Color.red(mAccentColor), Color.green(mAccentColor),
                        Color.blue(mAccentColor)));
        StateListDrawable selector = new StateListDrawable();
        mSelectionDrawable = selector;
        selector.addState(new int[]{android.R.attr.state_checked}, mShape);
        // The empty state matches anything, so it must stay after the checked entry.
        selector.addState(new int[]{}, generateBackgroundDrawable(0));
        return mShape;
    }

    @Override
    Drawable createSelectionDrawable() {
        return mSelectionDrawable;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        int size = mDates.size();
        // The first and last dates belong to the start and end decorators; for a Friday-to-Monday
        // range only Saturday and Sunday reach the weekday test.
        if (size > 2 && !day.equals(mDates.get(0)) && !day.equals(mDates.get(size - 1))
                && mDates.contains(day)) {
            int weekdayValue = day.getDate().getDayOfWeek().getValue();
            // ISO weekday values run from 1 (Monday) to 7 (Sunday). Excluding 6 and 7 sends
            // Saturday to the right-edge decorator and Sunday to the left-edge one, so each
            // interior day gets exactly one of the three shapes.
            if (weekdayValue != DayOfWeek.SATURDAY.getValue()
                    && weekdayValue != DayOfWeek.SUNDAY.getValue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }
}
