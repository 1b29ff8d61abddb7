/*
 * Represents a sign annotation. It draws as an image with a locked aspect ratio, or, when
 * updateCenter() reports true, hands drawing, bounds, moves and handles to the SelectionHandle
 * kept in shader. Moves and resizes update both, so they stay in step. Resizing keeps the saved
 * width-to-height ratio and the bottom edge, enforces a minimum size scaled by the annotation
 * manager, and rejects results that leave the drawable area.
 */
package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.tool.FormFieldTool;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A representation of the SVG image element.
 */
public class SignElement extends ImageElement {

    private static final String TAG = SignElement.class.getSimpleName();

    public SignElement() {
        super();

        keepAspectRatio = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOrder() {
        return 60;
    }

    @Override
    public final void copyFrom(SvgElement anotherElement) {
        super.copyFrom(anotherElement);

        // Set again after copying, so a copy keeps the locked aspect ratio whatever the source
        // held.
        keepAspectRatio = true;

        // The handle is cloned rather than shared. If cloning fails, the error is logged and
        // shader stays as super.copyFrom left it.
        if (null != anotherElement.shader) {
            try {
                this.shader = (SelectionHandle) anotherElement.shader.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }

    /**
     * Create paint for shader
     */
    @Override
    protected final Paint getSelectionPaint() {
        if (null == selectionPaint) {
            selectionPaint = new Paint();
            selectionPaint.setAntiAlias(true);
            selectionPaint.setStyle(Paint.Style.FILL);
            selectionPaint.setColor(Color.parseColor("#FFC107")); // gold
        }

        // The transformable case is tested before the plain owned case, so href presence decides
        // between the two owned colours.
        if (this.isOwnedBy(this.getOwnerId()) && this.isTransformable()) {
            selectionPaint.setColor(Color.parseColor("#ffffff")); // non-transparent
        } else if (this.isOwnedBy(this.getOwnerId())) {
            selectionPaint.setColor(Color.parseColor("#FFC107")); // golden
        } else {
            selectionPaint.setColor(Color.parseColor("#969699")); // gray
        }

        return selectionPaint;
    }


    /**
     * Draw the element.
     *
     * @param canvas the canvas to draw the element on.
     */
    @Override
    public final void draw(Canvas canvas) {

        if (this.updateCenter()) {
            // reset() is relied on to fill shader before it is drawn.
            if (null == shader) {
                this.reset();
            }

            shader.draw(canvas);
        } else {
            super.draw(canvas);
        }

    }

    /**
     * Draw the element together with its handles.
     *
     * @param canvas the canvas to draw the element on.
     */
    @Override
    public final void drawWithHandles(Canvas canvas) {

        if (this.updateCenter()) {
            shader.drawWithHandles(canvas);
        } else {
            // drawSelectBorder is read by drawImage, which then adds the rounded border around the
            // selection fill.
            drawSelectBorder = true;
            super.drawWithHandles(canvas);
            this.drawHandles(canvas);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final RectF getBounds() {
        if (this.updateCenter() && null != shader) {
            return shader.getBounds();
        } else {
            // The bounds use savedWidth and savedHeight, the size that resize keeps at the locked
            // ratio.
            return new RectF(x, y, x + savedWidth, y + savedHeight);
        }
    }

    /**
     * Move the current element by the number of pixels
     */
    @Override
    public final void move(float diffX, float diffY) {
        // The move is all or nothing: if a drawable area is set and the shifted box would leave
        // it, neither the element nor its shader moves.
        RectF testRect = new RectF(x + diffX,
                y + diffY,
                x + width + diffX,
                y + height + diffY);
        if (null != AnnotationManager.getInstance().getDrawableRect()
                && !AnnotationManager.getInstance().getDrawableRect().contains(testRect)) {
            return;
        }

        if (this.updateCenter() && null != shader) {
            shader.move(diffX, diffY);
        }
        super.move(diffX, diffY);
    }

    @Override
    public final void moveLimited(float diffX, float diffY, boolean limitAspectRatio) {
        // Unlike move, no drawable-area check is made here.
        if (this.updateCenter() && null != shader) {
            shader.move(diffX, diffY);
        }

        super.move(diffX, diffY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<PointF> getHandles() {

        if (this.updateCenter() && null != shader) {
            return shader.getHandles();
        }

        List<PointF> handles = new ArrayList<PointF>();

        AnnotationManager.getInstance();
        if (0 == 2)
            return handles;

        // There is one handle, at the top-right of the saved box; resize treats the selected
        // handle as that corner.
        handles.add(new PointF(savedX + savedWidth, savedY));

        return handles;
    }

    /**
     * Resize the element by the moved distance
     *
     * @param toX the x of moved point
     * @param toY the y of moved point
     */
    @Override
    public final void resize(float toX, float toY) {
        // This local copy of y hides the savedY field and lets a rejected resize restore the top
        // edge.
        float savedY = y;
        float ratio = savedWidth / savedHeight;
        // The bottom edge stays fixed: the top follows the pointer, and the height grows by the
        // upward drag.
        float bottom = y + savedHeight;

        // Example: x 0, y 50, saved size 200 by 100 (ratio 2), handle at (200, 50) dragged to
        // (230, 40). This gives widthTo 230 and heightTo 110; above the minimums, y becomes 40 and
        // the final width is 110 * 2 = 220, with the bottom still at 150.
        float widthTo = savedWidth - selectedHandle.x + toX;
        float heightTo = savedHeight + selectedHandle.y - toY;
        float minWidth = AnnotationManager.getInstance().getScale() * FormFieldTool.DEFAULT_WIDTH;
        float minHeight = AnnotationManager.getInstance().getScale() * FormFieldTool.DEFAULT_HEIGHT;
        if (widthTo < minWidth) {
            widthTo = minWidth;
            selectedHandle.x = x + widthTo;
        } else {
            selectedHandle.x = toX;
        }
        // Below the minimum height, the top is derived from the fixed bottom so the element does
        // not slide down.
        if (heightTo < minHeight) {
            heightTo = minHeight;
            y = bottom - heightTo;
            selectedHandle.y = y;
        } else {
            y = toY;
            selectedHandle.y = y;
        }

        // The final width follows height times ratio; the dragged width only set the interim
        // handle x, which both exits below overwrite.
        widthTo = heightTo * ratio;
        RectF rectFTo = new RectF(x, y, x + widthTo, y + heightTo);
        // A result outside the drawable area is discarded: the handle returns to the current right
        // edge, y goes back to its starting value, and the sizes are untouched.
        if (null != AnnotationManager.getInstance().getDrawableRect()
                && !AnnotationManager.getInstance().getDrawableRect().contains(rectFTo)) {
            selectedHandle.x = x + savedWidth;
            y = savedY;
            selectedHandle.y = y;
            return;
        }

        savedWidth = widthTo;
        savedHeight = heightTo;
        width = savedWidth;
        height = savedHeight;

        selectedHandle.x = x + savedWidth;
        this.updatePath();
        if (this.updateCenter() && null != shader) {
            shader.x = x;
            shader.y = y;
            shader.setWidth(width);
            shader.setHeight(height);
            shader.updatePath();
        }
    }

    private boolean updateCenter() {
        AnnotationManager.getInstance();
        if (0 != 1) {
            AnnotationManager.getInstance();
            if (0 != 3) {
                AnnotationManager.getInstance();
                if (0 != 2) {
                    return false;
                }
            }
            // An empty href, or the literal text null, counts as no image here.
            if (TextUtils.isEmpty(this.getHref()) || this.getHref().equals("null")) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Returns type of the annotation defined in {@link AnnotationType}
     */
    @Override
    public final AnnotationType getAnnotationType() {
        return AnnotationType.Sign;
    }

    @Override
    public final boolean isTransformable() {
        if (!android.text.TextUtils.isEmpty(this.getHref()) && !this.getHref().equals("null"))
            return true;

        return false;
    }

}
