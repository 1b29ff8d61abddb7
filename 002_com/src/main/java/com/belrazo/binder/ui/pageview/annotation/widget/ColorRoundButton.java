/*
 * Custom view drawn as a rounded square filled with filledColor, with a cyan outline by default
 * when selected. The square's side is the smaller of the view's width and height, and it is
 * anchored at the top-left corner. Each setter that changes the look calls invalidate, so onDraw
 * repaints with the new state.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorRoundButton extends View {
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF bounds;
    private int strokeColor = Color.CYAN;
    /**
     * Local flag read by onDraw; the setSelected override below writes it.
     */
    private boolean selected;
    private int filledColor;

    public ColorRoundButton(Context context) {
        super(context);

        fillPaint = new Paint();
        bounds = new RectF();

        strokePaint = new Paint();

        initPaint();
    }

    public ColorRoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        bounds = new RectF();

        strokePaint = new Paint();

        initPaint();
    }

    public ColorRoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fillPaint = new Paint();
        bounds = new RectF();

        strokePaint = new Paint();

        initPaint();
    }

    private void initPaint() {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The 10-pixel outline is drawn only for the selected state.
        strokePaint.setStrokeWidth(10.0f);
        strokePaint.setColor(strokeColor);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int filledColor) {
        this.filledColor = filledColor;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // draw a square using the smaller side
        if(width > height) {
            width = height;
        } else if(width < height) {
            height = width;
        }
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(filledColor);
        fillPaint.setStyle(Paint.Style.FILL);
        // After the squaring above, width equals height, so the argument order does not matter;
        // for example, a 56 by 40 view draws a 40 by 40 square with 15-pixel corner radii.
        bounds.set(0,0, height, width);
        canvas.drawRoundRect(bounds, 15, 15, fillPaint);

        if(selected) {
            // The outline shares the fill's bounds and radii and is drawn on top of it.
            canvas.drawRoundRect(bounds, 15, 15, strokePaint);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }
}
