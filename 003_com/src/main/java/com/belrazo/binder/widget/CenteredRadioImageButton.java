/*
 * Draws a radio button's image centered in the view rather than at its usual side. The constructor
 * keeps the styled drawable and hides the built-in one. onDraw then paints the kept drawable after
 * the normal content, scaled down only when it doesn't fit.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.belrazo.binder.R;

public class CenteredRadioImageButton extends RadioButton {

    Drawable buttonDrawable;

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        // Keeps the drawable from index 1 of the styled attributes for onDraw, then swaps in a
        // transparent button so the stock drawing shows nothing in the button spot.
        this.buttonDrawable = a.getDrawable(1);
        setButtonDrawable(android.R.color.transparent);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.buttonDrawable != null) {
            // Copies the view's current state so the drawable shows its checked or pressed look.
            this.buttonDrawable.setState(this.getDrawableState());

            final int height = buttonDrawable.getIntrinsicHeight();
            final int width = buttonDrawable.getIntrinsicWidth();
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();

            // Shrink the drawable to fit inside the view, never enlarge it.
            float scale;
            if (width <= viewWidth && height <= viewHeight) {
                scale = 1.0F;
            } else {
                // Example: a 200x100 drawable in a 100x100 view gives min(0.5, 1.0) = 0.5, so it
                // is drawn at 100x50 with left 0 and top (50 * 0.5 + 0.5) = 25.
                scale = Math.min((float) viewWidth / width, (float) viewHeight / height);
            }

            // Center the scaled drawable, rounding to the nearest pixel.
            int left = (int) ((viewWidth - width * scale) * 0.5F + 0.5F);
            int top = (int) ((viewHeight - height * scale) * 0.5F + 0.5F);
            buttonDrawable.setBounds(left, top, (int) (left + width * scale), (int) (top + height * scale));

            // This causes the computed bounds to be used.
            buttonDrawable.draw(canvas);
        }
    }
}
