/*
 * Open polyline built from a list of points and drawn with the fill paint, then the stroke paint.
 * addPoint does not rebuild the path. updatePath, called from move or by draw when no path exists,
 * turns the points into one moveTo followed by lineTo calls without closing.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

public final class PolylineShape extends SvgElement {

	private ArrayList<PointF> points = new ArrayList<PointF>();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void copyFrom(SvgElement e) {
		super.copyFrom(e);
		// The cast throws unless e is a PolylineShape; the points are deep-copied.
		final PolylineShape shape = (PolylineShape) e;
		points = new ArrayList<PointF>();
		for (PointF p : shape.points) {
			points.add(new PointF(p.x, p.y));
		}
	}

	public void addPoint(float x, float y) {
		points.add(new PointF(x, y));
	}

	@Override
	public ElementType getType() {
		return ElementType.svgPolyline;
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
		Paint p = createFillPaint();
		if (p != null) {
			canvas.drawPath(path, p);
		}
		p = createStrokePaint();
		if (p != null) {
			canvas.drawPath(path, p);
		}
	}

	@Override
	public void move(float deltaX, float deltaY) {
		// Only the points shift; super.move is not called, and this class has no scale override.
		for (PointF p : points) {
			p.x += deltaX;
			p.y += deltaY;
		}
		updatePath();
	}

}
