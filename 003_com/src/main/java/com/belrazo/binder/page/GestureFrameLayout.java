/*
 * Turns touch input into pinch zoom, rotation and tap actions for a page view, and the zoom is
 * applied to the active annotation shape instead when drawing is enabled and one is selected. The
 * scale detector feeds handleScale, which clamps viewScale, records the pinch focus as the hot
 * spot and requests a layout. onLayout then calls scrollToHotSpot, which reports to the
 * TransformListener where the content point moved after the scale change. Double taps only mark a
 * pending hot spot. Long presses and single taps are posted to the EventBus.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImageElement;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.annot.AnnotationToolManager;
import com.belrazo.binder.annot.BaseShape;
import com.belrazo.binder.annot.ImageAnnot;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.Size;

public abstract class GestureFrameLayout extends FrameLayout implements
		RotationGestureDetector.RotationListener {
	/**
	 * Every callback first checks isGestureEnabled, so turning gestures off stops all pinch
	 * handling.
	 */
	public class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		public boolean onScale(ScaleGestureDetector detector) {
			if (!isGestureEnabled())
				return false;

			return handleScale(detector);
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Logger.debug(
					logTag,
					"onScaled detector begin X="
							+ detector.getFocusX() + " y="
							+ detector.getFocusY());
			
			// Returning false here makes the ScaleGestureDetector ignore the rest of this pinch.
			if (!isGestureEnabled())
				return false;

			// Clears the hot spot from the previous pinch; handleScale sets it again from the
			// focus point.
			hotSpot.set(0, 0);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (!isGestureEnabled())
				return;

			super.onScaleEnd(detector);
		}

	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Logger.debug(logTag,
					"onDoubleTap. double tap enabled? " + doubleTapEnabled);
			if (!isGestureEnabled())
				return false;

			handleDoubleTap(e);

			return true;
		}

		public void onLongPress(MotionEvent e) {
			// initGestures turns long-clicking on, so long presses reach handleLongPress unless a
			// subclass or caller turns it off.
			if (isLongClickable()) {
				handleLongPress(e);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			handleSingleTap(e);
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			
			boolean bRet = false;
			if(isGestureEnabled())
				bRet = super.onScroll(e1, e2, distanceX, distanceY);

			return bRet;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Logger.debug(logTag, "onSingleTapUp ");
			return super.onSingleTapUp(e);
		}
	}

	private final String logTag = GestureFrameLayout.class.getSimpleName();
	protected ScaleGestureDetector scaleDetector = null;
	protected GestureDetector gestureDetector = null;
	protected RotationGestureDetector panner = null;
	protected boolean doubleTapEnabled = true;
	protected boolean dragEnabled = false;
	/**
	 * Starts at 0; scrollToHotSpot does nothing until it reaches at least 1.0, and handleScale
	 * divides by it to get scaleDeltaRatio.
	 */
	protected float viewScale;
	protected float maxScale = 2.0f;
	protected float minScale = 1.0f;
	/**
	 * Ratio of the new scale to the previous one from the last zoom step, used to map the hot spot
	 * into the rescaled content.
	 */
	protected float scaleDeltaRatio = 1.0f;

	private enum ZoomMode {
		ZOOM_IN, ZOOM_OUT,
	};

	protected ZoomMode zoomMode = ZoomMode.ZOOM_IN;
	/**
	 * Set by a pinch or double tap and cleared by the next scrollToHotSpot that runs at a scale of
	 * at least 1.0, so each zoom step scrolls once.
	 */
	protected boolean hotSpotPending = false;
	/**
	 * A copy made by MotionEvent.obtain, because the detector's event is reused after the
	 * callback; handleScale sets it to null so pinches scroll from the focus point instead.
	 */
	protected MotionEvent lastDoubleTapEvent;

	private Point hotSpot = new Point();

	protected TransformListener listener;
	protected ScaleListener scaleListener;
	private boolean gestureEnabled = true;

	private boolean rotateGestureEnabled = false;

	protected boolean scaleLocked = false;
	public GestureFrameLayout(Context context) {
		super(context);
		initGestures(context);
		viewScale = 0.0f;
	}

	public GestureFrameLayout(Context context, boolean bScaleLocked) {
		super(context);
		scaleLocked = bScaleLocked;
		initGestures(context);
		viewScale = 0.0f;
	}
	
	public interface TransformListener {
		public void onHotSpotMoved(Point previousHotSpot, Point newHotSpot);
		/**
		 * Notification that the content of the view has changed
		 */
		public void onContentChanged(BaseShape annotation);
	}

	@Override
	public void onRotate(RotationGestureDetector rotation) {
		// Rotation only affects the selected annotation while drawing is enabled; the page itself
		// never rotates. Group angles stay float, image angles are cut to int.
		if (DrawSettings.getInstance().isEnabled()) {
			BaseShape shape = AnnotationToolManager.getInstance()
					.getCurrentAnnotation();
			if (null != shape) {
				SvgElement svgElement = shape.getShape();
				if (null != svgElement) {
					if (svgElement.getType() == SvgElement.Type.svgGroup) {
						panGroup(shape, (SvgGroupElement) svgElement, rotation);
					} else if (svgElement.getType() == SvgElement.Type.svgImage) {
						panImage(shape, (SvgImageElement) svgElement, rotation);
					}
				}
			}
		}
	}
	public void resetView(){
		
	}
	public void setListener(TransformListener listener) {
		this.listener = listener;
	}

	public float getViewScaleFactor() {
		return viewScale;
	}

	public boolean isZoomed() {
		// Strictly above 1.0, so a view at exactly its base scale counts as not zoomed.
		if(viewScale > 1.0f)
			return true;
		else
			return false;
	}

	protected boolean isGestureEnabled() {
		return gestureEnabled;
	}

	protected boolean isRotateGestureEnabled(){
		return rotateGestureEnabled; 
	}
	protected void setGestureEnabled(boolean bEnabled) {
		gestureEnabled = bEnabled;
	}
	protected void setRotateGestureEnabled(boolean bEnabled){
		rotateGestureEnabled = bEnabled;
	}

	/**
	 * Called from both constructors before viewScale is set; the detectors only hold listeners
	 * here and read no scale state.
	 */
	protected void initGestures(Context context) {
		scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		panner = new RotationGestureDetector(this);
		gestureDetector = new GestureDetector(context, new GestureListener(),
				null, true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		this.setLongClickable(true);
	}

	protected void setMinScale(float fMinScale) {
		minScale = fMinScale;
	}

	protected void setMaxScale(float fMaxScale) {
		maxScale = fMaxScale;
	}
	/**
	 * Walks up the ancestors to the first one with both width and height non-zero and stops at a
	 * parent that is not a View. The result is then capped by the visible screen size, and a zero
	 * side takes the screen's value. For example, a 2000x800 parent on a 1080x1920 screen gives
	 * 1080x800, and no measured ancestor gives the full screen.
	 */
	protected Rect getValidParentRect() {
		Rect rect = new Rect(0, 0, 0, 0);
		View view = this;
		while (view.getParent() != null) {
			view = (View) view.getParent();
			int tempW = view.getWidth();
			int tempH = view.getHeight();
			if (tempW != 0 && tempH != 0) {
				rect.set(0, 0, tempW, tempH);
				break;
			} else {
				if (view.getParent() instanceof View) {
					continue;
				} else {
					break;
				}
			}
		}
		
		Size visibleSize = AppUtils.getVisibleScreenSize(ApplicationDelegate.getContext());
		int tmp_w = rect.width();
		int tmp_h = rect.height();
		if(tmp_w > visibleSize.width || tmp_w == 0)
			tmp_w = (int) visibleSize.width;
		if(tmp_h > visibleSize.height || tmp_h == 0)
			tmp_h = (int) visibleSize.height;
		rect.set(0, 0, tmp_w, tmp_h);
		
		return rect;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout pass, including the one requested by handleScale, is where a pending hot
		// spot scroll is delivered.
		scrollToHotSpot();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.debug(logTag, "onSizeChanged width=" + getWidth() + " height="
				+ getHeight());
		Logger.debug(logTag, "onSizeChanged w:h=(" + w + ":" + h + ") oldwh=("
				+ oldw + ":" + oldh + ")");
	}

	protected void scrollToHotSpot() {
		Logger.debug(
						logTag,
						"onScrollToHotSpot mHotSpot="
								+ hotSpot
								+ " mScaleDeltaRatio="
								+ scaleDeltaRatio);
		if (!hotSpotPending)
			return;

		// Leaves hotSpotPending set, so the scroll is retried on a later layout once the scale
		// reaches at least 1.0.
		if(viewScale < 1.0f)
			return;
		
		hotSpotPending = false;
		if (listener != null) {
			// A double tap maps the tap point by the last scaleDeltaRatio; double taps themselves
			// do not change that ratio.
			if (lastDoubleTapEvent != null) {
				Logger.debug(logTag,"e.x =" + lastDoubleTapEvent.getX() + " e.y=" + lastDoubleTapEvent.getY() + " deltaScale=" + scaleDeltaRatio + " mViewScale=" + viewScale);
				hotSpot.x = (int) (lastDoubleTapEvent.getX() * scaleDeltaRatio);
				hotSpot.y = (int) (lastDoubleTapEvent.getY() * scaleDeltaRatio );
				listener.onHotSpotMoved(new Point(
						(int) (lastDoubleTapEvent.getX() ),
						(int) (lastDoubleTapEvent.getY() )), hotSpot);

			} else {
				// Pinch case: the focus point is moved by the ratio; for example, focus (100,200)
				// with a ratio of 1.333 gives (133,266).
				Point targetSpot = new Point(
						(int) (hotSpot.x * scaleDeltaRatio),
						(int) (hotSpot.y * scaleDeltaRatio));
				Logger.debug(logTag,
						"onScrollToHotSpot targetSpot=" + targetSpot);
				listener.onHotSpotMoved(hotSpot, targetSpot);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Logger.debug(logTag, "onFinishInflate width=" + getWidth() + " height="
				+ getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bRet = false;
		// The rotation detector's result replaces the scale detector's when both are enabled; taps
		// and scrolls are only passed on while no pinch is in progress.
		if (isGestureEnabled() && scaleDetector != null)
			bRet = scaleDetector.onTouchEvent(event);
		if(isRotateGestureEnabled() && panner != null)
			bRet = panner.onTouchEvent(event);
		if (!scaleDetector.isInProgress() && gestureDetector.onTouchEvent(event))
			return true;

		Logger.debug(logTag, "onTouchEvent, bRet =" + bRet);
		return bRet;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	protected void handleDoubleTap(MotionEvent e) {
		Logger.debug(logTag,
				"onDoubleTap. double tap enabled? " + doubleTapEnabled);
		// Only marks the hot spot; the scroll waits for the next layout pass, since no layout is
		// requested here.
		if (doubleTapEnabled) {
			hotSpotPending = true;
			lastDoubleTapEvent = MotionEvent.obtain(e);
		}
	}

	protected boolean scaleGroup(BaseShape annotation, SvgGroupElement group, ScaleGestureDetector detector){
		// Multiplies the group's stored scale, so each pinch event adds to the earlier ones.
		float newScale = group.getScale() * detector.getScaleFactor();
		group.setScale( newScale);
		// Notify listener that the view has been changed
		if (listener != null) {
			listener.onContentChanged(annotation);
		}
		return true;
	}
	protected boolean scaleImage(BaseShape annotation,
			SvgImageElement image, ScaleGestureDetector detector) {
		float newScaleX = image.getWidth() * detector.getScaleFactor();
		image.setWidth(newScaleX);
		float newScaleY = image.getHeight() * detector.getScaleFactor();
		image.setHeight(newScaleY);
		// Recentres the image on the pinch focus, converted from screen to content coordinates by
		// adding the scroll offset and dividing by viewScale. The bounds below are then rebuilt
		// around that centre.
		image.getCenterPt().x = (detector.getFocusX() + getScrollX()) / viewScale;
		image.getCenterPt().y = (detector.getFocusY() + getScrollY()) / viewScale;
		float centerX = image.getCenterPt().x;
		float centerY = image.getCenterPt().y;
		float width = image.getWidth();
		float height = image.getHeight();
		((ImageAnnot) annotation).setBounds(new RectF(centerX - width / 2, centerY
				- height / 2, centerX + width / 2, centerY + height / 2));

		// Notify listener that the view has been changed
		if (listener != null) {
			listener.onContentChanged(annotation);
		}
		return true;

	}
	
	protected void panGroup(BaseShape annotation,
			SvgGroupElement group, RotationGestureDetector rotator) {
		float angle = group.getRotation();
		// The detector angle is subtracted, so the content turns opposite to the angle's sign.
		angle = angle + (-rotator.getAngle() );
		group.setRotation(angle);
		if (listener != null) {
			listener.onContentChanged(annotation);
		}
	}
	
	protected void panImage(BaseShape annotation, SvgImageElement image, RotationGestureDetector rotator) {
		int angle = (int) ( -rotator.getAngle() +  image.getRotation());
		image.setRotation(angle);
		((ImageAnnot)annotation).setRotation(angle);
		
		if (listener != null) {
			listener.onContentChanged(annotation);
		}
	}
	
	protected boolean handleScale(ScaleGestureDetector detector) {
		// Events outside an active pinch are reported as handled without changing anything.
		if (!detector.isInProgress())
			return true;

		if (DrawSettings.getInstance().isEnabled()) {
			BaseShape shape = AnnotationToolManager.getInstance()
					.getCurrentAnnotation();
			if (null != shape) {
				SvgElement svgElement = shape.getShape();
				if (null != svgElement) {
					if (svgElement.getType() == SvgElement.Type.svgGroup) {
						return scaleGroup(shape, (SvgGroupElement) svgElement, detector);
					}
					if (svgElement.getType() == SvgElement.Type.svgImage) {
						return scaleImage(shape, (SvgImageElement) svgElement, detector);
					}
				}
			}
		}

		Logger.debug(logTag,
				"onScaled. mViewScale=" + viewScale);
		float newScale = viewScale * detector.getScaleFactor();
		Logger.debug(logTag,
				"onScaled. curspan=" + detector.getCurrentSpan() + " lastSpan="
						+ detector.getPreviousSpan() + " scaleFactor="
						+ detector.getScaleFactor() + " x="
						+ detector.getFocusX() + " y=" + detector.getFocusY());
		// Clamps to [minScale, maxScale]; for example, viewScale 1.5 with factor 1.6 gives 2.4,
		// which is clamped to 2.0, so scaleDeltaRatio is 2.0/1.5 ≈ 1.333.
		newScale = Math.max(newScale, minScale);
		newScale = Math.min(maxScale, newScale);
		scaleDeltaRatio = newScale / viewScale;
		viewScale = newScale;
		
		hotSpot.x = (int) (detector.getFocusX() );
		hotSpot.y = (int) (detector.getFocusY() );
		hotSpotPending = true;
		// Clears the double-tap event so scrollToHotSpot uses the pinch focus path.
		lastDoubleTapEvent = null;
		requestLayout();
		return true;
	}
	

	protected void handleLongPress(MotionEvent e) {
		Logger.debug(logTag, "onLongPress. ");
		// Long press sends this view as arg1, while single tap sends the same message code without
		// a sender.
		Message msg = new Message(111);
		msg.arg1 = this;
		EventBus.getInstance().post(msg);
	}

	protected void handleSingleTap(MotionEvent e) {
		Logger.debug(logTag, "onSingleTapConfirmed. ");
		Message msg = new Message(111);
		EventBus.getInstance().post(msg);
	}

}
