/*
 * Marks the current day when it is not among the selected dates. The constructor picks a dark or
 * light today drawable, and decorate sets it directly as the cell background. The base drawable
 * hooks return null because decorate never calls super.
 */
package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

public class ToDayDecorator extends SelectedBaseDayDecorator {

    private CalendarDay today = CalendarDay.today();
    private LayerDrawable todayDrawable;

    public ToDayDecorator(Context context, List<CalendarDay> dates) {
        super(context, dates);
        // Dark mode is only checked on API 29 (Q) and above, so older devices always get the light
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            todayDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.mxdatepicker_today_dark);
        } else {
            todayDrawable = (LayerDrawable)ContextCompat.getDrawable(context, R.drawable.mxdatepicker_today);
        }
    }

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }

    @Override
    Drawable createSelectionDrawable() {
        return null;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // today is fixed when the decorator is constructed. If that day is selected, this returns
        // false so the selection shapes show instead.
        if (today != null && today.equals(day) && !mDates.contains(today)) {
            return true;
        }
        return false;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(todayDrawable);
    }
}
