/*
 * Draws its text twice: first stroked in outlineColor, when that is set and strokeWidth is
 * positive, then filled in fontColor, which defaults to black. The setters only store values and
 * do not invalidate the view, so changes show on the next draw.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class OutlinedEditText extends EditText {
    private Integer outlineColor;
    private Integer fontColor;
    /**
     * The default outline width is 5 px, so setting only an outline colour is enough to get a
     * visible outline.
     */
    private float strokeWidth = 5f;

    public OutlinedEditText(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public OutlinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint textPaint = getPaint();
        // A null outline colour, or the Integer.MIN_VALUE marker, means no outline pass is drawn.
        if (outlineColor != null && outlineColor != Integer.MIN_VALUE && strokeWidth > 0) {
            setTextColor(outlineColor);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        if (fontColor == null) {
            // A null font colour is replaced with black and kept, so later draws skip this check
            // until setFontColor is called again.
            fontColor = Color.BLACK;
        }
        setTextColor(fontColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
