/*
 * TextView that draws its text as an optional outline followed by a fill. Colours, stroke width,
 * size and typeface are all fixed at construction.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class OutlinedTextView extends TextView {
    private float mStrokeWidth;
    private Integer mStrokeColor;
    private Integer mFontColor;

	public OutlinedTextView(Context context, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeFace) {
		super(context);

        float scale = getResources().getDisplayMetrics().scaledDensity;
        // fontSize is in pixels: setTextSize(float) treats its argument as sp and multiplies by
        // scaledDensity, so dividing first cancels out; 30 px at scaledDensity 2 becomes 15 sp and
        // renders at 30 px.
        setTextSize(fontSize / scale);

        mFontColor = fontColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        setTypeface(typeFace);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // Integer.MIN_VALUE acts as a no-outline marker alongside null and a non-positive width.
        if (mStrokeColor != null && mStrokeColor.intValue() != Integer.MIN_VALUE && mStrokeWidth > 0) {
            // draw the ground (stroke) text
            setTextColor(mStrokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStrokeWidth); // a stroke width
            super.onDraw(canvas);
        }
        // draw the foreground(fill) text
        if (mFontColor == null) {
            mFontColor = Color.BLACK;
        }
        setTextColor(mFontColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0); // must set 0
        super.onDraw(canvas);
    }
}
