/*
 * Builds a filled arrow outline as path segments from two points, startPoint and endPoint.
 * updatePath derives the shaft, neck and head widths from the arrow's length, places the outline's
 * corners with computeArrowPoints and interpolate, then passes the segments to setSegments and the
 * parent's updatePath. move, scale and resize change the two points and rebuild the path at once.
 * copyFrom either copies the points or recovers them from another path's segments. getStyleString
 * writes the matching SVG style attribute.
 */
package com.syvilor.element;

import android.graphics.Color;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ArrowElement extends SvgPath {

	// points at half of swide on both sides of P1, perpendicular to the line P1 -> CP
	private static boolean computeArrowPoints(final PointF P1, final PointF CP, float swide, final PointF outpu, final PointF outpd) {

		swide = (float) (swide / 2.0d);
		final PointF V1 = new PointF();
		final PointF V2 = new PointF();
		final PointF V3 = new PointF();
		V1.x = CP.x - P1.x;
		V1.y = CP.y - P1.y;
		// V2 and V3 are V1 turned a quarter turn each way, and dividing by mod below scales them
		// to unit length. For P1 (0,0), CP (10,0) and swide 8, the half width is 4, V2 is (0,10)
		// and V3 is (0,-10), so outpu is (0,4) and outpd is (0,-4).
		V2.x = -V1.y;
		V2.y = V1.x;
		V3.x = V1.y;
		V3.y = -V1.x;
		final float mod = ToolFactory.distance(P1, CP);
		// When the two points nearly coincide there is no direction, so both outputs fall back to
		// P1 and false is returned; updatePath ignores the result.
		if (mod <= 0.0001d) {
			outpu.x = P1.x;
			outpu.y = P1.y;
			outpd.x = P1.x;
			outpd.y = P1.y;
			return false;
		}
		outpu.x = P1.x + swide / mod * V2.x;
		outpu.y = P1.y + swide / mod * V2.y;
		outpd.x = P1.x + swide / mod * V3.x;
		outpd.y = P1.y + swide / mod * V3.y;
		return true;
	}

	/**
	 * Blends p1 toward p2 by t, so t 0 gives p1 and t 1 gives p2; any t outside 0..1, including
	 * NaN, gives the midpoint instead.
	 */
	private static PointF interpolate(final PointF p1, final PointF p2, final float t) {

		PointF ret = new PointF();
		if (t >= 0.0 && t <= 1) {
			ret.x = (1 - t) * p1.x + t * p2.x;
			ret.y = (1 - t) * p1.y + t * p2.y;
		} else {
			ret = ToolFactory.midpoint(p1, p2);
		}
		return ret;
	}

	public PointF startPoint;
	public PointF endPoint;

	@Override
	public final void updatePath() {

		// Nothing is rebuilt until both points are set, so the previous segments stay.
		if (startPoint == null || endPoint == null) {
			return;
		}
		segments.clear();

		// Head proportions in units of arrow_width: ration_h sets the head length, ration_v the
		// barb span and ration_reduce the distance from the tip to the neck.
		float ration_h = 6;
		float ration_v = 6;
		float ration_reduce = 5;

		final PointF p1 = new PointF();
		final PointF p2 = new PointF();
		final PointF p3 = new PointF();
		final PointF p4 = new PointF();
		final PointF p5 = new PointF();
		final PointF p6 = new PointF();
		final PointF p7 = new PointF();
		final PointF p8 = new PointF();
		final PointF p9 = new PointF();
		final PointF p10 = new PointF();
		final PointF p11 = new PointF();

		// Each width is a fraction of the length clamped to a range; for an arrow 150 long,
		// arrow_width is 10, line_width is 5 and narrow_gate_width is 18.75.
		final float arrow_length = ToolFactory.distance(this.startPoint, this.endPoint);
		float arrow_width = arrow_length / 15;
		if (arrow_width < 2) {
			arrow_width = 2;
		} else if (arrow_width > 10) {
			arrow_width = 10;
		}
		float line_width = arrow_length / 30; // the line width at the start point
		if (line_width < 2) {
			line_width = 2;
		} else if (line_width > 6) {
			line_width = 6;
		}
		float narrow_gate_width = arrow_length / 8;
		if (narrow_gate_width < 2) {
			narrow_gate_width = 2;
		} else if (narrow_gate_width > 25) {
			narrow_gate_width = 25;
		}

		// shrink the head proportionally when the arrow is too short for it
		if (arrow_width * ration_h > arrow_length) {
			// For a length of 9, arrow_width clamps to 2 and 2 × 6 = 12 exceeds 9, so shrink_rate
			// is 0.75 and the ratios become 4.5, 4.5 and 3.75, making the head exactly as long as
			// the arrow.
			final float shrink_rate = arrow_length / arrow_width / ration_h;
			ration_h = ration_h * shrink_rate;
			ration_v = ration_v * shrink_rate;
			ration_reduce = ration_reduce * shrink_rate;
		}

		// the two points of the line width at the start point
		computeArrowPoints(this.startPoint, this.endPoint, line_width, p1, p2);

		// Fractions are measured from the end point back toward the start; for length 150 the neck
		// sits at 5 × 10 / 150 ≈ 0.33 and the head base at 0.4 of the way. A zero length makes
		// these NaN, which interpolate turns into the midpoint.
		final float other_x = ration_reduce * arrow_width / arrow_length;
		final PointF other = ArrowElement.interpolate(this.endPoint, this.startPoint, other_x);

		// where the line meets the arrow head
		computeArrowPoints(other, this.endPoint, narrow_gate_width, p6, p3);

		final float head_x = ration_h * arrow_width / arrow_length;

		final PointF head = ArrowElement.interpolate(this.endPoint, this.startPoint, head_x);

		// the barbs of the arrow head
		computeArrowPoints(head, this.endPoint, arrow_width * ration_v, p5, p4);

		// control point just behind the start point, offset by half the start width
		final PointF cp = new PointF();
		// p1 and p2 lie across the shaft, so half their y gap and x gap give the cap offset along
		// the shaft's direction; for a horizontal shaft only offsetX is nonzero.
		final float offsetX = Math.abs((p2.y - p1.y) / 2);
		final float offsetY = Math.abs((p2.x - p1.x) / 2);
		// Each axis offset is applied away from the end point so the rounded cap bulges behind the
		// start.
		if (this.startPoint.x - this.endPoint.x > 0) {
			cp.x = this.startPoint.x + offsetX;
		} else {
			cp.x = this.startPoint.x - offsetX;
		}
		if (this.startPoint.y - this.endPoint.y > 0) {
			cp.y = this.startPoint.y + offsetY;
		} else {
			cp.y = this.startPoint.y - offsetY;
		}
		p9.x = cp.x;
		p9.y = cp.y;
		// p10 and p11 are p1 and p2 moved by the same offset that separates cp from the start
		// point.
		p10.x = p9.x - this.startPoint.x + p1.x;
		p10.y = p9.y - this.startPoint.y + p1.y;
		p11.x = p9.x - this.startPoint.x + p2.x;
		p11.y = p9.y - this.startPoint.y + p2.y;

		// The outline runs from p1 around the rounded tail to p2, along the shaft to the neck
		// point p3, out to barb p4, to the tip, back through barb p5 and neck p6, and then closes.
		final MoveSegment moveSegment = new MoveSegment(p1.x, p1.y);
		segments.add(moveSegment);
		segments.add(new CubicSegment(p9.x, p9.y, p10.x, p10.y, (p9.x + p10.x) / 2, (p9.y + p10.y) / 2));
		segments.add(new CubicSegment(p2.x, p2.y, (p9.x + p11.x) / 2, (p9.y + p11.y) / 2, p11.x, p11.y));
		segments.add(new LineSegment(p3.x, p3.y));
		segments.add(new LineSegment(p4.x, p4.y));
		segments.add(new LineSegment(this.endPoint.x, this.endPoint.y));
		segments.add(new LineSegment(p5.x, p5.y));
		segments.add(new LineSegment(p6.x, p6.y));
		segments.add(new ToolFactory());

		setSegments(segments);
		super.updatePath();
	}

	@Override
	public final void copyFrom(final SvgElement another) {

		super.copyFrom(another);

		// Points are copied into new PointF objects so later moves of this arrow do not touch the
		// source; when the source lacks either point the current points are kept.
		if (another instanceof ArrowElement) {
			if (((ArrowElement) another).startPoint == null || ((ArrowElement) another).endPoint == null) {
				return;
			}
			this.startPoint = new PointF(((ArrowElement) another).startPoint.x, ((ArrowElement) another).startPoint.y);
			this.endPoint = new PointF(((ArrowElement) another).endPoint.x, ((ArrowElement) another).endPoint.y);
		} else if (another instanceof SvgPath) {

			// Recovers the points from a path laid out like updatePath's output: a move gives the
			// start, each curve resets the line count and moves the start halfway toward the
			// curve's first control point, and the third line after the last curve, the tip in
			// that layout, gives the end unless an end is already set.
			final SvgPath pathElement = (SvgPath) another;
			int lineCount = 0;
			for (int index = 0; index < pathElement.getSegments().size(); index++) {
				final PathSegment seg = (PathSegment) pathElement.getSegments().get(index);
				final int type = seg.getType();
				if (type == PathSegment.SegmentType.MOVE) {
					final MoveSegment move = (MoveSegment) seg;
					this.startPoint = new PointF(move.getPointX(), move.getPointY());
				} else if (type == PathSegment.SegmentType.LINE) {
					final LineSegment line = (LineSegment) seg;
					if (3 == ++lineCount && this.endPoint == null) {// use the third line
						this.endPoint = new PointF(line.getPointX(), line.getPointY());
					}
				} else if (type == PathSegment.SegmentType.CURVE) {
					lineCount = 0;
					final CubicSegment cubicCurve = (CubicSegment) seg;
					final PointF secondPoint = new PointF(cubicCurve.getX1(), cubicCurve.getY1());
					this.startPoint.set((startPoint.x + secondPoint.x) / 2, (startPoint.y + secondPoint.y) / 2);
				}
			}
		}

	}

	@Override
	public final void move(final float x, final float y) {

		if (startPoint == null || endPoint == null) {
			return;
		}
		this.startPoint.x += x;
		this.startPoint.y += y;
		this.endPoint.x += x;
		this.endPoint.y += y;
		updatePath();
	}

	@Override
	public final void scale(final float factor) {

		super.scale(factor);
		if (startPoint == null || endPoint == null) {
			return;
		}
		this.startPoint.x *= factor;
		this.startPoint.y *= factor;
		this.endPoint.x *= factor;
		this.endPoint.y *= factor;

		updatePath();
	}

	@Override
	public final List<PointF> getHandles() {

		// The list holds the field objects themselves, not copies, so a caller that edits a handle
		// moves the arrow point directly.
		final List<PointF> handles = new ArrayList<>(2);
		handles.add(this.startPoint);
		handles.add(this.endPoint);
		return handles;
	}

	@Override
	public final void resize(final float toX, final float toY) {

		// The point to move is chosen by value equality with selectedHandle; if it matches neither
		// point nothing changes.
		if (this.selectedHandle.equals(this.startPoint)) {
			this.startPoint.x = toX;
			this.startPoint.y = toY;
			updatePath();
		} else if (this.selectedHandle.equals(this.endPoint)) {
			this.endPoint.x = toX;
			this.endPoint.y = toY;
			updatePath();
		}
	}

	@Override
	public final String getStyleString() {

		// Only the RGB channels of each color are written; opacity comes from getAlpha scaled to
		// 0..1, so 255 gives 1.000000 and 128 about 0.501961. Stroke width and miter limit are
		// both the stroke width truncated to an int.
		final StringBuffer buffer = new StringBuffer();
		String strokeStr = "none";
		final Integer strokeColor;
		if ((strokeColor = getStrokeColor()) != null) {
			final int red = Color.red(strokeColor);
			final int green = Color.green(strokeColor);
			final int blue = Color.blue(strokeColor);
			strokeStr = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
		}
		String fillStr = "none";
		if (getFillColor() != null) {
			final int red = Color.red(getFillColor());
			final int green = Color.green(getFillColor());
			final int blue = Color.blue(getFillColor());
			fillStr = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
		}

		buffer.append(
				String.format(
						Locale.US,
						"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
						fillStr,
						strokeStr,
						getAlpha() / 255.0,
						(int) getStrokeWidth(),
						"butt",
						"miter",
						(int) getStrokeWidth()));
		return buffer.toString();
	}

	@Override
	public final AnnotationType getAnnotationType() {

		return AnnotationType.ArrowLine;
	}

	@Override
	public final int getOrder() {

		return 10;
	}
}
