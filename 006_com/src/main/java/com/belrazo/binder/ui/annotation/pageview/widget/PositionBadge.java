/*
 * Small circular view showing a number: a filled circle with a white ring and, for non-zero
 * positions, the number drawn centered with the same white stroke paint. Its size comes only from
 * the radius and stroke width, not from the parent's constraints. The optional transparency halves
 * the alpha of both paints.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;

public final class PositionBadge extends View {
    private int position;
    private Paint circlePaint;
    private Paint textPaint;
    private int radius;
    private int strokeWidth;

    public PositionBadge(Context context, int position) {
        this(context, position, true);
    }

    /**
     * transparent sets alpha 0x7F (127 of 255) on both paints; the two-argument constructor passes
     * true.
     */
    public PositionBadge(Context context, int position, boolean transparent) {
        super(context);
        this.position = position;
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        if (transparent) {
            textPaint.setAlpha(0x7F);
        }
        // Stroke style makes both the ring and the digits render as outlines rather than filled
        // shapes.
        textPaint.setStyle(Paint.Style.STROKE);
        strokeWidth = ToolFactory.dpToPx(context, 2.0f);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, context.getResources().getDisplayMetrics()));

        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.parseColor("#2D9CF5"));
        circlePaint.setStyle(Paint.Style.FILL);
        if (transparent) {
            circlePaint.setAlpha(0x7F);
        }
        circlePaint.setStrokeWidth(0f);

        // Radius is half of a 40dp diameter.
        radius = ToolFactory.dpToPx(context, 40.0f) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs: each side is the diameter plus one stroke width per side, so
        // the ring is not clipped; e.g. radius 40 and stroke 4 give 88 by 88 with the center at
        // 44.
        setMeasuredDimension((radius << 1) + (strokeWidth << 1), (radius << 1) + (strokeWidth << 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = radius + strokeWidth;
        int centerY = radius + strokeWidth;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        canvas.drawCircle(centerX, centerY, radius, textPaint);

        if (position != 0) {
            int startX = centerX - (int) (textPaint.measureText(String.valueOf(position)) / 2.0f);
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs sit vertically centered on centerY.
            int startY = (int) (centerY - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
            canvas.drawText(String.valueOf(position), startX, startY, textPaint);
        }
    }

    @Override
    public CharSequence getContentDescription() {
        return String.format("Position%d", this.position);
    }
}
