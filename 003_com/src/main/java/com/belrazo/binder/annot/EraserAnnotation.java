/*
 * Acts as an eraser stroke that keeps only the latest few touch points and asks the listener which
 * elements lie under each touch. It gathers those hits, without duplicates, as the shapes it
 * reports. The short trail is drawn as a smoothed, translucent black path. Each touch reports the
 * area covering the old and new trail to the listener for redraw.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.am.svg.SvgElement;

import java.util.ArrayList;

public class EraserAnnotation extends FreehandAnnotation {
	/**
	 * elements hit by the eraser.
	 */
	private ArrayList<SvgElement> erasedElements = new ArrayList<SvgElement>();

	@Override
	public ShapeType getType() {
		return ShapeType.Eraser;
	}

	/**
	 * The stroke counts as big enough only once it has hit at least one element.
	 */
	@Override
	public boolean isBigEnough() {
		if (erasedElements != null && erasedElements.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the live list of elements hit so far, not a copy.
	 */
	@Override
	public ArrayList<SvgElement> getShapes() {
		return erasedElements;
	}

	/**
	 * Takes the box around the kept points and grows it by 10 on each side. For example, points
	 * (5,5) and (15,20) give (-5,-5,25,30). With no points the result is (-10,-10,10,10).
	 */
	@Override
	public RectF getBounds() {
		float left = 0;
		float right = 0;
		float top = 0;
		float bottom = 0;

		// note that if there's only one point, you still get
		// a rect with zero width and zero height.
		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);

			if(i==0) {
				left = right = p.x;
				top = bottom = p.y;
			} else {
				if(p.x < left) left = p.x;
				if(p.x > right) right = p.x;
				if(p.y < top) top = p.y;
				if(p.y > bottom) bottom = p.y;
			}
		}

		RectF r = new RectF(left, top, right, bottom);
		r.inset(-10f, -10f);
		return r;
	}

	@Override
	public boolean onTouchStart(PointF pt, long timeStamp, View t, boolean fromQ) {
		// The bounds are taken before the trail moves, so the union below covers both the old and
		// the new trail.
		RectF bounds = getBounds();

		points.add(pt);
		// only the last few points are kept
		while(points.size() > 5) {
			points.remove(0);
		}
		// After the trim the list holds at most six points, and the last two always share the
		// touch position.
		points.add(new PointF(pt.x, pt.y));

		ArrayList<SvgElement> removedShapes = null;
		if(listener != null) {
			// Coordinates are truncated to whole pixels for the hit test.
			removedShapes = listener.findShapesAt(new Point((int)pt.x, (int)pt.y));
		}

		updatePath();
		bounds.union(getBounds());

		if(removedShapes != null && removedShapes.size() > 0) {
			for (SvgElement svgElement : removedShapes) {
				if (!erasedElements.contains(svgElement)) {
					erasedElements.add(svgElement);
				}
			}
			if(listener != null) listener.onShapeChanged(this, bounds, true);
			return true;
		}

		// The listener is notified and true returned whether or not anything was hit, so every
		// touch counts as handled.
		if(listener != null) listener.onShapeChanged(this, bounds, true);
		return true;
	}

	@Override
	public void updatePath() {
		// The path object is reused via rewind; with no points it is left empty.
		if(cachedPath == null) {
			cachedPath = new Path();
		} else {
			cachedPath.rewind();
		}

		if(points == null || points.size() <= 0)
			return;

		// The style is reset on every rebuild: stroke width 4, black, and alpha 76 out of 255.
		setStrokeWidth(4);
		setStrokeColor(Color.BLACK);
		setAlpha(76);

		// Points within 3 units of the last kept point are skipped, except the final point, which
		// always ends the path.
		final float d = 3;

		PointF o = new PointF();
		PointF oo= new PointF();

		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);

			if(i == 0) {
				cachedPath.moveTo(p.x, p.y); // both start at the first point
				o = oo = p;
			} else if(i < points.size() - 1) {
				// if the previous point and me are too close, ignore me
				if(DrawUtils.distance(oo, p) < d) continue;

				// While the control point is still the start, the next point far enough away only
				// becomes the control point, and no curve is drawn for it.
				if(o == oo || o.equals(oo.x, oo.y)) {
					// if we are only point, ignore
					oo = p;
					continue;
					
				}			
				
				// Each curve bends toward the previous kept point and ends halfway to this one.
				// For example, points (0,0), (10,0), (20,0), (30,0) give a curve through control
				// (10,0) ending at (15,0), then one through control (20,0) ending at (30,0).
				PointF mi = DrawUtils.midpoint(oo, p);
				if(mi == oo || oo.equals(mi.x, mi.y)) {
					oo = p;
					continue;
				}
				cachedPath.quadTo(oo.x, oo.y, mi.x, mi.y);
				oo = p;
			} else if(i==points.size()-1){
				// handle the very last point here
				cachedPath.quadTo(oo.x, oo.y, p.x, p.y);
			}
		}
	}


	@Override
	public void drawShape(Canvas c) {
		// The path is rebuilt if it is empty, and nothing is drawn when there are still no points.
		if(cachedPath == null || cachedPath.isEmpty()) {
			updatePath();
		}

		if(cachedPath == null || cachedPath.isEmpty())
			return;

		super.drawShape(c);
	}	
}
