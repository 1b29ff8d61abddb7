/*
 * Draws a closed four-sided outline over its own area and can show a message in a separate
 * TextView. show() turns the corner points into line segments, stores a colour resource, makes
 * this view and the text visible, and redraws. hide() sets both to GONE. The stroke is
 * BORDER_WIDTH dp, turned into pixels with the screen density in init, and onDraw draws only while
 * segments are stored.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class DocDetectView extends View {

    /**
     * In dp; on a screen with density 2.0, init sets the stroke to 6 px.
     */
    private static final int BORDER_WIDTH = 3;
    private Paint mPaint;
    private float mDensity;
    /**
     * Flat segment list for Canvas.drawLines, with four floats (x0, y0, x1, y1) per segment; null
     * means nothing is drawn.
     */
    private float[] mPoints;
    /**
     * A colour resource id, not a colour value; onDraw looks it up on each draw.
     */
    @ColorRes
    private int mColor;
    private TextView mTextView;

    public DocDetectView(Context context) {
        super(context);
        init();
    }

    public DocDetectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocDetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(21)
    public DocDetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
        mColor = R.color.color_white;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp2px(BORDER_WIDTH));
    }

    private float dp2px(float dp) {
        return dp * mDensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPoints != null) {
            // Changes made by show() take effect here because show() calls invalidate.
            mPaint.setColor(getResources().getColor(mColor));
            canvas.drawLines(mPoints, mPaint);
        }
    }

    /**
     * Optional: without it, show and hide change only this view.
     */
    void setTextView(TextView textView) {
        mTextView = textView;
    }

    void show(Point[] points, @ColorRes int color, String text) {
        setVisibility(VISIBLE);
        // A null points array clears the segments, so the view becomes visible but draws no
        // outline.
        mapPoints(points);
        mColor = color;
        if (mTextView != null) {
            mTextView.setVisibility(VISIBLE);
            mTextView.setText(text);
        }
        invalidate();
    }
    void hide() {
        setVisibility(GONE);
        if (mTextView != null) {
            mTextView.setVisibility(GONE);
        }
    }

    // Each point becomes a line segment to the next one, closing the quadrilateral.
    private void mapPoints(Point[] points) {
        if (points == null) {
            mPoints = null;
            return;
        }
        // Allocated on first use and reused afterwards: 4 segments × 4 floats = 16 entries, so the
        // loop expects exactly four points.
        if (mPoints == null) {
            mPoints = new float[16];
        }
        for (int i = 0; i < points.length; i++) {
            mPoints[i * 4] = points[i].x;
            mPoints[i * 4 + 1] = points[i].y;
            // The modulo closes the shape: for i = 3 the segment runs from points[3] back to
            // points[0].
            mPoints[i * 4 + 2] = points[(i + 1) % 4].x;
            mPoints[i * 4 + 3] = points[(i + 1) % 4].y;
        }
    }
}
