/*
 * Shows fixed text drawn with an optional outline pass and then a fill pass. The colours, stroke
 * width, typeface and a pixel text size are all given to the constructor.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class OutlinedTextView extends TextView {

    private Integer fontColor;
    private Integer outlineColor;
    private float strokeWidth;

    public OutlinedTextView(Context context, Integer textColor, float textSize, Integer outlineColor, float strokeWidth, Typeface typeface) {
        super(context);
        // setTextSize(float) takes sp, so the pixel size is divided by scaledDensity. For example,
        // 60 px at scaledDensity 3 becomes 20 sp, which renders back at 60 px.
        float density = getResources().getDisplayMetrics().scaledDensity;
        setTextSize(textSize / density);
        this.fontColor = textColor;
        this.outlineColor = outlineColor;
        this.strokeWidth = strokeWidth;
        setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint textPaint = getPaint();
        // The outline is drawn only for a non-null colour that is not Integer.MIN_VALUE with a
        // positive width. The fill pass then draws on top, in black if no colour was given.
        if (outlineColor != null && outlineColor != Integer.MIN_VALUE && strokeWidth > 0) {
            setTextColor(outlineColor);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        if (fontColor == null) {
            fontColor = Color.BLACK;
        }
        setTextColor(fontColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(0);
        super.onDraw(canvas);
    }
}
