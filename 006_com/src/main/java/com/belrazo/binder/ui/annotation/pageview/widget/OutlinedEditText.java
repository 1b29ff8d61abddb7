/*
 * EditText that draws its text twice: first as an outline in a configurable colour and width, then
 * filled in the font colour on top. The setters only store values, which take effect on the next
 * onDraw.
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
    /**
     * Defaults to 5 px, but no outline is drawn until setOutlineColor is called, because
     * mStrokeColor starts null.
     */
    private float mStrokeWidth = 5f;
	private Integer mStrokeColor;
	private Integer mFontColor;

	public OutlinedEditText(Context context) {
        super(context);

        // disable hardware acceleration
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public OutlinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        // disable hardware acceleration
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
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
        // Resetting the stroke width keeps the fill pass from inheriting the outline's thickness.
        paint.setStrokeWidth(0); // must set 0
        super.onDraw(canvas);
	}

	public void setOutlineColor(int color) {
        mStrokeColor = color;
	}

    public void setFontColor(Integer color) {
        mFontColor = color;
    }

    public void setStrokeWidth(float w) {
        mStrokeWidth = w;
    }
}
