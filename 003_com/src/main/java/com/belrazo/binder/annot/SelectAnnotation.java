/*
 * Groups several child annotation tools into one selection. The first touch fixes one corner of a
 * selection rectangle, later touches move the other, and on touch up the listener is asked for the
 * shapes inside. Children join through canConnectTo, which flags their elements as grouped and
 * detaches them from touch handling; notifyChanged clears those flags when the group is let go.
 * Bounds are the union of the children grown by 45 on each side, or the corner rectangle while
 * there are none. Color, stroke width and inside-handle moves pass down to every child.
 */
package com.belrazo.binder.annot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.am.svg.SvgElement;
import com.am.svg.SVGTextareaElement;

import java.util.ArrayList;

public class SelectAnnotation extends BaseShape {
	/**
	 * Child tools in join order; each child's element is what getShapes reports.
	 */
	ArrayList<BaseShape> children = new ArrayList<BaseShape>();
	/**
	 * The two corners may be in any order; getBounds sorts them into left, top, right and bottom.
	 */
	PointF firstCorner = null;
	PointF secondCorner = null;

	@Override
	public ShapeType getType() {
		return ShapeType.GroupType;
	}

	/**
	 * Children are drawn first, each inside its own save and restore. After them come handles
	 * while the group is in a touch phase, or a dashed blue outline of the bounds otherwise.
	 */
	@Override
	public void drawShape(Canvas canvas) {

		if (children != null) {
			for (BaseShape child : children) {
				canvas.save();
				child.drawShape(canvas);
				canvas.restore();
			}
		}
		canvas.save();
		if (getTouchPhase() != TouchPhase.TouchNonePhase) {
			drawHandles(canvas);
		} else {
			RectF r = getBounds();
			Path eraserPath = new Path();
			eraserPath.addRect(r, Path.Direction.CCW);

			PathEffect dashPath = null;
			dashPath = new DashPathEffect(new float[] { 4, 8, 4 }, 1);

			Paint paint = new Paint();

			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLUE);
			paint.setPathEffect(dashPath);

			canvas.drawPath(eraserPath, paint);
		}
		canvas.restore();
	}

	@Override
	public void setColor(Integer color) {
		// The group and every child get the same fill and stroke color.
		super.setFillColor(color);
		super.setStrokeColor(color);
		// set each child's color.
		if (children != null && children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				BaseShape sc = children.get(i);
				sc.setFillColor(color);
				sc.setStrokeColor(color);
			}
		}
	}

	@Override
	public void setStrokeWidth(float width) {
		super.setStrokeWidth(width);
		if (children != null && children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				BaseShape sc = children.get(i);
				sc.setStrokeWidth(width);
			}
		}
	}

	@Override
	public boolean isBigEnough() {
		// The group is big enough once at least one child carries an element.
		ArrayList<SvgElement> shapes = getShapes();
		return shapes == null || shapes.size() <= 0? false : true;
	}

	@Override
	public ArrayList<SvgElement> getShapes() {
		// Builds a new list on each call; children without an element are skipped.
		ArrayList<SvgElement> res = new ArrayList<SvgElement>();

		if (children != null && children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				BaseShape child2 = children.get(i);
				SvgElement shape = child2.shape;
				if (null != shape) {
					res.add(shape);
				}
			}
		}

		return res;
	}
	
	public boolean containsTextElement() {
		if (children != null && children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				BaseShape child2 = children.get(i);
				SvgElement shape = child2.shape;
				if (null != shape && shape instanceof SVGTextareaElement) {
					return true;
				}
			}
		}		
		
		return false;
	}
	
	@Override
	public boolean isEditing() {
		return true;
	}

	@Override
	public boolean onTouchStart(PointF pt, long timeStamp, View t, boolean fromQ) {
		// The touch-up flag is kept as the focused state.
		focused = fromQ;
		if (firstCorner == null) {// the first touch starts the selection rect.
			firstCorner = new PointF(pt.x, pt.y);
		} else {
			secondCorner = new PointF(pt.x, pt.y);
		}
		
		getBounds().inset(-45, -45);
		TouchPhase handleHitCode = TouchPhase.TouchNonePhase;
		// When handleTouch reports a handle hit, the touch drags the handle instead of changing
		// the selection. On touch up the group goes back to waiting.
		handleHitCode = handleTouch(pt, fromQ);
		if (handleHitCode != TouchPhase.TouchNonePhase) {
			if (fromQ) {
				touchPhase = TouchPhase.TouchWaitingPhase;
			}
			if (listener != null) {
				listener.onShapeChanged(this, getBounds(), true);
			}
			return true;
		}

		// on touch up, collect the shapes inside the selection rect
		if (fromQ && listener != null) {
			listener.findShapesIn(getBounds());
		}
		if (listener != null) {
			listener.onShapeChanged(this, getBounds(), true);
		}
		// Every touch counts as handled, whether or not a handle was hit.
		return true;
	}

	@Override
	public boolean isHandleEnabled(HandleType idx) {
		// Only the inside handle, which moves the whole group, is enabled, and only while the
		// group has children.
		if (children == null || children.size() < 1) {
			return false;
		}

		if (idx == HandleType.TouchInsideHandle) { // only support group move
			return true;
		} else {
			// others not
			return false;
		}		
	}

	@Override
	public void moveHandle(RectF oldFrame, float deltaX, float deltaY, HandleType idx) {
		if (children == null || children.size() < 1) {
			return;
		}
		// Non-text children move through their own handle logic. The elements of textual children
		// are translated directly by the same delta.
		if (idx == HandleType.TouchInsideHandle) {
			for (BaseShape child : children) {
				if (!child.isTextual()) {
					child.moveHandle(oldFrame, deltaX, deltaY, idx);
				} else {
					ArrayList<SvgElement> shapes = child.getShapes();
					if (shapes.size() > 0) {
						for (SvgElement shape : shapes) {
							shape.translate(deltaX, deltaY);
						}
					}
				}
			}

		}
	}	

	@Override
	public boolean canConnectTo(BaseShape child) {
		RectF rect = child.getBounds();

		if (child.getShape() != null) {
			child.getShape().setGrouped(true);
		}

		// With no drag yet, the corners are seeded from the first child's bounds.
		if (firstCorner == null || secondCorner == null) {
			firstCorner = new PointF(rect.left, rect.top);
			secondCorner = new PointF(rect.right, rect.bottom);
		}

		RectF selectionRect = new RectF(firstCorner.x, firstCorner.y, secondCorner.x, secondCorner.y);
		RectF combinedRect = new RectF();
		if (children == null) {//create children
			children = new ArrayList<BaseShape>();
		}

		int count = children.size();
		boolean bFound = false;

		for (int i = 0; i < count; i++) {
			BaseShape sc = children.get(i);
			if (sc.shape != null && sc.shape == child.shape) {
				bFound = true;
				break;
			}
		}

		if (bFound) {
			return false;
		}
		// The child loses its own touch phase and listener, so touches reach it only through this
		// group.
		child.setTouchPhase(TouchPhase.TouchNonePhase);
		child.listener = null;

		if (!selectionRect.isEmpty()) {
			combinedRect.union(child.getBounds());
		} else {
			combinedRect = new RectF(child.getBounds());
		}

		// A newly added child turns on handles and puts the group into the waiting phase.
		children.add(child);
		drawHandles = true;
		setTouchPhase(TouchPhase.TouchWaitingPhase);

		if (selectionRect.contains(combinedRect)) {
		} else {
		}

		// give the children this shape's view on the next loop
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				syncTag();
			}
		});

		return true;
	}

	@Override
	public RectF getBounds() {
		RectF d = null;
		RectF r = null;

		// Any bounds request after the first touch also fills in a missing second corner with the
		// first one. Corners (50,80) and (10,20) give (10,20,50,80).
		if (firstCorner == null) {// no touch yet, so the selection rect is empty.
			d = new RectF();
		} else {
			if (secondCorner == null) {
				secondCorner = new PointF(firstCorner.x, firstCorner.y);
			}

			d = new RectF(Math.min(firstCorner.x, secondCorner.x), Math.min(firstCorner.y, secondCorner.y), Math.max(firstCorner.x, secondCorner.x), Math.max(firstCorner.y,
					secondCorner.y));
		}

		// Any children take precedence over the corner rectangle. For example, one child bounded
		// by (0,0,100,50) gives group bounds of (-45,-45,145,95).
		if (children != null && children.size() >= 1) {
			r = new RectF();
			for (int i = 0; i < children.size(); i++) {
				BaseShape sc = children.get(i);
				RectF sr = sc.getBounds();
				if (r == null) {
					r = sr;
				} else {
					r.union(sr);
				}
			}
		}

		if (r != null) {
			r.inset(-45, -45);
		}
		return r == null ? d : r;
	}

	public ArrayList<BaseShape> getChildren() {
		return children;
	}

	/**
	 * give every child this shape's view.
	 */
	private void syncTag() {
		if (children != null && children.size() > 0) {
			for (BaseShape child : children) {
				// Copies the group's view to each child that does not already have it.
				if (child.view != view) {
					child.view = view;
				}
			}
		}
	}

	@Override
	public ArrayList<ShapeMenu.MenuItem2> getMenuItems() {
		ArrayList<ShapeMenu.MenuItem2> res = new ArrayList<ShapeMenu.MenuItem2>();
		// An empty child list gives no menu items; otherwise the menu offers Done and Delete.
		if (children != null && children.size() <= 0) {
			return res;
		}
		res.add(ShapeMenu.MenuItem2.MenuItemDone);
		res.add(ShapeMenu.MenuItem2.MenuItemDelete);
		return res;
	}

	@Override
	public void onTick() {
	}

	@Override
	public void notifyChanged() {
		// Clears the grouped flag that canConnectTo set on each child's element.
		// AnnotationToolManager.setCurrentAnnotation calls this when the group stops being
		// current.
		super.notifyChanged();
		if (children == null)
			return;

		for (int i = 0; i < children.size(); i++) {
			BaseShape sc = children.get(i);
			if (sc != null) {
				if (sc.getShape() != null) {
					sc.getShape().setGrouped(false);
				}
			}

		}
	}
}
