/*
 * Lets the user select one element or a group and then move or resize it. While the inherited
 * redrawNeeded flag is set, events go to a rubber-band handler. A short release there selects one
 * element through selectCallback, and a larger rectangle selects a group. Once the flag is
 * cleared, a press on the selection starts a move or resize and a press elsewhere clears
 * everything and starts a new band. Copies taken at ACTION_DOWN and copies taken at ACTION_UP are
 * pushed together as one undoable action.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.syvilor.element.SvgElement;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A tool can be used to select an <code>SvgElement</code>, a selection rectangle can be drawn to
 * select multiple <code>SvgElement</code>.
 */
@SuppressWarnings( { "unused", "rawtypes" })
public final class SelectionTool extends ElementTool<SvgElement> {
    // used for element transform.
    private float lastX = -1, lastY;
    // Current finger position during a move. The delta from lastX/lastY is applied and then
    // becomes the new last position, and a lastX of -1 means no move is armed.
    private float currentX, currentY;
    // Set when ACTION_DOWN lands on a handle of the single element; MOVE and UP then resize
    // instead of translate, and UP clears it.
    private boolean isMovingElement = false;

    // selection rectangle variables.
    private List<SvgElement> elements = new ArrayList<SvgElement>();
    // Holds copies of the group taken at ACTION_DOWN, which serve as the before-state of the
    // group's undo record.
    private List<SvgElement> elementsSnapshot = new ArrayList<SvgElement>();
    // Holds the union of the group's bounds, rebuilt by updateElementsBounds and null while no
    // group is set. It is both the drawn frame and the hit area for dragging the group.
    private RectF elementsBounds;
    private Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // True only while a band larger than 20 units is being dragged, and onDraw paints the band
    // only then.
    private boolean isDrawingRect = false;
    // selection rectangle size.
    private RectF selectionRect = new RectF();

    //////////////////////////////////////////////////////////////
    // SelectionTool class implementation.
    public SelectionTool() {
        // Translucent blue (alpha 64 of 255), shared by the band and the group frame.
        selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectionPaint.setStrokeWidth(5.0f);
        selectionPaint.setColor(Color.BLUE);
        selectionPaint.setAlpha(64);
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public boolean hasElement() {
        return true;
    }

    @Override
    public boolean isEditing() {
        if (element != null) {
            return true;
        }
        return true;
    }

    /*
     * @see com.belrazo.binder.ui.annotation.pageview.tool.BaseTool#scaleElement(float, float)
     */
    @Override
    public boolean scaleElement(float scaleFactor, float deltaFactor) {
        // Reports the scale as handled whenever anything is selected. The scale and delta factors
        // are not applied here.
        if (element != null || (elements != null && elements.size() > 0)) {
            return true;
        }
        return false;
    }

    public List<SvgElement> getElements() {
        return elements;
    }

    // Stores the given list itself, so the caller shares it with this tool, and reset or a cleared
    // selection also empties the caller's list.
    public void setElements(List<SvgElement> elements) {
        this.elements = elements;
    }

    @Override
    public void reset() {
        // Clears inherited state first, then drops the group, its snapshot and its bounds.
        super.reset();
        this.elementsBounds = null;
        elements.clear();
        elementsSnapshot.clear();
        // A fresh RectF starts the next band from zero coordinates.
        selectionRect = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // draw the selection rectangle also.
        if (isDrawingRect && isLargeSelection()) {
            canvas.drawRect(selectionRect, selectionPaint);
        }

        if (element != null) {
            element.drawWithHandles(canvas);
        }
        if (elements != null && elements.size() > 0) {
            // Bounds are recomputed every frame so the frame follows elements moved during the
            // gesture.
            updateElementsBounds();
            for (SvgElement e : elements) {
                e.drawWithHandles(canvas);
            }
            canvas.drawRect(elementsBounds, selectionPaint);
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // The inherited redrawNeeded flag routes every event to the band handler, and
        // onSelectionTouch clears it once a release selects something.
        if (redrawNeeded) {
            onSelectionTouch(event);
        } else {
            // Both flags are reset per event, and the branches below set consumed when they take
            // the touch.
            touchState.intercepted = false;
            touchState.consumed = false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (element != null) {
                    // A press on a handle arms a resize and snapshots the before-state for undo.
                    if (element.selectHandle(new PointF(event.getX(), event.getY()))) {
                        isMovingElement = true;
                        touchState.consumed = true;
                        snapshotElements();
                    } else if (element.contains(event.getX(), event.getY())) {
                        // A press on the body arms a move by recording lastX and lastY.
                        lastX = event.getX();
                        lastY = event.getY();
                        touchState.consumed = true;
                        snapshotElements();
                    }
                } else if (elements != null && elements.size() > 0
                        && elementsBounds.contains(event.getX(), event.getY())) {
                    // With a group selected, a press anywhere inside the union bounds drags the
                    // whole group.
                    touchState.consumed = true;
                    lastX = event.getX();
                    lastY = event.getY();

                    snapshotElements();
                }
                // The press missed the selection: editing is finished if anything was selected,
                // all selection state is cleared, and the same DOWN anchors a new band, so one
                // press both deselects and begins the next selection.
                if (!touchState.consumed) { //if the touch event is not consumed
                    lastX = -1;
                    if (element != null) {
                        drawCallback.finishEditing();
                    } else if (elements != null && elements.size() > 0) {
                        drawCallback.finishEditing();
                    }
                    element = null;
                    groupElement = null;
                    elements.clear();
                    elementsSnapshot.clear();
                    selectionRect = new RectF();
                    elementsBounds = null;
                    onSelectionTouch(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // MOVE and UP share this code, so the release position is applied as a last step
                // before the undo record is pushed.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    touchState.needsRedraw = false;
                }
                if (element != null) {
                    // Resize takes priority over move, and a move needs lastX set by a body press,
                    // so a gesture that began elsewhere does nothing here.
                    if (isMovingElement && isInBounds(event)) {
                        element.resize(event.getX(), event.getY());
                        refreshState();
                    } else if (isInBounds(event) && lastX != -1) {
                        currentX = event.getX();
                        currentY = event.getY();
                        element.moveWithinBounds(currentX - lastX, currentY - lastY);
                        lastX = currentX;
                        lastY = currentY;
                        refreshState();
                    }
                    // Only UP ends the gesture: it clears the resize flag and records the before
                    // and after copies as one undo step.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState.needsRedraw = true;
                        isMovingElement = false;
                        touchState.consumed = true;
                        pushUndoCommand();
                    }
                } else if (elements != null && elements.size() > 0) {
                    if (isInBounds(event)) {
                        currentX = event.getX();
                        currentY = event.getY();
                        // Every group member gets the same delta, so their relative positions
                        // hold. For example, last (100,100) and now (110,95) move each element by
                        // (10,-5).
                        for (SvgElement e : elements) {
                            e.moveWithinBounds(currentX - lastX, currentY - lastY);
                        }
                        lastX = currentX;
                        lastY = currentY;
                        refreshState();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchState.needsRedraw = true;
                        touchState.consumed = true;
                        pushUndoCommand();
                    }
                }
                break;
            default:
                break;
            }
        }
        return touchState;
    }

    // DOWN anchors left/top, MOVE stretches right/bottom, and UP chooses between selecting at a
    // point and selecting within the rectangle. groupElement is recopied from the single element
    // on every event.
    private void onSelectionTouch(MotionEvent event) {
        touchState.intercepted = false;
        touchState.needsRedraw = false;
        groupElement = null;
        if (element != null) {
            groupElement = element.copy();
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            selectionRect.left = event.getX();
            selectionRect.top = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            selectionRect.right = event.getX();
            selectionRect.bottom = event.getY();
            if (isLargeSelection()) {
                isDrawingRect = true;
                refreshState();
            }
            break;
        case MotionEvent.ACTION_UP:
            isDrawingRect = false;
            // A small band counts as a tap, and a hit clears the group state. If nothing was hit,
            // the method returns before clearing redrawNeeded, so the next gesture again comes
            // through here.
            if (!isLargeSelection()) { // it should select an element.
                selectCallback.selectElementAt(event.getX(), event.getY());
                if (element != null) {
                    touchState.consumed = true;
                }
                // redraw for element selection.
                touchState.needsRedraw = true;
                if (element == null) {
                    break;
                }
                elements.clear();
                elementsSnapshot.clear();
                selectionRect = new RectF();
                elementsBounds = null;
                touchState.consumed = true;
                element.setCached(true);
            } else { // it should select the elements within selection rect.
                // sort orders the edges, because dragging up or left leaves right before left. For
                // example, a band from (200,200) to (150,120) becomes left 150, top 120, right
                // 200, bottom 200.
                selectionRect.sort();
                selectCallback.selectElementsIn(selectionRect);
                // The list is read back after selectElementsIn, and if it is empty the method
                // returns with redrawNeeded still set.
                if (elements == null || elements.size() <= 0) {
                    break;
                }
                groupElement = null;
                element = null;
                updateElementsBounds();
                touchState.needsRedraw = true;
                for (SvgElement e : elements) {
                    e.setCached(true);
                }
            }
            // Clearing the flag hands later gestures to the move and resize branch of
            // onTouchEvent.
            redrawNeeded = false;
            refreshState();
            break;
        }
        return;
    }

    private boolean isLargeSelection() {
        // The absolute value is taken because the band is unsorted while dragging, and either side
        // over 20 is enough, so 15 wide by 30 tall counts as large.
        if (Math.abs(selectionRect.width()) > 20 || Math.abs(selectionRect.height()) > 20) { // it should select the elements within selection rect.
            return true;
        }
        return false;
    }

    // Starts from the first element's bounds and unions the rest in, and with no elements it
    // leaves the previous value in place.
    private void updateElementsBounds() {
        if (elements != null && elements.size() > 0) {
            boolean isFirst = true;
            for (SvgElement e : elements) {
                if (isFirst) {
                    elementsBounds = e.getBounds();
                    isFirst = false;
                } else {
                    elementsBounds.union(e.getBounds());
                }
            }
        }
    }

    // Builds the before-state for undo: the single element goes into groupElement, and every group
    // member goes into a rebuilt elementsSnapshot.
    private void snapshotElements() {
        if (element != null) {
            groupElement = element.copy();
        }
        if (elements != null && elements.size() > 0) {
            elementsSnapshot.clear();
            for (SvgElement e : elements) {
                elementsSnapshot.add(e.copy());
            }
        }
    }

    // Nothing is recorded while UndoRedoManager's enabled flag is true. Otherwise the single
    // element records groupElement against its current copy, or the group records snapshot copies
    // against current copies, each passing 2 and the undoable object.
    private void pushUndoCommand() {
        if (!UndoRedoManager.getInstance().enabled) {
            if (element != null) {
                UndoRedoManager.getInstance().pushUndo(
                        new UndoableAction(undoable, 2,
                                groupElement.copy(), element.copy()));
            } else if (elements != null && elements.size() > 0) {
                List<SvgElement> oldElements = new ArrayList<SvgElement>(elementsSnapshot.size());
                for (SvgElement e : elementsSnapshot) {
                    oldElements.add(e.copy());
                }
                List<SvgElement> newElements = new ArrayList<SvgElement>(elements.size());
                for (SvgElement e : elements) {
                    newElements.add(e.copy());
                }
                UndoRedoManager.getInstance().pushUndo(
                        new UndoableAction(undoable, 2, oldElements,
                                newElements));
            }
        }
    }
}
