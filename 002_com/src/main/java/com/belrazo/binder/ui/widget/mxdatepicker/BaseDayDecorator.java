package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.ColorInt;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

/**
 * Base {@link DayViewDecorator} with the circle and ripple backgrounds of a day.
 */
public abstract class BaseDayDecorator implements DayViewDecorator {

    /**
     * A circle filled with the color (a circle when the day's bounds are square).
     */
    protected Drawable generateCircleDrawable(@ColorInt int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * A ripple of the color, kept inside a circle within the bounds.
     */
    protected Drawable generateRippleDrawable(@ColorInt int color, Rect bounds) {
        Drawable mask = generateCircleDrawable(0xFFFFFFFF);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(color), null, mask);
        if (bounds != null && !bounds.isEmpty()) {
            ripple.setBounds(bounds);
        }
        return ripple;
    }
}
