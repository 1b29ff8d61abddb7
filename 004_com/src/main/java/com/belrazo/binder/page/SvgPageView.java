/*
 * A page canvas that keeps one SvgDocument built from the annotation content of the page's
 * elements and draws its non-deleted, visible elements under the display matrix, clipped to the
 * page. Element callbacks keep that document in step as elements are created, modified, deleted or
 * removed, and invalidate only the affected display rect. An element counts as hidden when the
 * active draw view says so. For changes to such elements, the draw view's cached products are
 * cleared and it is redrawn. A tap is mapped into page coordinates and offered to the groups under
 * it; the first group that handles it may pass an audio or text tag event to the EventCallback.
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

import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.board.PageTypes.ElementType;
import com.belrazo.binder.drawing.CachedProduct;
import com.belrazo.binder.drawing.ElementCache;
import com.belrazo.binder.drawing.UndoManager;
import com.belrazo.binder.util.Logger;
import com.syvilor.element.SvgDocument;
import com.syvilor.element.SvgElement;
import com.syvilor.element.SvgElement.ElementEvent;
import com.syvilor.element.SvgGroup;
import com.syvilor.element.SvgUndoAction.UndoType;
import com.syvilor.element.parser.AnnotationParser;

import java.util.ArrayList;
import java.util.List;

public class SvgPageView extends PageCanvasView {

    private static final String TAG = SvgPageView.class.getSimpleName();

    /**
     * Built by onPageUpdated or by the first create or modify callback. While null, nothing is
     * drawn and getAllSvgElements returns an empty list.
     */
    private SvgDocument svgDocument = null;
    /**
     * Reused on each draw as the page rectangle in page units, for both the white fill and the
     * clip.
     */
    private Rect displayRect = new Rect();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private EventCallback eventCallback;
    /**
     * Draw view whose hidden set decides what this view skips. While null, every element counts as
     * visible and taps are not handled.
     */
    private DrawView activeDrawView;

    public SvgPageView(Context context) {
        super(context);
    }

    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void setActiveDrawView(DrawView activeDrawView) {
        this.activeDrawView = activeDrawView;
    }

    /**
     * Gives a new empty list when no document exists yet, so callers can iterate without a null
     * check.
     */
    public List<SvgElement> getAllSvgElements() {
        if (null == svgDocument){
            return new ArrayList<>() ;
        }
        return svgDocument.getElements();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (page == null || pageState == null) {
            return;
        }
        // The page state's flag is pushed into the shared ElementCache singleton on every draw, so
        // the cache follows whichever page drew last.
        boolean cacheEnabled = pageState.isCacheEnabled();
        ElementCache.getInstance().setCacheEnabled(cacheEnabled);
        long start = System.currentTimeMillis();
        try {
            // Balanced by the restore in finally, so an element that throws while drawing never
            // leaves the matrix or clip on the canvas.
            canvas.save();
            Matrix matrix = getDisplayMatrix();
            // Without a display matrix, the page background is drawn and elements paint in raw
            // page units. With one, the canvas is transformed by it first.
            if (matrix == null) {
                drawPageBackground(canvas, page.width, page.height);
            } else {
                canvas.concat(matrix);
            }
            displayRect.set(0, 0, (int)page.width, (int)page.height);
            // Transparent pages skip the white fill so whatever lies beneath shows through.
            if (!pageState.isTransparent()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawRect(displayRect, paint);
            }
            // Clipping to the page stops elements whose bounds extend past it from painting
            // outside the page.
            canvas.clipRect(displayRect);
            if (svgDocument != null) {
                for (SvgElement element : this.svgDocument.getElements()) {
                    if (element.isDeleted()) {
                        continue;
                    }
                    if (isElementVisible(element)) {
                        element.draw(canvas);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "ERROR", e);
        } finally {
            canvas.restore();
            Logger.debug(
                    TAG,
                    String.format("onDrawElements end, cost %f secods",
                            ((float)(System.currentTimeMillis() - start)) / 1000));
        }
    }

    /**
     * An element is hidden only when an active draw view is set and reports the element's hit
     * target as hidden.
     */
    private boolean isElementVisible(SvgElement element) {
        if (null != activeDrawView && activeDrawView.isHidden(element.hitTarget)) {
            return false;
        } else return true;
    }

    private boolean isPageElementVisible(PageElement element) {
        if (null != activeDrawView && activeDrawView.isHidden(element)) {
            return false;
        } else return true;
    }

    /**
     * Builds the document only once; later calls return while a document exists, so later changes
     * must arrive through the element callbacks. Content that fails to parse skips that element.
     * An SVG element that fails to bind or add is logged and the rest still load.
     */
    public void onPageUpdated(List<PageElement> elements) {
        if (svgDocument != null) {
            return;
        }
        svgDocument = new SvgDocument();
        svgDocument.setHeight(page.height);
        svgDocument.setWidth(page.width);
        RectF bounds = null;
        try {
            for (PageElement element : elements) {
                SvgDocument svg = null;
                try {
                    svg = AnnotationParser.parse(element.getContent());
                } catch (Exception e) {
                    continue;
                }
                for (SvgElement svgEl : svg.getElements()) {
                    try {
                        svgEl.bindData(element);
                        svgDocument.addElement(svgEl);
                        if (bounds == null) {
                            bounds = new RectF(svgEl.getBounds());
                        } else {
                            bounds.union(svgEl.getBounds());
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
     * Parses the new element's content and appends each resulting SVG element bound to it. The
     * union of their bounds is repainted only when the element is visible.
     */
    public void onElementCreated(PageElement element) {
        boolean bVisible = isPageElementVisible(element);
        Logger.debug(TAG, "elementCreated");
        if (element == null) {
            return;
        }

        if (TextUtils.isEmpty(element.getContent())) {
            return;
        }

        String elementId = element.getId();
        boolean isUndo = false;
        // A pending id in UndoManager marks this element as coming back from an undo. The mark is
        // cleared, any cached product with the same id receives the new element, and after adding,
        // the document's last element is recorded as an added undo entry.
        if (elementId != null && UndoManager.getInstance().isPending(elementId)) {
            UndoManager.getInstance().removePending(elementId);
            isUndo = true;
            // find out that element from the draw forground
            for (CachedProduct product: activeDrawView.getCachedProducts()) {
                if (product.getElementId() != null && product.getElementId().equals(elementId)) {
                    // get it back
                    product.updateElement(element);
                }
            }
        }

        try {
            SvgDocument svg = AnnotationParser.parse(element.getContent());
            if (svgDocument == null) {
                svgDocument = new SvgDocument();
                svgDocument.setHeight(page.height);
                svgDocument.setWidth(page.width);
            }
            RectF bounds = null;
            // Bounds accumulate as a union: (0,0,10,10) and (20,5,30,40) give (0,0,30,40).
            for (SvgElement svgEl : svg.getElements()) {
                svgEl.bindData(element);
                svgDocument.addElement(svgEl);
                if (bounds == null) {
                    bounds = new RectF(svgEl.getBounds());
                } else {
                    bounds.union(svgEl.getBounds());
                }
            }
            if (bounds != null) {
                // The union is passed through toDisplayRect and only that region is invalidated.
                Rect rect = toDisplayRect(bounds);
                if (bVisible) {
                    invalidate(rect);
                }
            }

            if (isUndo) {
                SvgElement svgElement = null;
                // Only the document's last element is recorded for undo, even when the parse
                // produced several.
                if (svgDocument.getElements().size() > 0) {
                    svgElement = svgDocument.getElements().get(svgDocument.getElements().size() - 1);
                }
                if (svgElement != null) {
                    UndoManager.getInstance().addUndo(svgElement, UndoType.kUndoTypeAdded);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug(TAG, "elementCreated end");
    }

    /**
     * When the element is hidden here, the draw view's cached products are cleared and the whole
     * draw view is invalidated.
     */
    public void onElementModified(PageElement element) {
        boolean bVisible = isPageElementVisible(element);
        if (!bVisible) {
            activeDrawView.getCachedProducts().clear();
            activeDrawView.invalidate();
        }

        // If the ElementCache's current document already holds an SVG element for a page element
        // with the same id, the change is not applied here and the method returns.
        if (ElementCache.getInstance().getCurrentDocument() != null) {
            List<SvgElement> list = ElementCache.getInstance().getCurrentDocument().getElements();
            if (list != null && list.size() > 0) {
                for (SvgElement rectF : list) {
                    if (rectF.getPageElement() != null && rectF.getPageElement().getId() != null
                            && element.getId() != null
                            && rectF.getPageElement().getId().equals(element.getId())) {
                        return;
                    }
                }
            }
        }

        if (element == null) {
            return;
        }

        if (TextUtils.isEmpty(element.getContent())) {
            return;
        }

        try {
            SvgDocument svg = AnnotationParser.parse(element.getContent());
            if (svgDocument == null) {
                svgDocument = new SvgDocument();
                svgDocument.setHeight(page.height);
                svgDocument.setWidth(page.width);
            }
            // Matching is by object identity with the bound PageElement, so the update applies
            // only when the caller passes the same instance that was bound earlier.
            SvgElement found = this.findElement(element);
            if (found != null) {
                RectF bounds = found.getBounds();
                // Each parsed element is copied into the one found element in turn, so with
                // several parsed elements the last one's data remains. The repaint rect starts
                // from the found element's old bounds and grows by each parsed element's bounds.
                for (SvgElement svgEl : svg.getElements()) {
                    found.copyFrom(svgEl);
                    found.bindData(element);
                    if (bounds == null) {
                        bounds = new RectF(svgEl.getBounds());
                    } else {
                        bounds.union(svgEl.getBounds());
                    }
                }
                if (bounds != null) {
                    Rect rect = toDisplayRect(bounds);

                    // When hidden here, the draw view is also invalidated over the same rect.
                    if (!bVisible) {
                        activeDrawView.invalidate(rect);
                    }
                    invalidate(rect);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Soft delete: the element stays in the document, marked hidden and deleted, so onDraw and
     * handleTap skip it. An element already marked deleted is neither changed nor repainted.
     */
    public void onElementDeleted(PageElement element) {
        try {
            boolean bVisible = isPageElementVisible(element);
            if (!bVisible) {
                activeDrawView.getCachedProducts().clear();
                activeDrawView.invalidate();
            }

            SvgElement found = this.findElement(element);
            if (found != null && !found.isDeleted()) {
                found.setHidden(true);
                found.setDeleted(true);

                RectF bounds = found.getBounds();
                if (bounds != null) {
                    invalidate(toDisplayRect(bounds));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onElementDeleted()", e);
        }
    }

    /**
     * Only repaints the element's area and, if hidden, resets the draw view; it changes neither
     * the element nor the document.
     */
    public void onElementRemoved(SvgElement svgEl) {
        if (svgEl == null) {
            return;
        }
        try {
            boolean bVisible = isPageElementVisible(svgEl.getPageElement());
            if (!bVisible) {
                activeDrawView.getCachedProducts().clear();
                activeDrawView.invalidate();
            }

            RectF bounds = svgEl.getBounds();
            if (bounds != null) {
                invalidate(toDisplayRect(bounds));
            }
        } catch (Exception e) {
            Logger.error(TAG, "onElementDeleted()", e);
        }
    }

    /**
     * Linear scan by reference. Returns null for a null element or when nothing is bound to that
     * instance; if several SVG elements share one page element, the first wins.
     */
    private SvgElement findElement(PageElement element) {
        if (element == null) {
            return null;
        }
        SvgElement found = null;
        for (SvgElement el : this.svgDocument.getElements()) {
            if (el.getPageElement() == element) {
                found = el;
                break;
            }
        }
        return found;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Logger.debug(TAG, "onLayout, right=" + right + " bottom=" + bottom);
    }

    /**
     * Taps are ignored when no draw view is set or InputState is locked.
     */
    private boolean handleTap(MotionEvent motionEvent)
    {
        if (activeDrawView == null || InputState.getInstance().isLocked()) {
            return false;
        }

        float[] eventX = new float[1];
        eventX[0] = motionEvent.getX();
        float[] eventY = new float[1];
        eventY[0] = motionEvent.getY();

        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // A 10 by 10 rect is mapped rather than a point, and only its top-left corner after
        // mapToPage is used as the tap point.
        RectF rect = new RectF(x, y, x + 10, y + 10);
        mapToPage(rect);
        PointF pointF = new PointF(rect.left, rect.top);

        boolean handled = false;
        final ElementEvent event = new ElementEvent();
        event.view = this;
        event.type = ElementEvent.EventType.SVG_EVENT_TYPE_TAP;
        event.point = pointF;

        // In document order, only visible, non-deleted groups with non-empty computed bounds
        // containing the point are tried. A group that has no element id or declines the click is
        // passed over, and the loop ends at the first one that handles it.
        for (SvgElement svgElement : getAllSvgElements()) {
            if(!(svgElement instanceof SvgGroup)) {
                continue;
            }

            if(svgElement.isHidden() || svgElement.isDeleted()) {
                continue;
            }

            SvgGroup svgGroup = (SvgGroup)svgElement;
            RectF elementRect = svgElement.computeBounds();
            if (elementRect.isEmpty() || !elementRect.contains(pointF.x, pointF.y)) {
                continue;
            }

            event.targetId = svgElement.getElementId();
            if (null != event.targetId && svgElement.handleClick(event)) {
                handled = true;
            } else {
                continue;
            }

            // An explicit element type wins; an undefined type becomes an audio tag when the group
            // has a media child. Only audio and text tags reach the callback, but any handled
            // click still returns true.
            PageTypes.ElementType elementType = ElementType.PAGE_ELEMENT_TYPE_UNDEFINED;
            if (null != svgElement.getPageElement()) {
                if (ElementType.PAGE_ELEMENT_TYPE_UNDEFINED != svgElement.getPageElement()
                    .getElementType()) {
                    elementType = svgElement.getPageElement().getElementType();
                } else {
                    if (svgGroup.hasMediaChild()) {
                        elementType = ElementType.PAGE_ELEMENT_TYPE_AUDIO_TAG;
                    }
                }

                switch(elementType)
                {
                    case PAGE_ELEMENT_TYPE_AUDIO_TAG:
                        if (null != eventCallback) {
                            eventCallback.onAudioTagTapped(event);
                        }
                        break;
                    case PAGE_ELEMENT_TYPE_TEXT_TAG:
                        if (null != eventCallback) {
                            eventCallback.onTextTagTapped(event);
                        }
                        break;
                    default:
                        break;
                }
            }

            break;
        }
        return handled;
    }

    /**
     * Every touch passed here is treated as a tap; the result says whether an element handled it.
     */
    public boolean handleTouch(MotionEvent motionEvent) {
        return handleTap(motionEvent);
    }

    public interface EventCallback {
        void onAudioTagTapped(ElementEvent event);

        void onTextTagTapped(ElementEvent event);
    }
}
