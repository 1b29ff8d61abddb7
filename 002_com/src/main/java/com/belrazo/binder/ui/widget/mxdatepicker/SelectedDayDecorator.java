package com.belrazo.binder.ui.widget.mxdatepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.belrazo.common.framework.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * {@link DayViewDecorator} to add a selection ring around selected date.
 *
 */
public class SelectedDayDecorator extends BaseDayDecorator {

    /**
     * One instance is handed to every day view this decorator covers.
     */
    private StateListDrawable selectionDrawable;
    private int accentColor;

    /**
     * Constructor to create selected date decorator
     *
     * @param context     The Context.
     * @param accentColor The accent color for selected date decorator.
     */
    public SelectedDayDecorator(Context context, int accentColor) {

        this.accentColor = accentColor;

        Drawable baseShape = ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day);
        // mutate() keeps the color change from reaching other users of the same drawable resource.
        LayerDrawable shape = (LayerDrawable)baseShape.mutate();
        // Layer 0 of the resource must be a GradientDrawable, or the cast below throws.

        // Tint the first layer of the shape with the accent color
        GradientDrawable background = (GradientDrawable) shape.getDrawable(0);
        background.setColor(this.accentColor);

        // Passed only to the ripple on API 21 and later.
        Rect bounds = shape.getBounds();

        // A StateListDrawable uses the first state set that matches, so checked must be added
        // before pressed and the empty catch-all must be added last.
        selectionDrawable = new StateListDrawable();

        // Set the checked background drawable when the date is checked
        selectionDrawable.addState(new int[]{android.R.attr.state_checked}, shape);

        // For API LOLLIPOP, set the background ripple when the date is pressed;
        // For pre-21, set the background circle color when the date is pressed if there is no ripple effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The ripple effect for user pressed
            selectionDrawable.addState(new int[]{android.R.attr.state_pressed}, generateRippleDrawable(this.accentColor, bounds));
        } else {
            // The circle background for user pressed
            Drawable pressedDrawable = generateCircleDrawable(this.accentColor);
            selectionDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }

        // An empty transparent background
        selectionDrawable.addState(new int[]{}, generateCircleDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Applies to every day. The ring appears only in the checked state of the drawable.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(selectionDrawable);
    }
}
