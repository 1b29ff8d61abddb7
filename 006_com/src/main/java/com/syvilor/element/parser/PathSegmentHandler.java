/*
 * Every overridden method except close path appends one segment to the given SvgPath, in absolute
 * coordinates and ending at the new current point. Relative forms add their arguments to the
 * current point through translate, and absolute forms replace it through setPosition. Moves record
 * the subpath start for close path, and smooth curves reflect a control point of the last stored
 * segment, so calls must come in path order.
 */
package com.syvilor.element.parser;

import com.syvilor.element.ArcSegment;
import com.syvilor.element.CubicSegment;
import com.syvilor.element.LineSegment;
import com.syvilor.element.MoveSegment;
import com.syvilor.element.PathSegment;
import com.syvilor.element.QuadSegment;
import com.syvilor.element.SvgPath;

import org.apache.a.b.g;
import org.apache.a.b.h;

final class PathSegmentHandler implements h {
	/**
	 * The current point, kept in absolute coordinates; it starts at the origin, so a leading
	 * relative move behaves like an absolute one.
	 */
	private float currentX = 0;
	private float currentY = 0;
	/** Start point of the current subpath, restored by close path. */
	private float startX = 0;
	private float startY = 0;
	private SvgPath path;

	public PathSegmentHandler(SvgPath path) {
		this.path = path;
	}

	@Override
	public final void a(float headX, float headY) throws g {
		// Relative move: the offset moves the current point, which then becomes the new subpath
		// start and the end of a MoveSegment.
		translate(headX, headY);
		startX = currentX;
		startY = currentY;
		path.addSegment(new MoveSegment(currentX, currentY));
	}

	@Override
	public final void b(float headX, float headY) throws g {
		setPosition(headX, headY);
		startX = currentX;
		startY = currentY;
		path.addSegment(new MoveSegment(currentX, currentY));
	}

	/**
	 * Marks the path closed. The current point returns to the subpath start.
	 */
	@Override
	public final void a() throws g {
		path.setClosed(true);
		// Resetting the point keeps a following relative command measured from the subpath start;
		// no segment is added for the closing edge.
		setPosition(startX, startY);
	}

	@Override
	public final void c(float tailX, float tailY) throws g {
		// Relative line: the end is the current point plus the offset.
		translate(tailX, tailY);
		path.addSegment(new LineSegment(currentX, currentY));
	}

	@Override
	public final void d(float tailX, float tailY) throws g {
		setPosition(tailX, tailY);
		path.addSegment(new LineSegment(currentX, currentY));
	}

	@Override
	public final void a(float headX) throws g {
		// Relative horizontal line: x moves by the offset while y is kept.
		translate(headX, 0F);
		path.addSegment(new LineSegment(currentX, currentY));

	}

	@Override
	public final void b(float headX) throws g {
		setPosition(headX, currentY);
		path.addSegment(new LineSegment(headX, currentY));
	}

	@Override
	public final void c(float headY) throws g {
		translate(0F, headY);
		path.addSegment(new LineSegment(currentX, currentY));
	}

	@Override
	public final void d(float headY) throws g {
		setPosition(currentX, headY);
		path.addSegment(new LineSegment(currentX, currentY));

	}

	@Override
	public final void a(float c1X, float c1Y, float c2X, float c2Y, float tailX, float tailY)
			throws g {
		// Both control points are offsets from the segment's start, so they are computed before
		// translate moves the current point; e.g. current (5,5) with c1 (1,2) gives (6,7), and
		// tail (10,0) ends at (15,5).
		float cur1X = currentX;
		float cur1Y = currentY;

		cur1X += c1X;
		cur1Y += c1Y;

		float cur2X = currentX;
		float cur2Y = currentY;

		cur2X += c2X;
		cur2Y += c2Y;
		translate(tailX, tailY);
		path.addSegment(new CubicSegment(currentX, currentY, cur1X, cur1Y, cur2X, cur2Y));

	}

	@Override
	public final void b(float c1X, float c1Y, float c2X, float c2Y, float tailX, float tailY)
			throws g {
		// Absolute cubic: controls are stored as given and only the current point changes.
		setPosition(tailX, tailY);
		path.addSegment(new CubicSegment(currentX, currentY, c1X, c1Y, c2X, c2Y));

	}

	@Override
	public final void a(float c2X, float c2Y, float tailX, float tailY) throws g {
		// Read before the new segment is added, so it is still the previous one; stored segments
		// hold absolute values, so the reflection works after relative and absolute commands
		// alike.
		PathSegment preSegment = path.getLastSegment();
		float cur2X = currentX;
		float cur2Y = currentY;

		cur2X += c2X;
		cur2Y += c2Y;

		float cur1X = currentX;
		float cur1Y = currentY;
		// reflect the previous cubic's second control point
		if (preSegment != null && preSegment.getType() == PathSegment.SegmentType.CUBIC) {
			CubicSegment cubicSegment = (CubicSegment) preSegment;
			// With current (10,10) and previous second control (6,8), the first control becomes
			// (14,12); after any other segment, or none, it stays at the current point.
			cur1X = 2 * currentX - cubicSegment.getControl2X();
			cur1Y = 2 * currentY - cubicSegment.getControl2Y();
		}

		translate(tailX, tailY);
		path.addSegment(new CubicSegment(currentX, currentY, cur1X, cur1Y, cur2X, cur2Y));
	}

	@Override
	public final void b(float c2X, float c2Y, float tailX, float tailY) throws g {
		PathSegment preSegment = path.getLastSegment();
		// Absolute smooth cubic: same reflection as the relative form, with c2 used as given.
		float cur1X = currentX;
		float cur1Y = currentY;
		if (preSegment != null && preSegment.getType() == PathSegment.SegmentType.CUBIC) {

			CubicSegment cubicSegment = (CubicSegment) preSegment;
			cur1X = 2 * currentX - cubicSegment.getControl2X();
			cur1Y = 2 * currentY - cubicSegment.getControl2Y();

		}
		setPosition(tailX, tailY);
		path.addSegment(new CubicSegment(currentX, currentY, cur1X, cur1Y, c2X, c2Y));
	}

	@Override
	public final void c(float cX, float cY, float tailX, float tailY) throws g {
		// Relative quadratic: the control is an offset from the segment's start, taken before the
		// end point moves.
		float x = currentX;
		float y = currentY;

		x += cX;
		y += cY;
		translate(tailX, tailY);
		path.addSegment(new QuadSegment(currentX, currentY, x, y));
	}

	@Override
	public final void d(float cX, float cY, float tailX, float tailY) throws g {
		setPosition(tailX, tailY);
		path.addSegment(new QuadSegment(currentX, currentY, cX, cY));
	}

	@Override
	public final void e(float headX, float headY) throws g {
		PathSegment preSegment = path.getLastSegment();

		// Relative smooth quadratic: only the end is relative; the control is the reflection of
		// the previous quadratic's control, or the current point when the last segment is not a
		// quadratic.
		float x = currentX;
		float y = currentY;
		// reflect the previous quadratic's control point
		if (preSegment != null && preSegment.getType() == PathSegment.SegmentType.QUAD) {
			QuadSegment quadSegment = (QuadSegment) preSegment;
			x = 2 * currentX - quadSegment.getControlX();
			y = 2 * currentY - quadSegment.getControlY();
		}

		translate(headX, headY);
		path.addSegment(new QuadSegment(currentX, currentY, x, y));
	}

	@Override
	public final void f(float headX, float headY) throws g {
		PathSegment preSegment = path.getLastSegment();
		float x = currentX;
		float y = currentY;
		if (preSegment != null && preSegment.getType() == PathSegment.SegmentType.QUAD) {
			QuadSegment quadSegment = (QuadSegment) preSegment;
			x = 2 * currentX - quadSegment.getControlX();
			y = 2 * currentY - quadSegment.getControlY();
		}

		setPosition(headX, headY);
		path.addSegment(new QuadSegment(currentX, currentY, x, y));
	}

	@Override
	public final void a(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
			boolean sweepFlag, float tailX, float tailY) throws g {
		// Only the end point is converted; radii, rotation and both flags are passed through
		// unchanged.
		translate(tailX, tailY);
		path.addSegment(new ArcSegment(currentX, currentY, rx, ry, xAxisRotation, largeArcFlag,
				sweepFlag));
	}

	@Override
	public final void b(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
			boolean sweepFlag, float tailX, float tailY) throws g {
		setPosition(tailX, tailY);
		path.addSegment(new ArcSegment(currentX, currentY, rx, ry, xAxisRotation, largeArcFlag,
				sweepFlag));
	}

	private void setPosition(float headX, float headY) {
		currentX = headX;
		currentY = headY;
	}

	private void translate(float xOffset, float yOffset) {
		currentX += xOffset;
		currentY += yOffset;
	}
}
