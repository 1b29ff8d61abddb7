/*
 * Closed polygon built from a list of points and drawn fill first, then stroke, so the stroke lies
 * on top. addPoint only stores the point. The path is rebuilt by updatePath, which move and scale
 * call, or by draw when no path exists yet.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

public final class PolygonShape extends SvgElement {

	private ArrayList<PointF> points = new ArrayList<PointF>();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void copyFrom(SvgElement e) {
		super.copyFrom(e);
		// The cast throws unless e is a PolygonShape; the points are deep-copied.
		final PolygonShape shape = (PolygonShape) e;
		points = new ArrayList<PointF>(shape.points.size());
		for (PointF p : shape.points) {
			points.add(new PointF(p.x, p.y));
		}
	}

	public void addPoint(float x, float y) {
		points.add(new PointF(x, y));
	}

	@Override
	public ElementType getType() {
		return ElementType.svgPolygon;
	}

	@Override
	public AnnotationType getAnnotationType() {
		return AnnotationType.None;
	}

	@Override
	public String toSvg() {
		return null;
	}

	@Override
	public void updatePath() {
		// rewind keeps the path's storage for reuse. An empty point list leaves an empty path, and
		// close joins the last point back to the first.
		if (path == null) {
			path = new Path();
		} else {
			path.rewind();
		}
		boolean first = true;
		for (PointF p : points) {
			if (first) {
				path.moveTo(p.x, p.y);
				first = false;
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		path.close();
		setPath(path);
	}

	@Override
	public void draw(Canvas canvas) {
		if (!isVisible()) {
			return;
		}
		if (path == null) {
			updatePath();
		}
		if (path != null) {
			Paint p = createFillPaint();
			if (p != null) {
				canvas.drawPath(path, p);
			}
			p = createStrokePaint();
			if (p != null) {
				canvas.drawPath(path, p);
			}

		}
	}

	@Override
	public void move(float deltaX, float deltaY) {
		for (PointF p : points) {
			p.x += deltaX;
			p.y += deltaY;
		}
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

}
