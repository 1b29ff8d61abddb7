package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with a colored label along its left edge.
 */
public class ColorLabelRelativeLayout extends RelativeLayout {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float labelWidth;
    private boolean drawLabel;

    public ColorLabelRelativeLayout(Context context) {
        this(context, null);
    }

    public ColorLabelRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setWillNotDraw(false);
    }

    /**
     * Draws the label in the color from now on.
     */
    public void drawLeft(int color) {
        labelPaint.setColor(color);
        drawLabel = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawLabel) {
            canvas.drawRect(0, 0, labelWidth, getHeight(), labelPaint);
        }
    }
}
