/*
 * Paints a rounded square of one fill color at the view's top-left, with a side equal to the
 * smaller of its width and height. setFilledColor only stores the color, so the new color appears
 * at the next redraw, which setSelected requests.
 */
package com.belrazo.binder.ui.pageview.annotation.signature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorRoundButton extends View {

    private int filledColor;
    /**
     * Reused by every onDraw call instead of being allocated on each frame.
     */
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    public ColorRoundButton(Context context) {
        super(context);


    }

    public ColorRoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorRoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int filledColor) {
        this.filledColor = filledColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw a square whose side is the shorter of width and height
        int buttonWidth = getWidth();
        int buttonHeight = getHeight();
        if (buttonWidth > buttonHeight) {
            buttonWidth = buttonHeight;
        } else if (buttonWidth < buttonHeight) {
            buttonHeight = buttonWidth;
        }

        paint.setAntiAlias(true);
        paint.setColor(filledColor);
        paint.setStyle(Paint.Style.FILL);



        // Both sides are equal after the clamp, so the argument order does not matter. For
        // example, a 80x60 view draws a 60x60 square at (0,0).
        rect.set(0, 0, buttonHeight, buttonWidth);
        // The corner radii are 15 pixels on both axes.
        canvas.drawRoundRect(rect, 15, 15, paint);
    }

    @Override
    public void setSelected(boolean selected) {
        invalidate();
    }
}
