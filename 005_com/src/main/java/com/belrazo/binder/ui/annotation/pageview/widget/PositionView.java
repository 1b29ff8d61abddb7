/*
 * Draws a round marker: a filled circle with a white outline and, when the number is not zero,
 * that number centered inside it. The translucent flag sets both paints to alpha 127. The
 * constructor fixes every size in pixels, and onMeasure and onDraw both derive the bounds and
 * center from the same radius and stroke width, so these must change together.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

/**
 * Circular marker that shows a position number.
 */

public class PositionView extends View {

	private int position;
	private Paint strokePaint;
	private Paint fillPaint;

	private int strokeWidth;
	private int radius;
	/**
	 * Static, so a change affects only markers constructed afterwards, because the constructor
	 * copies the int into fillPaint.
	 */
	public static int mBgColor = Color.parseColor("#5392FF");

	public PositionView(Context context, int position) {
		this(context, position, true);
	}

	public PositionView(Context context, int pos, boolean translucent) {
		super(context);
		position = pos;
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.WHITE);
		if (translucent) {
			strokePaint.setAlpha(127);
		}

		strokePaint.setStyle(Paint.Style.STROKE);

		strokeWidth = GraphicsUtil.dip2px(context, 2);

		strokePaint.setStrokeWidth(strokeWidth);
		// The stroke paint also draws the number, so the text takes the same white and alpha. Its
		// STROKE style draws the glyphs as outlines.
		strokePaint.setTextSize(GraphicsUtil.sp2px(context, 17));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(mBgColor);
		fillPaint.setStyle(Paint.Style.FILL);
		if (translucent) {
			fillPaint.setAlpha(127);
		}
		fillPaint.setStrokeWidth(0);

		// Half of a 40 dp diameter, as converted by GraphicsUtil.
		radius = GraphicsUtil.dip2px(context, 40) / 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's specs are overridden. The size is the diameter plus one stroke width on
		// each side, so radius 40 and stroke 4 give 88 x 88.
		setMeasuredDimension(radius * 2 + strokeWidth * 2, radius * 2
				+ strokeWidth * 2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Insetting the center by one stroke width keeps the outline, which is centered on the
		// circle's edge, inside the measured bounds.
		final int center_x = radius + strokeWidth;
		final int center_y = radius + strokeWidth;
		canvas.drawCircle(center_x, center_y, radius, fillPaint);
		canvas.drawCircle(center_x, center_y, radius, strokePaint);

		if (position != 0) {
			int offset_x = (int) (strokePaint.measureText(String
					.valueOf(position)) / 2);
			// Ascent is negative, so for ascent -16 and descent 4 this gives -6. The baseline then
			// sits 6 px below center_y, which centers the glyphs vertically.
			float offset_y = (strokePaint.descent() + strokePaint
					.ascent()) / 2;
			canvas.drawText(String.valueOf(position), center_x - offset_x,
					(int) (center_y - offset_y), strokePaint);
		}
	}

	/**
	 * Gives accessibility services a label such as "Position3".
	 */
	public CharSequence getContentDescription() {
		return String.format("Position%d", position);
	}
}
