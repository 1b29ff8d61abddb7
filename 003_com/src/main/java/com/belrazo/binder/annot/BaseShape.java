/*
 * Base annotation shape that wraps an SVG element together with its stroke and fill style,
 * touch-editing state and selection handles; subclasses supply bounds, paths, SVG output and
 * handle movement. setShape loads the style from the element and clones it as the original. During
 * editing, handleTouch runs a small state machine: a touch in TouchWaitingPhase uses getHandleAt
 * to pick a handle and phase, and later touches pass pointer deltas to moveHandle. drawHandles and
 * onTick share the element's animation step to animate a dashed outline, and the Listener is
 * notified when the listener is attached and on every tick.
 */
package com.belrazo.binder.annot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.am.svg.SvgElement;
import com.belrazo.binder.board.BinderTypes.PageElementType;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.util.timer.TickListener;

import java.util.ArrayList;
import java.util.Hashtable;

public class BaseShape implements ShapeMenu, TickListener {
	
	/**
	 * Callbacks to the owning board: hit-testing of other SVG shapes, plus change and lock
	 * notifications, each carrying the shape's current bounds or state.
	 */
	public interface Listener {
		ArrayList<SvgElement> findShapesIn(RectF rect);
		ArrayList<SvgElement> findShapesAt(Point point);
		void onLockChanged(BaseShape shape, Boolean locked);
		void onShapeChanged(BaseShape shape, RectF rect, boolean finished);
	}
	
	public enum TouchPhase { 
		TouchNonePhase,
		TouchWaitingPhase,
		TouchDragMovePhase,
		TouchDragResizePhase,
		TouchErasePhase,
		TouchOutSidePhase,
	};
	
	public enum HandleType { 
		TouchNoneEffectHandle,
		TouchUpperLeftHandle,		
		TouchUpperMiddleHandle,		
		TouchUpperRightHandle,
		TouchMiddleLeftHandle,		
		TouchMiddleRightHandle,		
		TouchLowerLeftHandle,		
		TouchLowerMiddleHandle,		
		TouchLowerRightHandle,		
		TouchInsideHandle,
		TouchCloseHandle,
		TouchPointAdjustHandle,
	};
	
	/**
	 * Maps an index to a handle type; indices 1 to 8 line up with points 0 to 7 of
	 * computeHandlePoints, so callers pass i + 1 (point 3, middle-left, gives index 4,
	 * TouchMiddleLeftHandle); out-of-range indices fall back to TouchNoneEffectHandle.
	 */
	public HandleType handleForIndex(int index) {
		if (index == 0) return HandleType.TouchNoneEffectHandle;
		else if (index == 1) return HandleType.TouchUpperLeftHandle;
		else if (index == 2) return HandleType.TouchUpperMiddleHandle;
		else if (index == 3) return HandleType.TouchUpperRightHandle;
		else if (index == 4) return HandleType.TouchMiddleLeftHandle;
		else if (index == 5) return HandleType.TouchMiddleRightHandle;
		else if (index == 6) return HandleType.TouchLowerLeftHandle;
		else if (index == 7) return HandleType.TouchLowerMiddleHandle;
		else if (index == 8) return HandleType.TouchLowerRightHandle;
		else if (index == 9) return HandleType.TouchInsideHandle;
		else if (index == 10) return HandleType.TouchCloseHandle;
		else if (index == 11) return HandleType.TouchPointAdjustHandle;
		else return HandleType.TouchNoneEffectHandle;
	}
	
	/**
	 * Shared 28x28 handle image built on the first drawHandles call and reused by every shape
	 * afterwards.
	 */
	static Bitmap handleBitmap = null;
	SvgElement.Type strokeState;
	float strokeWidth;
	Integer fillColor = null;
	Integer strokeColor = null;
	/**
	 * Cached stroke paint built lazily by getStrokePaint; setters that change stroke width or
	 * stroke color set it to null so the next call rebuilds it.
	 */
	Paint strokePaint = null;
	Paint.Cap strokeCap =Paint.Cap.ROUND;
	Paint.Join strokeJoin = Paint.Join.ROUND;
	Integer alpha = 255;
	TouchPhase touchPhase = TouchPhase.TouchNonePhase;
	HandleType touchHandle = HandleType.TouchNoneEffectHandle;
	/**
	 * Lazily built outline path; getPath calls updatePath only while this is null, and setShape
	 * clears it so the new element's geometry is picked up.
	 */
	Path cachedPath;
	
	SvgElement shape = null;
	/**
	 * Clone of the element taken in setShape, before any edits are applied through this wrapper.
	 */
	SvgElement originalShape = null;
	String shapeData = null;
	PageElementType elementType = PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
	
	/**
	 * Pointer position from the previous handleTouch call; drag deltas are measured against it and
	 * it is updated after each step.
	 */
	PointF lastTouchPoint = new PointF();
	/**
	 * Controls only the dashed outer rectangle in drawHandles; the handle bitmaps are drawn either
	 * way, subject to isHandleEnabled.
	 */
	boolean drawHandles = true;
	boolean selected = false;
	View view = null;
	BaseShape parent = null;
	boolean focused = true;
	Listener listener;
	private PageElement pageInfo = null;
	private String label = null;	
	private Boolean locked = false;

	public BaseShape() {
		
	}
	
	/**
	 * Reads color and weight entries from the attribute table; values must be Integer, since each
	 * is cast directly, and the weight is widened to float for setStrokeWidth. Keys that are
	 * absent leave the current style unchanged.
	 */
	public void applyAttributes(Hashtable<String, Object>attrs) {
		if (attrs == null) return;
		
		Object value = attrs.get("kBinderAnnotDrawStrokeColorKey");
		if (value != null)
			setStrokeColor((Integer)value);

		value = attrs.get("kBinderAnnotDrawFillColorKey");
		if (value != null)
			setFillColor((Integer)value);
		
		value = attrs.get("kBinderAnnotDrawWeightKey");
		if (value != null)
			setStrokeWidth((Integer)value);
	}
	
	public void setShape(SvgElement shape) {
		this.shape = shape;
		// Style and touch state are only refreshed for a non-null element; passing null clears the
		// original but keeps the current style fields.
		if (shape != null) {
			try {
				// The clone comes first: if it throws, the shape field is already assigned but
				// style fields, touch state and caches keep their previous values.
				originalShape = (SvgElement)shape.clone();
				shapeData = shape.getId();
				
				this.strokeState = this.shape.getType();
				this.strokeWidth = this.shape.getStrokeWidth();
				this.strokeColor = this.shape.getStrokeColor();
				this.fillColor = this.shape.getFillColor();
				this.alpha = this.shape.getStrokeAlpha();
				// Loading a new element also ends any edit in progress and drops both caches, so
				// paint and path are rebuilt from the new style and geometry.
				this.touchPhase = TouchPhase.TouchNonePhase;
				this.touchHandle = HandleType.TouchNoneEffectHandle;
				cachedPath = null;
				this.strokePaint = null;
			} catch (CloneNotSupportedException e) {
				;
			}
		} else {
			originalShape = null;
		}
	}
	
	public SvgElement getShape() {
		return shape;
	}
	
	public ShapeType getType() {
		return ShapeType.None;
	}
	
	public boolean shouldNotify() {
		return true;
	}
	
	public float getDisplayStrokeWidth() {	
		return getStrokeWidth();
	}
	
	public boolean isMovable() {
		return false;
	}
	
	public BaseShape getParent() {
		return parent;
	}

	public void setParent(BaseShape parent) {
		this.parent = parent;
	}


	public float getStrokeWidth() {
		return strokeWidth;
	}
	
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.strokePaint = null;
	}
	
	public Integer getFillColor() {
		return fillColor;
	}

	public void setFillColor(Integer fillColor) {
		this.fillColor = fillColor;
	}
	
	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
		this.strokePaint = null;
	}
	
	public void setColor(Integer color) {
		setStrokeColor(color);
		setFillColor(color);
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	public int getAlpha() {
		return this.alpha;
	}
	
	public int getOpacity() {
		return getAlpha();
	}
	
	public Paint createFillPaint() {
		Integer color = getFillColor();
		Paint paint = null;
		if (color != null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			paint.setAlpha(this.alpha);
		}
		return paint;
	}
	
	public Paint getStrokePaint() {
		// Returns the cached paint when one exists; with no stroke color the result is null and
		// nothing is cached, so the check repeats on every call.
		if (strokePaint != null) {			
			return strokePaint;
		}
		
		Integer color = getStrokeColor();
		Paint paint = null;
		if (color != null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(color);
			paint.setAlpha(this.alpha);
			// Uses getDisplayStrokeWidth, which subclasses may override, rather than the stored
			// width directly.
			paint.setStrokeWidth(getDisplayStrokeWidth());
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			strokePaint = paint;
		} 
		return strokePaint;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
		if (this.listener != null) {
			// Attaching a listener immediately reports the current bounds as a finished change, so
			// the board can draw the shape without waiting for an edit.
			this.listener.onShapeChanged(this, getBounds(), true);
		}
	}
	
	public Listener getListener() {
		return this.listener;
	}
	
	public boolean applyEdits(ArrayList<String> ids, ArrayList<String> pages) {
		return false;
	}
	
	public void notifyChanged() {
		if (listener != null) {
			listener.onLockChanged(null, false);
		}
	}
	
	public HandleType getTouchHandle() {
		return touchHandle;
	}
	
	public void setTouchHandle(HandleType handle) {
		this.touchHandle = handle;
	}
	
	public void setElementType(PageElementType elementType) {
		this.elementType = elementType;
	}
	
	public void setTouchPhase(TouchPhase phase) {
		this.touchPhase = phase;
	}
	
	public TouchPhase getTouchPhase() {
		return this.touchPhase;
	}
	
	public String toSvg() {
		return null;
	}
	
	public String getSvgStyle() {
		return null;
	}
	
	public RectF getBounds() {
		return new RectF();
	}
	
	public RectF getContentBounds() {
		return new RectF();
	}
	
	public Path getPath() {
		// In this class updatePath does nothing, so getPath returns null unless a subclass builds
		// cachedPath.
		if (cachedPath == null) {
			updatePath();
		}		
		return cachedPath;
	}
	
	public void updatePath() {
	}
	
	/**
	 * Returns a list with zero or one element; drawHandles reads the first entry to drive the
	 * outline animation.
	 */
	public ArrayList<SvgElement> getShapes() {
		ArrayList<SvgElement> list = new ArrayList<SvgElement>();
		if (shape != null) {
			list.add(shape);
		}
		return list;
	}
	public PageElement getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageElement pageInfo) {
		this.pageInfo = pageInfo;
	}
	
	public PageElementType getElementType() {
		// An element that carries its own page element decides the type; the locally set
		// elementType is only the fallback.
		if (shape != null && shape.getPageElement() != null) {
			return ((PageElement) shape.getPageElement()).getElementType();
		}
		
		return elementType;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Applies the read-only flag to this shape's element and to the parent's element as well; no
	 * listener is notified here.
	 */
	public void setLocked(Boolean locked) {
		this.locked = locked;
		if (shape != null) {
			shape.setReadOnly(locked);
		}
		if (getParent() != null && getParent().getShape() != null) {
			getParent().getShape().setReadOnly(locked);
		}
	}
	
	public SvgElement getOriginalShape() {
		return originalShape;
	}

	public String getShapeData() {
		return shapeData;
	}
	
	public boolean isOpenPath() {
		return false;
	}
	
	public boolean isTextual() {
		return false;
	}
	
	public void fillControlPoints(ArrayList<PointF> points) {
	}
	
	public boolean canConnectTo(BaseShape otherShape) {
		return false;
	}
	
	public void notifyUpdate(boolean finished) {
		if (listener != null) {
			listener.onLockChanged(this, finished);
		}
	}
	
	//============================= ShapeMenu implementation =================================
    @Override
    public ArrayList<MenuItem2> getMenuItems() {
    	return new ArrayList<MenuItem2>();
	}
	
    @Override
    public boolean isBigEnough() {
    	return false;
    }
    
    @Override
    public boolean onTouchStart(PointF pt, long timestamp, View view, boolean focused) {
    	this.focused = focused;    	
    	return true;
    }
	
	@Override
	public void drawShape(Canvas canvas) {
		
	}
    
    public void setView(View view) {
    	this.view = view;
    }
    
    public boolean isEditing() {
    	return false;
    }
    
    public boolean isHandleEnabled(HandleType handle) {
    	return false;
    }
    
    public boolean isPointBased() {
    	return false;
    }
    
    /**
     * In TouchNonePhase touches are ignored. In TouchWaitingPhase the first touch only records the
     * point and selects a handle: none ends the edit, inside starts a move, and any other handle
     * starts a resize. Later touches compute the delta since the previous point and pass it to
     * moveHandle. The returned phase is read again after these steps, so callers see the
     * transition.
     */
    public TouchPhase handleTouch(PointF pt, boolean touchStart) {
    	final TouchPhase phase = getTouchPhase();    	
        if (phase == TouchPhase.TouchNonePhase) {
            return phase;
        } else if (phase == TouchPhase.TouchWaitingPhase) {
            lastTouchPoint.set(pt.x, pt.y);

            HandleType handle = getHandleAt(pt);
            setTouchHandle(handle);
            if (handle == HandleType.TouchNoneEffectHandle) {
                setTouchPhase(TouchPhase.TouchNonePhase);
            } else if (handle == HandleType.TouchInsideHandle) {
                setTouchPhase(TouchPhase.TouchDragMovePhase);
            } else if (handle == HandleType.TouchPointAdjustHandle) {
            	setTouchPhase(TouchPhase.TouchDragResizePhase);
            } else {
            	setTouchPhase(TouchPhase.TouchDragResizePhase);
            }            	           
        } else if (getTouchPhase() == TouchPhase.TouchDragMovePhase) {
            float dx = pt.x - lastTouchPoint.x;
            float dy = pt.y - lastTouchPoint.y;
            RectF rectOld = getBounds();            

            // Moves always pass TouchInsideHandle, whatever handle was hit, so subclasses treat
            // them as a whole-shape translation.
            moveHandle(rectOld, dx, dy, HandleType.TouchInsideHandle);
            lastTouchPoint.set(pt.x, pt.y);
        } else if (getTouchPhase() == TouchPhase.TouchDragResizePhase) {
            float dx = pt.x - lastTouchPoint.x;
            float dy = pt.y - lastTouchPoint.y;
            // The delta has already been taken, so updating the stored point before moveHandle
            // does not change this step's movement.
            lastTouchPoint.set(pt.x, pt.y);

            RectF rectOld = getBounds();                
            moveHandle(rectOld, dx, dy, getTouchHandle());
        }

        return getTouchPhase();
    }
    
    public void moveHandle(RectF rectOld, float dx, float dy, HandleType handle) {
    }
    
    /**
     * Fills eight handle positions at the corners and edge midpoints of getBounds; for bounds
     * (0,0,100,50) point 1 is (50,0) and point 4 is (100,25).
     */
    public void computeHandlePoints(ArrayList<PointF> points) {
    	RectF rect = getBounds();
        /*
        Rect:
            0         1      2
            3                4
            5         6      7
        */
        points.clear();
        points.add(new PointF(rect.left, rect.top));
        points.add(new PointF((rect.left + rect.right)/2, rect.top));
        points.add(new PointF(rect.right, rect.top));
        
        points.add(new PointF(rect.left, (rect.top + rect.bottom)/2));
        points.add(new PointF(rect.right, (rect.top + rect.bottom)/2));
        
        points.add(new PointF(rect.left, rect.bottom));
        points.add(new PointF((rect.left + rect.right)/2, rect.bottom));
        points.add(new PointF(rect.right, rect.bottom));
    }

    /**
     * Draws the dashed outline and the handle bitmaps. Each call advances the element's animation step,
     * so the dash pattern changes from frame to frame.
     */
    public void drawHandles(Canvas canvas) {
    	if (canvas == null) {
    		return;
    	}
    	
        final ArrayList<PointF> points = new ArrayList<PointF>();
        computeHandlePoints(points);
        
        Bitmap bitmap = null;
        // The handle image is clipped to a radius-12 circle, filled blue out to radius 10, with a
        // white ring stroked at radius 8.
        if (handleBitmap == null) {
        	bitmap = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        	bitmap.eraseColor(0);
        	
        	Canvas c = new Canvas(bitmap);
        	c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        	c.save(Canvas.ALL_SAVE_FLAG);
        	
        	Path path = new Path();
        	float cx = 14, cy = 14;
        	float r = 12;
        	path.addCircle(cx, cy, r, Path.Direction.CCW);
        	c.clipPath(path);
        	path = new Path();
        	path.addCircle(cx, cy, r-2, Path.Direction.CCW);
        	
        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(Color.BLUE);
	        paint.setAntiAlias(true);
	        c.drawPath(path, paint);
        	
	        path = new Path();
        	path.addCircle(cx, cy, r-4, Path.Direction.CCW);
        	paint.setColor(Color.WHITE);
        	paint.setStyle(Paint.Style.STROKE);
	        c.drawPath(path, paint);
	        c.restore();
	        
	        handleBitmap = bitmap;
        } else {
        	bitmap = handleBitmap;
        }
        
        if (drawHandles) { // draw outer rect
            RectF rect = getBounds();
            // The outline is drawn 45 pixels outside the shape bounds on every side, so it does
            // not sit on top of the stroke.
            rect.inset(-45, -45);
        	ArrayList<SvgElement> shapes = getShapes();    		
        	// Without an element there is no animation step to read, so the outline is skipped;
        	// the handles below are still drawn.
        	if (shapes != null && shapes.size() > 0 && !rect.isEmpty()) {
        		SvgElement shape = shapes.get(0);
        		canvas.save();
                
                int dashIndex = shape.getAnimationStep();
                shape.setAndAddAnimationStep();
                
                Path path = new Path();
                path.addRect(rect, Path.Direction.CCW);
                
                DashPathEffect dash = null;
                // Step values 0 and 2 give the same pattern and 1 gives the reversed one, so the
                // dashes visibly shift on alternating frames.
                if (dashIndex % 3 == 0) dash = new DashPathEffect(new float[] {4, 8, 4}, 1.0f);
                else if (dashIndex % 3 == 1) dash = new DashPathEffect(new float[] {8, 4, 8}, 1.0f);
                if (dashIndex % 3 == 2) dash = new DashPathEffect(new float[] {4, 8, 4}, 1.0f);
                
                Paint paint = new Paint();
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLUE);
                paint.setPathEffect(dash);
                canvas.drawPath(path, paint);                		
        	
        		canvas.restore();
        	}
        }
        
        // draw handle ovals
        canvas.save();
        
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        
        Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setStyle(Paint.Style.FILL);
        // 204 of 255 draws the handles at about 80 percent opacity.
        shapePaint.setAlpha(204);
        for (int i = 0; i < 8; i++) {
        	// In this class isHandleEnabled is always false, so subclasses decide which of the
        	// eight handles appear.
        	if (!isHandleEnabled(handleForIndex(i + 1)))
        		continue;
        	
            PointF pt = points.get(i);
            canvas.drawBitmap(bitmap, null, new RectF(pt.x - width/2, pt.y - height/2, 
                    pt.x - width/2 + width, pt.y - height/2 + height), shapePaint);        			
        }
        
    	// Control points from fillControlPoints get the same bitmap as the frame handles; the
    	// points list is reused for them.
    	if (isHandleEnabled(HandleType.TouchPointAdjustHandle)) {    		
    		points.clear();
    		fillControlPoints(points);    		
        	for (int i = 0; i < points.size(); i++) {
        		PointF pt = points.get(i);
        		canvas.drawBitmap(bitmap, null, new RectF(pt.x - width/2, pt.y - height/2, 
        				pt.x - width/2 + width, pt.y - height/2 + height), shapePaint);        			
        	}
    	}
    	
        canvas.restore();
    }
    
    /**
     * The hit area is the bounds grown by 40 pixels on each side. Each handle's hit square has
     * half-width w, equal to half the smaller side of that grown area, limited to 90 and at least
     * 36. For bounds 100x60 the grown area is 180x140, so w is min(90, 70) = 70. Points are tested
     * from 7 down to 0, so where squares overlap the lower and right handles win. A hit on a
     * disabled handle counts as an inside touch.
     */
    public HandleType getHandleAt(PointF pt) {
        final ArrayList<PointF> points = new ArrayList<PointF>();                
        computeHandlePoints(points);                        
        
        RectF rect = getBounds();
        rect.inset(-40, -40);
        if (!rect.contains(pt.x, pt.y)) return HandleType.TouchNoneEffectHandle;

        final float MAX_EDGE = 90;
        final float MIN_EDGE = 36;            
        
        for (int i = 7; i >= 0; i--) {
            PointF point = points.get(i);
            float w = Math.min(MAX_EDGE, Math.min((rect.right-rect.left)/2, (rect.bottom-rect.top)/2));
            if (w <= MIN_EDGE) w = MIN_EDGE;         
            
            RectF handle = new RectF(point.x - w, point.y - w, point.x + w, point.y + w);
            if (handle.contains(pt.x, pt.y)) {
                HandleType handleType = handleForIndex(i + 1);
                if (!isHandleEnabled(handleType)) {
                	return HandleType.TouchInsideHandle;                
                }
                
                return handleType;                
            }
        }

        if (rect.contains(pt.x, pt.y)) {
            return HandleType.TouchInsideHandle;
        }

        return HandleType.TouchNoneEffectHandle;
    }

	//============================= TickListener implementation =================================	
	@Override
	public void onTick() {
		// Each tick wraps the element's animation step back into 0 to 2, which animates the outline pattern.
		if (shape != null) {
			shape.setAnimationStep((shape.getAnimationStep() + 1) % 3);
		}
		
		// The listener is told about every tick as a finished change, so the board redraws and the
		// animated outline advances.
		if(listener != null && shouldNotify()){
			listener.onShapeChanged(this, getBounds(), true);
		}
	}
}
