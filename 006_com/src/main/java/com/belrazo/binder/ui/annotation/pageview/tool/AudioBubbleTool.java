/*
 * Lets the user select and drag an existing audio bubble element and reacts to taps elsewhere on
 * the page. A down on the element selects it, and single-pointer moves shift it by the distance
 * since the previous touch. The up either finishes the element when released outside it or, for
 * taps away from a selected element, hit-tests through selectCallback and prepares bubble text
 * styling.
 */
package com.belrazo.binder.ui.annotation.pageview.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.syvilor.element.AudioBubbleElement;
import com.syvilor.element.SvgElement;

public final class AudioBubbleTool extends BaseTool<AudioBubbleElement> {
    private PointF downPoint = new PointF();
    /**
     * (-1, -1) marks that no drag anchor has been recorded yet; moves are ignored until a down
     * lands on the element.
     */
    private PointF lastPoint = new PointF(-1, -1);
    /**
     * Position of the last up inside the drawable bounds that did not hit a selected element.
     */
    private PointF releasePoint = new PointF();
    private boolean selected = false;

    @Override
    public final void setElement(SvgElement element) {
        // An element handed in from outside counts as selected, so an up that follows does not
        // treat the tap as empty.
        super.setElement(element);
        this.selected = true;
    }

    @Override
    public final TouchResult onTouchEvent(final MotionEvent event) {
        touchState.consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPoint(downPoint, event);
                // The hit test uses the element's own bounds, not the drawable bounds; a miss
                // clears the selection so later moves are ignored.
                if (this.element != null && element.getBounds().contains(event.getX(), event.getY())) {
                    this.element.setCached(true);
                    selected = true;
                    touchState.needsRedraw = true;
                    refreshState();
                    setPoint(lastPoint, event);
                } else {
                    selected = false;
                    touchState.needsRedraw = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected && event.getPointerCount() == 1) {
                    if (lastPoint.x != -1) {
                        // Moves by the delta from the previous touch; for example a down at (100,
                        // 100) then a move to (110, 95) shifts the element by (10, -5) and the
                        // anchor becomes (110, 95).
                        element.moveWithinBounds(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                        setPoint(lastPoint, event);
                        // needsRedraw stays false while dragging; refreshState still reports the
                        // selection rectangle as dirty.
                        touchState.needsRedraw = false;
                        refreshState();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (element != null && !element.getBounds().contains(event.getX(), event.getY())) {
                    drawCallback.finish();
                }
                if (isInBounds(event) && !selected) {
                    releasePoint.x = event.getX();
                    releasePoint.y = event.getY();
                    selectCallback.containsPoint(event.getX(), event.getY());
                }
                if (element == null || (!element.getBounds().contains(event.getX(), event.getY()) && !selected)) {
                    BubbleTagData bubbleTagData = new BubbleTagData(true);
                    // The default style is created once and kept in bubbleStyle: black text, no
                    // outline and a 50 font size.
                    if (bubbleStyle == null) {
                        bubbleStyle = new TextTagData();
                        bubbleStyle.fontColor = Color.BLACK;
                        bubbleStyle.outlineColor = null;
                        bubbleStyle.fontSize = 50f;
                    }
                    if (bubbleStyle != null) {
                        // The bubble copies the style's font, outline, stroke and color fields but
                        // is always centered.
                        bubbleTagData.fontName = bubbleStyle.fontName;
                        bubbleTagData.align = "center";
                        bubbleTagData.isFontBold = bubbleStyle.isFontBold;
                        bubbleTagData.isFontItalic = bubbleStyle.isFontItalic;
                        bubbleTagData.outlineColor = bubbleStyle.outlineColor;
                        bubbleTagData.strokeWidth = bubbleStyle.strokeWidth;
                        bubbleTagData.fontColor = bubbleStyle.fontColor;
                        bubbleTagData.fontSize = bubbleStyle.fontSize;
                    }
                }
                if (element != null) {
                    touchState.needsRedraw = true;
                }
                break;
            default:
                break;
        }
        return touchState;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        if (this.element != null) {
            element.drawWithHandles(canvas);
        }
    }

    @Override
    public final boolean hasElement() {
        if (element != null)
            return true;
        else
            return false;
    }

    @Override
    public final boolean scaleElement(float scaleFactor, float deltaFactor) {
        // Callers must check hasElement first; scaleFactor is applied as an absolute scale, not a
        // step.
        element.setScale(scaleFactor);
        return true;
    }

    @Override
    public final boolean rotateElement(int degree) {
        // Needs an element; the new rotation is the current rotation minus degree.
        element.rotate(element.getRotation() - degree);
        return true;
    }

    @Override
    public final boolean isResizable() {
        return true;
    }
}
