/*
 * Handles touches on form fields of an annotation page. A tap dispatches on the selected element's
 * order value to fill a date, place the image from BitmapTool.getSignaturePath, open the note
 * editor or toggle a check box. A press, drag and release selects, moves or resizes a field.
 * onTouchEvent routes each event by mode and carries gesture state in pressPoint, isDragging,
 * isPendingTap and hasMoved from ACTION_DOWN through ACTION_MOVE to ACTION_UP. onDraw paints the
 * selected field with handles scaled to the zoom.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.syvilor.element.CheckBoxShape;
import com.syvilor.element.Highlight2;
import com.syvilor.element.SignElement;
import com.syvilor.element.StampElement;

import java.util.Date;

import org.apache.commons.io.FilenameUtils;

/**
 * <p>
 * A tool can be used to select an <code>SvgElement</code>.
 */
public class FormFieldTool extends BaseTool {
    // used for element transform.
    private PointF pressPoint = new PointF(-1, -1);
    /**
     * Holds the position of the last release that selected at a point while no drag was active; it
     * is written on ACTION_UP just before selectElementAt is called there.
     */
    private PointF lastTapPoint = new PointF();
    /**
     * Set by ACTION_DOWN when an element was picked to move; ACTION_MOVE translates the element
     * only while this is true.
     */
    private boolean isDragging = false;
    /**
     * Acts as the resize flag: set when ACTION_DOWN lands on a handle, it makes ACTION_MOVE call
     * resize and makes ACTION_UP end the resize instead of treating the release as a tap.
     */
    private boolean isPendingTap = false;
    // set once the element has been dragged during the current gesture.
    private boolean hasMoved = false;

    private static String TAG = FormFieldTool.class.getSimpleName();
    /**
     * Evaluates to 80, and DEFAULT_HEIGHT below to 40; both are public and not final.
     */
    public static int DEFAULT_WIDTH = 160 / 2;
    public static int DEFAULT_HEIGHT = 80 / 2;

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public boolean hasElement() {
        // Reports true while a field is selected, and false otherwise.
        if (element != null) {
            return true;
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (element != null) {
            // Handle size scales linearly with zoom, for example a zoom factor of 1.5 gives
            // handles of 18.
            if (element.getShader() != null) {
                // set the handle size according to the zoom factor.
                element.getShader().setHandleSize(12.0f * drawCallback.getZoomFactor());
            }
            element.drawWithHandles(canvas);
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // the annotation mode always resolves to 0 here
        final int mode = 0;
        AnnotationManager.getInstance();
        // Modes 1 and 4 skip the tap branch and fall through to the move and resize handling
        // below, mode 2 uses tap handling, and any other value returns null.
        if (mode != 1) {
            AnnotationManager.getInstance();
            if (mode != 4) {
                AnnotationManager.getInstance();
                // In tap mode only ACTION_UP does work, but every event is marked consumed so the
                // rest of the gesture keeps arriving here.
                if (mode == 2) {
                    touchState.consumed = true;
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // A release on the field already selected toggles a check box (order 100)
                        // and reselects it so the redraw shows the new state; other fields act
                        // only when not read-only.
                        if (element != null && element.hitTest(new PointF(event.getX(), event.getY()))) {
                            if (element.getOrder() == 100) {
                                performFieldAction();
                                selectCallback.selectElementAt(event.getX(), event.getY());
                                touchState.needsRedraw = true;
                            } else if (!element.isReadOnly()) {
                                performFieldAction();
                            }
                            break;
                        }
                        // A release elsewhere first selects the field under the finger, then acts
                        // on whatever element then holds; the order is read before the action, and
                        // a note (order 90) skips the reselect and redraw.
                        if (selectCallback.selectElementAt(event.getX(), event.getY()) && element != null) {
                            int order = element.getOrder();
                            performFieldAction();
                            if (order != 90) {
                                selectCallback.selectElementAt(event.getX(), event.getY());
                                touchState.needsRedraw = true;
                            } else {
                                touchState.needsRedraw = false;
                            }
                            break;
                        }
                        // Nothing was hit, so any open edit is closed.
                        drawCallback.finishEditing();
                        break;
                    default:
                        break;
                    }
                    return touchState;
                }
                // Reached for any mode other than 1, 2 or 4, including the 0 set above; the caller
                // then gets null instead of touchState.
                return null;
            }
        }

        // Each event starts unconsumed, and the branches below that take the touch set consumed
        // again.
        touchState.consumed = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Cleared per gesture so ACTION_UP can tell a drag from a plain release.
            hasMoved = false;

            if (element != null) { // there is form field selected.
                // Handles are tested before the body, so a press on a handle resizes rather than
                // moves.
                if (element.selectHandle(new PointF(event.getX(), event.getY()))) {
                    // this should be resize action.
                    isPendingTap = true;
                    isDragging = false;
                    touchState.consumed = true;
                } else if (element.contains(event.getX(), event.getY())) {
                    // moving
                    element.setCached(true);
                    // pressPoint records where the drag starts so ACTION_MOVE can measure offsets
                    // from it.
                    isDragging = true;
                    isPendingTap = false;
                    touchState.needsRedraw = true;
                    refreshState();

                    setPoint(pressPoint, event);
                    touchState.consumed = true;
                } else { //touched outside selected element
                    touchState.consumed = true;
                    // A press outside the selected field tries to select another field at that
                    // point and, if one is found, starts dragging it at once.
                    if (selectCallback.selectElementAt(event.getX(), event.getY())) {
                        // select form field or shape
                        touchState.consumed = true;

                        isDragging = true;
                        isPendingTap = false;
                        touchState.needsRedraw = true;

                        setPoint(pressPoint, event);

                        refreshState();
                    } else {
                        // Nothing new was hit, so dragging stays armed for the current element,
                        // except for a note (order 90) with its editor shown, where the press
                        // neither drags nor redraws.
                        isDragging = true;

                        if (element.getOrder() == 90 &&
                                drawCallback.isEditorShown()) {
                            isDragging = false;
                            touchState.needsRedraw = false;
                        }

                        setPoint(pressPoint, event);
                    }
                }
            } else {
                // no element selected, let's select it.
                isDragging = false;
                // With no selection, consumed mirrors whether selectElementAt found something, and
                // element is read back afterward to decide whether to start dragging it.
                isPendingTap = false;
                touchState.needsRedraw = false;

                touchState.consumed = selectCallback.selectElementAt(event.getX(), event.getY());
                if (element != null) {
                    touchState.consumed = true;

                    isDragging = true;
                    isPendingTap = false;
                    touchState.needsRedraw = true;

                    setPoint(pressPoint, event);

                    refreshState();
                } else {
                    touchState.consumed = false;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // A pressPoint.x of -1 is the initial value, meaning no press was recorded; requiring
            // one pointer keeps multi-touch gestures from moving the field.
            if (isDragging && event.getPointerCount() == 1 && pressPoint.x != -1) {
                // Offsets of 10 or less on both axes are ignored. For example, a press at (50,50)
                // then a move to (58,55) does nothing, while a move to (62,50) shifts the field by
                // (12,0) and pressPoint becomes (62,50), the base for the next offset.
                if (element != null && (Math.abs(event.getX() - pressPoint.x) > 10.0f || Math
                        .abs(event.getY() - pressPoint.y) > 10.0f)) {
                    hasMoved = true;

                    element.moveWithinBounds(event.getX() - pressPoint.x, event.getY()
                            - pressPoint.y);
                    setPoint(pressPoint, event);
                    touchState.needsRedraw = false;
                    refreshState();
                }
            }

            // The field resizes to the finger only while the gesture began on a handle and
            // isInBounds accepts the point.
            if (element != null && isPendingTap && isInBounds(event)) {
                element.resize(event.getX(), event.getY());
                touchState.needsRedraw = false;
                refreshState();
            }
            break;
        case MotionEvent.ACTION_UP:
            // Clearing isPendingTap here stops later ACTION_MOVE events from resizing.
            if (isPendingTap) {
                // end of a resize action
                isPendingTap = false;
                touchState.needsRedraw = true;
            } else {
                // finish editing when released outside the element without moving it.
                if (element != null && !element.getBounds().contains(event.getX(), event.getY())) {
                    if (!hasMoved) {
                        drawCallback.finishEditing();
                    }
                }

                // A release that isInBounds accepts, with no drag in progress, selects the field
                // under it.
                if (isInBounds(event) && !isDragging) {

                    lastTapPoint.x = event.getX();
                    lastTapPoint.y = event.getY();

                    selectCallback.selectElementAt(event.getX(), event.getY());
                }

                if (element != null) {
                    touchState.needsRedraw = true;
                }
            }
            break;
        default:
            break;
        }
        return touchState;
    }

    /**
     * Dispatches on the element's order value and dereferences element at once, so it needs a
     * selection. Cases that change the field close editing and refresh.
     */
    private void performFieldAction() {
        switch (element.getOrder()) {
        case 80:
            // Order 80 is treated as a Highlight2, and its date is set to null.
            Highlight2 dateElement = (Highlight2) element;
            new Date();
            dateElement.setDate(null);
            drawCallback.finishEditing();
            refreshState();
            break;
        case 60:
            // Order 60 sets the image at the signature path on a SignElement and names it from the
            // file name with a png extension ensured; an empty path leaves the field untouched.
            String path = BitmapTool.getSignaturePath();
            if (!TextUtils.isEmpty(path)) {
                ((SignElement) element).setImagePath(path);
                ((SignElement) element).setImageName(ToolFactory.ensurePngExtension(FilenameUtils
                        .getName(path)));
                element.setCached(true);
                drawCallback.finishEditing();
                refreshState();
            }
            break;
        case 90:
            // open the note editor
            drawCallback.openNoteEditor();
            break;
        case 70:
            String label = null;
            if (!TextUtils.isEmpty(label)) {
                ((StampElement) element).setImagePath(label);
                ((StampElement) element).setImageName(ToolFactory.ensurePngExtension(FilenameUtils
                        .getName(label)));
                element.setCached(true);
                drawCallback.finishEditing();
                refreshState();
            }
            break;
        case 100:
            // toggle the check box
            ((CheckBoxShape) element).setChecked(!((CheckBoxShape) element).isChecked());
            drawCallback.finishEditing();
            refreshState();
            break;
        default:
            break;
        }
        // Runs for every order, including ones with no case, so listeners are notified even when
        // the field was not changed.
        selectCallback.onElementChanged();
    }
}
