/*
 * Draws an arrow annotation as one filled, closed outline built from two points, a start and an
 * end, held in the inherited points list. setShape recovers those two points from a stored path.
 * Touch handlers and moveHandle change them, and updatePath turns them into path segments: a
 * narrow start, a base and a head ending at the end point. updatePath then copies the segments
 * back onto the attached SvgPathElement. getHandleAt records in activeIndex which end a drag
 * grabbed, and moveHandle moves that end.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.annot.ShapeMenu.MenuItem2;
import com.am.svg.SvgElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSegClose;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgPathSeg;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class ArrowLineAnnot extends FreehandAnnotation {
	/**
	 * Index into points of the end being dragged: 0 is the start and 1 the end. getHandleAt sets
	 * it, and it is reset to -1 after a shape is loaded.
	 */
	private int activeIndex = 0;
	/**
	 * These are the same objects as the first and last entries of points. updatePath and
	 * moveHandle refresh them, and getHandleAt reads them for its hit tests.
	 */
	private PointF startPoint;
	private PointF	endPoint;
	
	@Override
	public void setShape(SvgElement shape) {
		super.setShape(shape);
		if(!(shape instanceof SvgPathElement)) {
			return;
		}
		// Turns off the inherited handle-drawing flag; applyAttributes clears it again after the
		// base class runs.
		this.drawHandles = false;
		SvgPathElement svgPath = (SvgPathElement)shape;
		PointF pnt = null;
		int cnt = 0;
		if(this.points == null) {
			this.points = new ArrayList<PointF>();
		}
		this.points.clear();
		PointF pntEnd = null;
		// Walks the segments in the order updatePath writes them: moveTo, lineTo, two cubics, then
		// lineTos to the right base, the right tip, the end point and the left tip.
		for(int i = 0; i < svgPath.getSegments().size(); ++i) {
			SvgPathSeg command = svgPath.getSegments().get(i);
			command.generateSvgString();
			
			if(command.getType() == SvgPathSeg.Type.moveTo) {
				SvgPathSegMoveTo cmom = (SvgPathSegMoveTo)command;
				pnt = new PointF(cmom.getX(), cmom.getY());
			} else if(command.getType() == SvgPathSeg.Type.lineTo) {
				SvgPathSegLineTo cline = (SvgPathSegLineTo)command;
				cnt++;
				// the third line segment ends at the arrow's head
				if(cnt == 3 && pntEnd == null) {
					pntEnd = new PointF(cline.getX(), cline.getY());
				}
			} else if(command.getType() == SvgPathSeg.Type.curveToCubic) {
				// The count restarts at each cubic, so only lineTos after the last curve are
				// counted, and the third of them is the end point.
				cnt = 0;
				SvgPathSegCurveToCubic ccurv = (SvgPathSegCurveToCubic)command;
				PointF pntCtlEnd = new PointF(ccurv.getX2(), ccurv.getY2());
				// Moves pnt, which began at the moveTo, halfway toward this curve's second control
				// point; with the two cubics updatePath writes, this happens twice.
				pnt.set((pnt.x + pntCtlEnd.x)/2.0f, (pnt.y + pntCtlEnd.y)/2.0f);
			} else if(command.getType() == SvgPathSeg.Type.curveToQuadratic) {
			} else if(command.getType() == SvgPathSeg.Type.arcTo) {
			}  else if(command.getType() == SvgPathSeg.Type.close) {
			}
		}
		
		// -1 means no end has been picked yet.
		this.activeIndex = -1;
		// points ends up as [start, end]; either entry stays null if the path had no moveTo or
		// fewer than three trailing lineTos.
		this.points.add(pnt);
		this.points.add(pntEnd);
		this.updatePath();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void applyAttributes(Hashtable<String, Object> attributes) {
		super.applyAttributes(attributes);
		this.drawHandles = false;
	}
	
	@Override
	public ShapeType getType() {
		return ShapeType.ArrowLine;
	}
	
	@Override
	public String getSvgStyle() {
		// Fill and stroke both use the stroke color because the outline is filled. Opacity is
		// mapped from 0-255 to 0-1 with three decimals, so 191 gives 0.749. Locale.US keeps the
		// decimal point a dot.
		StringBuffer svg = new StringBuffer();
		
		svg.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%.3f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"", 
				DrawUtils.toRgbString(this.getStrokeColor()),
				DrawUtils.toRgbString(this.getStrokeColor()),
				this.getOpacity()/255.0f,
				(int)this.getDisplayStrokeWidth(),
				this.strokeCap == Paint.Cap.ROUND ? "round" : "butt",
				this.strokeJoin == Paint.Join.ROUND ? "round" : "miter",
				(int)this.getDisplayStrokeWidth()
				));
		return svg.toString();
	}

	@Override
	public boolean isPointBased() {
		return true;
	}
	
	@Override
	public boolean isOpenPath() {
		// The outline ends with a close segment.
		return false;
	}

	@Override
	public boolean isHandleEnabled(HandleType handle) {
		// With a listener, only end-point drags and whole-arrow moves are enabled; without one,
		// every handle except end-point adjust is enabled.
		if(this.listener != null) {
			if(handle == HandleType.TouchPointAdjustHandle || handle == HandleType.TouchInsideHandle) {
				return true;
			} else {
				return false;
			}
		} else {
			if(handle == HandleType.TouchPointAdjustHandle) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onTouchStart(PointF pnt, long time, View view, boolean isEdit) {
		// While getShapes() is empty, each touch keeps only the first point and appends the touch.
		// The first touch therefore sets the start, and every later touch replaces the end, e.g.
		// [p1] then [p1,p2] then [p1,p3].
		if(this.getShapes().size() == 0) {
			while(this.points.size() >= 2) {
				this.points.remove(1);
			}
			this.points.add(new PointF(pnt.x, pnt.y));
			this.updatePath();			
			if(this.listener != null) {
				this.listener.onShapeChanged(this, getBounds(), true);
			}
			return true;
		} else {
			return super.onTouchStart(pnt, time, view, isEdit);
		}
	}

	@Override
	public HandleType getHandleAt(PointF pnt) {
		RectF rect = getBounds();
		// Touches more than 40 units outside the bounds hit nothing.
		rect.inset(-40.0f, -40.0f);
		if(!rect.contains(pnt.x, pnt.y)) {
			return HandleType.TouchNoneEffectHandle;
		}
		
		// The end hit tests need exactly two points and rely on startPoint and endPoint set by an
		// earlier updatePath.
		if(this.points.size() != 2) {
			return HandleType.TouchNoneEffectHandle;
		}
		
		PointF pntStart = this.startPoint;
		PointF pntEnd = this.endPoint;
		// Each end gets a 90-unit square hit zone centered on it. The start is tested first, so
		// where the zones overlap on a short arrow, the start wins.
		RectF rectStart = new RectF(pntStart.x - 45.0f, pntStart.y - 45.0f, pntStart.x + 45.0f, pntStart.y + 45.0f);
		RectF rectEnd = new RectF(pntEnd.x - 45.0f, pntEnd.y - 45.0f, pntEnd.x + 45.0f, pntEnd.y + 45.0f); 
		if(rectStart.contains(pnt.x, pnt.y)) {
			this.activeIndex = 0;
			return HandleType.TouchPointAdjustHandle;
		} else if(rectEnd.contains(pnt.x, pnt.y)) {
			this.activeIndex = 1;
			return HandleType.TouchPointAdjustHandle;
		}
		
		// Away from both ends, only touches inside the unpadded bounds move the whole arrow.
		if(getBounds().contains(pnt.x, pnt.y)) {
			return HandleType.TouchInsideHandle;
		}
		return HandleType.TouchNoneEffectHandle;
	}
	
	@Override
	public void moveHandle(RectF bounds, float xOffset, float yOffset, HandleType type) {
		// Nothing moves until a shape element is attached.
		if(this.shape == null) {
			return;
		}

		if(type == HandleType.TouchInsideHandle) {
			for(PointF pnt : this.points) {
				pnt.x	+= xOffset;
				pnt.y += yOffset;
			}
		} else if(type == HandleType.TouchPointAdjustHandle) {
			// Drags the end chosen by getHandleAt; any activeIndex other than 0, including -1,
			// drags the end point.
			PointF pntDraged = null;
			if(this.points.size() == 2) {
				if(this.activeIndex == 0) {
					pntDraged = this.points.get(0);
				} else {
					pntDraged = this.points.get(1);
				}
			}
			
			if(pntDraged != null) {
				pntDraged.set(pntDraged.x + xOffset, pntDraged.y + yOffset);
			}
		} else {
			// Other handle types also move one end by the same activeIndex rule, but without
			// checking the list size.
			PointF pnt = null;
			if(this.activeIndex == 0) {
				pnt = this.points.get(0);
			} else {
				pnt = this.points.get(1);
			}
			pnt.x += xOffset;
			pnt.y += yOffset;
		}

		// The cached ends are refreshed before the rebuild so that the next hit test uses the
		// moved points.
		this.startPoint = this.points.get(0);
		this.endPoint = this.points.get(1);		
		this.updatePath();
	}

	/**
	 * Places wingLeft and wingRight at start, offset by half of thickness along the two
	 * perpendiculars of start to end. Example: start (0,0), end (10,0), thickness 4 gives
	 * perpendiculars (0,10) and (0,-10) scaled by 2/10, so the wings are (0,2) and (0,-2). When
	 * the points are within 1e-4 of each other, both wings go to start and it returns false, which
	 * avoids dividing by zero.
	 */
	private boolean computeArrowWings(PointF start, PointF end, float thickness, PointF wingLeft, PointF wingRight) {
		float width = thickness/2.0f;
		
		PointF vectorOld = new PointF();
		PointF leftNew = new PointF(0, 0);
		PointF rightNew = new PointF(0, 0);
		vectorOld.x = end.x - start.x;
		vectorOld.y = end.y - start.y;
		leftNew.x = -vectorOld.y;
		leftNew.y = vectorOld.x;
		rightNew.x = vectorOld.y;
		rightNew.y = -vectorOld.x;
		
		float len = DrawUtils.distance(start, end);
		if(len <= 1e-4) {
			wingLeft.x = start.x;
			wingLeft.y = start.y;
			wingRight.x = start.x;
			wingRight.y = start.y;
			return false;
		}
		
		wingLeft.x = start.x + width/len * leftNew.x;
		wingLeft.y = start.y + width/len * leftNew.y;
		wingRight.x = start.x + width/len * rightNew.x;
		wingRight.y = start.y + width/len * rightNew.y;
		
		return true;
	}
	
	@Override
	public boolean isBigEnough() {
		// Needs at least two points at 10 or more units apart; getMenuItems offers no items until
		// this holds.
		if(this.points == null || this.points.size() <= 1) {
			return false;
		}
		
		PointF pntStart = null;
		PointF pntEnd = null;
		pntStart = this.points.get(0);
		pntEnd = this.points.get(1);
		if(DrawUtils.distance(pntStart, pntEnd) < 10.0f) {
			return false;
		}
		return true;
	}
	
	/**
	 * Blends linearly from pntFrom (value 0) to pntTo (value 1), so (0,0) to (10,0) at 0.3 gives
	 * (3,0). Values outside [0,1], including NaN, fall back to the midpoint.
	 */
	private PointF interpolatePoint(PointF pntFrom, PointF pntTo, float value) {
		PointF pntToReturn = new PointF();

		if(!(value >= 0 && value <= 1.0f)) {
			pntToReturn = DrawUtils.midpoint(pntFrom, pntTo);
			return pntToReturn;
		}
		
		pntToReturn.x =	(1-value) * pntFrom.x + value * pntTo.x;
		pntToReturn.y = (1-value)*pntFrom.y + value*pntTo.y;
		return pntToReturn;
	}
	
	/**
	 * Returns a point beside pntStart, on the side away from pntEnd on each axis, with the wing
	 * spread's half-extents swapped between axes. Example: wings (0,2) and (0,-2), start (0,0),
	 * end (10,0): the y spread gives an x offset of 2, and start.x - end.x is negative, so x = -2.
	 * The y offset is 0, giving (-2,0).
	 */
	private PointF computeArrowTip(PointF wingOne, PointF wingTwo, PointF pntStart, PointF pntEnd) {
		PointF pntToReturn = new PointF();
		float distMidTip = Math.abs((wingTwo.y - wingOne.y)/2.0f);
		float distWidTip = Math.abs((wingTwo.x - wingOne.x)/2.0f);
		if(pntStart.x - pntEnd.x > 0) {
			pntToReturn.x = pntStart.x + distMidTip;
		} else {
			pntToReturn.x = pntStart.x - distMidTip;
		}
		
		if(pntStart.y - pntEnd.y > 0) {
			pntToReturn.y = pntStart.y + distWidTip;
		} else {
			pntToReturn.y = pntStart.y - distWidTip;
		}
		
		return pntToReturn;
	}
	
	@Override
	public void updatePath() {
		// With fewer than two points, the cached path is left as it was.
		if(this.points.size() < 2) {
			return;
		}

		this.startPoint = this.points.get(0);
		// The end is the last point, while moveHandle uses index 1; with exactly two points these
		// are the same.
		this.endPoint = this.points.get(this.points.size()-1);
		
		// Factors for head length, head width and the distance to the head's base, each measured
		// in units of tipLength.
		float tipScale = 6;
		float tipWidthScale = 6;
		float baseScale = 5;
		PointF pntLeftSideWing = new PointF();
		PointF pntRightSideWing = new PointF();
		PointF pntLeftBase = new PointF();
		PointF pntRightBase = new PointF();
		PointF pntLeftTip = new PointF();
		PointF pntRightTip = new PointF();
		PointF pntArrowTip = new PointF();
		
		PointF pntCtlLeftStart = new PointF();
		PointF pntCtlLeftEnd = new PointF();
		PointF pntCtlRightStart = new PointF();
		
		// Each size grows with length and is clamped: tipLength dist/15 in [2,10], start width
		// dist/30 in [2,6], base width dist/8 in [2,25]. Example: dist 150 gives tipLength 10,
		// arrowWidth 5 and tailWidth 18.75.
		float dist = DrawUtils.distance(this.startPoint, this.endPoint);
		float tipLength = dist/15.0f;
		if(tipLength < 2) {
			tipLength = 2;
		} else if(tipLength > 10) {
			tipLength = 10;
		}
		
		float arrowWidth = dist/30.0f;
		if(arrowWidth < 2) {
			arrowWidth = 2;
		} else if(arrowWidth > 6) {
			arrowWidth = 6;
		}
		
		float tailWidth = dist/8.0f;
		if(tailWidth < 2) {
			tailWidth = 2;
		} else if(tailWidth > 25) {
			tailWidth = 25;
		}
		
		// shrink the head proportionally when the arrow is too short for it
		if(tipScale * tipLength > dist) {
			// times equals dist/(tipScale*tipLength), which makes the head exactly as long as the
			// arrow. Example: dist 9 gives tipLength 2; 6*2=12 is more than 9, so times is 0.75
			// and the scales become 4.5, 4.5 and 3.75.
			float times = (dist/tipLength)/tipScale;
			tipScale *= times;
			tipWidthScale *= times;
			baseScale *= times;
		}
		
		// Start wings lie half of arrowWidth to each side of the start point.
		this.computeArrowWings(this.startPoint, this.endPoint, arrowWidth, pntLeftSideWing, pntRightSideWing);
		// Base wings sit baseScale*tipLength back from the end, half of tailWidth to each side.
		// With dist 0 the fraction is NaN, and interpolatePoint falls back to the midpoint.
		this.computeArrowWings(this.interpolatePoint(this.endPoint, this.startPoint, baseScale * tipLength / dist), this.endPoint, tailWidth, pntLeftBase, pntRightBase);
		// Head wings sit tipScale*tipLength back from the end, half of tipLength*tipWidthScale to
		// each side, e.g. 60 back and 30 out for dist 150.
		this.computeArrowWings(this.interpolatePoint(this.endPoint, this.startPoint, tipScale * tipLength / dist), this.endPoint, tipLength * tipWidthScale, pntLeftTip, pntRightTip);
		pntArrowTip = this.computeArrowTip(pntLeftSideWing, pntRightSideWing, this.startPoint, this.endPoint);
		// The control points are the start wings shifted by the tip's offset from the start; the
		// left end control lies halfway between the tip and that point.
		pntCtlLeftStart.x = pntArrowTip.x - this.startPoint.x + pntLeftSideWing.x;
		pntCtlLeftStart.y = pntArrowTip.y - this.startPoint.y + pntLeftSideWing.y;
		pntCtlLeftEnd.x = (pntArrowTip.x + pntCtlLeftStart.x)/2.0f;
		pntCtlLeftEnd.y  = (pntArrowTip.y + pntCtlLeftStart.y)/2.0f;
		pntCtlRightStart.x = pntArrowTip.x - this.startPoint.x + pntRightSideWing.x;
		pntCtlRightStart.y = pntArrowTip.y - this.startPoint.y + pntRightSideWing.y;
		
		// setShape finds the end point as the third lineTo after the last cubic and the start from
		// the moveTo and both cubics, so any change to this order must be matched there.
		ArrayList<SvgPathSeg> cmds = new ArrayList<SvgPathSeg>();
		cmds.add(new SvgPathSegMoveTo(pntLeftSideWing.x, pntLeftSideWing.y));
		
		cmds.add(new SvgPathSegLineTo(pntLeftSideWing.x, pntLeftSideWing.y));
		cmds.add(new SvgPathSegCurveToCubic(pntArrowTip.x, pntArrowTip.y, pntCtlLeftStart.x, pntCtlLeftStart.y, pntCtlLeftEnd.x, pntCtlLeftEnd.y));
		cmds.add(new SvgPathSegCurveToCubic(pntArrowTip.x, pntArrowTip.y, pntArrowTip.x, pntArrowTip.y, pntArrowTip.x, pntArrowTip.y));
		cmds.add(new SvgPathSegLineTo(pntRightBase.x, pntRightBase.y));
		cmds.add(new SvgPathSegLineTo(pntRightTip.x, pntRightTip.y));
		cmds.add(new SvgPathSegLineTo(this.endPoint.x, this.endPoint.y));
		cmds.add(new SvgPathSegLineTo(pntLeftTip.x, pntLeftTip.y));
		cmds.add(new SvgPathSegLineTo(pntLeftBase.x, pntLeftBase.y));
		cmds.add(new SvgPathSegClose());
		
		// The drawable path is rebuilt from the new segments before they are copied to the
		// element.
		this.setSegments(cmds);
		this.rebuildPath();
		
		// Keeps the attached SvgPathElement serializing the new outline.
		SvgPathElement primitivePath = (SvgPathElement)this.shape;
		if(primitivePath != null) {
			primitivePath.setPath(this.getPath());
			primitivePath.setSegments(this.getSegments());
		}
	}

	@Override
	public void setStrokeWidth(float width) {
		// updatePath's sizes depend only on length, not on stroke width; the call refreshes the
		// path and the attached element.
		super.setStrokeWidth(width);
		this.updatePath();
	}
	
	@Override
	public void fillControlPoints(ArrayList<PointF> pointsExtracted) {
		if(pointsExtracted == null) {
			return;
		}
		
		// The caller's list is cleared first. With exactly two points it receives copies of both
		// ends, so changing them does not move the arrow.
		pointsExtracted.clear();
		if(this.points.size() != 2) {
			return;
		}
		
		PointF pntHandleA = new PointF(this.points.get(0).x, this.points.get(0).y);
		PointF pntHandleB = new PointF(this.points.get(1).x, this.points.get(1).y);
		pointsExtracted.add(pntHandleA);
		pointsExtracted.add(pntHandleB);
	}
	
	@Override
	public void drawShape(Canvas canvas) {
		canvas.save();
		// Any touch phase other than none counts as editing.
		boolean isEdit = (this.getTouchPhase() != TouchPhase.TouchNonePhase);
		// The path is built lazily on first draw.
		if(this.cachedPath == null) {
			this.updatePath();
		}
		
		if(this.cachedPath != null) {
			Paint paint = this.getStrokePaint();
			if(isEdit && this.shape != null) {
				// cycle the dash pattern on every redraw while editing
				int num = this.shape.getAnimationStep();
				this.shape.setAndAddAnimationStep();
				DashPathEffect effectDash =null;
				// The animation step is read before it is advanced. Steps 0 and 2 use the 4-8-4
				// dash pattern and step 1 uses 8-4-8.
				if(num%3 == 0) {
					effectDash = new DashPathEffect(new float[] {4, 8, 4}, 1);
				} else if(num%3 == 1) {
					effectDash =  new DashPathEffect(new float[] {8, 4, 8}, 1);
				} 
				if(num%3 == 2) {
					effectDash = new DashPathEffect(new float[] {4, 8, 4}, 1);
				}
				paint.setPathEffect(effectDash);
			}
			
			if(paint != null) {
				canvas.drawPath(this.cachedPath, paint);
			}
			
			// The outline is stroked first and then filled with the fill paint.
			paint = this.createFillPaint();
			if(paint != null)
				canvas.drawPath(this.cachedPath, paint);

		}
		
		if(this.getTouchPhase() != TouchPhase.TouchNonePhase) {
			this.drawHandles(canvas);
		}

		canvas.restore();		
	}
	
	@Override
	public ArrayList<MenuItem2> getMenuItems() {
		ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
		
		// An arrow too short to keep gets no menu.
		if(!this.isBigEnough()) {
			return menuItems;
		}
		
		menuItems.add(MenuItem2.MenuItemDone);
		menuItems.add(MenuItem2.MenuItemDelete);
		return menuItems;
	}
}
