/*
 * Renders page elements as vector shapes and turns taps on tagged groups into audio or text
 * callbacks. Each PageElement's title string is parsed with SvgParser, and the resulting
 * SvgElements are tagged with that PageElement and appended to one shared SvgImage document. Later
 * updates and deletes find them again by reference identity. onDraw applies the display matrix, or
 * fits the page, then clips to the page and draws each live element the linked CanvasView is not
 * editing. Changes invalidate only the mapped display bounds of the affected elements. pageSize
 * must be set before elements arrive, because the document is sized from it.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.belrazo.binder.annot.AnnotationToolManager;
import com.belrazo.binder.annot.BaseShape;
import com.belrazo.binder.annot.UndoManager;
import com.belrazo.binder.board.BinderTypes.PageElementType;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.util.Logger;
import com.am.svg.PageSVGElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;

import java.util.ArrayList;
import java.util.List;

public class SvgCanvasView extends PageView {

    private static final String TAG = SvgCanvasView.class.getSimpleName();

    /**
     * Reused on every draw instead of being allocated per frame.
     */
    private Rect clipRect = new Rect();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Created lazily by the first setPageElements, elementCreated or elementUpdated call; null
     * until then.
     */
    private SvgImage svgDocument = null;

    private CanvasView drawView;

    private SvgEventCallback eventCallback;

    public interface SvgEventCallback {

        void onAudioTagTapped(SvgElement.SVGEvent event);

        void onTextTagTapped(SvgElement.SVGEvent event);
    }

    public SvgCanvasView(Context context) {
        super(context);
    }

    public void setEventCallback(SvgEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void setActiveDrawView(CanvasView view) {
        this.drawView = view;
    }

    public List<SvgElement> getAllSvgElements() {
        if (svgDocument == null) {
            return new ArrayList<>();
        }
        return svgDocument.getElements();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until both the page size and the inherited listener are set.
        if (pageSize == null || listener == null) {
            return;
        }
        boolean isReady = listener.isReady();
        // The shared tool manager is enabled or disabled on every draw to follow the listener's
        // readiness.
        AnnotationToolManager.getInstance().setEnabled(isReady);

        long start = System.currentTimeMillis();
        try {
            canvas.save();
            Matrix matrix = getDisplayMatrix();
            // Without a display matrix the page is fitted to the canvas.
            if (matrix == null) {
                fitPage(canvas, pageSize.width, pageSize.height);
            } else {
                canvas.concat(matrix);
            }
            clipRect.set(0, 0, (int) pageSize.width, (int) pageSize.height);
            // Until the page reports loaded, the page area is filled white beneath the elements.
            if (!listener.isLoaded()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawRect(clipRect, paint);
            }
            // Elements reaching past the page edge are cut off at it.
            canvas.clipRect(clipRect);
            if (svgDocument != null) {
                for (SvgElement element : this.svgDocument.getElements()) {
                    if (element.deleted() || !isElementVisible(element)) {
                        continue;
                    }
                    element.draw(canvas);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "ERROR", ex);
        } finally {
            // Runs even after a drawing error, so save and restore stay paired on the shared
            // canvas.
            canvas.restore();
            long end = System.currentTimeMillis();
            // The cost is printed in seconds; for example, 250 ms prints as 0.250000.
            Logger.debug(TAG, String.format("onDrawElements end, cost %f seconds", (end - start) / 1000f));
        }
    }

    /**
     * An element is skipped while the draw view reports editing its page element; with no draw
     * view every element is shown.
     */
    private boolean isElementVisible(SvgElement element) {
        if (this.drawView == null) {
            return true;
        }
        if (this.drawView.isEditingElement(element.getPageElement())) {
            return false;
        }
        return true;
    }

    private boolean isPageElementVisible(BinderPageElement element) {
        if (this.drawView == null) {
            return true;
        }

        if (this.drawView.isEditingElement(element)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the document only once. After that the call returns at once, and changes arrive
     * through elementCreated, elementUpdated and elementDeleted. A title that fails to parse skips
     * just that element. A null list throws inside the outer try and is logged, leaving an empty
     * document.
     */
    public void setPageElements(List<PageElement> elements) {
        if (svgDocument != null) {
            return;
        }
        svgDocument = new SvgImage();
        svgDocument.setHeight(pageSize.height);
        svgDocument.setWidth(pageSize.width);
        RectF rectF = null;
        try {
            for (PageElement ele : elements) {
                SvgImage doc;
                try {
                    doc = SvgParser.parse(ele.getElementTitle());
                } catch (Exception e) {
                    continue;
                }
                List<SvgElement> pageList = doc.getElements();
                for (SvgElement pageElement : pageList) {
                    try {
                        pageElement.setPageElement(ele);
                        svgDocument.addElement(pageElement);
                        if (rectF == null) {
                            rectF = new RectF(pageElement.getBounds());
                        } else {
                            rectF.union(pageElement.getBounds());
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "error =", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "pageUpdated() - ", e);
        }
    }


    /**
     * Parses the element's title, appends its shapes to the document and redraws only their
     * combined bounds, and only if the element is visible. Elements with an empty title are
     * ignored.
     */
    public void elementCreated(PageElement element) {
        boolean isVisible = isPageElementVisible(element);
        Logger.debug(TAG, "elementCreated");
        if (element == null) {
            return;
        }
        if (TextUtils.isEmpty(element.getElementTitle())) {
            return;
        }
        boolean cached = false;
        String key = element.getElementKey();
        // When UndoManager holds this key, the key is consumed. Cached draw-view shapes labelled
        // with it get the element as page info, and an add action is recorded below. This path
        // needs drawView to be set.
        if (key != null && UndoManager.getInstance().containsId(key)) {
            UndoManager.getInstance().removeId(key);
            cached = true;
            ArrayList<BaseShape> products = drawView.getCachedProducts();
            for (BaseShape shape : products) {
                if (shape.getLabel() != null && shape.getLabel().equals(key)) {
                    shape.setPageInfo(element);
                }
            }

        }
        SvgImage doc;
        try {
            doc = SvgParser.parse(element.getElementTitle());
            if (svgDocument == null) {
                svgDocument = new SvgImage();
                svgDocument.setHeight(pageSize.height);
                svgDocument.setWidth(pageSize.width);
            }
            SvgElement ele = null;
            RectF boundBox = null;
            for (SvgElement pageElement : doc.getElements()) {
                pageElement.setPageElement(element);
                svgDocument.addElement(pageElement);

                if (boundBox == null) {
                    boundBox = new RectF(pageElement.getBounds());
                } else {
                    boundBox.union(pageElement.getBounds());
                }
            }
            // The union of the new shapes' bounds is mapped to display coordinates so only that
            // area is redrawn.
            if (boundBox != null) {
                Rect rect = this.mapToDisplayRectOut(boundBox);
                if (isVisible) {
                    invalidate(rect);
                }
            }
            if (cached) {
                // Records the document's last element as added; this is the final one appended
                // above when parsing produced any.
                if (svgDocument.getElements().size() > 0) {
                    ele = svgDocument.getElements().get(svgDocument.getElements().size() - 1);
                }
                if (ele != null) {
                    UndoManager.getInstance().recordAction(ele, PageSVGElement.UndoType.kUndoTypeAdded);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "elementCreated end");
    }

    /**
     * Replaces an existing element's shape with a freshly parsed one and redraws the area covering
     * both its old and new bounds. While the element is being edited, the draw view's cached
     * shapes are dropped and it is redrawn.
     */
    public void elementUpdated(PageElement element) {
        boolean isVisible = isPageElementVisible(element);
        if (!isVisible) {
            drawView.getCachedProducts().clear();
            drawView.invalidate();
        }
        // The update is dropped if the current annotation holds a shape whose page element has the
        // same key.
        if (AnnotationToolManager.getInstance().getCurrentAnnotation() != null) {
            List<SvgElement> elements = AnnotationToolManager.getInstance().getCurrentAnnotation().getShapes();
            if (elements != null && elements.size() > 0) {
                for (SvgElement ele : elements) {
                    if (ele.getPageElement() == null || ((PageElement) ele.getPageElement()).getElementKey() == null || element.getElementKey() == null || !((PageElement) ele.getPageElement()).getElementKey().equals(element.getElementKey())) {
                        continue;
                    }
                    return;
                }
            }
        }

        if (element == null) {
            return;
        }
        if (TextUtils.isEmpty(element.getElementTitle())) {
            return;
        }
        SvgImage doc;
        try {
            doc = SvgParser.parse(element.getElementTitle());
            if (svgDocument == null) {
                svgDocument = new SvgImage();
                svgDocument.setHeight(pageSize.height);
                svgDocument.setWidth(pageSize.width);
            }
            // Matching is by the same PageElement instance. A different object with the same key
            // finds nothing, and the update is ignored.
            SvgElement ele = findElement(element);
            if (ele == null) {
                return;
            }
            // Query the old bounds of modified element
            RectF bounds = ele.getBounds();
            // Each parsed shape is copied onto the one existing element, so if the title yields
            // several shapes the last one's content remains.
            for (SvgElement pageElement : doc.getElements()) {
                ele.copyWithElement(pageElement);
                ele.setPageElement(element);

                // Update the latest bounds
                if (bounds == null) {
                    bounds = new RectF(pageElement.getBounds());
                } else {
                    // Old and new bounds are joined. For example, (0,0,10,10) and (20,20,30,30)
                    // give (0,0,30,30), so both the old and new positions are repainted.
                    bounds.union(pageElement.getBounds());
                }
            }
            if (bounds != null) {
                Rect rect = this.mapToDisplayRectOut(bounds);
                // The draw view is redrawn only when the element is being edited there.
                if (!isVisible) {
                    drawView.invalidate(rect);
                }
                invalidate(rect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletion is soft: the element stays in the document marked deleted and dirty. Drawing and
     * tap handling skip it, and a second delete returns early.
     */
    public void elementDeleted(PageElement element) {
        try {
            boolean isVisible = isPageElementVisible(element);
            if (!isVisible) {
                drawView.getCachedProducts().clear();
                drawView.invalidate();
            }
            SvgElement ele = findElement(element);
            if (ele == null || ele.deleted()) {
                return;
            }
            ele.setDeleted(true);
            ele.dirty = true;
            // When an element is deleted, we should invalidate the bounds of
            // this element
            RectF bounds = ele.getBounds();
            if (bounds != null) {
                Rect rect = this.mapToDisplayRectOut(bounds);
                invalidate(rect);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onElementDeleted()", e);
        }
    }

    /**
     * Does not parse anything; it only repaints the element's current bounds, clearing the draw
     * view's cached shapes first if the element is being edited.
     */
    public void onElementChanged(SvgElement ele) {
        if (ele == null) {
            return;
        }
        try {
            boolean isVisible = isPageElementVisible(ele.getPageElement());
            if (!isVisible) {
                drawView.getCachedProducts().clear();
                drawView.invalidate();
            }

            final RectF bounds = ele.getBounds();
            // Invalidate the bounds of the changed element
            if (bounds != null) {
                Rect rect = this.mapToDisplayRectOut(bounds);
                invalidate(rect);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onElementDeleted()", e);
        }
    }

    /**
     * Compares by reference and returns the first match. It expects svgDocument to exist.
     */
    private SvgElement findElement(PageElement element) {
        SvgElement ele = null;
        if (element == null) {
            return ele;
        }
        List<SvgElement> elements = svgDocument.getElements();
        for (SvgElement svgElement : elements) {
            if (svgElement.getPageElement() == element) {
                ele = svgElement;
                break;
            }
        }
        return ele;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug(TAG, "onLayout, right=" + right + " bottom=" + bottom);
    }

    /**
     * Taps are ignored with no draw view or while PageController reports busy.
     */
    private boolean handleTap(MotionEvent event) {
        if (drawView == null || PageController.getInstance().isBusy()) {
            return false;
        }
        float[] location = new float[]{event.getX(), event.getY()};
        // A 10 by 10 rect at the touch is mapped with mapToDisplayRect, and its mapped top-left
        // corner is the point tested against element bounds.
        RectF windowRect = new RectF(event.getX(), event.getY(), event.getX() + 10, event.getY() + 10);
        mapToDisplayRect(windowRect);
        PointF pagePoint = new PointF(windowRect.left, windowRect.top);
        SvgElement.SVGEvent event2 = SvgElement.SVGEvent.event();
        event2.view = this;
        event2.eventType = SvgElement.SVGEvent.SVGEventType.SVG_EVENT_TYPE_TAP;
        event2.location = pagePoint;
        List<SvgElement> elements = getAllSvgElements();
        for (SvgElement element : elements) {
            // Only visible, non-deleted group elements are hit-tested, in document order. The
            // first one with an id that contains the point and accepts the event takes the tap.
            if (!(element instanceof SvgGroupElement) || element.isHidden() || element.deleted()) {
                continue;
            }
            SvgGroupElement group = (SvgGroupElement) element;
            RectF elementBounds = element.getBounds();
            if (elementBounds.isEmpty() || !elementBounds.contains(pagePoint.x, pagePoint.y)) {
                continue;
            }
            event2.svgIdentify = element.getId();
            if (event2.svgIdentify == null) {
                continue;
            }
            if (element.onEvent(event2)) {
                // The page element's own type is used unless it is undefined. In that case, a
                // group holding an audio object counts as an audio tag.
                PageElementType type = PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
                if (element.getPageElement() != null) {
                    if (PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED != ((PageElement) element.getPageElement()).getElementType()) {
                        type = ((PageElement) element.getPageElement()).getElementType();
                    } else {
                        if (group.hasAudioObject()) {
                            type = PageElementType.PAGE_ELEMENT_TYPE_AUDIO_TAG;
                        }
                    }
                    switch (type) {
                        case PAGE_ELEMENT_TYPE_AUDIO_TAG: {
                            if (eventCallback != null) {
                                eventCallback.onAudioTagTapped(event2);
                            }
                        }
                        break;

                        case PAGE_ELEMENT_TYPE_TEXT_TAG: {
                            if (eventCallback != null) {
                                eventCallback.onTextTagTapped(event2);
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
                // The tap counts as handled once an element accepts it, even if no callback ran.
                return true;
            }
        }
        return false;
    }

    /**
     * Every event passed in is treated as a tap, since handleTap does not look at the action.
     */
    public boolean handleTouch(MotionEvent event) {
        return handleTap(event);
    }
}
