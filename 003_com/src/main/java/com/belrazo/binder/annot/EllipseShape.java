/*
 * Ellipse annotation stored as two opposite corner points in the inherited points list. Without an
 * element, touches place those corners and updatePath builds an oval from them; toSvg can then
 * write a new ellipse element. With an element, getHandleAt picks a corner or the interior, and
 * moveHandle moves the points and writes the normalized rectangle back as center and radii before
 * regenerating the element's path. drawShape strokes the path with an animated dash while a touch
 * phase is active.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class EllipseShape extends RectShape2 {
	@SuppressWarnings("unused")
	public static final String TAG4 = EllipseShape.class.getSimpleName();
	
	@Override
	public ShapeType getType() {
		return ShapeType.Ellipse;
	}
	
	@Override
	public void applyAttributes(Hashtable<String, Object> attrs) {
		super.applyAttributes(attrs);	
		
		// ellipses are drawn without fill
		setFillColor(null);
		drawHandles = false;
	}
	
	@Override
	public void setShape(SvgElement shape) {
		super.setShape(shape);
		if (!(shape instanceof SvgEllipseElement)) return;
		
		SvgEllipseElement ellipse = (SvgEllipseElement)shape;
		// Corners are center plus or minus the radii: cx=50, cy=40, rx=20, ry=10 give (30,30) and
		// (70,50).
		PointF center = new PointF(ellipse.getCx(), ellipse.getCy());
        RectF rect = new RectF(center.x - ellipse.getRx(),
                center.y - ellipse.getRy(),
                center.x + ellipse.getRx(),
                center.y + ellipse.getRy());
        
		// Replaces any earlier points, so the corner pair always matches the loaded element.
		points = new ArrayList<PointF>();
		points.add(new PointF(rect.left, rect.top));
		points.add(new PointF(rect.right, rect.bottom));
		
		ellipse.generatePath();
		
		drawHandles = false;
	}
	
	@Override
	public void updatePath() {
		if (cachedPath != null) {
			cachedPath.reset();
		} else {
			cachedPath = new Path();
		}
		
		if (shape != null) {
			// An element path that is missing or empty is generated first, and then the element's
			// own path object becomes the cached path.
			Path p = shape.getPath();
			if (p == null || p.isEmpty()) {
				shape.generatePath();
			}
			cachedPath = shape.getPath();
		} else {
			cachedPath.reset();			
			// Oval is only built once both corners exist; min and max normalize them so either
			// point can be the upper left.
			if (points.size() == 2) {
				RectF rect = new RectF(Math.min(points.get(0).x, points.get(1).x), Math.min(points.get(0).y, points.get(1).y),
						Math.max(points.get(0).x, points.get(1).x), Math.max(points.get(0).y, points.get(1).y));				
				cachedPath.addOval(rect, Path.Direction.CCW);										
			}
		}
	}
	
	@Override
	public boolean isPointBased() {
		return true;
	}
	
	@Override
	public boolean isOpenPath() {
		return false;		
	}
	
	@Override
	public boolean onTouchStart(PointF pt, long timestamp, View view, boolean focused) {		
		// Only while no element exists: the list is trimmed to at most one point before the touch
		// is added, so the first touch sets one corner, the second adds the opposite corner, and
		// any later touch replaces that second corner.
		if (getShapes().size() == 0) {		
			while (points.size() >= 2) {
				points.remove(1);
			}
		
			points.add(new PointF(pt.x, pt.y));
			updatePath();
			if (listener != null) {
				listener.onShapeChanged(this, getBounds(), true);
			}
			
			return true;						
		} else {
			return super.onTouchStart(pt, timestamp, view, focused);
		}
	}
	
	@Override
	public HandleType getHandleAt(PointF pt) {
		RectF rect = getBounds();
		rect.inset(-40, -40);
		if (!rect.contains(pt.x, pt.y)) {
			return HandleType.TouchNoneEffectHandle;
		}
		
		// Handles need exactly two corners; with fewer, no touch on the shape selects anything.
		if (points.size() != 2) return HandleType.TouchNoneEffectHandle;
		
		PointF p1 = points.get(0);
		PointF p2 = points.get(1);
		
		// Each corner gets a 90x90 hit square; the first corner is tested first, so it wins where
		// the squares overlap.
		rect = new RectF(p1.x - 45, p1.y - 45, p1.x + 45, p1.y + 45);
		RectF rect2 = new RectF(p2.x - 45, p2.y - 45, p2.x + 45, p2.y + 45);
		if (rect.contains(pt.x, pt.y)) {
			// activeHandle records which corner was hit; moveHandle reads it to decide which point
			// to move.
			this.activeHandle = 0;
			return HandleType.TouchPointAdjustHandle;
		} else if (rect2.contains(pt.x, pt.y)) {
			this.activeHandle = 1;
			return HandleType.TouchPointAdjustHandle;
		} else if (getBounds().contains(pt.x, pt.y)) {
			return HandleType.TouchInsideHandle;
		} 		
		
		return HandleType.TouchNoneEffectHandle;		
	}
	
	@Override
	public void fillControlPoints(ArrayList<PointF> points) {
		if (points == null) return;
		points.clear();
		if (this.points.size() != 2) return;
		
        PointF pt1 = new PointF(this.points.get(0).x, this.points.get(0).y);
        PointF pt2 = new PointF(this.points.get(1).x, this.points.get(1).y);

        points.add(pt1);
        points.add(pt2);
	}
	
	@Override
	public void moveHandle(RectF rectOld, float dx, float dy, HandleType handle) {
		// Edits only apply to an existing element; before one is set, geometry comes from
		// onTouchStart instead.
		if (this.shape == null) return;
		
		if (handle == HandleType.TouchInsideHandle) {
			for (PointF point: points) {
				point.x += dx;
				point.y += dy;
			}
		} else if (handle == HandleType.TouchPointAdjustHandle) {
			PointF pt = null;
			if (points.size() == 2) {
				pt = activeHandle == 0 ? points.get(0) : points.get(1);
			}
			if (pt != null)
				pt.set(pt.x + dx, pt.y + dy);
		} else {
			PointF pt = activeHandle == 0 ? points.get(0) : points.get(1);			
			pt.x += dx;
			pt.y += dy;			
		}
		
		if (this.shape != null) {
			SvgEllipseElement ellipse = (SvgEllipseElement)this.shape;
			// Corners are normalized with min and max, so dragging one past the other still gives
			// a positive radius: (30,30) and (70,50) yield cx 50, cy 40, rx 20, ry 10.
			RectF rect = new RectF(Math.min(points.get(0).x, points.get(1).x), Math.min(points.get(0).y, points.get(1).y),
					Math.max(points.get(0).x, points.get(1).x), Math.max(points.get(0).y, points.get(1).y));
			
			ellipse.setCx(rect.centerX());
			ellipse.setCy(rect.centerY());
			ellipse.setRx(rect.width()/2);
			ellipse.setRy(rect.height()/2);
			ellipse.generatePath();			
		}
		
		updatePath();
	}
	
	@Override
	public boolean isBigEnough() {
		if (points == null || points.size() <= 1) {
			return false;
		}

		// Corners must be at least 10 apart before the shape counts as drawn; until then
		// getMenuItems returns an empty list.
		return DrawUtils.distance(points.get(0), points.get(1)) >= 10;
	}
	
	@Override
	public String toSvg() {
		if (this.shape != null) {
			return this.shape.getId();
		}
		
        // New markup is only built from a complete corner pair; coordinates are written with no
        // decimals in US locale, so corners (30,30) and (70,50) start the output with an ellipse
        // at cx 50, cy 40, rx 20, ry 10.
        if (points.size() != 2) return null;
        final PointF pt1 = points.get(0);
        final PointF pt2 = points.get(1);
        RectF rect = new RectF(Math.min(pt1.x, pt2.x), Math.min(pt1.y, pt2.y),
                               Math.max(pt1.x, pt2.x), Math.max(pt1.y, pt2.y));

        StringBuffer sb = new StringBuffer();
        sb.append(String.format(Locale.US, "<ellipse cx=\"%.0f\" cy=\"%.0f\" ", rect.centerX(), rect.centerY()));
        sb.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rect.width()/2, rect.height()/2));
        sb.append(getSvgStyle());
        sb.append(" />");

        return sb.toString();
	}
	
	@Override
	public ArrayList<MenuItem2> getMenuItems() {
		ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
		
		if (!isBigEnough()) return menuItems;
		
		menuItems.add(MenuItem2.MenuItemDone);
		menuItems.add(MenuItem2.MenuItemDelete);		
		return menuItems;
	}
	
	@Override
	public void drawShape(Canvas canvas) {
		canvas.save();
		
		// dashed outline while a touch phase is active
		boolean dash = getTouchPhase() != TouchPhase.TouchNonePhase;
		
		if (cachedPath == null) {
			updatePath();
		}
		
		if (cachedPath != null) {					
			Paint strokePaint = getStrokePaint();		
			if (dash && shape != null) {			
				// The dash pattern uses the same three-step cycle as drawHandles; both this code
				// and drawHandles advance the element's step on each call.
				int dashIndex = shape.getAnimationStep();
				shape.setAndAddAnimationStep();
				DashPathEffect dashPath = null;
				if (dashIndex % 3 == 0) dashPath = new DashPathEffect(new float[] {4, 8, 4}, 1.0f);
				else if (dashIndex % 3 == 1) dashPath = new DashPathEffect(new float[] {8, 4, 8}, 1.0f);
				if (dashIndex % 3 == 2) dashPath = new DashPathEffect(new float[] {4, 8, 4}, 1.0f);
				if (strokePaint != null) {
					// The effect is set on the paint returned by getStrokePaint, which is the
					// cached paint when a stroke color is set.
					strokePaint.setPathEffect(dashPath);
				}
			}
			if (strokePaint != null) {
				canvas.drawPath(cachedPath, strokePaint);
			}			
			
			Paint fillPaint = this.createFillPaint();
			if (fillPaint != null) {
				canvas.drawPath(cachedPath, fillPaint);
			}
		}
		
		// Handles and the outline are only drawn while the shape is being edited.
		if (getTouchPhase() != TouchPhase.TouchNonePhase) {
			drawHandles(canvas);
		}
		canvas.restore();
	}
}
