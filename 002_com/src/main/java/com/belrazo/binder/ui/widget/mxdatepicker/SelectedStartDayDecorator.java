/*
 * Marks the first selected date, whether it is a lone pick or the opening day of a range.
 * createDrawable builds two looks. The first is a layered range-start shape, tinted like the other
 * selection decorators and wrapped in a checked-state selector. The second is a separate
 * selected-day shape filled with the full accent. createSelectionDrawable chooses between them
 * using the isRange flag from the base class, and shouldDecorate matches index 0 of mDates.
 */
package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

public class SelectedStartDayDecorator extends SelectedBaseDayDecorator {
    /**
     * Single-day look, built in createDrawable and returned by createSelectionDrawable when
     * isRange is false.
     */
    private LayerDrawable selectedDayDrawable;

    public SelectedStartDayDecorator(Context context, List<CalendarDay> dates, int accentColor) {
        super(context, dates, accentColor);
    }

    /**
     * Create drawable for start day.
     * It can be pick date or the start day of date range.
     */
    @Override
    Drawable createDrawable(Context context) {
        mShape = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_start_day);

        assert mShape != null;
        GradientDrawable gradientGroup = (GradientDrawable) mShape.findDrawableByLayerId(R.id
            .background_dateShapeItem);
        GradientDrawable gradientForground = (GradientDrawable) mShape.findDrawableByLayerId(R.id
                .forground_dateShapeItem);

        //Set background color.
        gradientGroup.setColor(Color.argb(26, Color.red(mAccentColor), Color.green(mAccentColor), Color.blue(mAccentColor)));
        //Set foreground color.
        gradientForground.setColor(mAccentColor);

        StateListDrawable selector = new StateListDrawable();
        mSelectionDrawable = selector;
        selector.addState(new int[]{android.R.attr.state_checked}, mShape);
        selector.addState(new int[]{}, generateBackgroundDrawable(0));
        // mutate() gives this drawable its own state, so the setColor below does not change other
        // drawables loaded from the same resource.
        selectedDayDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day).mutate();
        // set solid color
        GradientDrawable bkgDrawable = (GradientDrawable) selectedDayDrawable.getDrawable(0);
        bkgDrawable.setColor(mAccentColor);
        return mShape;
    }

    @Override
    Drawable createSelectionDrawable() {
        // Both candidates are set in createDrawable, so that must run first.
        if (isRange) {
            return mSelectionDrawable;
        } else {
            return selectedDayDrawable;
        }
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date,
                               boolean selected) {
        Log.d("SelectedDayDecorator",
                "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The size check keeps get(0) from throwing on an empty list, so an empty selection
        // decorates nothing.
        if (mDates.size() > 0 && day.equals(mDates.get(0))) {
            return true;
        }
        return false;
    }
}
