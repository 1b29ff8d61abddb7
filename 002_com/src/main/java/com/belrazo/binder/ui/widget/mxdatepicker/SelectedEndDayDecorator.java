/*
 * Marks the last day of a multi-day selection with its own shape. createDrawable loads a layered
 * shape, tints its background layer with the accent at low alpha and its foreground layer with the
 * full accent, then wraps the shape in a checked-state selector that createSelectionDrawable
 * returns. shouldDecorate matches only the final entry of mDates, and the two selection callbacks
 * log before passing on to the base class.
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

public class SelectedEndDayDecorator extends SelectedBaseDayDecorator {

    public SelectedEndDayDecorator(Context context, List<CalendarDay> dates, int accentColor) {
        super(context, dates, accentColor);
    }

    @Override
    Drawable createDrawable(Context context) {
        mShape = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_end_day);

        // Alpha 26 of 255 gives the background layer about 10% opacity, so an accent of 0xFF2196F3
        // becomes 0x1A2196F3, while the foreground layer keeps the accent unchanged.
        assert mShape != null;
        //Set background color.
        ((GradientDrawable) mShape.findDrawableByLayerId(R.id.background_dateShapeItem)).setColor(
                Color.argb(26, Color.red(mAccentColor), Color.green(mAccentColor),
                        Color.blue(mAccentColor)));
        //Set foreground color.
        ((GradientDrawable) mShape.findDrawableByLayerId(R.id.forground_dateShapeItem)).
                setColor(mAccentColor);

        StateListDrawable selector = new StateListDrawable();
        mSelectionDrawable = selector;
        selector.addState(new int[]{android.R.attr.state_checked}, mShape);
        // A StateListDrawable uses the first entry that matches, and the empty set matches every
        // state, so this fallback must stay after the checked entry or the shape would never show.
        selector.addState(new int[]{}, generateBackgroundDrawable(0));
        return mShape;
    }

    @Override
    Drawable createSelectionDrawable() {
        // Returns the selector stored by createDrawable, so it depends on createDrawable having
        // run first.
        return mSelectionDrawable;
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date,
                               boolean selected) {
        Log.d("SelectedEndDayDecorator",
                "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator",
                "onRangeSelected(), dates size: " + (dates != null ? String.valueOf(dates.size()) : "null"));
        super.onRangeSelected(widget, dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Log.d("SelectedEndDayDecorator",
                "shouldDecorate" + (day != null ? day.toString() : "null"));
        int size = mDates.size();
        // size > 1 keeps a single picked date from getting the end shape: for [3, 4, 5] only day 5
        // matches, and for [3] nothing does.
        if (size > 1 && day.equals(mDates.get(size - 1))) {
            return true;
        }
        return false;
    }
}
