/*
 * Turns touch gestures into annotation edits drawn over a page. Each touch is mapped from screen
 * to page coordinates by the inverse of the draw matrix and passed to the shared
 * AnnotationToolManager singleton; this view draws that manager's current annotation on top of its
 * cached products. When a gesture or menu action ends, a shape is either written back as an
 * updated page element (addAnnotation, updateElement) or exported as new SVG (commitAnnotation,
 * exportSvg) through the CanvasListener, and removals go through notifyElementsChanged, with
 * UndoManager recording each change. Move and up events are ignored until a touch down has built
 * the inverse matrix they reuse.
 */
package com.belrazo.binder.page;

import static com.am.svg.PageSVGElement.UndoType.kUndoTypeRemoved;
import static com.am.svg.PageSVGElement.UndoType.kUndoTypeUpdate;
import static com.belrazo.binder.board.BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_ARROW;
import static com.belrazo.binder.board.BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_DOUBLE_ARROW;
import static com.belrazo.binder.board.BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_SIGNATURE;
import static com.belrazo.binder.board.BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_TEXT_TAG;
import static com.belrazo.binder.board.BinderTypes.PageElementType.PAGE_ELEMENT_TYPE_UNDEFINED;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.annot.AnnotationToolManager;
import com.belrazo.binder.annot.AudioAnnot;
import com.belrazo.binder.annot.BaseShape;
import com.belrazo.binder.annot.GroupAnnotation;
import com.belrazo.binder.annot.ImageAnnot;
import com.belrazo.binder.annot.SelectAnnotation;
import com.belrazo.binder.annot.ShapeMenu.MenuItem2;
import com.belrazo.binder.annot.ShapeType;
import com.belrazo.binder.annot.TextAnnotation;
import com.belrazo.binder.annot.UndoManager;
import com.belrazo.binder.board.BinderTypes.PageElementType;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.pageview.BubbleEditFragment;
import com.belrazo.binder.pageview.SignatureFragment;
import com.belrazo.binder.pageview.TagEditFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This view adds support for drawing shapes based on touch events
 */
public class CanvasView extends PageView implements BaseShape.Listener {

    public static final String TAG = CanvasView.class.getSimpleName();

    /**
     * Scratch rectangles reused by onDraw on every frame so drawing allocates nothing; their
     * contents only mean something during a single onDraw call.
     */
    protected Rect clipBounds = new Rect();
    protected RectF viewBounds = new RectF();
    protected RectF elementBounds = new RectF();
    protected Rect roundedBounds = new Rect();
    /**
     * The same object as the inherited listener, cast once in setOnCanvasEventListener; most
     * callbacks return early while it is null.
     */
    protected CanvasListener listener4;
    /**
     * Screen-to-page mapping built on each touch down. It is not cleared on touch up, so later
     * moves map through the matrix of the most recent touch down.
     */
    protected Matrix inverseMatrix2;
    /**
     * One instance is overwritten and passed to the tool manager on every touch event.
     */
    protected PointF touchPoint = new PointF();

    /**
     * Shapes kept here are drawn by onDraw until findShapesAt or findShapesIn clears the list;
     * onTouchUp adds a new shape here just before exporting it.
     */
    private ArrayList<BaseShape> cachedProducts = new ArrayList<BaseShape>();

    /**
     * Non-null while the contextual menu is open; onLockChanged uses it so that only one menu is
     * open at a time.
     */
    private ActionMode actionMode;
    /**
     * Menu items of the locked shape, read by the callback when the action mode builds its menu.
     */
    private ArrayList<MenuItem2> selectedElements;

    /**
     * Callbacks to the host; generateSvg returns the key of the created element, and a null key
     * makes commitAnnotation stop without labelling the shape.
     */
    public interface CanvasListener extends OnCanvasEventListener {
        public void onSvgElementCreated(PageElement element, String svg, List<String> sKeys, List<String> sUrls);
        public String generateSvg(String svg, PageElementType kind, List<String> sKeys, List<String> sUrls);
        public void onElementsRemoved(ArrayList<PageElement> elements);
        public List<SvgElement>  getSvgElements();
        public void onRegionChanged(Rect region);
        public void onBoundsChanged(RectF region);
        public void onLaserPointerMoved(int x, int y);
    }

    /**
     * Returns the live list rather than a copy, so changing it changes what onDraw draws.
     */
    public final ArrayList<BaseShape> getCachedProducts() {
        return cachedProducts;
    }

    /**
     * True while this layer draws the page element itself: as a cached product or as a shape of
     * the current annotation. SvgCanvasView skips such elements.
     */
    public boolean isEditingElement(BinderPageElement element) {
        if (element == null) {
            return false;
        }
        // Matches by reference identity, not by equals.
        for (BaseShape shape : cachedProducts) {
            if (shape.getPageInfo() == element) {
                return true;
            }
        }
        BaseShape current = AnnotationToolManager.getInstance().getCurrentAnnotation();
        if (current != null && current.getShapes() != null) {
            for (SvgElement shape : current.getShapes()) {
                if (shape.getPageElement() == element) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a new CanvasView
     *
     * @param context the parent context to reference
     */
    public CanvasView(Context context) {
        super(context);
    }

    @Override
    public void setOnCanvasEventListener(OnCanvasEventListener listener) {
        this.listener = listener;
        // A non-null listener that is not a CanvasListener throws ClassCastException here; null is
        // stored in both fields.
        listener4 = (CanvasListener) listener;
    }

    @SuppressLint("NewApi")
    public boolean onTouchDown(MotionEvent event) {
        AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();
        Matrix matrix = getDrawMatrix();
        // Without a draw matrix the event is left unconsumed and the previous inverse matrix stays
        // in place.
        if (null == matrix)
            return false;

        // A fresh Matrix starts as identity, and Matrix.invert leaves it untouched when the draw
        // matrix cannot be inverted, so later points pass through unchanged in screen coordinates.
        inverseMatrix2 = new Matrix();
        float[] values = { event.getX(), event.getY() };
        if(matrix.invert(inverseMatrix2)) {
            inverseMatrix2.mapPoints(values);
        }

        // The inverse matrix is already stored at this point, so a later move or up can still map
        // points even when this down is refused.
        if  (!annotationToolManager.canEditCurrent() && !annotationToolManager.hasDrawingTool() && !annotationToolManager.isCreated()) {
            return false;
        }

        touchPoint.set(values[0], values[1]);
        boolean handled = annotationToolManager.onTouchDown(touchPoint, this);

        return handled;
    }

    public boolean onTouchMove(MotionEvent event) {
        if (inverseMatrix2 == null || listener4 == null)
            return false;

        // The laser pointer gets raw screen coordinates, not page coordinates, and the event is
        // consumed without touching any annotation.
        if (DrawSettings.getInstance().getTool() == ShapeType.LaserPointer) {
            listener4.onLaserPointerMoved((int)event.getX(), (int)event.getY());
            return true;
        } else {
        
            AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();
            float[] values = { event.getX(), event.getY() };
            inverseMatrix2.mapPoints(values);
            
            if (!annotationToolManager.canEditCurrent()
                    && !annotationToolManager.hasDrawingTool()
                    && !annotationToolManager.isCreated()) {
                return false;
            }
            touchPoint.set(values[0], values[1]);
            // Unlike onTouchDown, the inverse matrix is reused here and not rebuilt.
            boolean handled = annotationToolManager.onTouchMove(touchPoint, this);

            // persist here
            if (!handled && AnnotationToolManager.getInstance().getCurrentAnnotation() != null) {
                // A move the tool manager does not handle ends the current annotation mid-gesture.
                // A big-enough annotation with svg elements is written back, and one with none is
                // exported as new; in both cases cancelSelection then clears it.
                if (AnnotationToolManager.getInstance().getCurrentAnnotation().isBigEnough()) {
                    if (AnnotationToolManager.getInstance().getCurrentAnnotation().getShapes().size() > 0) {
                        addAnnotation(AnnotationToolManager.getInstance().getCurrentAnnotation());
                    } else {
                        commitAnnotation(AnnotationToolManager.getInstance().getCurrentAnnotation());
                    }
                }
                cancelSelection();
            }

            return handled;
        }
    }

    public boolean onTouchUp(MotionEvent event) {
        if (inverseMatrix2 == null)
            return false;

        // The final laser position is still forwarded, but the up event is reported as unhandled.
        if (DrawSettings.getInstance().getTool() == ShapeType.LaserPointer) {
            listener4.onLaserPointerMoved((int)event.getX(), (int)event.getY());
            return false;
        } else {
        
            AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();
            float[] values = { event.getX(), event.getY() };
            inverseMatrix2.mapPoints(values);
            
            // This gate has no canEditCurrent check, unlike those for down and move.
            if (!annotationToolManager.hasDrawingTool() && !annotationToolManager.isCreated())
            return false;
            
            // Read before onTouchUp because the tool manager may replace or clear the current
            // annotation during that call.
            BaseShape previousAnnotation = AnnotationToolManager.getInstance().getCurrentAnnotation();
            touchPoint.set(values[0], values[1]);
            boolean handled = annotationToolManager.onTouchUp(touchPoint, this);
    
            if (previousAnnotation == null)
                return handled;
    
            // Taken from the bounds before the annotation is cleared, so the redraw covers where
            // it was last drawn.
            Rect updateRect = mapToDisplayRectOut(previousAnnotation.getBounds());
    
            // A finished drawing either updates existing elements (it has svg elements), or
            // becomes a new element: it is cached so it stays visible and exported, with the
            // partial redraw skipped. An annotation that is not big enough is dropped, and its
            // area is redrawn so the preview disappears.
            if (!annotationToolManager.isCreated()) {
                boolean requestUpdate = true;
    
                if (previousAnnotation != null) {
                    if (previousAnnotation.isBigEnough()) {
                        handled = true;
                        if (previousAnnotation.getShapes().size() >= 1) {
                            addAnnotation(previousAnnotation);
                        } else {
                            requestUpdate = false;
                            cachedProducts.add(previousAnnotation);
                            commitAnnotation(previousAnnotation);
                        }
                    }
    
                    annotationToolManager.setCurrentAnnotation(null);
                    if (requestUpdate)
                        invalidate(updateRect);
                }
            } else if (previousAnnotation != null && previousAnnotation.getType() == ShapeType.Eraser) {
                // The eraser's collected elements are recorded for undo as removed before they are
                // reported to the listener.
                ArrayList<SvgElement> eraserElements = previousAnnotation.getShapes();
                RectF bounds = previousAnnotation.getBounds();
    
                if (eraserElements.size() > 0) {
                    UndoManager.getInstance().recordActions(eraserElements, kUndoTypeRemoved);
    
                    notifyElementsChanged(eraserElements);
                }
    
                annotationToolManager.setCurrentAnnotation(null);
    
                // A null bound means there is no region to redraw, so none is requested.
                if (bounds != null)
                    invalidate(mapToDisplayRectOut(bounds));
    
                handled = true;
            }
    
            return handled;
        }
    }

    /**
     * Matches a cached shape either by identity or by a label equal to the element key, then
     * stores the key and element on the first match only. Returns false when nothing matched.
     */
    public boolean updateAnnotation(PageElement pageInfo) {
        Boolean updated = false;

        for (BaseShape shape : cachedProducts) {
            if (shape.getPageInfo() == pageInfo || (shape.getLabel() != null && shape.getLabel().equals(pageInfo.getElementKey()))) {
                shape.setLabel(pageInfo.getElementKey());
                shape.setPageInfo(pageInfo);

                updated = true;
                break;
            }
        }

        return updated;
    }

    public void addAnnotation(BaseShape shape) {
        if (listener4 == null || shape == null)
            return;

        // Every element is reset to unselected, writable and clean. A change is detected only for
        // shapes that have an original, by comparing getShapeData with freshly generated SVG text.
        if (shape.getType() != ShapeType.GroupType) {
            ArrayList<SvgElement> modifiedElements = new ArrayList<SvgElement>();
            ArrayList<SvgElement> elements = shape.getShapes();
            if (elements == null || elements.size() <= 0)
                return;

            String svg = null;

            for (SvgElement element : elements) {
                element.setSelected(false);
                element.setReadOnly(false);
                element.dirty = false;

                if (shape.getOriginalShape() != null) {
                    svg = shape.getShapeData();
                    String rpSvg = element.tagGenerate();
                    shape.getOriginalShape().setSelected(false);

                    if (svg.compareTo(rpSvg) != 0) {
                        modifiedElements.add(element);
                    }
                }
            }

            // One undo record covers the original shape, and only the first changed element is
            // sent on. For example, with two changed elements only the first reaches
            // onSvgElementCreated.
            if (modifiedElements.size() > 0) {
                invalidate();
                SvgElement rpElement = null;
                UndoManager.getInstance().recordAction(shape.getOriginalShape(), kUndoTypeUpdate);
                rpElement = modifiedElements.get(0);
                updateElement(rpElement);
            }

        } else {
            // A GroupType shape is cast to SelectAnnotation, so it must be one or a
            // ClassCastException is thrown.
            commitAnnotations(((SelectAnnotation) shape).getChildren());
        }

        // Runs for both branches, but not after the early return for a shape with no elements.
        if (listener4 != null && shape != null)
            listener4.onBoundsChanged(shape.getBounds());
    }

    /**
     * Returns the key from generateSvg, or null when the shape, listener or SVG text is missing.
     * Keys and URLs are passed only when a movable shape's applyEdits reported true; otherwise
     * both are null.
     */
    private String exportSvg(BaseShape shape) {
        if (shape == null)
            return null;
        
        if (listener4 == null)
            return null;

        String svg = shape.toSvg();
        if (svg == null)
            return null;

        Logger.debug(TAG, "addElementWithAnnotationAsync, before post svg element out to sdk");
        String key = null;
        ArrayList<String> sKeys = new ArrayList<String>();
        ArrayList<String> sUrls = new ArrayList<String>();
        boolean warmEdits = false;
        if (shape.isMovable()) {
            warmEdits = shape.applyEdits(sKeys, sUrls);
        }

        if (!warmEdits) {
            sKeys = null;
            sUrls = null;
        }

        // The two arrow kinds are mapped to their page element types explicitly; every other shape
        // supplies its own element type.
        if (shape.getType() == ShapeType.DBArrowLine) {
            key = listener4.generateSvg(svg, PAGE_ELEMENT_TYPE_DOUBLE_ARROW, sKeys, sUrls);
        }
        else if (shape.getType() == ShapeType.ArrowLine) {
            key = listener4.generateSvg(svg, PAGE_ELEMENT_TYPE_ARROW, sKeys, sUrls);
        } else {
            key = listener4.generateSvg(svg, shape.getElementType(), sKeys, sUrls);
        }
        Logger.debug(TAG, "addElementWithAnnotationAsync, post svg element out to sdk");

        return key;
    }
    
    /**
     * Sends the page elements behind the given svg elements to onElementsRemoved. Elements without
     * a page element are skipped, and nothing is sent if none remain; the cast succeeds because
     * the list is built as an ArrayList.
     */
    public void notifyElementsChanged(ArrayList<SvgElement> elements) {
        if (listener4 == null)
            return;

        List<PageElement> pageElements = new ArrayList<PageElement>();
        for (SvgElement element : elements) {
            if (element.getPageElement() != null)
                pageElements.add((PageElement) element.getPageElement());
        }
        if (pageElements != null && pageElements.size() > 0)
            listener4.onElementsRemoved((ArrayList<PageElement>)pageElements);
    }

    /**
     * Resource keys and URLs are sent only when the element has a resource that was updated;
     * otherwise both are null. A null or empty SVG string sends nothing.
     */
    private void updateElement(SvgElement element) {
        if (listener4 == null)
            return;
        
        String svg = element.tagGenerate();
        ArrayList<String> sKeys = null;
        ArrayList<String> sUrls = null;
        if (element.hasResource() && element.isResourceUpdated()) {
            sKeys = new ArrayList<String>();
            sUrls = new ArrayList<String>();
            element.getResources(sKeys, sUrls);
        }
        
        if (svg != null && svg.length() > 0) {
            listener4.onSvgElementCreated((PageElement) element.getPageElement(), svg, sKeys, sUrls);
        }
    }

    /**
     * The key becomes the shape's label, which lets updateAnnotation find the shape again by
     * element key; the key is also registered with UndoManager.
     */
    public void commitAnnotation(BaseShape shape) {
        if (listener4 == null)
            return;

        String key = exportSvg(shape);
        if (key == null)
            return;

        shape.setLabel(key);
        UndoManager.getInstance().addId(key);
    }

    /**
     * Elements are deselected only when the shape's main svg element is backed by a page element.
     * Bounds are mapped before the annotation is cleared, and onLockChanged(null, false) closes
     * any open menu. Returns whether there was an annotation to cancel.
     */
    public boolean cancelSelection() {
        BaseShape shape = AnnotationToolManager.getInstance().getCurrentAnnotation();
        if (shape != null) {
            RectF bounds = shape.getBounds();
            if (shape.getShape() != null)
                if (shape.getShape().getPageElement() != null)
                    for (SvgElement sE : shape.getShapes())
                        sE.setSelected(false);

            Rect updateRect = mapToDisplayRectOut(bounds);
            AnnotationToolManager.getInstance().setCurrentAnnotation(null);
            onLockChanged(null, false);
            invalidate(updateRect);
            return true;
        }
        return false;
    }

    /**
     * Unlike addAnnotation, every changed element is sent through updateElement, and the undo
     * record holds each child's original shape. A child with no svg elements ends the whole method
     * at once, before any undo record is made.
     */
    private void commitAnnotations(ArrayList<BaseShape> elements) {
        ArrayList<SvgElement> modifiedElements = new ArrayList<SvgElement>();
        for (BaseShape shape : elements) {
            ArrayList<SvgElement> currentElements = shape.getShapes();
            if (currentElements != null && currentElements.size() > 0) {
                String svg = null;
                String rpSvg = null;

                for (SvgElement element : currentElements) {
                    element.setSelected(false);
                    element.setReadOnly(false);
                    element.dirty = false;

                    if (shape.getOriginalShape() != null) {
                        svg = shape.getShapeData();
                        rpSvg = element.tagGenerate();
                        shape.getOriginalShape().setSelected(false);

                        if (svg.compareTo(rpSvg) != 0) {
                            modifiedElements.add(shape.getOriginalShape());
                            updateElement(element);
                        } else {
                            element.setSelected(false);
                        }
                    }
                }
            } else {
                return;
            }
        }
        if (modifiedElements.size() >= 1)
            UndoManager.getInstance().recordActions(modifiedElements, kUndoTypeUpdate);
    }

    /**
     * Draws nothing when there is neither a current annotation nor a cached product.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Logger.debug(TAG, "onDraw redraw");

        try {
            AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();
            BaseShape shape = annotationToolManager.getCurrentAnnotation();
            if (shape == null && cachedProducts.size() == 0) {
                return;
            }

            canvas.save();
            Matrix m = getDisplayMatrix();
            // With no display matrix, the page itself is drawn; otherwise the canvas is moved into
            // page coordinates.
            if (m == null) {
                drawPage(canvas);
            } else {
                canvas.concat(m);
            }

            // limit the drawing to the display size
            clipBounds.set(0, 0, (int) pageSize.width, (int) pageSize.height);
            canvas.clipRect(clipBounds, Region.Op.INTERSECT);

            // limit the drawing to the actual view bounds
            viewBounds.set(0, 0, pageSize.width, pageSize.height);
            canvas.clipRect(viewBounds);
            // After clipping to the page size, the clip read back is in page coordinates and is
            // used to skip off-page products. For example, on an 800x600 page a product spanning x
            // 900 to 950 does not intersect the clip and is not drawn.
            canvas.getClipBounds(clipBounds);
            
    
            if (cachedProducts != null && cachedProducts.size() > 0) {
                for (BaseShape p : cachedProducts) {
                    elementBounds.set(p.getBounds());
                    elementBounds.round(roundedBounds);
                    if (roundedBounds.intersect(clipBounds))
                        p.drawShape(canvas);
                }
            }
    
            // Drawn after the cached products, so the current annotation appears on top.
            if (shape != null)
                shape.drawShape(canvas);
    
            canvas.restore();
        } catch (Exception e) {
            // Any drawing error is logged and swallowed so the view keeps running.
            Logger.error(TAG, "onDraw e.message=" + e.getMessage());
        }
    }

    /**
     * The caller's rect is changed in place to display coordinates and rounded outward. A null
     * rect leaves the update rect empty. A full refresh is honoured only when the shape is the
     * current annotation.
     */
    @Override
    public void onShapeChanged(BaseShape shape, RectF rect, boolean fullRefresh) {
        long t1 = System.currentTimeMillis();
        Rect updateRect = new Rect();

        if (rect != null) {
            Matrix m = getDisplayMatrix();
            if (m != null) {
                m.mapRect(rect);
            }
            rect.roundOut(updateRect);
        }

        if (AnnotationToolManager.getInstance().getCurrentAnnotation() == shape) {
            if (!fullRefresh) {
                invalidate(updateRect);
            } else {
                invalidate();
            }
        } else {
            invalidate(updateRect);
        }

        Logger.debug(TAG, "requestRedraw cost=" + (System.currentTimeMillis() - t1));
    }

    /**
     * A locked shape opens a contextual menu unless one is already open; an unlock closes the open
     * menu. The tag marks closes made by code or by a menu click, and a close without the tag (the
     * user dismissing the menu) is treated as Done.
     */
    @Override
    public void onLockChanged(BaseShape shape, Boolean locked) {
        if (locked && shape != null) {
            if (actionMode != null)
                return;

            RectF bounds = shape.getBounds();
            Rect updateRect = mapToDisplayRectOut(bounds);
            selectedElements = shape.getMenuItems();
            ActionMode.Callback callback = new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    int order = 0;
                    actionMode = mode;
                    MenuItem menuItem = null;
                    for(MenuItem2 item : selectedElements) {
                        // Only Edit and Delete get menu entries, all with order 0; other items are
                        // skipped.
                        if (item == MenuItem2.MenuItemEdit) {
                            menuItem = menu.add(Menu.NONE, item.getValue(), order, R.string.Edit);
                        } else if (item == MenuItem2.MenuItemDelete) {
                            menuItem = menu.add(Menu.NONE, item.getValue(), order, R.string.Delete);
                        }
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    // The id set by getValue is used as an index into values(), so the two must
                    // agree.
                    MenuItem2 menuItem = MenuItem2.values()[item.getItemId()];
                    performMenuAction(menuItem);
                    // Tagging before finish keeps onDestroyActionMode from also running Done.
                    mode.setTag(Boolean.valueOf(true));
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (mode.getTag() == null) {
                        performMenuAction(MenuItem2.MenuItemDone);
                    }
                }
            };
            ((Activity) getContext()).startActionMode(callback);
        } else if (actionMode != null) {
            actionMode.setTag(Boolean.valueOf(true));
            actionMode.finish();
        }
    }

    /**
     * Ignored when there is no current annotation or the shape does not offer the item. After
     * Done, Delete, an image Edit or a plain Edit, the annotation is cleared and its area redrawn;
     * a group Edit returns first and leaves it current.
     */
    public void performMenuAction(MenuItem2 item) {

        AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();
        BaseShape shape = annotationToolManager.getCurrentAnnotation();
        if (shape == null)
            return;

        if (!shape.getMenuItems().contains(item))
            return;
        
        switch (item) {
        case MenuItemDone:
            if (shape.isBigEnough()) {
                if (shape.getShapes().size() > 0) {
                    // Done writes back shapes whose first svg element has a page element and
                    // exports the rest as new elements.
                    if (shape.getShapes().get(0).getPageElement() != null)
                        addAnnotation(shape);
                    else
                        commitAnnotation(shape);
                } else {
                    commitAnnotation(shape);
                }
            }
            break;

        case MenuItemDelete:
            deleteElements(shape);
            break;

        case MenuItemEdit:
            
            // Shapes that are neither groups nor images fall through to default and change nothing
            // but the selection.
            if (shape instanceof GroupAnnotation) {
                this.openBubbleEditor((GroupAnnotation)shape);
                return;
            } else if (shape instanceof ImageAnnot){
                ImageAnnot imageAnnot = (ImageAnnot)shape;
                if (imageAnnot.getImageElement() != null && imageAnnot.getElementType() == PAGE_ELEMENT_TYPE_SIGNATURE) {
                    AppUtils.startStackActivityWithFragment(getContext(),
                            MXStackActivity.class, SignatureFragment.class, null);
                } else if (imageAnnot.getImageElement() == null) {
                    AppUtils.startStackActivityWithFragment(getContext(),
                            MXStackActivity.class, SignatureFragment.class, null);
                }

                break;
            }

        default:
            break;
        }

        annotationToolManager.setCurrentAnnotation(null);

        RectF bounds = shape.getBounds();
        Rect updateRect = mapToDisplayRectOut(bounds);
        invalidate(updateRect);
    }
    
    /**
     * Reads the editor's start index, and for tags a flip flag, from the group shape's id; an
     * undefined element type means an audio bubble.
     */
    private void openBubbleEditor(GroupAnnotation shape) {
        String label = shape.getShape().getId();
        boolean isAudioAnnot = (shape.getElementType() == PAGE_ELEMENT_TYPE_UNDEFINED)?true:false;
        
        Bundle args = new Bundle();
        if (isAudioAnnot) {
            // For example, "audioBubble_3_7" becomes "3_7" and gives index 3; an id with no
            // underscore left gives index 0.
            String index = label.replace("audioBubble_", "");
            int pos = index.indexOf("_");
            index = (pos == -1) ? "0" : index.substring(0, pos);
            args.putInt("@bubble_init_item_index@", Integer.parseInt(index));
            
            // voice path
            AudioAnnot audioAnnot = shape.getAudioAnnotation();
            if (audioAnnot != null) {
                String localPath = audioAnnot.getLocalPath();

                // A stored path naming a missing file is replaced by the page element's resource
                // path for the audio source. An empty path is kept as it is.
                if (localPath.length() > 0
                        && !new File(localPath).exists()) {
                    if (audioAnnot.getShape() != null) {
                        localPath = shape.getShape().getPageElement().getResourcePath(audioAnnot.getSource());
                    }
                }

                args.putString("@bubble_voice_path@", localPath);
            }
            
            // text string
            TextAnnotation textAnnot = shape.getTextAnnotation();
            if (textAnnot != null) {
                args.putString("@bubble_text_string@", textAnnot.getText());
            }
            
            AppUtils.startStackActivityWithFragment(getContext(), MXStackActivity.class, BubbleEditFragment.class, args);
        } else {
            // For example, "textTag_2_1_x" gives index 2 and type 1, which sets the flip flag. The
            // id needs at least two underscores after the prefix, or substring throws.
            String indexTypeStr = label.replace("audioTag_", "").replace("textTag_", "");
            int pos = indexTypeStr.indexOf("_");
            String index = indexTypeStr.substring(0, pos);
            indexTypeStr = indexTypeStr.substring(pos+1);
            String type = indexTypeStr.substring(0, indexTypeStr.indexOf("_"));
            
            int initItemIndex = Integer.parseInt(index);
            int imageFlip = Integer.parseInt(type);
            
            boolean isTextTag = (shape.getElementType() == PAGE_ELEMENT_TYPE_TEXT_TAG)?true:false;
            if (isTextTag) {
                TextAnnotation textAnnot = shape.getTextAnnotation();
                args.putBoolean("@bubble_edit_fragment_type@", false);
                args.putString("@bubble_res_string@", textAnnot.getText());
            } else {
                args.putBoolean("@bubble_edit_fragment_type@", true);
                AudioAnnot audioAnnot = shape.getAudioAnnotation();
                
                String localPath = audioAnnot.getLocalPath();
                if (localPath.length() > 0
                        && !new File(localPath).exists()) {
                    if (audioAnnot.getShape() != null) {
                        localPath = shape.getShape().getPageElement().getResourcePath(audioAnnot.getSource());
                    }
                }
                
                args.putString("@bubble_res_string@", localPath);
            }
            
            args.putInt("@bubble_init_item_index@", initItemIndex);
            args.putBoolean("@bubble_imge_flip@", (imageFlip == 1)?true:false);
            
            AppUtils.startStackActivityWithFragment(getContext(), MXStackActivity.class, TagEditFragment.class, args);
        }
    }
    
    /**
     * Records the removal for undo and then reports it; a null or empty element list does neither.
     */
    private void deleteElements(BaseShape shape) {
        ArrayList<SvgElement> elements = shape.getShapes();
        if (elements != null && elements.size() > 0) {
            UndoManager.getInstance().recordActions(elements, kUndoTypeRemoved);
            notifyElementsChanged(elements);
        }
    }

    /**
     * Selects unselected, supported elements near the point and reports their combined bounds. If
     * any of them matches a cached product, the cache is cleared and the whole view redrawn, so
     * the shape is no longer drawn from the cache.
     */
    @Override
    public ArrayList<SvgElement> findShapesAt(Point loc) {
        ArrayList<SvgElement> supported = new ArrayList<SvgElement>();
        ArrayList<SvgElement> elements = null;
        RectF bounds = null;
        boolean newAnnotation = false;

        elements = findElementsNear(loc, 4);
        
        AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();

        for (SvgElement e : elements) {
            if (annotationToolManager.isSupported(e))
                supported.add(e);
        }

        for (SvgElement e : supported) {
            if (e.isSelected() == true)
                continue;

            e.setSelected(true);
            if (updateAnnotation((PageElement) e.getPageElement())) {
                cachedProducts.clear();
                newAnnotation = true;
            }

            if (bounds == null)
                bounds = new RectF(e.getBounds());
            else
                bounds.union(e.getBounds());
        }

        // The null check is on the inherited listener, which is the same object as listener4.
        if (bounds != null && !bounds.isEmpty() && listener != null) {
            Rect updateRect = new Rect();
            bounds.round(updateRect);
            listener4.onRegionChanged(updateRect);
            
            if (newAnnotation) {
                invalidate();
            }
        }

        return supported;
    }

    /**
     * Works only while the current annotation is a SelectAnnotation. It keeps the intersecting
     * elements that are not groupable, that the tool can create for, and that are not duplicates.
     * It marks them selected, repaints the annotation fully and clears the cached products.
     */
    @Override
    public ArrayList<SvgElement> findShapesIn(RectF frame) {
        ArrayList<SvgElement> elements = new ArrayList<SvgElement>();
        AnnotationToolManager annotationToolManager = AnnotationToolManager.getInstance();

        if (annotationToolManager.getCurrentAnnotation() == null
                || !(annotationToolManager.getCurrentAnnotation() instanceof SelectAnnotation))
            return elements;

        SelectAnnotation curRect = (SelectAnnotation) annotationToolManager.getCurrentAnnotation();

        List<SvgElement> shapins = annotationToolManager.findIntersecting(listener4.getSvgElements(), curRect.getBounds());

        ArrayList<SvgElement> shapes = new ArrayList<SvgElement>();
        // An empty RectF takes the first bounds unioned into it whole, so the first element sets
        // the starting area.
        RectF dirtyRect = new RectF();
        for (int i = 0; i < shapins.size(); i++) {
            SvgElement shapin = shapins.get(i);

            if (shapin.isGroupable() || !annotationToolManager.canCreateFor(shapin) || shapes.contains(shapin)) {
                continue;
            }

            if (!shapes.contains(shapin)) {
                shapes.add(shapin);
                dirtyRect.union(shapin.getBounds());
            }
        }

        if (shapes != null && shapes.size() > 0) {
            annotationToolManager.markSelected(shapes);
            BaseShape shape = annotationToolManager.getCurrentAnnotation();
            if (shape != null) {
                shape.setListener(this);
                shape.notifyUpdate(true);
            }
        }

        if (cachedProducts.size() > 0) {
            cachedProducts.clear();
            invalidate();
        }

        if (dirtyRect != null && !dirtyRect.isEmpty() && listener4 != null) {
            listener4.onBoundsChanged(dirtyRect);
        }

        return shapes;
    }


    // Return all elements that are within radius around point,
    // starting with the last one created in the page.
    //
    protected ArrayList<SvgElement> findElementsNear(Point loc, float radius) {
        // Returns an empty list for a non-positive radius or when the listener has no elements.
        ArrayList<SvgElement> elements = new ArrayList<SvgElement>();

        if (radius <= 0)
            return elements;

        List<SvgElement> svgElements = listener4.getSvgElements();
        if (null == svgElements || 0 == svgElements.size()) {
            return elements;
        }

        // Tests only the four corners of a square of side 2 * radius. For example, loc (100, 50)
        // with radius 4 tests (96, 46), (96, 54), (104, 54) and (104, 46).
        PointF sLop = new PointF(loc.x - radius, loc.y - radius);
        PointF sRop = new PointF(loc.x - radius, loc.y + radius);
        PointF eRop = new PointF(loc.x + radius, loc.y + radius);
        PointF eLop = new PointF(loc.x + radius, loc.y - radius);

        for (int i = svgElements.size() - 1; i >= 0; i--) {
            SvgElement element = svgElements.get(i);
            if (element.isSelected())
                continue;

            // The else-if chain adds each element at most once, however many corners it contains.
            if (element.containsPoint(sLop))
                elements.add(element);
            else if (element.containsPoint(sRop))
                elements.add(element);
            else if (element.containsPoint(eRop))
                elements.add(element);
            else if (element.containsPoint(eLop))
                elements.add(element);
        }

        // Reached only when the listener had elements; sets the created flag that lets the touch
        // handlers pass their gates.
        AnnotationToolManager.getInstance().setCreated(true);
        return elements;
    }
}
