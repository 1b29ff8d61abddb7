/*
 * Freehand stroke that stores its raw input points and rebuilds its path segments from them
 * whenever points are added, moved or scaled, then hands the segments to the inherited updatePath.
 * No fill paint is supplied.
 */
package com.syvilor.element;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;

public class FreehandShape extends SvgPath {

	private List<PointF> points = new ArrayList<>();

	public FreehandShape() {
		super();
	}

	@Override
	public void copyFrom(SvgElement e) {
		super.copyFrom(e);
		// The cast throws unless e is a FreehandShape; the points are copied one by one, so the
		// two shapes share no PointF.
		FreehandShape fs = (FreehandShape) e;
		points = new ArrayList<PointF>();
		for (PointF p : fs.points) {
			points.add(new PointF(p.x, p.y));
		}
	}

	@Override
	public void updatePath() {
		if (path != null) {
			path.reset();
		} else {
			path = new Path();
		}
		path.reset();
		segments.clear();
		int size = points.size();

		PointF p0 = null;
		if (size > 0) {
			p0 = points.get(0);
		}
		// One point gives a move and a line to the same spot, so a single tap still yields
		// segments; no points gives no segments.
		if (points.size() == 1) {
			MoveSegment move = new MoveSegment(p0.x, p0.y);
			LineSegment line = new LineSegment(p0.x, p0.y);
			move.buildPathString();
			line.buildPathString();
			segments.add(move);
			segments.add(line);
		} else if (points.size() == 2) {
			PointF p1 = points.get(0);
			MoveSegment move = new MoveSegment(p1.x, p1.y);
			PointF p2 = points.get(1);
			LineSegment line = new LineSegment(p2.x, p2.y);
			segments.add(move);
			segments.add(line);
		} else if (points.size() > 2) {
			PointF lastPoint = p0;
			MoveSegment move = new MoveSegment(p0.x, p0.y);
			segments.add(move);
			// Each later point adds a quad built from its midpoint with the previous point and
			// from the previous point itself. For example, (0,0),(10,0),(10,10) gives a move to
			// (0,0), then quads with midpoints (5,0) and (10,5).
			for (int i = 1; i < size; i++) {
				lastPoint = p0;
				p0 = points.get(i);
				PointF midPoint = ToolFactory.midpoint(p0, lastPoint);
				QuadSegment quad = new QuadSegment(midPoint.x, midPoint.y, lastPoint.x, lastPoint.y);
				quad.buildSvgString();
				segments.add(quad);
			}
		}
		super.updatePath();
	}

	public void addPoint(float x, float y) {
		points.add(new PointF(x, y));
		updatePath();
	}

	@Override
	public void scale(float r) {
		super.scale(r);
		for (PointF p : points) {
			p.x *= r;
			p.y *= r;
		}
		updatePath();
	}

	@Override
	public void move(float deltaX, float deltaY) {
		// Only the points shift; super.move is not called.
		for (PointF p : points) {
			p.x += deltaX;
			p.y += deltaY;
		}
		updatePath();
	}

	@Override
	Paint createFillPaint() {
		return null;
	}

}
