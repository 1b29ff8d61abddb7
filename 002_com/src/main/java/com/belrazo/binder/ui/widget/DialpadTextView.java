/*
 * A text view that sizes itself to the tight pixel bounds of its text's glyphs rather than to the
 * font's line height, and draws the text flush against those bounds. onMeasure stores the text and
 * its bounds in fields that draw then reads, so draw depends on a measure pass having run first.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DialpadTextView extends AppCompatTextView {
    private String text;
    private Rect textBounds = new Rect();

    public DialpadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Glyph bounds are measured from the baseline origin, with top negative above it. Shifting
        // by -left and -top puts the glyph box's corner at the view's origin; for example, top -20
        // draws the baseline at y 20.
        canvas.drawText(text, -textBounds.left, -textBounds.top, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        text = getText().toString();
        getPaint().getTextBounds(text, 0, text.length(), textBounds);
        int w = resolveSize(textBounds.width(), widthMeasureSpec);
        int h = resolveSize(textBounds.height(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }
}
