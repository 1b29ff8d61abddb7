/*
 * Keeps one shared manager that turns the current DrawSettings tool into a BaseShape annotation
 * tool, or builds a tool around an existing SvgElement, and then routes touch down, move and up to
 * whichever annotation is current. A cached map of draw attributes is filled from DrawSettings and
 * refreshed through the Observer callback on every settings change. createTool applies that map to
 * each tool it builds. Selecting existing elements goes through selectElement, which gathers their
 * tools under a SelectAnnotation group that becomes the current annotation. A Handler loop started
 * by the constructor calls onTick every 200 ms, and the tick reaches the current annotation only
 * while the created flag is set. indexOfTarget and findIntersecting help callers pick existing
 * elements that match the tool or lie in a rectangle.
 */
package com.belrazo.binder.annot;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belrazo.binder.board.BinderTypes.PageElementType;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.page.DrawSettings;
import com.belrazo.binder.util.timer.TickListener;
import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgElement.Type;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgRectElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("UseValueOf")
public class AnnotationToolManager implements TickListener, Observer {
	/**
	 * Message 1 runs onTick and then posts itself again 200 ms later, so after the constructor
	 * sends the first one the tick repeats for as long as the looper runs. Any other message code
	 * is ignored. The no-argument Handler binds to the looper of the thread that creates the
	 * manager.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				onTick();
				super.sendMessageDelayed(obtainMessage(1), 200);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Created lazily by the first getInstance call and reused after that.
	 */
	private static AnnotationToolManager instance = null;

	private boolean enabled = true;
	BaseShape currentAnnotation;
	/**
	 * Stays null until applyToolSettings first runs. createTool and hasDrawingTool fill it on
	 * demand, and update refreshes it whenever DrawSettings changes.
	 */
	Hashtable<String, Object> toolSettings = null;

	/**
	 * Copy of the tool as of the last applyToolSettings call; getCurrentToolType reads
	 * DrawSettings directly rather than this field.
	 */
	ShapeType currentToolType;

	/**
	 * Both times are whole seconds (milliseconds divided by 1000); onTouchDown sets lastTouchTime
	 * and onTouchUp sets lastDragTime.
	 */
	public long lastTouchTime;
	public long lastDragTime;

	/**
	 * Set true when selectElement builds a tool for an existing element, and false when
	 * onTouchDown builds a fresh drawing tool; onTick forwards ticks only while it is true.
	 */
	boolean created;
	/**
	 * Static and filled once by the first construction; isSupported, canCreateFor and
	 * selectElement all test element types against it.
	 */
	private static ArrayList<Type> supportedTypes = null;

	public static AnnotationToolManager getInstance() {
		if (instance == null) {
			instance = new AnnotationToolManager();
		}
		return instance;
	}

	/**
	 * Besides filling the type list, construction subscribes the manager to DrawSettings so that
	 * update runs on each settings change, and it starts the 200 ms tick loop.
	 */
	protected AnnotationToolManager() {
		if (supportedTypes == null) {
			supportedTypes = new ArrayList<Type>();
			supportedTypes.add(Type.svgPath);
			supportedTypes.add(Type.svgRect);
			supportedTypes.add(Type.svgCircle);
			supportedTypes.add(Type.svgEllipse);
			supportedTypes.add(Type.svgLine);

			supportedTypes.add(Type.svgPolyline);
			supportedTypes.add(Type.svgPolygon);
			supportedTypes.add(Type.svgText);
			supportedTypes.add(Type.svgImage);
			supportedTypes.add(Type.svgGroup);
			supportedTypes.add(Type.svgAudio);
		}
		refreshHandler.sendEmptyMessageDelayed(1, 200);
		DrawSettings.getInstance().addObserver(this);
	}

	/**
	 * A null element, or one whose type is not in the list, gives false.
	 */
	public boolean isSupported(SvgElement shape) {
		if (shape == null) {
			return false;
		}

		if (supportedTypes != null) {
			Type anEnum = shape.getType();
			if (supportedTypes.contains(anEnum))
				return true;
		}
		return false;
	}

	/**
	 * Maps the element's SVG type to a tool and binds the element to it with setShape. A null
	 * element gives null. So do supported types with no branch here, such as svgCircle,
	 * svgPolyline and svgPolygon.
	 */
	public BaseShape createToolFor(SvgElement shape) {
		BaseShape shape2 = null;
		if (shape == null) {
			return shape2;
		}

		Type t = shape.getType();

		if (t == Type.svgText) {//text annotation
			shape2 = new TextAnnotation();
		} else if (t == Type.svgPath) {
			// An arrow page element picks the arrow tool; any other type, or no page element,
			// picks freehand.
			PageElement pageElement = (PageElement) shape.getPageElement();
			PageElementType e = pageElement != null ? pageElement.getElementType() : null;
			if(e == PageElementType.PAGE_ELEMENT_TYPE_ARROW) {
				shape2 = new ArrowLineAnnot();
			} else {
				shape2 = new FreehandAnnotation();
			}
		} else if (t == Type.svgImage) {
			shape2 = new ImageAnnot();
		} else if (t == Type.svgLine) {
			shape2 = new LineShape();
		} else if (t == Type.svgRect) {
			shape2 = new RectShape2();
		} else if (t == Type.svgEllipse) {
			shape2 = new EllipseShape();
		} else if (t == Type.svgGroup) {
			shape2 = new GroupAnnotation();
		} else if (t == Type.svgAudio) {
			shape2 = new AudioAnnot();
		}
		if (shape2 != null) {
			shape2.setShape(shape);
		}
		return shape2;
	}

	/**
	 * Builds a new, unbound tool for the tool type currently selected in DrawSettings. If the
	 * settings map is still null it is filled first so the tool starts with the current
	 * attributes. Tool types with no case, such as None or LaserPointer, give null.
	 */
	public BaseShape createTool() {
		if (toolSettings == null) {
			applyToolSettings(DrawSettings.getInstance());
		}
		BaseShape annot = null;
		ShapeType toolType = getCurrentToolType();
		switch (toolType) {
		case Points: {//free hand annotation
			annot = new FreehandAnnotation();
		}
		break;

		case Highlight: {
			annot = new HighlightAnnot();
		}
		break;

		case ArrowLine: {
			annot = new ArrowLineAnnot();
		}
		break;

		case Eraser: {
			annot = new EraserAnnotation();
		}
		break;

		case Text: {
			annot = new TextAnnotation();
		}
		break;

		case Image: {
			annot = new ImageAnnot();
		}
		break;

		case Line: {
			annot = new LineShape();
		}
		break;

		case Rect: {
			annot = new RectShape2();
		}
		break;

		case Ellipse: {
			annot = new EllipseShape();
		}
		break;

		case Select: {
			annot = new SelectAnnotation();
		}
		break;

		default: {

		}
		break;
		}

		if (annot != null && toolSettings != null) {
			annot.applyAttributes(toolSettings);
		}
		return annot;
	}

	public BaseShape getCurrentAnnotation() {
		return currentAnnotation;
	}

	/**
	 * Always reads the live DrawSettings value, so a change there takes effect on the next call
	 * even before update has run.
	 */
	public ShapeType getCurrentToolType() {
		return DrawSettings.getInstance().getTool();
	}

	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

	/**
	 * Copies the current color, weight, highlight and font values into the shared map that
	 * createTool hands to each new tool. A null settings object leaves the map as it was.
	 */
	public void applyToolSettings(final DrawSettings settings) {
		if (settings == null) {
			return;
		}

		if (toolSettings == null) {
			toolSettings = new Hashtable<String,Object>();
		}

		if (currentToolType != settings.getTool()) {
			currentToolType = settings.getTool();
		}

		// The stroke color and the fill color both take settings.getColor(), so a new shape's
		// outline and fill always start out the same.
		toolSettings.put("kBinderAnnotDrawStrokeColorKey", settings.getColor());
		toolSettings.put("kBinderAnnotDrawFillColorKey", settings.getColor());
		// A point size of zero or below falls back to a weight of 2; for example, a size of 0
		// stores 2, and a size of 5 stores 5.
		if (settings.getPointSize() > 0) {
			toolSettings.put("kBinderAnnotDrawWeightKey", settings.getPointSize());
		} else {
			toolSettings.put("kBinderAnnotDrawWeightKey", 2);
		}

		// Highlight values come from the separate stroke color and stroke width settings, not from
		// getColor or getPointSize.
		toolSettings.put("kBinderAnnotHighlightColorKey",	settings.getStrokeColor());
		toolSettings.put("kBinderAnnotHighlightWeightKey",	settings.getStrokeWidth());

		toolSettings.put("kBinderAnnotFontColorKey", settings.getFontColor());
		toolSettings.put("kBinderAnnotFontWeightKey", settings.getFontSize());
		toolSettings.put("kBinderAnnotFontNameKey", settings.getFontName());
	}

	/**
	 * Setting the same instance again does nothing. Otherwise the outgoing annotation is told
	 * through notifyChanged before it is replaced; for a SelectAnnotation that clears the grouped
	 * flag on its children's elements.
	 */
	public void setCurrentAnnotation(BaseShape newCurrentAnnotation) {
		if (currentAnnotation == newCurrentAnnotation) {
			return;
		}

		if (currentAnnotation != null) {
			currentAnnotation.notifyChanged();
		}
		currentAnnotation = newCurrentAnnotation;
	}

	@Override
	public void onTick() {
		// Ticks reach the current annotation only after selectElement has set created.
		if (isCreated() && getCurrentAnnotation() != null) {
			getCurrentAnnotation().onTick();
		}
	}

	/**
	 * Fills the settings map on first use, then reports whether the selected tool draws.
	 */
	public boolean hasDrawingTool() {
		if (toolSettings == null) {
			applyToolSettings(DrawSettings.getInstance());
		}

		ShapeType tool = DrawSettings.getInstance().getTool();
		// Only Text and None are excluded, so LaserPointer counts as a drawing tool here, while
		// onTouchDown ignores it.
		if (tool == ShapeType.Text || tool == ShapeType.None) {
			return false;
		}

		return true;
	}

	/**
	 * Text annotations and an empty selection are reported as not editable; every other current
	 * annotation is editable.
	 */
	public boolean canEditCurrent() {
		if (currentAnnotation == null) {
			return false;
		}

		if (currentAnnotation.getType() == ShapeType.Text)
			return false;

		return true;
	}

	public void setEnabled(boolean inEnabled) {
		enabled = inEnabled;
	}

	/**
	 * create related drawing tool if current mode is not "pan" or "Laser".
	 */
	public boolean onTouchDown(PointF pt, BaseShape.Listener listener) {
		lastTouchTime = System.currentTimeMillis() / 1000;

		boolean handled = false;

		ShapeType toolType = DrawSettings.getInstance().getTool();

		// With None or LaserPointer selected the touch is left unhandled and no tool is created.
		if (toolType == ShapeType.None || toolType == ShapeType.LaserPointer) {//empty or LaserPointer tool
			return handled;
		}

		//else create the drawing annotation tool
		if (currentAnnotation == null) {
			// A tool is built only when nothing is current, so a touch during an existing
			// selection goes to that selection instead.
			currentAnnotation = createTool();

			if (currentAnnotation == null)
				return handled;

			created = false;//not create selection annotation tool
			// The listener is also cast to View when the touch is forwarded, so it must be a View
			// or the casts throw ClassCastException.
			currentAnnotation.listener = listener;
		}

		if (currentAnnotation == null)
			return handled;

		// now pass the touch event to current annotation tool
		handled = currentAnnotation.onTouchStart(pt, lastTouchTime, (View) listener, false);
		// attach the view once the touch was handled
		if (handled) {
			currentAnnotation.setView((View) listener);
		}

		return handled;
	}

	/**
	 * pass a move to the current annotation.
	 */
	public boolean onTouchMove(PointF pt, BaseShape.Listener listener) {
		// Moves are passed to onTouchStart with the last flag false; the tool tells the phases
		// apart by that flag. Without a current annotation the move is not handled.
		boolean handled = false;

		if (currentAnnotation != null) {
			handled = currentAnnotation.onTouchStart(pt, System.currentTimeMillis() / 1000, (View) listener, false);
		}
		return handled;
	}

	/**
	 * pass the last touch point to the current annotation.
	 */
	public boolean onTouchUp(PointF pt, BaseShape.Listener listener) {
		// Passing true as the last flag marks this as the end of the touch. Tools use that flag,
		// for example, to collect shapes or leave a handle drag.
		lastDragTime = System.currentTimeMillis() / 1000;
		boolean handled = false;

		if (currentAnnotation != null) {
			currentAnnotation.onTouchStart(pt, System.currentTimeMillis() / 1000, (View) listener, true);
		}
		return handled;
	}

	/**
	 * Each element goes through selectElement, which adds its tool to the current selection group,
	 * and each accepted element is flagged selected. An empty list does nothing.
	 */
	public boolean markSelected(ArrayList<SvgElement> shapes) {
		if (shapes.size() == 0)
			return false;

		for (int i = 0; i < shapes.size(); i++) {
			SvgElement m = shapes.get(i);
			boolean can = selectElement(m);
			if (can) {
				m.setSelected(true);
			}
		}

		return false;
	}

	/**
	 * check if we can create a tool for an element.
	 * Unlike createToolFor, this function only checks if there's a tool. It doesn't create a new one.
	 */
	public boolean canCreateFor(SvgElement shape) {
		// Unlike selectElement, this only checks whether a tool could be built. It neither changes
		// the selection nor marks the element.
		if (shape == null) {
			return false;
		}
		// An element already held by the current annotation is refused, so the same element is not
		// wrapped twice.
		if (getCurrentAnnotation() != null && getCurrentAnnotation().getShapes().contains(shape)) {
			return false;
		}

		Type anEnum = shape.getType();
		if (!supportedTypes.contains(anEnum)) {
			return false;
		}

		return true;
	}

	/**
	 * Adds the element's tool to the current selection. A null element, one already held, or one
	 * of an unsupported type is refused with false.
	 */
	public boolean selectElement(SvgElement shape) {
		if (shape == null) {
			return false;
		}
		if (currentAnnotation != null && currentAnnotation.getShapes().contains(shape)) {
			return false;
		}

		BaseShape shape2;
		Type anEnum = shape.getType();

		if (supportedTypes.contains(anEnum)) {
			// The element is marked selected before its tool is built, so it stays marked even if
			// no tool can be made for its type below.
			shape.setSelected(true);
		} else {
			return false;
		}

		// A current drawing tool that is not a selection is wrapped as the first child of a new
		// group. It loses its listener and touch phase, and setCurrentAnnotation notifies it
		// before the group takes its place.
		if (currentAnnotation != null && !(currentAnnotation instanceof SelectAnnotation)) {
			SelectAnnotation selectAnnotation = new SelectAnnotation();
			selectAnnotation.canConnectTo(currentAnnotation);
			currentAnnotation.setTouchPhase(BaseShape.TouchPhase.TouchNonePhase);
			currentAnnotation.listener = null;

			setCurrentAnnotation(selectAnnotation);
			selectAnnotation.setTouchPhase(BaseShape.TouchPhase.TouchWaitingPhase);
		}

		if (currentAnnotation != null) {
			// From here the current annotation is always a SelectAnnotation, so the new tool joins
			// it as a child. The result is false only when the element's type has no tool.
			shape2 = createToolFor(shape);

			if (shape2 == null) {
				return false;
			}

			currentAnnotation.canConnectTo(shape2);
			shape2.setTouchPhase(BaseShape.TouchPhase.TouchNonePhase);
			created = true;
			return true;
		}

		if (currentAnnotation == null) {
			// With nothing current, the element's own tool becomes the current annotation and
			// waits for touches.
			currentAnnotation = createToolFor(shape);

			if (currentAnnotation == null) {
				return false;
			}

			currentAnnotation.setTouchPhase(BaseShape.TouchPhase.TouchWaitingPhase);
			created = true;
		}

		// Tools that are not point based are wrapped in a fresh selection group at once. The field
		// is assigned directly instead of through setCurrentAnnotation, so the wrapped tool is not
		// sent notifyChanged.
		if (currentAnnotation != null && !currentAnnotation.isPointBased()) {
			SelectAnnotation selectAnnotation = new SelectAnnotation();
			selectAnnotation.canConnectTo(currentAnnotation);
			currentAnnotation.touchPhase = BaseShape.TouchPhase.TouchNonePhase;
			currentAnnotation.listener = null;
			selectAnnotation.touchPhase = BaseShape.TouchPhase.TouchWaitingPhase;
			currentAnnotation = selectAnnotation;
		}

		if (currentAnnotation != null) {
			return true;
		}

		return false;
	}

	/**
	 * create annotations for the elements that can have one.
	 */
	public ArrayList<BaseShape> createAnnotations(List<SvgElement> shapes) {
		// Returns a new list, empty for null or empty input. Elements that canCreateFor refuses,
		// and supported types with no tool branch, add nothing.
		ArrayList<BaseShape> res = new ArrayList<BaseShape>();

		if (shapes == null || shapes.size() == 0) {
			return res;
		}

		for (SvgElement shape : shapes) {
			if (canCreateFor(shape)) {
				BaseShape newShape = createToolFor(shape);
				if (null != newShape) {
					res.add(newShape);
				}
			}
		}

		return res;
	}

	/**
	 * find all elements intersect with a rect.
	 */
	public ArrayList<SvgElement> findIntersecting(List<SvgElement> shapes, RectF test) {
		ArrayList<SvgElement> res = new ArrayList<SvgElement>();

		// The list must not be null. Hidden elements are skipped. RectF.intersect returns true on
		// any overlap and also narrows the rect it is called on, here the one returned by
		// getBounds, to that overlap.
		for (SvgElement shape : shapes) {
			//any shape in range should be captured.
			if (shape.isHidden() == false && shape.getBounds().intersect(test)) {
				res.add(shape);
			}
		}

		return res;
	}

	/**
	 * According to current tool setting(Tool),  find the right shape(in shape list which may contain shapes created under different tool).
	 * Returns -1 if there is none.
	 */
	public int indexOfTarget(List<SvgElement> shapes) {
		// Maps the current tool to the SVG element class it produces. ArrowLine and Signature also
		// require a matching page element type; every other tool leaves the required type as
		// UNDEFINED.
		Integer res = -1;
		ShapeType currentTool = getCurrentToolType();

		String targetClassName = null;
		PageElementType elementType = PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;

		switch (currentTool) {
		/**Drawing Tools*/
		case Points: {
			targetClassName = SvgPathElement.class.getName();
		}
		break;

		case Highlight: {
			targetClassName = SvgPathElement.class.getName();
		}
		break;

		case ArrowLine: {
			targetClassName = SvgPathElement.class.getName();
			elementType = PageElementType.PAGE_ELEMENT_TYPE_ARROW;
		}
		break;

		/**Text Tool*/
		case Text: {
			targetClassName = SVGTextareaElement.class.getName();
		}
		break;

		/**For image object*/
		case Image: {
			targetClassName = SvgImageElement.class.getName();
		}
		break;

		/**Basic Shape Tool*/
		case Line: {
			targetClassName = SvgLineElement.class.getName();
		}
		break;

		case Rect: {
			targetClassName = SvgRectElement.class.getName();
		}
		break;
		case Ellipse: {
			targetClassName = SvgEllipseElement.class.getName();
		}
		break;
		case Signature: {
			targetClassName = SvgImageElement.class.getName();
			elementType = PageElementType.PAGE_ELEMENT_TYPE_SIGNATURE;
		}
		break;
		case VoiceTag:
		case TextTag:
		case AudioBubble: {
			targetClassName = SvgAudioElement.class.getName();
		}
		break;

		default: {

		}
		break;
		}
		// Tools with no case, such as None, Select, Eraser and LaserPointer, leave the class name
		// null, so the result is -1.
		if (targetClassName == null || currentTool == ShapeType.None)
			return res;

		//iterate the list to find element with same className and elementType
		if (shapes == null || shapes.size() < 1)
			return res;

		// A temporary element is still a candidate when it is the only one in the list.
		for (SvgElement shape : shapes) {
			// temp elements are skipped when there are other elements
			if (shape.isTempElement() && shapes.size() > 1)
				continue;

			if (shape.isHidden()) {
				continue;
			}

			String name = shape.getClass().getName();
			//class name should be the same
			if (!shape.isHidden() && name.compareTo(targetClassName) == 0) {
				// Audio elements need only some page element. Every other class needs a page
				// element whose type equals the expected one. For example, with the Points tool, a
				// path whose page element is an arrow is passed over, and a path with no page
				// element never matches.
				if (shape.getPageElement() != null && targetClassName.equalsIgnoreCase(SvgAudioElement.class.getName())) {
					// indexOf gives the position of the first element equal to this one.
					res = shapes.indexOf(shape);
					break;
				} else if (shape.getPageElement() != null && elementType == ((PageElement) shape.getPageElement()).getElementType()) {
					res = shapes.indexOf(shape);
					break;
				}
			}
		}//end for

		return res;
	}

	@Override
	public void update(Observable observable, Object data) {

		// The observer callback ignores both arguments and simply re-reads the shared DrawSettings
		// into the settings map.
		applyToolSettings(DrawSettings.getInstance());
	}

}
